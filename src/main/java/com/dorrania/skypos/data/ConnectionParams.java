/*
 * Gson-read parameters naming a host and port plus a connect timeout in milliseconds, the same
 * values SocketManager.openSocket takes.
 */
package com.dorrania.skypos.data;

import com.google.gson.annotations.SerializedName;

public class ConnectionParams {

    @SerializedName("Host")
    private String host;
    @SerializedName("Port")
    private int port;
    @SerializedName("TimeoutMs")
    private int timeoutMs;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
