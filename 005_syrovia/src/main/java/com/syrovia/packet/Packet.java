/*
 * Frames typed commands as header byte, type byte, a one- or two-byte length, payload and a
 * one-byte checksum, and parses the same layout back. A type of 0 marks a raw packet that is never
 * framed: its encoding is the payload bytes alone. The static header bytes and skipChecksum are
 * shared by every packet, so changing them affects every later encode and parse. PacketReader
 * walks one packet's payload with its own cursor and returns 0, "" or null instead of throwing
 * once the data runs out.
 */
package com.syrovia.packet;

import com.syrovia.common.ArrayUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;

import java.io.InvalidObjectException;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public final class Packet {
    // [Header] [Type] [Length1] [Length2] [Payload] [Checksum]

    // 包头标签
    public static byte frameHeader = 0x1F;
    /**
     * encode writes frameHeader, while parse checks packetHeader; both are 0x1F until
     * useAltHeaders is called.
     */
    public static byte packetHeader = 0x1F;

    // 为 true 时校验和位置固定写入 0x88
    public static boolean skipChecksum = false;

    /**
     * Type 0 is reserved for raw packets built by of and fromBytes; encode and getEncodedLength
     * pass their payload through unframed.
     */
    public final byte type;
    /**
     * Never null: constructors given no payload share the static empty array instead.
     */
    public final byte[] payload;

    public static void resetHeaders() {
        frameHeader = 0x1F;
        packetHeader = 0x1F;
    }

    /**
     * After this call the two headers differ (0xAA and 0xBB), so encoded frames start with a
     * different byte than the one parse accepts.
     */
    public static void useAltHeaders() {
        frameHeader = (byte) 0xAA;
        packetHeader = (byte) 0xBB;
    }

    /**
     * Looks only at frameHeader; packetHeader is not checked.
     */
    public static boolean isDefaultHeader() {
        return frameHeader == 0x1F;
    }

    /**
     * 解析第一个包（数据总是从下标0开始）
     *
     * @param data   数据
     * @param offset 未使用
     * @param length 长度
     * @return 包
     */
    public static Packet parse(byte[] data, int offset, int length) throws InvalidObjectException {
        // Runs before any length check, so a wrong first byte fails at once, even while the rest
        // of the frame is still arriving.
        if (data[0] != packetHeader) {
            throw new InvalidObjectException("Package should start with 0x" + IntValue.toHexString(packetHeader, false));
        }

        // 包头1位、命令类型1位、包长1~2位、命令内容位、校验和
        // Header, Type, Length
        if (length < 4) {
            // reading ...
            return null;
        }

        // A length byte of 0xC0 or above marks the two-byte length form that encode writes for
        // payloads of 0xC0 bytes or more; the frame then has 5 bytes of overhead instead of 4.
        if ((data[2] & 0xff) >= 0xC0) {
            if (length < 5) {
                // reading ...
                return null;
            }
            // The low six bits of byte 2 are the high part of the length and byte 3 is the low
            // part; for example 0xC1 0x2C gives 0x12C = 300, so the frame needs 305 bytes with its
            // checksum at index 304.
            final int payloadLength = IntValue.combine(
                    data[3],
                    (byte) (data[2] & ~0xC0));
            if (length < payloadLength + 5) {
                // reading ...
                return null;
            }
            // A trailing 0x88 (what skipChecksum writes) is accepted as is. Otherwise the sum runs
            // over type, length bytes, payload and checksum, which comes out as 0 for a frame
            // built by encode.
            if (data[payloadLength + 4] != -0x78 && checksum(data, 1, payloadLength + 5) != 0) {
                throw new InvalidObjectException("Package CRC error!");
            }
            if (payloadLength <= 0) {
                // No payload.
                return new Packet(data[1]);
            }
            return new Packet(data[1], Arrays.copyOfRange(data, 4, payloadLength + 4));
        }

        // Single-byte form: lengths 0 to 0xBF, with the payload at index 3 and the checksum at
        // payloadLength + 3.
        final int payloadLength = data[2] & 0xff;
        if (length < payloadLength + 4) {
            // reading ...
            return null;
        }
        // Same rule as the two-byte form. Example: type 0x05, length 0x01, payload 0x10 sum to
        // 0x16; encode stored ~0x16 = 0xE9, and 0x16 + 0xE9 = 0xFF, whose complement is 0.
        if (data[payloadLength + 3] != -0x78 && checksum(data, 1, payloadLength + 4) != 0) {
            throw new InvalidObjectException("Package CRC error!");
        }
        if (payloadLength <= 0) {
            // No payload.
            return new Packet(data[1]);
        }
        return new Packet(data[1], Arrays.copyOfRange(data, 3, payloadLength + 3));
    }

    /**
     * Wraps the given bytes as a raw type-0 packet, so encode returns this same array without a
     * header or checksum.
     */
    public static Packet of(byte... data) {
        return new Packet((byte) 0x00, data);
    }

    /**
     * When size is the whole array, the caller's array itself becomes the payload; otherwise a new
     * array of exactly size bytes is filled and used.
     */
    public static Packet fromBytes(byte[] data, int size) {
        if (size == data.length) {
            return of(data);
        }
        byte[] copy = new byte[size];
        ArrayUtils.copy(copy, 0, data, 0, size);
        return of(copy);
    }

    /**
     * Shared by every packet without a payload.
     */
    private static byte[] emptyPayload = new byte[0];

    /**
     * 构造空数据包
     *
     * @param type 命令类型
     */
    public Packet(byte type) {
        this.type = type;
        this.payload = emptyPayload;
    }

    /**
     * A null payload becomes the shared empty array, so payload.length can be read without a null
     * check.
     */
    public Packet(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload == null ? emptyPayload : payload;
    }

    public Packet(
            byte type,
            byte[] payload1, int offset1, int length1,
            byte[] payload2, int offset2, int length2) {
        this.type = type;
        this.payload = new byte[length1 + (length2 - offset2)];
        ArrayUtils.copy(this.payload, 0, payload1, offset1, offset1 + length1);
        ArrayUtils.copy(this.payload, length1, payload2, offset2, length2);
    }

    /**
     * 构造单字节数据包
     *
     * @param type    命令类型
     * @param payload 内容
     */
    public Packet(byte type, byte payload) {
        this.type = type;
        this.payload = new byte[1];
        this.payload[0] = payload;
    }

    public Packet(byte type, byte a0, byte a1, byte a2) {
        this.type = type;
        this.payload = new byte[3];
        this.payload[0] = a0;
        this.payload[1] = a1;
        this.payload[2] = a2;
    }

    /**
     * When packed, the value uses the same compact form as the frame length: below 0xC0 it takes
     * one byte, otherwise two bytes with the top two bits set, e.g. 0x0123 becomes 0xC1 0x23. When
     * not packed, it is always two big-endian bytes.
     */
    public Packet(byte type, short payload, boolean packed) {
        this.type = type;
        if (packed) {
            if (payload < 0xC0) {
                this.payload = new byte[1];
                this.payload[0] = (byte) payload;
            } else {
                this.payload = new byte[2];
                this.payload[0] = (byte) (0xC0 | (payload >>> 8));
                this.payload[1] = (byte) payload;
            }
        } else {
            this.payload = new byte[2];
            this.payload[0] = (byte) (payload >>> 8);
            this.payload[1] = (byte) payload;
        }
    }

    /**
     * The end argument is an exclusive index, not a count: bytes from offset up to index length -
     * 1 are added as unsigned values. The complement of the low byte is returned.
     */
    private static byte checksum(byte[] bytes, int offset, int length) {
        int sum = 0;
        for (int idx = offset; idx < length; idx++) {
            sum += bytes[idx] & 0xff;
        }

        return (byte) ~sum;
    }

    /**
     * Each call gives a new reader starting at payload index 0, so readers of the same packet do
     * not share a position.
     */
    public final PacketReader newReader() {
        return new PacketReader();
    }

    /// 获取数据长度
    public final int getPayloadLength() {
        return payload.length;
    }

    /**
     * 4 bytes of overhead are header, type, one length byte and checksum; payloads of 0xC0 bytes
     * or more need a second length byte, giving 5.
     */
    public final int getEncodedLength() {
        if (type == 0) {
            return payload.length;
        }
        return payload.length < 0xC0 ? payload.length + 4 : payload.length + 5;
    }

    /**
     * 根据指令生成命令的byte数组
     *
     * @return 编码数据
     */
    public final byte[] encode() {
        // Raw packets are returned as the payload array itself, not a copy.
        if (type == 0) {
            return payload;
        }

        byte[] result = new byte[getEncodedLength()];
        result[0] = frameHeader; //header
        result[1] = type;

        int length = payload.length;
        // The branch must agree with getEncodedLength, which sized the array, so that the checksum
        // lands in its last byte.
        if (length < 0xC0) {
            result[2] = (byte) length;
            ArrayUtils.copy(result, 3, payload, 0, length);

            if (skipChecksum) {
                result[3 + length] = -0x78;
            } else {
                // Covers type, length and payload (indices 1 to 2 + length) and leaves out the
                // header byte.
                result[3 + length] = checksum(result, 1, 3 + length);
            }
        } else {
            // High part of the length goes in the low six bits under the 0xC0 marker, and the low
            // byte follows; e.g. 300 is written as 0xC1 0x2C.
            result[2] = (byte) (0xC0 | (payload.length >>> 8));
            result[3] = (byte) payload.length;
            ArrayUtils.copy(result, 4, payload, 0, length);

            if (skipChecksum) {
                result[4 + length] = -0x78;
            } else {
                result[4 + length] = checksum(result, 1, 4 + length);
            }
        }

        return result;
    }

    @Override
    public final String toString() {
        return ArrayUtils.format(encode(), ArrayUtils.Format.WithOx);
    }

    /**
     * Writes the compact length form at cursor and returns the index after it: value 0x50 takes
     * one byte (cursor + 1), while 200 is written as 0xC0 0xC8 (cursor + 2).
     */
    public static int writeLengthField(byte[] result, int cursor, short value) {
        if (value < 0xC0) {
            result[cursor] = (byte) value;
            return cursor + 1;
        } else {
            result[cursor] = (byte) (0xC0 | (value >>> 8));
            result[cursor + 1] = (byte) value;
            return cursor + 2;
        }
    }

    /**
     * The int is cast to short first, so only its low 16 bits are encoded.
     */
    public static int writeLengthInt(byte[] result, int cursor, int value) {
        return writeLengthField(result, cursor, (short) value);
    }

    /**
     * Reads the outer packet's payload from front to back. Each read advances pos only by the
     * bytes it actually uses.
     */
    public final class PacketReader {
        private Packet packet;
        private int pos;

        public PacketReader() {
            this.packet = Packet.this;
            pos = 0;
        }

        public final int remaining() {
            return packet.getPayloadLength() - pos;
        }

        /**
         * Past the end it returns 0 and leaves pos where it is.
         */
        public final byte readByte() {
            return (pos < packet.getPayloadLength()) ? packet.payload[pos++] : 0;
        }

        /**
         * Reads two bytes big-endian. When only one byte is left, it returns that byte as an
         * unsigned value and advances by one.
         */
        public final short readShort() {
            if (pos + 2 <= packet.getPayloadLength()) {
                short val = (short) IntValue.combine(packet.payload[pos + 1], packet.payload[pos]);
                pos += 2;
                return val;
            }

            if (pos < packet.getPayloadLength()) {
                return (short) (packet.payload[pos++] & 0xff);
            }

            return 0;
        }

        /**
         * Reverses the packed form: a first byte of 0xC0 or above with a second byte present
         * yields ((first & 0x3F) << 8) | second. If only that first byte remains, it is returned
         * as is and pos moves by one.
         */
        public final short readCompactShort() {
            if (pos < packet.getPayloadLength()) {
                short len = (short) (packet.payload[pos] & 0xff);
                if (len >= 0xC0 && pos + 2 <= packet.getPayloadLength()) {
                    short val = (short) IntValue.combine(packet.payload[pos + 1], (byte) (len & ~0xC0));
                    pos += 2;
                    return val;
                }
                pos++;
                return len;
            }
            return 0;
        }

        /**
         * Big-endian; with fewer than four bytes left it returns 0 and does not move pos.
         */
        public final int readInt() {
            if (pos + 4 <= packet.getPayloadLength()) {
                int val = (packet.payload[pos + 3] & 0xff) |
                        (packet.payload[pos + 2] & 0xff) << 8 |
                        (packet.payload[pos + 1] & 0xff) << 16 |
                        (packet.payload[pos] & 0xff) << 24;
                pos += 4;
                return val;
            }
            return 0;
        }

        public final String readString() {
            return readStringEncoded(null);
        }

        /**
         * StringUtils.readCString moves the shared IntValue cursor, and its final value becomes
         * the new pos. A null result or an already exhausted payload gives "".
         */
        public final String readStringEncoded(String encoding) {
            if (remaining() <= 0) {
                return "";
            }

            IntValue offset = new IntValue(pos);
            String str = StringUtils.readCString(packet.payload, offset, packet.getPayloadLength(), encoding);
            pos = offset.value;
            return str == null ? "" : str;
        }

        /**
         * Returns the next six bytes in payload order, or null without advancing when fewer
         * remain.
         */
        public final byte[] readMac(int unused) {
            if (6 > remaining()) {
                return null;
            }

            byte[] result = new byte[6];
            for (int i = 0; i < 6; i++) {
                result[i] = packet.payload[pos + i];
            }
            pos += 6;

            return result;
        }

        /**
         * Takes all remaining bytes as values 0 to 255 and moves pos to the end, so a second call
         * returns an empty array.
         */
        public final int[] readUnsignedBytes() {
            int len = remaining();
            if (len > remaining()) {
                return null;
            }

            int[] bytes = new int[len];
            for (int i = 0; i < len; i++) {
                bytes[i] = packet.payload[pos + i] & 0xff;
            }
            pos += len;
            return bytes;
        }
    }
}
