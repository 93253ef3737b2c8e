/*
 * Splits a byte stream into binary packets and text commands, one byte at a time, on the reader
 * thread that SocketReader starts. onByte keeps a time-based state in ignoreUntil and hands
 * accepted bytes to processByte. processByte appends each byte to a 512-byte buffer, then passes a
 * parsed DataPacket to onPackage or a text line to onCommand, or reports an error. After an error,
 * bytes are dropped until the stream stays quiet for one second.
 */
package com.syrovia.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.HexUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;
import com.syrovia.data.DataPacket;

import java.io.InputStream;
import java.io.InvalidObjectException;

/**
 * 解析蓝牙数据
 *
 */
public abstract class PackageReader extends SocketReader {

    public static interface Listener {
    }

    public PackageReader(InputStream stream) {
        super(stream);
        // This class's field initializers have already run at this point, so the reader thread,
        // waiting on this latch, finds buffer and state set.
        constructed.countDown();
    }

    private byte buffer[] = new byte[512];
    private int length = 0;
    private Listener listener = null;
    private long ignoreUntil = 0;

    /**
     * 读取到一条完整的数据包, 在子线程中触发
     */
    protected abstract void onPackage(DataPacket packet);

    /**
     * 读取到一条命令
     */
    protected abstract void onCommand(String command);

    @Override
    protected final void onByte(byte b) {

        long now = SystemClock.uptimeMillis();
        // 0 means idle. A positive value is a deadline 10 s after the last byte of a partial
        // frame. A negative value is minus the end of a discard window.
        if (ignoreUntil != 0) {
            if (ignoreUntil > 0) {
                // A partial frame past its deadline is dropped. A byte within 1 s after the
                // deadline is discarded and opens a window, while a later byte starts afresh.
                if (now >= ignoreUntil) {
                    if (length != 0) {
                        log.error("Ignored data: " + HexUtils.toHexString(buffer, 0, length));
                        length = 0;
                    }
                    if (now < ignoreUntil + (1000)) {
                        log.error("Ignored data: 0x" + IntValue.toHexString(b, false));
                        ignoreUntil = -(now + (1000));
                        return;
                    }
                }
            } else if (now < -ignoreUntil) {
                log.error("Ignored data: 0x" + IntValue.toHexString(b, false));
                ignoreUntil = -(now + (1000));
                return;
            }
        }
        if (processByte(b)) {
            if (length > 0) {
                ignoreUntil = now + 10000;
            } else {
                ignoreUntil = 0;
            }
        } else {
            ignoreUntil = -(now + (1000));
            length = 0;
        }
    }

    private boolean processByte(byte b) {
        if (length < buffer.length) {
            buffer[length++] = b;
        } else {
            log.error("Package exceeds max package size!");
            return false;
        }

        // A buffer starting with recvStart is reparsed after every byte; a null result keeps the
        // bytes buffered until the frame is complete.
        if (buffer[0] == DataPacket.recvStart) {
            try {
                DataPacket packet = DataPacket.parse(buffer, 0, length);
                if (packet != null) {
                    if (log.isVerboseEnabled())
                        log.verbose("onReadPackage: " + HexUtils.toHexString(buffer, 0, length));

                    try {
                        onPackage(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    length = 0;
                }
            } catch (InvalidObjectException e) {
                log.error("Invalid package: " + HexUtils.toHexString(buffer, 0, length));
                e.printStackTrace();
                return false;
            }
        } else if (buffer[0] < 0 || buffer[0] >= 127) {
            log.error("Invalid leading byte: " + HexUtils.toHexString(buffer, 0, length));
            return false;
        } else if (b == '\0' || b == '\r' || b == '\n') {
            if (length > 1) {
                String cmd;
                if ((cmd = StringUtils.decode(buffer, 0, length)) == null) {
                    log.error("Invalid command: " + HexUtils.toHexString(buffer, 0, length));
                    return false;
                }

                if (!TextUtils.isEmpty(cmd = cmd.trim())) {
                    if (log.isVerboseEnabled()) log.verbose("onReadCommand: " + cmd);

                    try {
                        onCommand(cmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            length = 0;
        }

        return true;
    }
}
