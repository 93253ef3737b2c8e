package com.syrovia.bluetooth;

import com.syrovia.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * Reads the stream on its own thread from construction, passing each byte in order to onByte.
 */
public abstract class SocketReader {
    public static final Logger log = Logger.getLogger("Bluetooth.SocketReader");

    protected final InputStream stream;

    /**
     * Counted down by the subclass at the end of its constructor. The thread waits for it before
     * its first read, so onByte never runs before the subclass's fields are set.
     */
    protected final CountDownLatch constructed = new CountDownLatch(1);

    protected abstract void onStreamClosed();

    protected abstract void onByte(byte b);

    public SocketReader(InputStream stream) {
        // Priority 8 is above Thread.NORM_PRIORITY (5).
        this(stream, 8);
    }

    private SocketReader(InputStream stream, int priority) {
        this.stream = stream;

        Thread thread = new Thread() {
            @Override
            public final void run() {
                try {
                    constructed.await();
                    while (true) {
                        int b;
                        if ((b = SocketReader.this.stream.read()) < 0) {
                            log.info("read() return -1.");
                            break;
                        }

                        SocketReader.this.onByte((byte) b);
                    }
                } catch (IOException | InterruptedException e) {
                    log.info("read() exception!");
                }
                // Called once, on the reader thread, after end of stream or an IOException.
                SocketReader.this.onStreamClosed();
            }
        };

        thread.setPriority(priority);
        thread.start();
    }
}
