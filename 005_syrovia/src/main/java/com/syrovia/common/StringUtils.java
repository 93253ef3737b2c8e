/*
 * Provides null-tolerant string helpers for comparison, splitting, MAC formatting and reading
 * zero-terminated text from byte buffers, plus a mutable holder whose single text field
 * splitKeyValue fills for its two output parameters. The static helpers share no state.
 * readCString reports where it stopped by writing back into the IntValue it is given, so reusing
 * one IntValue reads consecutive strings. splitDistinct builds on splitByDelimiters and
 * toUpperCase.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public final class StringUtils {
	static {
		Logger.getLogger("DzCommon");
		new Comparator<String>() {
			@Override
			public final int compare(String s1, String s2) {
				return StringUtils.compare2(s1, s2);
			}
		};
		new Comparator<String>() {
			@Override
			public final int compare(String s1, String s2) {
				return StringUtils.compareIgnoreCase(s1, s2);
			}
		};
	}

	public static boolean isEqual(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}

	public static boolean isEqualIgnoreCase(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}
		return s1.equalsIgnoreCase(s2);
	}

	/**
	 * Null sorts before any non-null string and two nulls compare as 0, so compare2(null, "a") is
	 * -1; two non-null strings use natural String order.
	 */
	public static int compare2(String s1, String s2) {
		if (s1 == null) {
			return s2 == null ? 0 : -1;
		} else if (s2 == null) {
			return 1;
		}
		return s1.compareTo(s2);
	}

	public static int compareIgnoreCase(String s1, String s2) {
		if (s1 == null) {
			return s2 == null ? 0 : -1;
		} else if (s2 == null) {
			return 1;
		}
		return s1.compareToIgnoreCase(s2);
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * 截取下标4到8之间的字符串段（段宽度和段号参数不参与计算）
	 * @param s
	 * @param segment_width 段宽度（未使用）
	 * @param segment_index 段号（未使用）
	 * @return
	 */
	public static String substringSegment(String s, int segment_width, int segment_index) {
		if (TextUtils.isEmpty(s)) return s;

		// The bounds are fixed: "ABCDEFGHIJ" gives "EFGH", "ABCDEF" gives "EF" because end passes
		// the length, and any string of four chars or fewer gives "".
		int start = 4;
		int end = 8;
		if (start >= s.length()) {
			return "";
		} else if (end >= s.length()) {
			return s.substring(start);
		}
		return s.substring(start, end);
	}

	public static String toUpperCase(String s) {
		return TextUtils.isEmpty(s) ? s : s.toUpperCase(Locale.getDefault());
	}

	public String text = null;

	public final String toString() {
		return nullToEmpty(text);
	}

	/**
	 * Null and empty text hash alike because equals treats them as equal.
	 */
	public final int hashCode() {
		return text == null ? "".hashCode() : text.hashCode();
	}

	public final boolean equals(Object o) {
		// A null argument matches an instance whose text is null or empty.
		if (o == null) {
			return TextUtils.isEmpty(text);
		} else if (o instanceof StringUtils) {
			StringUtils other = (StringUtils) o;
			if (other == null) {
				return TextUtils.isEmpty(text);
			} else if (TextUtils.isEmpty(text)) {
				return TextUtils.isEmpty(other.text);
			} else if (TextUtils.isEmpty(other.text)) {
				return false;
			}
			return text.equals(other.text);
		} else if (o instanceof String) {
			String other = (String) o;
			if (TextUtils.isEmpty(other)) {
				return TextUtils.isEmpty(text);
			} else if (TextUtils.isEmpty(text)) {
				return false;
			}
			return text.equals(other);
		}
		return super.equals(o);
	}

	/**
	 * 从字节数组中读取一个字符串（以0结尾）
	 * 
	 * @param buff
	 *            字节数据
	 * @param offset
	 *            偏移
	 * @return
	 */
	public static String readString(final byte[] buff, int offset, int limit) {
		return readCString(buff, new IntValue(offset), limit, null);
	}

	public static String readCString(final byte[] buff, IntValue offset, int limit, String charset) {
		// The limit is exclusive and must not exceed the buffer length, and the start offset must
		// lie within 0..limit, or the result is null.
		if (buff == null || offset.value < 0 || offset.value > limit || limit > buff.length) return null;

		try {
			int limit2 = limit;
			int offset2 = offset.value;
			// If no terminator is found, the next read starts at limit and the whole range becomes
			// the string.
			offset.value = limit;

			// 找到\0，假定字符串结束
			for (int i = offset2; i < limit2; i++) {
				if (buff[i] == '\0') {
					// With bytes 'A','B',0,'C', offset 0 and limit 4, the zero sits at index 2, so
					// offset.value becomes 3 (past the terminator) and the text is "AB".
					offset.value = i + 1;
					limit = i;
					break;
				}
			}
			// 生成字符串
			if (TextUtils.isEmpty(charset)) charset = AppContext.getCharsetName();
			// An unknown charset name throws here, and the catch returns null after offset.value
			// has already moved.
			return new String(buff, offset2, limit - offset2, charset);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mac地址字符串是否有效（不为空、不为 00:00:00:00:00:00）
	 * 
	 * @param mac
	 * @return
	 */
	public static boolean isValidMac(String mac) {
		// 以下情况为无效地址：空地址；00:00:00:00:00:00；
		if (TextUtils.isEmpty(mac)) return false;
		if (mac.equalsIgnoreCase("00:00:00:00:00:00")) return false;
		return true;
	}

	private static String formatMac(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
		// Masking with 0xff lifts each signed byte into 0..255, so a byte of -1 prints as FF
		// rather than a sign-extended value.
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", b1 & 0xff, b2 & 0xff, b3 & 0xff, b4 & 0xff, b5 & 0xff, b6 & 0xff);
	}

	public static String formatMac(byte[] val) {
		if (val == null || val.length < 6) return null;
		return formatMac(val[0], val[1], val[2], val[3], val[4], val[5]);
	}

	public static String formatMac(byte[] val, int offset) {
		// Six bytes are needed from offset on, so offset 2 needs an array of at least 8 bytes.
		if (val == null || offset < 0 || offset + 6 > val.length) return null;
		return formatMac(val[offset], val[offset + 1], val[offset + 2], val[offset + 3], val[offset + 4], val[offset + 5]);
	}

	public static String[] splitByDelimiters(String src) {
		if (src == null) return null;

		String delimiters = "\\|;,";
		if (TextUtils.isEmpty(delimiters)) {
			return new String[] { src };
		} else {
			String s = "";
			// The delimiter chars are joined with '|', giving the class "[\|||;|,]"; inside
			// brackets the extra pipes are literal, so the set is just '|', ';' and ','.
			for (int i = 0; i < delimiters.length(); i++) {
				s += "|" + delimiters.charAt(i);
			}
			// String.split drops trailing empty pieces but keeps leading ones: "a;b;" gives [a,
			// b], while ";a" gives ["", "a"].
			return src.split("[" + s.substring(1) + "]");
		}
	}

	/**
	 * 拆分字符串（返回的字符串去除了两端的空格；忽略大小写后不含有重复项）
	 * 
	 * @param str
	 * @return
	 */
	public static ArrayList<String> splitDistinct(String str) {
		ArrayList<String> rlist = new ArrayList<String>();
		if (str == null) return rlist;

		// 拆分字符串，分隔符包括：;|,
		String[] ss = splitByDelimiters(str);
		if (ss != null && ss.length > 0) {
			// 去除重复数据
			HashMap<String, String> set = new HashMap<String, String>();
			for (String s : ss) {
				s = s.trim();
				if (TextUtils.isEmpty(s))  {
					continue;
				} else if (set.containsKey(toUpperCase(s))){
					continue;
				}
				set.put(toUpperCase(s), s);
				rlist.add(s);
			}
		}

		return rlist;
	}

	/**
	 * 分割出键值对象
	 *
	 * @param keyValues 包含键值对的列表字符串
	 * @param key 保存分割后的键
	 * @param value 保存分割后的值
	 * @return 如果字符串不为null，返回true，否则返回false
	 */
	public static boolean splitKeyValue(String keyValues, StringUtils key, StringUtils value) {
		if (keyValues == null) return false;
		// "=" 前为键，之后为值
		int index = keyValues.indexOf('=');
		if (index < 0) {
			// Both key and value must be non-null holders, since their fields are written
			// directly.
			key.text = keyValues.trim();
			value.text = null;
		} else {
			key.text = keyValues.substring(0, index).trim();
			value.text = keyValues.substring(index + 1).trim();
		}
		return true;
	}
}
