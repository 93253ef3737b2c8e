/*
 * Builds and reads framed command packets. A frame is a start marker, a type byte, a one- or
 * two-byte length, the payload, and a checksum over type, length and payload. Type zero marks raw
 * data, which encodes as the bare payload with no frame. The start markers are static fields
 * shared by every packet, so resetMarkers and useAlternateMarkers change what encode writes and
 * what parse accepts everywhere. Typed getters decode the payload as big-endian numbers, a compact
 * short, text or unsigned bytes.
 */
package com.syrovia.data;

import com.syrovia.common.HexUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * 数据包。
 *
 */
public final class DataPacket {
	
	private static byte[] EMPTY_PAYLOAD = {};

    /**
     * Returns the bitwise NOT of the unsigned byte sum over [offset, end). Run over a frame that
     * includes its checksum byte, it yields zero. For type 0x01 and payload {0x02}, type plus
     * length plus payload sum to 4, so the checksum is 0xFB; 4 + 0xFB = 0xFF, whose NOT is 0.
     */
    private static byte checksum(byte[] packet, int offset, int end) {
        int sum = 0;
        for (int i = offset; i < end; ++i)
            sum += packet[i] & 0xff;
        return (byte) ~sum;
    }

    public static void resetMarkers() {
        sendStart = 0x1F;
        recvStart = 0x1F;
    }

    public static void useAlternateMarkers() {
        sendStart = (byte) 0xAA;
        recvStart = (byte) 0xBB;
    }

    public static boolean isStandardMarkers() {
        return sendStart == 0x1F;
    }

    /**
     * Throws when the first byte is not recvStart and can throw on a checksum mismatch. Returns
     * null when length is shorter than the frame the header declares, so the caller can wait for
     * more bytes.
     */
    public static DataPacket parse(byte[] array, int offset, int length)
            throws InvalidObjectException
    {
        // 数据包总是从数组开头解析
        if (array[0] != recvStart)
            throw new InvalidObjectException("Package should start with 0x" + IntValue.toHexString(recvStart, false));

        if (length < 4)
            return null;

        final int payloadOffset;
        final int payloadLength;

        // A length byte with both top bits set starts a two-byte length whose low six bits are the
        // high part. For example, 0xC1 0x2C gives 300, and the whole frame then needs 305 bytes.
        if ((array[2] & 0xff) >= 192) {
            if (length < 5)
                return null;

            payloadOffset = 4;
            payloadLength = ((array[2] & 0xff & 0x3f) << 8) + (array[3] & 0xff);
            if (length < payloadLength + 5)
                return null;
            if (array[payloadLength + 4] != (byte)0x88 && checksum(array, 1, payloadLength + 5) != 0)
                throw new InvalidObjectException("Package CRC error!");
        } else {
            payloadOffset = 3;
            payloadLength = array[2] & 0xff;
            if (length < payloadLength + 4)
                return null;
            if (array[payloadLength + 3] != (byte)0x88 && checksum(array, 1, payloadLength + 4) != 0)
                throw new InvalidObjectException("Package CRC error!");
        }

        // An empty payload yields a packet holding the shared empty array.
        if (payloadLength <= 0) {
            return new DataPacket(array[1]);
        } else {
            return new DataPacket(
                    array[1],
                    Arrays.copyOfRange(array, payloadOffset, payloadOffset + payloadLength));
        }
    }

    public static DataPacket wrap(byte... payload) {
        return new DataPacket((byte)0x00, payload);
    }

    public static DataPacket wrapPrefix(byte[] payload, int length) {
        if (length == payload.length)
            return wrap(payload);

        byte[] newPayload = new byte[length];
        HexUtils.copyBytes(newPayload, 0, payload, 0, length);

        return wrap(newPayload);
    }

    public DataPacket(byte type) {
        this.type = type;
        this.payload = EMPTY_PAYLOAD;
    }

    public DataPacket(byte type, byte[] payload) {
        this.type = type;
        this.payload = payload != null ? payload : EMPTY_PAYLOAD;
    }

    public DataPacket(byte type, byte[] buffer, int bufferStart, int bufferSize, byte[] data, int dataStart, int dataEnd) {
        this.type = type;
        this.payload = new byte[bufferSize + (dataEnd - dataStart)];
        HexUtils.copyBytes(this.payload, 0, buffer, bufferStart, bufferStart + bufferSize);
        HexUtils.copyBytes(this.payload, bufferSize, data, dataStart, dataEnd);
    }

    public DataPacket(byte type, byte param) {
        this.type = type;
        this.payload = new byte[1];
        this.payload[0] = param;
    }

