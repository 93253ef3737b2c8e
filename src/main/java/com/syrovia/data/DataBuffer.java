/*
 * Collects encoded printer bytes in fixed-capacity byte arrays that never grow. Every write either
 * fits completely and advances the write position, or returns false and leaves the buffer
 * untouched. Packets are encoded through DataPacket, and getEncodedLength is checked against the
 * free space before copying. BufferChunk adds a next link to a buffer, and ChunkList strings
 * chunks together. ChunkList opens a new chunk whenever the tail lacks room, so no single append
 * is split across two chunks.
 */
package com.syrovia.data;

import com.syrovia.common.HexUtils;

/**
 * 打印数据缓冲区。
 *
 */
public class DataBuffer {

    // 缓冲区的默认大小
    public static final int CACHE_PIECE_SIZE = 1000;

    public DataBuffer() {
        this(CACHE_PIECE_SIZE);
    }

    private DataBuffer(int initSize) {
        position = 0;
        data = new byte[initSize];
    }

    /**
     * Capacity is the larger of size and CACHE_PIECE_SIZE, but only min(size, data.length) bytes
     * are copied. For example, size 1500 with a 1200-byte array gives capacity 1500 and position
     * 1200. A null array or a size of zero or less leaves an empty buffer.
     */
    public DataBuffer(byte[] data, int size) {
        this(size > CACHE_PIECE_SIZE ? size : CACHE_PIECE_SIZE);

        if (data != null && size > 0) {
            if (size > data.length)
                size = data.length;

            HexUtils.copyBytes(this.data, 0, data, 0, size);
            position = size;
        }
    }

    public final int getSize() {
        return position;
    }

    /**
     * The length is clamped to the source length and to zero, so a longer or negative length
     * cannot read past the source. If the bytes do not all fit, nothing is copied: at position 990
     * with capacity 1000, writing 20 bytes returns false.
     */
    public final boolean write(byte[] buffer, int length) {
        if (buffer == null)
            return false;

        // 计算实际写入的长度
        length = Math.min(buffer.length, length);
        if (length < 0)
            length = 0;

        if (position + length > data.length)
            return false;

        HexUtils.copyBytes(data, position, buffer, 0, length);
        position += length;
        return true;
    }

    /**
     * Room is checked with the encoded length before encoding, so a packet that does not fit is
     * neither encoded nor partly written.
     */
    private boolean writePacket(DataPacket packet) {
        if (packet == null)
            return false;

        int count = packet.getEncodedLength();
        if (position + count > data.length)
            return false;

        HexUtils.copyBytes(data, position, packet.encode());
        position += count;

        return true;
    }

    public final boolean writeByte(byte param) {
        return writePacket(new DataPacket(param));
    }

    public final boolean writeDataPacket(byte type, byte[] payload) {
        return writePacket(new DataPacket(type, payload));
    }

    public final boolean writeBytePair(byte type, byte param) {
        return writePacket(new DataPacket(type, param));
    }

    public final boolean writeShortPacket(byte type, short param, boolean compact) {
        return writePacket(new DataPacket(type, param, compact));
    }

    /**
     * 返回当前缓冲区写入位置。
     */
    public final int getPosition() {
        return position;
    }

    /**
     * 返回当前缓冲区剩余的字节数。
     */
    public final int remaining() {
        return data.length - position;
    }

    @Override
    public String toString() {
        return HexUtils.toHexString(data, 0, position, HexUtils.HexFormat.WithOx);
    }

    public final byte[] data;
    protected int position;

    /**
     * 单向链表的节点。
     */
    public static final class BufferChunk extends DataBuffer {
        public BufferChunk() {
            this.next = null;
        }

        public BufferChunk(byte[] data, int size) {
            this(data, size, null);
        }

        private BufferChunk(byte[] data, int size, BufferChunk next) {
            super(data, size);
            this.next = null;
        }

        protected BufferChunk next;

        public final BufferChunk getNext() {
            return next;
        }
    }

    /**
     * 简易单向链表。
     */
    public static class ChunkList {
        public ChunkList() {
        }

        private BufferChunk head;
        private BufferChunk tail;

        public final BufferChunk getHead() {
            return head;
        }

        public final int countChunks() {
            int count = 0;
            for (BufferChunk curr = head; curr != null; curr = curr.getNext())
                ++count;
            return count;
        }

        public final int countBytes() {
            int count = 0;
            for (BufferChunk curr = head; curr != null; curr = curr.getNext())
                count += curr.getPosition();
            return count;
        }

        public final boolean isEmpty() {
            // Only the head chunk is checked; a head that exists but holds no bytes still counts
            // as empty.
            return head == null || head.position <= 0;
        }

        private boolean appendBytes(byte[] buffer, int length) {
            if (buffer == null || buffer.length <= 0)
                return false;

            // 计算实际写入的长度
            if (length > buffer.length)
                length = buffer.length;

            // A new chunk is opened when there is no tail or the tail's remaining space is too
            // small. Its capacity is max(length, 1000): with 100 bytes left, appending 300 opens a
            // 1000-byte chunk and appending 2500 opens a 2500-byte one. The leftover space in the
            // old tail stays unused.
            if (tail == null || length > tail.remaining()) {
                BufferChunk chunk = new BufferChunk(null, length);
                if (tail == null) {
                    head = tail = chunk;
                } else {
                    tail.next = chunk;
                    tail = chunk;
                }
            }

            return tail.write(buffer, length);
        }

        public final boolean append(byte[] buffer) {
            if (buffer == null)
                return false;

            return appendBytes(buffer, buffer.length);
        }

        public final boolean appendPacket(DataPacket packet) {
            if (packet == null)
                return false;

            byte[] data = packet.encode();
            return appendBytes(data, data.length);
        }

        /**
         * 把各部分连成一段追加（同一段不会跨块）。
         */
        public final boolean addData(byte[]... parts) {
            // Concatenating first keeps all parts in one chunk. A total of zero bytes is rejected
            // by appendBytes, so a call with only empty parts returns false.
            int length = 0;
            for (byte[] part : parts)
                length += part.length;
            byte[] all = new byte[length];
            length = 0;
            for (byte[] part : parts) {
                HexUtils.copyBytes(all, length, part);
                length += part.length;
            }
            return appendBytes(all, length);
        }

        public final boolean appendBytePair(byte type, byte param) {
            return appendPacket(new DataPacket(type, param));
        }

        public final boolean appendDataPacket(byte type, byte[] payload) {
            return appendPacket(new DataPacket(type, payload));
        }

        public final boolean appendShortPacket(byte type, short param, boolean compact) {
            return appendPacket(new DataPacket(type, param, compact));
        }

        public final boolean appendAll(ChunkList chunks) {
            if (chunks == null) {
                return false;
            }

            // Copies each chunk's written bytes in order and stops at the first failure, leaving
            // the chunks copied so far in place.
            for (BufferChunk chunk = chunks.head; chunk != null; chunk = chunk.getNext())
                if (!appendBytes(chunk.data, chunk.getSize()))
                    return false;

            return true;
        }

    }
}
