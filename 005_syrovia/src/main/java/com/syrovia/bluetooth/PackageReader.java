/*
 * Turns a stream of single bytes into either binary packets that start with Packet.packetHeader or
 * text commands ending in 0x00, '\r' or '\n', and passes each one to onPackage or onCommand. The
 * first byte of the current buffer decides which kind is being built. feed wraps handleByte with
 * timing: if a packet stays incomplete for 10 seconds it is dropped, and after any error the bytes
 * that follow are ignored until a one-second gap.
 */
package com.syrovia.bluetooth;

import android.os.SystemClock;
import android.text.TextUtils;

import com.syrovia.common.ArrayUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.packet.Packet;

import java.io.InvalidObjectException;

/**
 * 按字节组装数据包和文本命令
 */
public abstract class PackageReader {
    private static Logger log = Logger.getLogger("Bluetooth.PackageReader");

    public interface Listener {
    }

    /**
     * 收到完整的数据包
     * 
     * @param pkg 数据包
     */
    protected abstract void onPackage(Packet pkg);

    /**
     * 收到以0x00、\r或\n结尾的文本命令
     * 
     * @param s 命令字符串
     */
    protected abstract void onCommand(String s);

    private byte[] buffer = new byte[1024];
    private int length = 0;
    private Listener listener = null;

    /**
     * Zero means no deadline is set. A positive value is the uptime deadline for the unfinished
     * packet, and a negative value is minus the end of the window in which bytes are ignored.
     */
    private long ignoreUntil = 0;

    /**
     * 输入一个字节
     * 
     * @param b 数据
     */
    public final void feed(byte b) {
        long now = SystemClock.uptimeMillis();
        if (ignoreUntil != 0) {
            if (ignoreUntil > 0) {
                // 未完成的数据包已超时
                if (now >= ignoreUntil) {
                    if (length != 0) {
                        log.warn("Ignored data: " + ArrayUtils.bytesToString(buffer, 0, length));
                        length = 0;
                    }

                    // 超时后一秒内的数据仍被忽略
                    if (now < ignoreUntil + 1000) {
                        log.warn("Ignored data: 0x" + IntValue.toHexString(b, false));
                        ignoreUntil = -(now + 1000);
                        return;
                    }
                }
            } else {
                // 出错后一秒内的数据被忽略
                if (now < -ignoreUntil) {
                    log.warn("Ignored data: 0x" + IntValue.toHexString(b, false));
                    ignoreUntil = -(now + 1000);
                    return;
                }
            }
        }
        // An unfinished frame re-arms the 10-second deadline on every byte, so the timeout
        // measures idle time since the last byte, not the age of the whole frame.
        if (handleByte(b)) {
            // 数据包未完成时设置超时
            if (length > 0)
                ignoreUntil = now + 10000;
            else
                ignoreUntil = 0;
        } else {
            // 出错，丢弃已收数据
            ignoreUntil = -(now + 1000);
            length = 0;
        }
    }

    /**
     * 输入多个字节
     * 
     * @param buffer 数据
     */
    public final void feed(byte[] buffer) {
        if (buffer != null && buffer.length > 0)
            for (byte b : buffer)
                feed(b);
    }

    private boolean handleByte(byte b) {
        // A frame that fills all 1024 bytes without completing counts as an error and is
        // discarded.
        if (length >= buffer.length) {
            log.warn("Package exceeds max package size!");
            return false;
        }
        buffer[length++] = b;

        // 数据包
        if (buffer[0] == Packet.packetHeader) {
            try {
                Packet pkg = Packet.parse(buffer, 0, length);
                // A null result from parse means the packet is still incomplete, so bytes keep
                // accumulating.
                if (pkg == null) return true;
                try {
                    onPackage(pkg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Exceptions thrown by the handler are swallowed and the buffer is reset anyway,
                // so a faulty handler cannot stall the stream.
                length = 0;
            } catch (InvalidObjectException e) {
                log.warn("Invalid package: " + ArrayUtils.bytesToString(buffer, 0, length));
                e.printStackTrace();
                return false;
            }
        }
        // 非数据包且首字节不是ASCII字符
        else if (buffer[0] < 0 || buffer[0] >= 127) { // non-ASCII or DEL
            log.warn("Invalid leading byte: " + ArrayUtils.bytesToString(buffer, 0, length));
            return false;
        }
        // 文本命令，遇到结束符时处理
        else {
            if (b != 0 && b != '\r' && b != '\n') return true;
            // 忽略只有结束符的数据
            if (length > 1) {
                String s = StringUtils.readString(buffer, 0, length);
                if (s == null) {
                    log.warn("Invalid command: " + ArrayUtils.bytesToString(buffer, 0, length));
                    return false;
                } else if (!TextUtils.isEmpty(s = s.trim())) {
                    if (log.isDebugEnabled()) log.debug("onReadCommand: " + s);
                    try {
                        onCommand(s);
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
