/*
 * Frames and unframes the byte packets exchanged with the printer. encode() writes a start code,
 * the type, a length of one byte (below 192) or two bytes, the payload and a checksum, while
 * parse() checks the same layout at the front of a receive buffer and returns null until enough
 * bytes have arrived. Type 0 packets skip the framing and stand for the raw payload. The start
 * codes and the checksum switch are static, so changing them affects every packet built or parsed
 * afterwards. PacketReader walks a payload front to back, and any read that runs past the end
 * yields 0, null or "" instead of throwing.
 */
package com.syrovia.data;

import com.syrovia.common.ByteUtils;
import com.syrovia.common.IntValue;
import com.syrovia.common.StringUtils;

import java.io.InvalidObjectException;
import java.util.Arrays;

/**
 * 数据包：起始符（默认0x1F）、包类型、数据长度、数据、校验和。
 * <ul>
 * <li>数据长度小于192时用1个字节表示；
 * <li>数据长度等于或超过192时用2个字节表示，第一个字节的最高两位为1；
 * <li>校验和为从包类型到数据末尾所有字节之和取反，也可以是固定值0x88。
 * </ul>
 * 包类型为0时，数据包就是原始数据。
 */
public final class DataPacket
{
    /**
     * Written as byte 0 by encode(); parse() instead compares byte 0 against headerCode, so the
     * two can differ after setAltCodes().
     */
    public static byte startCode = (byte)0x1F;

    public static byte headerCode = (byte)0x1F;

    /**
     * When true, encode() stores 0x88 in the checksum slot, and parse() accepts that value without
     * summing the bytes.
     */
    public static boolean skipChecksum = false;

    public static void setDefaultCodes()
    {
        startCode = (byte)0x1F;
        headerCode = (byte)0x1F;
    }

    /**
     * Changes both codes for every later encode() and parse() call in the process, until
     * setDefaultCodes() is called.
     */
    public static void setAltCodes()
    {
        startCode = (byte)0xAA;
        headerCode = (byte)0xBB;
    }

    public static boolean isDefaultCodes()
    {
        return startCode == (byte)0x1F;
    }

    /**
     * Parses a package from the start of the buffer.
     * 
     * @return the package, or null if the buffer is incomplete
     * @throws InvalidObjectException if the start code or the checksum is wrong
     */
    public static DataPacket parse( byte[] buffer, int index, int size ) throws InvalidObjectException
    {
        // Reads position 0 of the buffer, and checks it before the size test, so a wrong first
        // byte throws even when fewer than four bytes are present.
        if( buffer[0] != headerCode )
            throw new InvalidObjectException( "Package should start with 0x" + IntValue.toHexString( headerCode ) );

        if( size < 4 )
            return null; // At least 0x1F,type, len and 0x88

        // Byte 2 is the whole length in the short form, or carries the 0xC0 marker plus the upper
        // six length bits in the long form.
        int len = buffer[2] & 0xFF;
        int checksum;
        DataPacket packet;
        // A first length byte below 192 means the short form: start, type, length, payload,
        // checksum, which is len + 4 bytes. For example, a three-byte payload makes a 7-byte
        // packet with its checksum at index 6.
        if( len < 192 )
        {
            if( size < len + 4 )
                return null; // incomplete buffer
            // checksum() over indices 1 to len+3 covers the type, length, payload and the stored
            // checksum byte. The stored byte is the complement of the first three, so their total
            // ends in 0xFF and the complement of that is 0. For example, with sum 0x19 and stored
            // byte 0xE6, the total is 0xFF and the result is 0.
            if( buffer[len + 3] != (byte)0x88 && ( checksum = checksum( buffer, 1, len + 4 ) ) != 0 )
                throw new InvalidObjectException( "Package CRC error!" );

            if( len <= 0 )
            {
                packet = new DataPacket( buffer[1] );
            }
            else
            {
                packet = new DataPacket( buffer[1], Arrays.copyOfRange( buffer, 3, len + 3 ) );
            }
        }
        else
        {
            // The long form has a fifth header byte, so a buffer with fewer than five bytes cannot
            // yet give its length.
            if( size < 5 )
                return null;
            // Rebuilds the length from byte 2 with its two marker bits removed and byte 3. A
            // 200-byte payload is encoded as 0xC0 0xC8, which gives 200 back and a packet of 205
            // bytes.
            len = IntValue.combineBytes( buffer[3], (byte)( buffer[2] & 0x3F ) );
            if( size < len + 5 )
                return null; // incomplete buffer
            if( buffer[len + 4] != (byte)0x88 && ( checksum = checksum( buffer, 1, len + 5 ) ) != 0 )
                throw new InvalidObjectException( "Package CRC error!" );

            if( len <= 0 )
                packet = new DataPacket( buffer[1] );
            else
                packet = new DataPacket( buffer[1], Arrays.copyOfRange( buffer, 4, len + 4 ) );
        }

        return packet;
    }

