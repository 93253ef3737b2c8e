/*
 * Accumulates raw bytes and encoded packets in a fixed-size byte array, using written as the
 * append cursor. Each write either fits completely or returns false and leaves the buffer
 * unchanged. BufferChain links Chunk buffers into a singly linked list and always appends to the
 * tail. It opens a new chunk whenever the next write would not fit, so a single write is never
 * split across chunks.
 */
package com.syrovia.packet;

import com.syrovia.common.ArrayUtils;

@SuppressWarnings("WeakerAccess")
public class PacketBuffer {
    /**
     * Capacity is fixed at construction; only bytes 0 to written - 1 hold data.
     */
    public final byte[] buffer;
    protected int written = 0;

    public PacketBuffer() {
        this(1000);
    }

    private PacketBuffer(int bufferSize) {
        buffer = new byte[bufferSize];
    }

    /**
     * Capacity is 1000 or size, whichever is larger. At most data.length bytes are copied in, and
     * written is set to that count.
     */
    public PacketBuffer(byte[] data, int size) {
        this(size <= 1000 ? 1000 : size);
        if (data != null && size > 0) {
            if (size > data.length) size = data.length;
            ArrayUtils.copy(buffer, 0, data, 0, size);
            written = size;
        }
    }

    public final int getWrittenSize() {
        return written;
    }

    /**
     * length is clamped to 0..data.length; e.g. with 995 of 1000 bytes used, an 8-byte write
     * returns false and copies nothing.
     */
    public final boolean writeBytes(byte[] data, int length) {
        if (data == null) return false;
        length = Math.min(data.length, length);
        if (length < 0) length = 0;
        if (written + length > buffer.length) return false;
        ArrayUtils.copy(buffer, written, data, 0, length);
        written += length;
        return true;
    }

    public final boolean writeAll(byte[] data) {
        if (data == null) return false;
        return writeBytes(data, data.length);
    }

    /**
     * The room check uses getEncodedLength before encode is called, so a packet that does not fit
     * is never encoded.
     */
    private boolean writePacket(Packet packet) {
        if (packet == null) return false;
        int encodedLength = packet.getEncodedLength();
        if (written + encodedLength > buffer.length) return false;
        ArrayUtils.append(buffer, written, packet.encode());
        written += encodedLength;
        return true;
    }

    public final boolean writeEmptyPacket(byte type) {
        return writePacket(new Packet(type));
    }

    public final boolean writePacketPayload(byte type, byte[] payload) {
        return writePacket(new Packet(type, payload));
    }

    public final boolean writeBytePacket(byte type, byte value) {
        return writePacket(new Packet(type, value));
    }

    public final boolean writeTypedShort(byte type, short value, boolean packed) {
        return writePacket(new Packet(type, value, packed));
    }

    /**
     * Same value as getWrittenSize: the next free index.
     */
    public final int getPosition() {
        return written;
    }

    public final int getRemaining() {
        return buffer.length - written;
    }

    @Override
    public String toString() {
        return ArrayUtils.format(buffer, 0, written, ArrayUtils.Format.WithOx);
    }

    /**
     * A PacketBuffer node in a BufferChain; its capacity is at least 1000 bytes, or the requested
     * size when larger.
     */
    public static final class Chunk extends PacketBuffer {
        /**
         * Set only by BufferChain when it adds a newer tail; null on the last chunk.
         */
        protected Chunk next = null;

        public Chunk() {
        }

        // 只按大小分配缓冲区，不复制传入的数据
        public Chunk(byte[] data, int size) {
            this(null, size, null);
        }

        private Chunk(byte[] data, int size, Chunk next) {
            super(data, size);
            this.next = null;
        }

        public final Chunk getNext() {
            return next;
        }
    }

    /**
     * region BufferChain
     */
    public static class BufferChain {
        /**
         * head is null until the first write creates a chunk; after that, tail is the only chunk
         * that receives data.
         */
        private Chunk head;
        private Chunk tail;

        public final Chunk getHead() {
            return head;
        }

        public final int count() {
            int count = 0;
            for (Chunk chunk = head; chunk != null; chunk = chunk.getNext()) {
                count++;
            }
            return count;
        }

        public final int totalSize() {
            int size = 0;
            for (Chunk chunk = head; chunk != null; chunk = chunk.getNext()) {
                size += chunk.getPosition();
            }
            return size;
        }

        /**
         * Looks only at the first chunk's written count.
         */
        public final boolean isEmpty2() {
            return head == null || head.written <= 0;
        }

        /**
         * The three parts are measured together so they land next to each other in one chunk. For
         * example, with a tail at 990 of 1000 bytes and 1 + 32 + 1 bytes to write, a new 1000-byte
         * chunk is linked and all three go there.
         */
        public final boolean writeParts(byte[] part1, byte[] part2, byte[] part3) {
            int length = 0;
            if (part1 != null) length += part1.length;
            if (part2 != null) length += part2.length;
            if (part3 != null) length += part3.length;

            // New chunks are sized max(1000, length), so the parts always fit in the chunk just
            // created.
            if (tail == null || length > tail.getRemaining()) {
                Chunk newTail = new Chunk(null, length);
                if (tail == null) {
                    tail = head = newTail;
                } else {
                    tail.next = newTail;
                    tail = newTail;
                }
            }

            if (part1 != null && !tail.writeAll(part1)) return false;
            if (part2 != null && !tail.writeAll(part2)) return false;
            if (part3 != null && !tail.writeAll(part3)) return false;
            return true;
        }

        /**
         * size is capped at data.length. Empty or null input is refused before any chunk is
         * created.
         */
        private boolean writeChunk(byte[] data, int size) {
            if (data == null || data.length <= 0) return false;
            if (size > data.length) size = data.length;

            // A block larger than the tail's free space goes whole into a new chunk of max(1000,
            // size) bytes; e.g. 1500 bytes gets a chunk of exactly 1500.
            if (tail == null || size > tail.getRemaining()) {
                Chunk newTail = new Chunk(null, size);
                if (tail == null) {
                    tail = head = newTail;
                } else {
                    tail.next = newTail;
                    tail = newTail;
                }
            }

            return tail.writeBytes(data, size);
        }

        public final boolean writeAll(byte[] data) {
            if (data == null) return false;
            return writeChunk(data, data.length);
        }

        /**
         * The encoded frame is stored as one block, so a frame never spans two chunks.
         */
        public final boolean writePacket(Packet packet) {
            if (packet == null) return false;
            byte[] data = packet.encode();
            return writeChunk(data, data.length);
        }

        public final boolean writeTypedByte(byte type, byte value) {
            return writePacket(new Packet(type, value));
        }

        public final boolean writeTypedPayload(byte type, byte[] payload) {
            return writePacket(new Packet(type, payload));
        }

        public final boolean writeTypedShort(byte type, short value, boolean packed) {
            return writePacket(new Packet(type, value, packed));
        }

        /**
         * Copies only the written part of each chunk of the other chain, in order. It stops at the
         * first failed write, and blocks already copied stay appended.
         */
        public final boolean appendChain(BufferChain chain) {
            if (chain == null) return false;
            for (Chunk c = chain.head; c != null; c = c.getNext()) {
                if (!writeChunk(c.buffer, c.getWrittenSize())) {
                    return false;
                }
            }
            return true;
        }

    }
    /*endregion */
}
