/*
 * Gson target for a close-day answer; fulfillReconciliation copies only its State.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class ReconciliationResult {

    @SerializedName("State")
    private String state;

    public String getState() {
        return state;
    }
}