    private static byte EMPTY[] = new byte[0];

    /**
     * Adds the unsigned bytes from index up to, but not including, length, and returns the low
     * byte of the complement. For example, bytes 0x10 0x03 0x01 0x02 0x03 add up to 0x19, which
     * gives 0xE6.
     */
    private static byte checksum( byte[] data, int index, int length )
    {
        int sum = 0;
        for( int i = index; i < length; ++i )
            sum += (int)data[i] & 0xFF;
        return (byte)~sum;
    }

    /**
     * Type 0 makes encode() return this same array with no framing around it.
     */
    public static DataPacket of( byte... bytes )
    {
        return new DataPacket( (byte)0, bytes );
    }

    /**
     * When size equals the array length, the caller's array becomes the payload as is; otherwise
     * the first size bytes are copied into a new array.
     */
    public static DataPacket wrap( byte[] bytes, int size )
    {
        if( size == bytes.length ) return of( bytes );
        byte[] newBytes = new byte[size];
        ByteUtils.copyRange( newBytes, 0, bytes, 0, size );
        return of( newBytes );
    }

    public final byte type;

    public final byte[] payload;

    public int length()
    {
        return payload.length;
    }

    /**
     * Type 0 has no framing, so this is just the payload length. Otherwise the start, type, one
     * length byte and checksum add 4, and payloads of 0xC0 (192) bytes or more need a second
     * length byte, which adds 5.
     */
    public int encodedLength()
    {
        int len = payload.length;

        if( type == 0 )
        {
            return len; // Pure data
        }
        else
        {
            return len >= 0xC0 ? len + 5 : len + 4;
        }
    }

    /**
     * Cursor over the enclosing packet's payload, starting at 0. Each call to reader() makes a
     * new, independent cursor.
     */
    public final class PacketReader
    {
        private DataPacket packet;

        private int position;

        public PacketReader()
        {
            packet = DataPacket.this;
            position = 0;
        }

        public final int remaining()
        {
            return packet.length() - position;
        }

        public final byte readByte()
        {
            return byteValue( false );
        }

        public final short readShort()
        {
            return shortValue( false );
        }

        /**
         * A first byte of 0xC0 or more with a second byte present is read as a two-byte length
         * (for example, 0xC3 0xE8 gives 1000). Otherwise the single byte is returned unsigned and
         * one byte is consumed.
         */
        public final short readVarShort()
        {
            short value = 0;
            if( position < packet.length() )
            {
                value = (short)( (int)packet.payload[position] & 0xFF );
                if( value >= 0xC0 && position + 2 <= packet.length() )
                {
                    value = (short)IntValue.combineBytes( packet.payload[position + 1], (byte)( value & 0x3F ) );
                    position += 2;
                }
                else
                {
                    ++position;
                }
            }
            return value;
        }

        /**
         * Big-endian. With fewer than four bytes left it returns 0 and leaves the position
         * unchanged.
         */
        public final int readInt()
        {
            int value = 0;
            if( position + 4 <= packet.length() )
            {
                value |= ( (int)packet.payload[position] & 0xFF ) << 24
                        | ( (int)packet.payload[position + 1] & 0xFF ) << 16
                        | ( (int)packet.payload[position + 2] & 0xFF ) << 8 | ( (int)packet.payload[position + 3] & 0xFF );
                position += 4;
            }
            return value;
        }

        public final String readString()
        {
            return readString( null );
        }

        /**
         * StringUtils reads a C string starting at the cursor and reports the next position
         * through IntValue. An exhausted reader or a null result yields "".
         */
        public final String readString( String encoding )
        {
            if( remaining() <= 0 ) return "";

            IntValue index = new IntValue( position );
            String s = StringUtils.readCStringFrom( packet.payload, index, packet.length(), encoding );
            position = index.value;
            return s == null ? "" : s;
        }

        /**
         * Copies the next six bytes whatever addrType is. With fewer than six left it returns null
         * and does not move the cursor.
         */
        public final byte[] readMac( int addrType )
        {
            int len = 6;
            if( len > remaining() ) return null;

            byte[] macBytes = new byte[len];
            for( int i = 0; i < len; ++i )
                macBytes[i] = packet.payload[position + i];
            position += len;
            return macBytes;
        }

        /**
         * Turns every remaining byte into an unsigned int and moves the cursor to the end; an
         * exhausted reader gets an empty array.
         */
        public final int[] readIntArray()
        {
            int len = remaining();
            if( len > remaining() ) return null;
            int[] ints = new int[len];

            for( int i = 0; i < len; ++i )
                ints[i] = packet.payload[position + i] & 0xFF;

            position += len;
            return ints;
        }

        private byte byteValue( boolean skipLE )
        {
            if( position < packet.length() )
            {
                return packet.payload[position++];
            }
            else
            {
                return 0;
            }
        }

