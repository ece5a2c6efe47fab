/*
 * Carries terminal bytes over USB. open checks permission, picks the first interface with both a
 * bulk IN and a bulk OUT endpoint, claims it and prepares one reusable read request on IN. Writes
 * are blocking bulk transfers, while reads wait briefly on that asynchronous request. writeBytes
 * and readBytes work only after an open that reported onConnected.
 */
package com.dorrania.skypos.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.dorrania.skypos.connection.Connection;
import com.dorrania.skypos.connection.ConnectionStateListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

/**
 * A link to the terminal over the USB interface that has a bulk IN and a bulk OUT endpoint.
 */
public class UsbConnection implements Connection {

    /**
     * Action of the broadcast that carries the answer to the permission dialog; setPackage keeps
     * that broadcast inside this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.dorrania.skypos.USB_PERMISSION";
    private static final int WRITE_TIMEOUT_MS = 5000;
    private static final int READ_WAIT_MS = 100;

    private final Context context;
    private final UsbDevice usbDevice;
    private ConnectionStateListener listener;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private UsbRequest request;
    private ByteBuffer readBuffer;
    /**
     * True while the request is queued but not yet completed. A read that timed out then resumes
     * waiting on the same request instead of queueing a second one over the same buffer.
     */
    private boolean queued;

    public UsbConnection(Context context, UsbDevice usbDevice) {
        this.context = context;
        this.usbDevice = usbDevice;
    }

    @Override
    public void setStateListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void open() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(usbDevice)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(usbDevice,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            // Reported right after asking, without waiting for the answer; once the user grants
            // access, open has to be called again.
            listener.onPermissionError();
            return;
        }
        // Stops after the first interface where both endpoints turned up. in and out are cleared
        // per interface, so an IN from one interface never pairs with an OUT from another.
        for (int i = 0; i < usbDevice.getInterfaceCount() && (in == null || out == null); i++) {
            usbInterface = usbDevice.getInterface(i);
            in = null;
            out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                // Non-bulk endpoints are skipped; if an interface has two bulk endpoints of one
                // direction, the later one wins.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        // The device is opened only when a pair was found; otherwise the null connection leads to
        // onConnectionError.
        usbConnection = in == null || out == null ? null : usbManager.openDevice(usbDevice);
        // Passing true as force makes Android detach any kernel driver bound to the interface.
        if (usbConnection == null || !usbConnection.claimInterface(usbInterface, true)) {
            listener.onConnectionError();
            return;
        }
        request = new UsbRequest();
        request.initialize(usbConnection, in);
        // Sized to one IN packet, so a single read returns at most that many bytes, for example 64
        // for a 64-byte endpoint.
        readBuffer = ByteBuffer.allocate(in.getMaxPacketSize());
        listener.onConnected();
    }

    @Override
    public void close() {
        // After a failed open there is nothing to release, so only the listener is told.
        if (usbConnection != null) {
            request.close();
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
        listener.onDisconnected();
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException {
        if (usbConnection.bulkTransfer(out, bytes, bytes.length, WRITE_TIMEOUT_MS) < 0) {
            throw new IOException("USB write failed");
        }
    }

    @Override
    public byte[] readBytes() throws IOException {
        if (!queued) {
            // clear resets the position to 0, so the position after completion equals the number
            // of bytes received.
            readBuffer.clear();
            queued = request.queue(readBuffer);
            if (!queued) {
                throw new IOException("USB read failed");
            }
        }
        try {
            usbConnection.requestWait(READ_WAIT_MS);
        } catch (TimeoutException e) {
            return null;
        }
        queued = false;
        // Copies the received prefix: 5 bytes in a 64-byte buffer give a 5-byte array.
        return Arrays.copyOf(readBuffer.array(), readBuffer.position());
    }
}
