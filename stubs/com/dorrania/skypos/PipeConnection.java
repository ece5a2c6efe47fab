package com.dorrania.skypos;

import com.dorrania.skypos.connection.Connection;
import com.dorrania.skypos.connection.ConnectionStateListener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a caller's own {@link Connection}: an in-memory link whose far end is a pair of
 * streams for the terminal stand-in. Each write of the terminal comes out of one readBytes.
 */
public class PipeConnection implements Connection {

    /** What the driver wrote, for the terminal to read. */
    public final PipedInputStream toTerminal = new PipedInputStream(64 * 1024);
    private final PipedOutputStream fromDriver = new PipedOutputStream();
    private final BlockingQueue<byte[]> toDriverQueue = new LinkedBlockingQueue<>();
    /** Where the terminal writes for the driver. */
    public final OutputStream toDriver = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            toDriverQueue.add(Arrays.copyOfRange(bytes, offset, offset + length));
        }
    };
    private ConnectionStateListener listener;

    @Override
    public void setStateListener(ConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void open() {
        try {
            fromDriver.connect(toTerminal);
            listener.onConnected();
        } catch (IOException e) {
            listener.onConnectionError();
        }
    }

    @Override
    public void close() {
        try {
            fromDriver.close();
        } catch (IOException ignored) {
            // closed either way
        }
        listener.onDisconnected();
    }

    @Override
    public void writeBytes(byte[] bytes) throws IOException {
        fromDriver.write(bytes);
        fromDriver.flush();
    }

    @Override
    public byte[] readBytes() throws InterruptedException {
        return toDriverQueue.poll(100, TimeUnit.MILLISECONDS);
    }
}
