package com.fensarex.cgmobile.sockettcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

/**
 * SocketAdapter over a java.net.Socket. open returns at once; the connection and every read run
 * on a thread of their own, and the results reach the handlers from there.
 */
public class SocketAdapterImpl implements SocketAdapter {

    private static final String TAG = "SocketAdapterImpl";
    private final Socket socket = new Socket();
    private volatile boolean closed = false;
    private Thread reader;
    private Consumer<byte[]> dataConsumer;
    private Consumer<Boolean> closeEventHandler;
    private Consumer<Void> openEventHandler;
    private Consumer<String> errorEventHandler;
    private Consumer<String> openErrorEventHandler;

    @Override
    public void setOptions(SocketAdapterOptions socketAdapterOptions) throws SocketException {
    }

    @Override
    public void open(final String host, final int port) {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(host, port));
                } catch (IOException e) {
                    Logging.Error(TAG, "open error", e);
                    openErrorEventHandler.accept(e.toString());
                    return;
                }
                // Writes from other threads wait until the open handler has run, so that what it
                // writes (the login) goes out first.
                synchronized (SocketAdapterImpl.this) {
                    openEventHandler.accept(null);
                }
                read();
            }
        }, TAG);
        reader.start();
    }

    /**
     * Hands every chunk read to the data consumer until the peer ends the stream (close, no
     * error) or the read fails (error, then close with error); a close() of ours ends it too.
     */
    private void read() {
        byte[] buffer = new byte[16 * 1024];
        boolean hasError = false;
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                dataConsumer.accept(Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            if (!closed) {
                Logging.Error(TAG, "read error", e);
                hasError = true;
                errorEventHandler.accept(e.getMessage());
            }
        }
        try {
            socket.close();
        } catch (IOException e) {
            Logging.Error(TAG, "close error", e);
        }
        closeEventHandler.accept(hasError);
    }

    @Override
    public synchronized void write(byte[] data) throws IOException {
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    @Override
    public void shutdownWrite() throws IOException {
        socket.shutdownOutput();
    }

    /**
     * Returns once the reader thread has reported the close, so that a start right after it is not
     * undone by that report.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        socket.close();
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void setDataConsumer(Consumer<byte[]> consumer) {
        this.dataConsumer = consumer;
    }

    @Override
    public void setCloseEventHandler(Consumer<Boolean> consumer) {
        this.closeEventHandler = consumer;
    }

    @Override
    public void setOpenEventHandler(Consumer<Void> consumer) {
        this.openEventHandler = consumer;
    }

    @Override
    public void setErrorEventHandler(Consumer<String> consumer) {
        this.errorEventHandler = consumer;
    }

    @Override
    public void setOpenErrorEventHandler(Consumer<String> consumer) {
        this.openErrorEventHandler = consumer;
    }
}
