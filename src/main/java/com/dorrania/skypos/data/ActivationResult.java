/*
 * Gson target for an activation answer; Transaction.fulfillActivation copies its Tms and Keys.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class ActivationResult {

    @SerializedName("Tms")
    private String tms;
    @SerializedName("Keys")
    private String keys;

    public String getTms() {
        return tms;
    }

    public String getKeys() {
        return keys;
    }
}
