/*
 * Gson-read parameters for a read with a timeout in milliseconds.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class ReceiveDataParams {

    /**
     * An Integer, so Gson leaves it null rather than 0 when the field is absent.
     */
    @SerializedName("Bytes")
    private Integer bytes;
    @SerializedName("TimeoutMs")
    private int timeoutMs;

    public Integer getBytes() {
        return bytes;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
