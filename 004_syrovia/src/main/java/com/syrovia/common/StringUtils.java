/*
 * Null-tolerant string helpers: comparisons that sort null first, GBK decoding of zero-terminated
 * byte buffers, splitting on '|' or ';' with optional case-insensitive de-duplication, and fill
 * strings. An instance also wraps one nullable value whose equality and hash treat null and empty
 * alike.
 */
package com.syrovia.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public final class StringUtils {

	public static boolean equalsNullSafe(String lhs, String rhs) {
		if (lhs == null) {
			if (rhs == null) {
				return true;
			}

			return false;
		}

		return lhs.equals(rhs);
	}

	/**
	 * Null sorts before any non-null string, and two nulls compare equal.
	 */
	public static int compareNullSafe(String lhs, String rhs) {
		if (lhs == null) {
			if (rhs == null) {
				return 0;
			}

			return -1;
		}

		if (rhs == null) {
			return 1;
		}

		return lhs.compareTo(rhs);
	}

	public static int compareIgnoreCaseNullSafe(String lhs, String rhs) {
		if (lhs == null) {
			if (rhs == null) {
				return 0;
			}

			return -1;
		}

		if (rhs == null) {
			return 1;
		}

		return lhs.compareToIgnoreCase(rhs);
	}

	public static String nullToEmpty(String s) {
		if (s == null) {
			return "";
		}

		return s;
	}

	public static String bytesToString(byte[] data) {
		if (data == null) {
			return null;
		}

		return bytesToString(data, 0, data.length);
	}

	public static String bytesToString(byte[] data, int offset, int length) {
		return decode(data, offset, length, "GBK");
	}

	private static String decode(byte[] data, int offset, int length, String charset) {
		// An offset or length outside the array returns null instead of throwing.
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			return null;
		}

		try {
			// Stop at the first zero byte
			for (int i = 0; i < length; i++) {
				byte b = data[offset + i];
				if (b == 0) {
					// Shortening length ends the text at the terminator, so bytes {0x41, 0x42, 0,
					// 0x43} give "AB".
					length = i;
					break;
				}
			}

			return new String(data, offset, length, charset);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String[] splitAny(String src) {
		// In Java source "\\|;" is three characters: backslash, pipe and semicolon.
		return splitAny(src, "\\|;");
	}

	private static String[] splitAny(String src, String delimAnys) {
		if (src == null) {
			return null;
		}

		if (TextUtils.isEmpty(delimAnys)) {
			return new String[] { src.toString() };
		}

		String s = "";
		for (int i = 0; i < delimAnys.length(); i++) {
			s += "|" + delimAnys.charAt(i);
		}
		s = s.substring(1);
		// With the default set, the loop builds "|\|||;", and the substring drops the leading
		// pipe. The brackets then give the regex class [\|||;], in which the escaped and bare
		// pipes are both literal, so it splits on '|' or ';'. For example, "a|b;c" gives a, b, c.
		s = "[" + s + "]";
		// String.split keeps inner empty pieces and drops trailing ones, so "a||b;" gives a, "",
		// b.
		return src.split(s);
	}

	public static ArrayList<String> splitDistinct(String src) {
		return splitDistinct(src, "\\|;");
	}

	private static ArrayList<String> splitDistinct(String src, String delimAnys) {
		ArrayList<String> result = new ArrayList<String>();
		if (src == null) {
			return result;
		}

		String[] dels = splitAny(src, delimAnys);
		if (dels == null || dels.length <= 0) {
			return result;
		}

		// Keys are the upper-cased text in the default locale, so the first spelling wins and
		// input order is kept. For example, " a;B|A; b" gives a, B.
		HashMap<String, String> map = new HashMap<String, String>();
		for (String s : dels) {
			s = s.trim();
			if (TextUtils.isEmpty(s)) {
				continue;
			}

			String key = TextUtils.isEmpty(s) ? s : s.toUpperCase(Locale.getDefault());
			if (!map.containsKey(key)) {
				map.put(key, s);
				result.add(s);
			}
		}

		return result;
	}

	public static String zeroString(char filled, int width) {
		// A zero or negative width gives an empty string.
		if (width <= 0) {
			return "";
		}

		StringBuilder result = new StringBuilder(width);
		for (int i = 0; i < width; i++) {
			result.append(filled);
		}
		return result.toString();
	}

	static {
		// Registers the "DzCommon" logger when this class loads, so later lookups of that tag
		// reuse it.
		Logger.getInstance("DzCommon");

		new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return compareNullSafe(lhs, rhs);
			}
		};

		new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return compareIgnoreCaseNullSafe(lhs, rhs);
			}
		};
	}

	public String value = null;

	@Override
	public final int hashCode() {
		// Hashes null like "", which matches equals treating the two as equal.
		return nullToEmpty(value).hashCode();
	}

	@Override
	public final boolean equals(Object object) {
		// A null argument counts as equal when the value is null or empty.
		if (object == null) {
			return TextUtils.isEmpty(value);
		}

		if (object instanceof StringUtils) {
			StringUtils s = (StringUtils) object;
			if (s == null) {
				return TextUtils.isEmpty(value);
			}

			if (TextUtils.isEmpty(value)) {
				return TextUtils.isEmpty(s.value);
			}

			if (TextUtils.isEmpty(s.value)) {
				return false;
			}

			return value.equals(s.value);
		}

		// A String matches when both sides are null or empty, or when the texts are equal.
		if (object instanceof String) {
			String s = (String) object;
			if (TextUtils.isEmpty(s)) {
				return TextUtils.isEmpty(value);
			}

			if (TextUtils.isEmpty(value)) {
				return false;
			}

			return value.equals(s);
		}

		return super.equals(object);
	}

	@Override
	public final String toString() {
		return nullToEmpty(value);
	}
}
