/*
 * Carries terminal bytes over an RFCOMM socket: open creates and connects it and reports the
 * outcome to the listener, and writes go straight to the socket's stream. Reads poll for about 100
 * ms and return null if nothing came. The listener must be set before open or close is called.
 */
package com.dorrania.skypos.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dorrania.skypos.connection.Connection;
import com.dorrania.skypos.connection.ConnectionStateListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A link to the terminal over an RFCOMM socket to its serial-port service.
 */
public class BluetoothConnection implements Connection {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int READ_WAIT_MS = 100;

    private final BluetoothDevice device;
    private ConnectionStateListener listener;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void setStateListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void open() {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            listener.onConnected();
        } catch (SecurityException e) {
            listener.onPermissionError();
        } catch (IOException e) {
            listener.onConnectionError();
        }
    }

    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // the socket is gone either way
        }
        // Reported even when no socket was ever opened or when closing failed.
        listener.onDisconnected();
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    @Override
    public byte[] readBytes() throws IOException, InterruptedException {
        InputStream input = socket.getInputStream();
        // Polls every 10 ms; once 100 ms have passed with nothing available, after ten sleeps, it
        // returns null.
        for (int waited = 0; input.available() == 0; waited += 10) {
            if (waited >= READ_WAIT_MS) {
                return null;
            }
            Thread.sleep(10);
        }
        byte[] bytes = new byte[input.available()];
        // read may return fewer bytes than were available, so the array is trimmed to the count
        // read.
        return Arrays.copyOf(bytes, input.read(bytes));
    }
}
