/*
 * Formats and compares plain ints. The static helpers render an int or a byte as hex with an
 * optional prefix, and join two bytes into a 16-bit value. An instance wraps one mutable int. It
 * equals an Integer or HexInt by value, and a String or StringUtils by its decimal text.
 */
package com.syrovia.common;

import android.text.TextUtils;

public final class HexInt {
	public int value;

	public HexInt() {
	}

	public HexInt(int value) {
		this.value = value;
	}

	public static String toHex(byte N, boolean upperCase) {
		return toHex(N, upperCase, PrefixStyle.Style.None);
	}

	public static String toHex(byte N, boolean upperCase, PrefixStyle.Style prefixStyle) {
		// Masking with 0xFF reads the byte as unsigned, so (byte)0xFF gives "ff" and not the
		// sign-extended "ffffffff".
		return toHex(N & 0xFF, upperCase, prefixStyle);
	}

	public static String toHex(int N) {
		return toHex(N, false, PrefixStyle.Style.None);
	}

	public static String toHex(int N, boolean upperCase, PrefixStyle.Style prefixStyle) {
		String s = "";
		switch (prefixStyle) {
			case Space:
				s += " ";
				break;

			case WithOx:
				s += "0x";
				break;

			default:
				break;
		}

		// Width grows with magnitude: 0x7 gives "07", 0x1234 gives "1234" and 0x12345 gives
		// "00012345". A negative takes eight digits because %x prints an int's two's-complement
		// bits, so -1 gives "ffffffff".
		if (N >= 0x10000 || N < 0) {
			return String.format("" + s + "%08" + (upperCase ? "X" : "x"), N);
		} else if (N >= 0x100) {
			return String.format("" + s + "%04" + (upperCase ? "X" : "x"), N);
		} else {
			return String.format("" + s + "%02" + (upperCase ? "X" : "x"), N);
		}

	}

	public static int combineBytes(byte lowByte, byte highByte) {
		// Little-endian pair: low 0x34 and high 0x12 give 0x1234. The masks stop a negative byte
		// from sign-extending into the upper bits.
		return 0
				| (highByte & 0xFF) << 8
				| (lowByte & 0xFF);
	}

	/**
	 * Matches the decimal text from toString, so 255 matches "255" but not "ff". Null or empty
	 * never matches.
	 */
	private boolean isSameAsString(String s) {
		if (TextUtils.isEmpty(s)) {
			return false;
		} else if (toString().equals(s)) {
			return true;
		}
		return false;
	}

	public final boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (object instanceof Integer) {
			Integer i = (Integer) object;
			if (i == null || value != i) {
				return false;
			}
			return true;
		}

		if (object instanceof HexInt) {
			HexInt i = (HexInt) object;
			if (i == null || value != i.value) {
				return false;
			}
			return true;
		}

		if (object instanceof StringUtils) {
			StringUtils s = (StringUtils) object;
			return isSameAsString(s.toString());
		}

		if (object instanceof String) {
			String s = (String) object;
			return isSameAsString(s);
		}

		return super.equals(object);
	}

	@Override
	public final int hashCode() {
		return value;
	}

	@Override
	public final String toString() {
		return Integer.toString(value);
	}
}
