package com.syrovia.bits;

import java.util.Arrays;

/**
 * <p>A simple array of bits, represented compactly by an array of ints internally.</p>
 */
public final class BitArray implements Cloneable {
	public BitArray() {
		this.size = 0;
		this.words = new int[1];
	}

	private BitArray(int[] words, int size) {
		this.words = words;
		this.size = size;
	}

	public final int getSize() {
		return size;
	}

	public final int getSizeInBytes() {
		return (size + 7) / 8;
	}

	private void ensureCapacity(int size) {
		// words.length << 5 is the capacity in bits. The array grows just to the bits needed; for
		// example, 33 bits gives 2 words.
		if (size > words.length << 5) {
			int[] newBits = new int[(size + 31) / 32];
			System.arraycopy(words, 0, newBits, 0, words.length);
			words = newBits;
		}
	}

	public final boolean getBit(int i) {
		// Bit i lives in word i/32 at position i&31, least-significant first. The index is not
		// checked against size.
		if ((words[i / 32] & (1 << (i & 0x1F))) != 0)
			return true;
		else
			return false;
	}

	public final void appendBit(boolean bit) {
		ensureCapacity(size + 1);
		if (bit) {
			words[size / 32] |= 1 << (size & 0x1F);
		}
		++size;
	}

	/**
	 * Appends the least-significant bits, from value, in order from most-significant to
	 * least-significant. For example, appending 6 bits from 0x000001E will append the bits
	 * 0, 1, 1, 1, 1, 0 in that order.
	 *
	 * @param value {@code int} containing bits to append
	 * @param numBits bits from value to append
	 */
	public final void appendBits(int value, int numBits) {
		if (numBits < 0 || numBits > 32) {
			throw new IllegalArgumentException("Num bits must be between 0 and 32");
		}
		ensureCapacity(size + numBits);
		for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
			// Takes bits most-significant first. For example, value 6 with numBits 3 appends 1, 1,
			// 0.
			appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
		}
	}

	public final void appendBitArray(BitArray other) {
		int otherSize = other.size;
		ensureCapacity(size + otherSize);
		for (int i = 0; i < otherSize; i++) {
			appendBit(other.getBit(i));
		}
	}

	public final void xor(BitArray other) {
		// Compares word counts, not bit sizes.
		if (words.length != other.words.length) {
			throw new IllegalArgumentException("Sizes don't match");
		}
		for (int i = 0; i < words.length; i++) {
			// The last int could be incomplete (i.e. not have 32 bits in
			// it) but there is no problem since 0 XOR 0 == 0.
			words[i] ^= other.words[i];
		}
	}

	/**
	 * @param bitOffset first bit to start writing
	 * @param array array to write into, starting at index 0. Bytes are written most-significant byte first.
	 * @param offset not used
	 * @param nBytes how many bytes to write
	 */
	public final void toBytes(int bitOffset, byte[] array, int offset, int nBytes) {
		// Packs bits most-significant first into each byte. Output always starts at array[0].
		for (int i = 0; i < nBytes; i++) {
			int theByte = 0;
			for (int j = 0; j < 8; j++) {
				if (this.getBit(bitOffset)) {
					theByte |= 1 << (7 - j);
				}
				bitOffset++;
			}
			array[i] = (byte) theByte;
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof BitArray)) {
			return false;
		}
		BitArray other = (BitArray) o;
		// Word array lengths must also match, so the same bits held at different capacities are
		// unequal.
		return size == other.size && Arrays.equals(words, other.words);
	}

	@Override
	public final int hashCode() {
		return 31 * size + Arrays.hashCode(words);
	}

	@Override
	public final String toString() {
		StringBuilder result = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			// A space precedes every group of 8 bits, including the first, so the text starts with
			// a space.
			if ((i & 0x07) == 0) {
				result.append(' ');
			}
			result.append(this.getBit(i) ? 'X' : '.');
		}
		return result.toString();
	}

	@Override
	public final Object clone() {
		return new BitArray(words.clone(), size);
	}

	private int[] words;
	private int size;
}
