/*
 * Callbacks through which a Connection reports opening, failure, refused permission and closing.
 */
package com.dorrania.skypos.connection;

public interface ConnectionStateListener {

    void onConnected();

    void onConnectionError();

    void onDisconnected();

    void onPermissionError();
}
