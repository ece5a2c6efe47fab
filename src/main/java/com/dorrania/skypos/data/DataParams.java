/*
 * Gson-read parameters carrying bytes for the host as Base64 text, which Utils.decodeBase64 turns
 * back into bytes, plus a timeout in milliseconds.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class DataParams {

    /** Base64 of the bytes for the host. */
    @SerializedName("Data")
    private String data;
    @SerializedName("TimeoutMs")
    private int timeoutMs;

    public String getData() {
        return data;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
