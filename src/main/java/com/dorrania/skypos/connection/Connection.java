/*
 * Byte-link contract the driver runs over, implemented for USB and Bluetooth and open to callers
 * through SkyPos.setConnection; set the listener before open.
 */
package com.dorrania.skypos.connection;

import java.io.IOException;

/**
 * A byte link to the terminal. {@code open} and {@code close} report through the state listener.
 */
public interface Connection {

    void setStateListener(ConnectionStateListener listener);

    void open();

    void close();

    void writeBytes(byte[] bytes) throws IOException;

    /**
     * Returns the bytes that came, or null when none came within a short wait.
     */
    byte[] readBytes() throws Exception;
}
