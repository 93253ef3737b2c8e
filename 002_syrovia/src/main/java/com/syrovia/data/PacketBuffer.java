/*
 * Accumulates encoded bytes and command packets into fixed-capacity byte arrays. PacketBuffer is a
 * single buffer that rejects any append that would overflow and leaves its contents unchanged in
 * that case. ChunkList chains Chunk buffers into a singly linked list, starting a new chunk
 * whenever the tail lacks room, so callers can keep appending past one buffer's capacity. Readers
 * walk the list from getHead through getNext, using each chunk's buffer up to getCount.
 */
package com.syrovia.data;

import com.syrovia.common.ByteUtils;

public class PacketBuffer {
	public PacketBuffer() {
		this(MAX_CHUNK_SIZE);
	}

	private PacketBuffer(int capacity) {
		buffer = new byte[capacity];
	}

	/**
	 * The capacity is the larger of maxSize and 1000, and at most maxSize bytes are copied. For
	 * example, maxSize 1500 with a 200-byte array gives a 1500-byte buffer holding 200 bytes. A
	 * null array or a non-positive maxSize leaves the buffer empty.
	 */
	public PacketBuffer(byte[] bytes, int maxSize) {
		this(maxSize > MAX_CHUNK_SIZE ? maxSize : MAX_CHUNK_SIZE);
		if (bytes != null && maxSize > 0) {
			if (maxSize > bytes.length)
				maxSize = bytes.length;
			ByteUtils.copyRange(buffer, 0, bytes, 0, maxSize);
			size = maxSize;
		}
	}

	public final int getSize() {
		return size;
	}

	public final boolean appendBytes(byte[] bytes, int size) {
		if (bytes == null)
			return false;

		// The count is capped at the array length, and a negative size is clamped to zero. With a
		// 1000-byte buffer already holding 990 bytes, appending 20 bytes returns false and writes
		// nothing.
		int nBytes = Math.min(bytes.length, size);
		if (nBytes < 0) nBytes = 0;

		if (this.size + nBytes > buffer.length)
			return false;   // 空间不足

		ByteUtils.copyRange(buffer, this.size, bytes, 0, nBytes);
		this.size += nBytes;
		return true;
	}

	public final boolean appendBytes(byte[] bytes) {
		if (bytes == null)
			return false;
		return appendBytes(bytes, bytes.length);
	}

	private boolean appendPacket(DataPacket packet) {
		if (packet == null)
			return false;

		// Space is checked against encodedLength before encoding, so a false return leaves the
		// buffer untouched.
		int size = packet.encodedLength();
		if (this.size + size > buffer.length)
			return false;   // 空间不足

		ByteUtils.copyInto(buffer, this.size, packet.encode());
		this.size += size;
		return true;
	}

	public final boolean appendCommand(byte cmd) {
		DataPacket packet = new DataPacket(cmd);
		return appendPacket(packet);
	}

	public final boolean appendCommand(byte cmd, byte[] data) {
		DataPacket packet = new DataPacket(cmd, data);
		return appendPacket(packet);
	}

	public final boolean appendCommand(byte cmd, byte value) {
		DataPacket packet = new DataPacket(cmd, value);
		return appendPacket(packet);
	}

	public final boolean appendCommand(byte cmd, byte valueLow, byte valueHigh) {
		DataPacket packet = new DataPacket(cmd, valueLow, valueHigh);
		return appendPacket(packet);
	}

	public final boolean appendCommand(byte cmd, short value, boolean bigEndian) {
		DataPacket packet = new DataPacket(cmd, value, bigEndian);
		return appendPacket(packet);
	}

	public final int getCount() {
		return size;
	}

	public final int getRemaining() {
        return buffer.length - size;
	}

	@Override
	public String toString() {
		return ByteUtils.toHexString(buffer, 0, size, ByteUtils.HexStyle.WithOx);
	}

	/**
	 * This is the number of valid bytes at the front of buffer. Bytes past it are stale or zero.
	 */
	protected int size = 0;
	public final byte[] buffer;

	private static final int MAX_CHUNK_SIZE = 1000;
	public static final class Chunk extends PacketBuffer {
		public Chunk() {
		}

