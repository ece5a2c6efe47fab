/*
 * Gson-read parameters carrying a status text and a timeout in milliseconds.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class StatusParams {

    @SerializedName("Status")
    private String status;
    @SerializedName("TimeoutMs")
    private int timeoutMs;

    public String getStatus() {
        return status;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
