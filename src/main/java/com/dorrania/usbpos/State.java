/*
 * States the driver reports through getState and SkyPos.StateListener.
 */
package com.dorrania.usbpos;

public enum State {
    STOPPED,
    READY,
    RUNNING,
    PERMISSION_DENIED
}
