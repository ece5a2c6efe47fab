/*
 * Holds one TCP socket to the host. openSocket must run first, since every other method except
 * closeSocket uses the socket it creates. After that, buffer sizes and the read timeout may be set
 * before reading and writing.
 */
package com.dorrania.usbpos;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The TCP link to the terminal's host, whose bytes the driver carries.
 */
public class SocketManager {

    private Socket socket;

    public void openSocket(InetSocketAddress address, int timeoutMs) throws IOException {
        socket = new Socket();
        socket.connect(address, timeoutMs);
    }

    public void setBufferSize(int size) throws IOException {
        socket.setReceiveBufferSize(size);
        socket.setSendBufferSize(size);
    }

    public void setSocketTimeout(int timeoutMs) throws IOException {
        // With a non-zero timeout, a read that waits longer throws SocketTimeoutException; zero
        // waits without limit.
        socket.setSoTimeout(timeoutMs);
    }

    /**
     * Returns the bytes that came, at most {@code maxBytes}; none once the host has closed the link.
     */
    public byte[] readFromSocket(int maxBytes) throws IOException {
        byte[] bytes = new byte[maxBytes];
        int count = socket.getInputStream().read(bytes);
        // read returns -1 at end of stream, which becomes an empty array; 3 bytes in with maxBytes
        // 1024 give a 3-byte array.
        return Arrays.copyOf(bytes, Math.max(count, 0));
    }

    public void writeToSocket(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
    }

    /**
     * Closes the link; nothing to do if none was opened.
     */
    public void closeSocket() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
