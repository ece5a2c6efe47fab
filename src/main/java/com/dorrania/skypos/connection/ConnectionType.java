/*
 * Kinds of link that can carry the terminal's bytes.
 */
package com.dorrania.skypos.connection;

public enum ConnectionType {
    USB,
    BLUETOOTH,
    CUSTOM
}