    /**
     * The compact form uses one byte below 192, and otherwise two bytes with the top bits of the
     * first set: 100 becomes 0x64 and 300 becomes 0xC1 0x2C. The non-compact form is always two
     * big-endian bytes.
     */
    public DataPacket(byte type, short param, boolean compact) {
        this.type = type;
        if (compact) {
            if (param >= 192) {
                payload = new byte[2];
                payload[0] = (byte) ((param >>> 8) | 0xc0);
                payload[1] = (byte) param;
            } else {
                payload = new byte[1];
                payload[0] = (byte) param;
            }
        } else {
            payload = new byte[2];
            payload[0] = (byte) (param >>> 8);
            payload[1] = (byte) param;
        }
    }
    	
	public final byte type;
	public final byte[] payload;
	
	public final byte getFirstByte() {
		int i = 0;
        return i < payload.length ? payload[i] : 0;
	}

    /**
     * Reads the first two bytes big-endian. A one-byte payload gives that byte unsigned, and an
     * empty one gives 0.
     */
    public final short getShort() {
        int i = 0;
        return i + 2 <= payload.length ?
                (short) (((payload[i] & 0xff) << 8) | ((payload[i + 1]) & 0xff)) :
                i < payload.length ? (short)(payload[i] & 0xff) : 0;
    }

    public final short getCompactShort() {
        int i = 0;
        short res = i < payload.length ? (short) (payload[i] & 0xff) : 0;
        // A first byte with both top bits set is read as two bytes when a second byte exists.
        return (res & 0xc0) == 0xc0 && i + 2 <= payload.length ? (short)(((res & 0x3f) << 8) | (payload[i + 1] & 0xff)) : res;
    }

    public final int getInt() {
        return readInt(null, 0);
    }

    /**
     * Reads four big-endian bytes at offset i, or returns def when fewer than four remain; with a
     * six-byte payload, i = 3 returns def.
     */
    public final int getIntValue(int i, int def) {
        return readInt(new IntValue(i), def);
    }

    private int readInt(IntValue ofs, int def) {
        int i = ofs != null ? ofs.value : 0;
        if (i + 4 <= payload.length) {
            int value = ((payload[i] & 0xff) << 24)
                    | ((payload[i + 1] & 0xff) << 16)
                    | ((payload[i + 2] & 0xff) << 8)
                    | (payload[i + 3] & 0xff);
            if (ofs != null)
                ofs.value += 4;
            return value;
        } else
            return def;
    }

    public final String getString() {
        if (payload.length <= 0)
            return null;
        String s = StringUtils.decode(payload);
        return s != null ? s : null;
    }

    public final int[] getUnsignedBytes() {
        int len = payload.length;
        if (len <= 0)
            return null;
        int[] result = new int[len];
        for (int i = 0; i < len; ++i)
            result[i] = 0xff & payload[i];
        return result;
    }

	public final int length() {
		return payload.length;
	}

    /**
     * Frames add four bytes (marker, type, length, checksum), plus one more when the length needs
     * two bytes: a 191-byte payload encodes to 195 bytes and a 192-byte one to 197.
     */
    public final int getEncodedLength() {
        int length = payload.length;
        if (type == 0)
            return length;

        if (length >= 192)
            return 5 + length;
        else
            return 4 + length;
    }
	
	/**
	 * Raw packets return the payload array itself, so changes to the result change this packet.
	 */
	public final byte[] encode() {
        if (type == 0)
            return payload;

        int length = payload.length;
		byte[] result = new byte[getEncodedLength()];
		result[0] = sendStart;
		result[1] = type;
        if (length >= 192) {
            result[2] = (byte) ((length >>> 8) | 0xc0);
            result[3] = (byte) length;
            HexUtils.copyBytes(result, 4, payload, 0, length);
            result[4 + length] = checksum(result, 1, 4 + length);
        } else {
            result[2] = (byte) length;
            HexUtils.copyBytes(result, 3, payload, 0, length);
            result[3 + length] = checksum(result, 1, 3 + length);
        }
		return result;
	}

	@Override
	public final String toString() {
		return HexUtils.toHexString(encode(), HexUtils.HexFormat.WithOx);
	}

    /**
     * Writes param in the same compact form as the compact constructor and returns the offset just
     * past it. The caller must leave room for two bytes.
     */
    public static int writeCompact(byte[] data, int ofs, short param) {
        if (param >= 192) {
            data[ofs] = (byte) ((param >>> 8) | 0xc0);
            data[ofs + 1] = (byte) param;
            return ofs + 2;
        } else {
            data[ofs] = (byte) param;
            return ofs + 1;
        }
    }

    public static int writeLength(byte[] data, int ofs, int len) {
        return writeCompact(data, ofs, (short) len);
    }

    /**
     * Shared by every packet: encode writes sendStart, and parse checks recvStart.
     */
    public static byte sendStart = 0x1F;
    public static byte recvStart = 0x1F;
}
