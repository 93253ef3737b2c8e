package com.syrovia.bluetooth;

import com.syrovia.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/**
 * 数据接收
 *
 */
public abstract class SocketReader {
    public static final Logger log = Logger.getLogger("Bluetooth.SocketReader");
    protected final InputStream stream;
    /**
     * Counted down by the subclass at the end of its constructor. The thread waits for it before
     * its first read, so onByte never runs before the subclass's fields are set.
     */
    protected final CountDownLatch constructed = new CountDownLatch(1);

    public SocketReader(InputStream stream) {
        // Priority 8 lies between Thread.NORM_PRIORITY (5) and Thread.MAX_PRIORITY (10).
        this(stream, 8);
    }

    private SocketReader(final InputStream stream, int readerPriority) {
        this.stream = stream;

        Thread thread = new Thread() {
            @Override
            public final void run() {
                try {
                    constructed.await();
                    while (true) {
                        // Reads one byte at a time, blocking. -1 marks the end of the stream.
                        int read = SocketReader.this.stream.read();
                        if (read < 0) {
                            log.info("read() return -1.");
                            break;
                        }
                        onByte((byte) read);
                    }
                } catch (IOException | InterruptedException e) {
                    log.info("read() exception!");
                }
                // Reached both at end of stream and after an IOException, so onClosed runs once in
                // either case.
                onClosed();
            }
        };

        /*
         * 读数据线程优先级
         */
        thread.setPriority(readerPriority);
        // The thread starts inside the constructor; reading begins once the subclass has counted
        // down constructed.
        thread.start();
    }

    /**
     * 接收到的数据
     */
    protected abstract void onByte(byte data);

    /**
     * 连接断开
     */
    protected abstract void onClosed();
}