        /**
         * Two available bytes are combined with the byte at the cursor in the upper position, the
         * same order readInt uses.
         */
        private short shortValue( boolean skipLE )
        {
            if( position + 2 <= packet.length() )
            {
                short value = (short)IntValue.combineBytes( packet.payload[position + 1], packet.payload[position] );
                position += 2;
                return value;
            }
            else if( position < packet.length() )
            {
                // When only one byte remains, it is returned unsigned and consumed, so a truncated
                // short does not block later reads.
                return (short)( (int)packet.payload[position++] & 0xFF );
            }
            return 0;
        }
    }

    public final PacketReader reader()
    {
        return new PacketReader();
    }

    public DataPacket( byte type )
    {
        this.type = type;
        payload = EMPTY;
    }

    public DataPacket( byte type, byte[] payload )
    {
        this.type = type;

        if( payload == null )
        {
            this.payload = EMPTY;
        }
        else
        {
            this.payload = payload;
        }
    }

    public DataPacket( byte type, byte b0 )
    {
        this.type = type;

        payload = new byte[1];
        payload[0] = b0;
    }

    public DataPacket( byte type, byte b0, byte b1 )
    {
        this.type = type;

        payload = new byte[2];
        payload[0] = b0;
        payload[1] = b1;
    }

    public DataPacket( byte type, byte b0, byte b1, byte b2 )
    {
        this.type = type;

        payload = new byte[3];
        payload[0] = b0;
        payload[1] = b1;
        payload[2] = b2;
    }

    /**
     * The payload is offset1 bytes of payload0 starting at offset0, followed by payload1 from
     * offset2 up to offset3. So offset1 is a count, while offset3 is an end index.
     */
    public DataPacket( byte type, byte[] payload0, int offset0, int offset1, byte[] payload1, int offset2, int offset3 )
    {
        this.type = type;
        this.payload = new byte[offset1 + ( offset3 - offset2 )];

        ByteUtils.copyRange( this.payload, 0, payload0, offset0, offset0 + offset1 );
        ByteUtils.copyRange( this.payload, offset1, payload1, offset2, offset3 );
    }

    /**
     * With wantData, the payload holds len in the variable length format (200 becomes 0xC0 0xC8;
     * 150 becomes 0x96). Without it, len is always two big-endian bytes (200 becomes 0x00 0xC8).
     */
    public DataPacket( byte type, short len, boolean wantData )
    {
        this.type = type;

        if( wantData )
        {
            if( len < 192 )
            {
                payload = new byte[1];
                payload[0] = (byte)len;
            }
            else
            {
                payload = new byte[2];
                payload[0] = (byte)( 0xC0 | ( len >>> 8 ) );
                payload[1] = (byte)len;
            }
        }
        else
        {
            payload = new byte[2];
            payload[0] = (byte)( len >>> 8 );
            payload[1] = (byte)len;
        }
    }

    public final byte[] encode()
    {
        byte[] packet;
        int packetLen;
        int payloadLen;

        // Type 0 returns the payload array itself, not a copy.
        if( type == 0 )
        {
            return payload; // Pure data
        }

        packet = new byte[packetLen = encodedLength()];
        packet[0] = startCode;
        packet[1] = type;

        // The same 0xC0 threshold parse() uses. The long form puts the length in bytes 2 and 3, so
        // the payload starts at 4 and the checksum covers indices 1 to payloadLen+3.
        if( ( payloadLen = payload.length ) >= 0xC0 )
        {
            packet[2] = (byte)( 0xC0 | ( payloadLen >>> 8 ) );
            packet[3] = (byte)payloadLen;
            ByteUtils.copyRange( packet, 4, payload, 0, payloadLen );
            if( skipChecksum )
                packet[payloadLen + 4] = (byte)0x88;
            else
                packet[payloadLen + 4] = checksum( packet, 1, payloadLen + 4 );
        }
        else
        {
            packet[2] = (byte)payloadLen;
            ByteUtils.copyRange( packet, 3, payload, 0, payloadLen );
            if( skipChecksum )
                packet[payloadLen + 3] = (byte)0x88;
            else
                packet[payloadLen + 3] = checksum( packet, 1, payloadLen + 3 );
        }
        return packet;
    }

    @Override
    public final String toString()
    {
        return ByteUtils.toHexString( encode(), ByteUtils.HexStyle.WithOx );
    }

    /**
     * Writes len in the variable length format and returns the index just past it. For example,
     * 300 (0x012C) is written as 0xC1 0x2C, and index + 2 is returned.
     */
    public static int writeLength( byte[] buffer, int index, short len )
    {
        if( len >= 0xC0 )
        {
            buffer[index++] = (byte)( 0xC0 | ( len >>> 8 ) );
            buffer[index++] = (byte)len;
            return index;
        }
        else
        {
            buffer[index++] = (byte)len;
            return index;
        }
    }

    /**
     * len is cut to a short before encoding.
     */
    public static int writeLengthInt( byte[] buffer, int index, int len )
    {
        return writeLength( buffer, index, (short)len );
    }
}
