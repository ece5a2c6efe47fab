/*
 * Entry point an app uses to drive a card terminal: pick one link with setUsbDevice,
 * setBluetoothDevice or setConnection, call start, then run operations that each return a finished
 * or unfinished Transaction. State changes go to added listeners, and the tests show an operation
 * run before start coming back unfinished.
 */
package com.dorrania.skypos;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.dorrania.skypos.connection.Connection;
import com.dorrania.usbpos.State;

import java.math.BigDecimal;
import java.net.InetSocketAddress;

public interface SkyPos {

    interface StateListener {
        void onStateUpdated(State state);
    }

    void start();

    void stop();

    void setUsbDevice(UsbDevice usbDevice);

    void setBluetoothDevice(BluetoothDevice bluetoothDevice);

    void setConnection(Connection customConnection);

    State getState();

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    InetSocketAddress getAddress();

    void setTimeout(int timeoutMs);

    /**
     * Amount is in major units: the tests pay 12.34 and the slip reads Purchase 12.34 RUB.
     */
    Transaction pay(BigDecimal amount);

    Transaction reversal(BigDecimal amount, String rrn);

    Transaction reversalLast();

    Transaction refund(BigDecimal amount, String rrn);

    Transaction closeDay();

    Transaction serviceMenu();

    Transaction testConnection();

    Transaction testHostConnection();

    Transaction tmsSession();

    Transaction activation();

    Transaction reboot();

    Transaction shortReport();

    Transaction fullReport();

    Transaction uploadLogs();

    void cancelCardReading();
}
