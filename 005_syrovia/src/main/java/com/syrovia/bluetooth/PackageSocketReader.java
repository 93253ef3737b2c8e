/*
 * Connects SocketReader's per-byte callback to a PackageReader, so bytes read from the stream come
 * out as onPackage and onCommand calls. The reader field is set after super() returns but before
 * the constructor body runs.
 */
package com.syrovia.bluetooth;

import com.syrovia.packet.Packet;

import java.io.InputStream;

/**
 * 从输入流读取数据包和文本命令
 */
public abstract class PackageSocketReader extends SocketReader {
    public PackageSocketReader(InputStream stream) {
        super(stream);
        // Releasing the latch here, once the reader field already exists, keeps the reading thread
        // from delivering a byte to a null reader.
        constructed.countDown();
    }

    /**
     * 收到完整的数据包
     * 
     * @param pkg 数据包
     */
    protected abstract void onPackage(Packet pkg);

    /**
     * 收到文本命令
     * 
     * @param s 命令字符串
     */
    protected abstract void onCommand(String s);

    private PackageReader reader = new PackageReader() {
        @Override
        protected final void onPackage(Packet pkg) {
            PackageSocketReader.this.onPackage(pkg);
        }

        @Override
        protected final void onCommand(String s) {
            PackageSocketReader.this.onCommand(s);
        }
    };

    @Override
    protected final void onByte(byte b) {
        reader.feed(b);
    }
}