		// 只按容量创建空的 Chunk，不复制 bytes 中的数据
		public Chunk(byte[] bytes, int maxSize) {
			this(null, maxSize, null);
		}

		public final Chunk getNext() {
			return next;
		}

		private Chunk(byte[] bytes, int maxSize, Chunk unused) {
			super(bytes, maxSize);
		}

		protected Chunk next = null;
	}

	public static class ChunkList {
		public final Chunk getHead() {
			return head;
		}

		public final int countChunks() {
			int n = 0;

			for (Chunk chunk = head; chunk != null; chunk = chunk.getNext()) {
				++ n;
			}

			return n;
		}

		public final int getTotalSize() {
			int n = 0;

			for (Chunk chunk = head; chunk != null; chunk = chunk.getNext()) {
				n += chunk.getCount();
			}

			return n;
		}

		public final boolean isEmpty() {
			return head == null || head.size <= 0;
		}

		public final boolean appendAll(byte[] data1, byte[] data2, byte[] data3) {
			int nTotal = 0;
			if (data1 != null) nTotal += data1.length;
			if (data2 != null) nTotal += data2.length;
			if (data3 != null) nTotal += data3.length;

			// The three arrays are written into a single chunk, so a new chunk is sized for their
			// combined length whenever the tail cannot hold all of them.
			if (this.tail == null || nTotal > this.tail.getRemaining()) {
				// this.tail 为空或者空间不足，则创建一个新的 Chunk
				Chunk chunk = new Chunk(null, nTotal);
				if (this.tail == null) {
					// 前面的 Chunk 列表为空，将新的 Chunk 作为 Chunk 列表的头
					this.tail = this.head = chunk;
				} else {
					// 前面的 Chunk 列表非空，将新的 Chunk 作为 Chunk 列表的尾结点
					this.tail.next = this.tail = chunk;
				}
			}

			if (data1 != null && (this.tail.appendBytes(data1) == false))
				return false;

			if (data2 != null && (this.tail.appendBytes(data2) == false))
				return false;

			if (data3 != null && (this.tail.appendBytes(data3) == false))
				return false;

			return true;
		}

		public final boolean appendBytes(byte[] bytes, int size) {
			if (bytes == null || bytes.length <= 0)
				return false;

			if (size > bytes.length)
				size = bytes.length;

			// A new chunk gets capacity max(size, 1000). A 2500-byte payload therefore lands whole
			// in its own 2500-byte chunk instead of being split across chunks.
			if (this.tail == null || size > this.tail.getRemaining()) {
				// this.tail 为空或者空间不足，则创建一个新的 Chunk
				Chunk chunk = new Chunk(null, size);
				if (this.tail == null) {
					// 前面的 Chunk 列表为空，将新的 Chunk 作为 Chunk 列表的头
					this.tail = this.head = chunk;
				} else {
					// 前面的 Chunk 列表非空，将新的 Chunk 作为 Chunk 列表的尾结点
					this.tail.next = this.tail = chunk;
				}
			}

			// 将数据追加到当前 Chunk 的尾部
			return this.tail.appendBytes(bytes, size);
		}

		public final boolean appendBytes(byte[] bytes) {
			if (bytes == null)
				return false;
			return appendBytes(bytes, bytes.length);
		}

		public final boolean appendPacket(DataPacket packet) {
			if (packet == null)
				return false;

			byte[] bytes = packet.encode();
			return appendBytes(bytes, bytes.length);
		}

		public final boolean appendCommand(byte cmd, byte value) {
			DataPacket packet = new DataPacket(cmd, value);
			return appendPacket(packet);
		}

		public final boolean appendChunks(ChunkList chunks) {
			if (chunks == null)
				return false;

			for (Chunk chunk = chunks.head; chunk != null; chunk = chunk.getNext()) {
				// Each source chunk's contents are re-appended through appendBytes. They may be
				// packed into this list's current tail, so the source chunk boundaries are not
				// necessarily kept.
				if (appendBytes(chunk.buffer, chunk.getSize()) == false)
					return false;
			}

			return true;
		}

		private Chunk head;
		private Chunk tail;
	}
}
