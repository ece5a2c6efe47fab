/*
 * Gson fills state and rrn from the JSON keys State and Rrn; an absent key leaves null.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class TransactionResult {

    @SerializedName("State")
    private String state;
    @SerializedName("Rrn")
    private String rrn;

    public String getState() {
        return state;
    }

    public String getRrn() {
        return rrn;
    }
}
