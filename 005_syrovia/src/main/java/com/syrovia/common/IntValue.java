/*
 * Holds a mutable int and offers static helpers that print ints and bytes as zero-padded hex, join
 * two bytes into a 16-bit word, and parse Integers, IntValues, StringUtils text or strings.
 * Strings may be decimal, 0x hex or 0b binary. Equality matches ints and decimal strings by value.
 */
package com.syrovia.common;

import android.text.TextUtils;

// IntValue包含一个int的变量value，方便使用
public final class IntValue {

	// 包含的对象值
	public int value;

	// 格式化Byte变量值，根据getUpperCase的值决定是输出大写还是小写，不带前缀
	public static String format(byte b, boolean getUpperCase) {
		return format(b, getUpperCase, ArrayUtils.Prefix.None);
	}
	
	public static String format(byte b, boolean getUpperCase, ArrayUtils.Prefix prefix) {
		// Masking keeps the byte unsigned: (byte)0xF0 becomes 240 and prints "f0", not "fffffff0".
		return format(b & 0xff, getUpperCase, prefix);
	}
	
	public static String format(int i) {
		return format(i, false, ArrayUtils.Prefix.None);
	}

	// 格式化根据getUpperCase的值决定是输出大写还是小写；
	// 根据prefix决定输出的头字符前缀
	public static String format(int n, boolean getUpperCase, ArrayUtils.Prefix prefix) {
		String headChars = "";
		switch(prefix) {
		case Space:
			headChars += " ";
			break;
		case WithOx:
			headChars += "0x";
			break;
		default:
		}
		// Width follows magnitude: 0x7 gives "07" and 0x1234 gives "1234". 0x12345 and any
		// negative give eight digits ("00012345", and "ffffffff" for -1). The prefix goes before
		// the digits.
		if (n >= 0x10000 || n < 0) {
			return String.format(headChars + "%08" + (getUpperCase ? "X" : "x"), n);
		} else if (n >= 0x100) {
			return String.format(headChars + "%04" + (getUpperCase ? "X" : "x"), n);
		} else {
			return String.format(headChars + "%02" + (getUpperCase ? "X" : "x"), n);
		}
	}

	// 将两个Byte转成一个宽型WORD，第二个参数为高字节
	public static int toWord(byte low, byte high) {
		int v = 0;
		// Each byte is masked before shifting so a negative byte spreads no sign bits; low 0x34
		// and high 0x12 give 0x1234 (4660).
		v |= ((int)high & 0xFF) << 8;
		v |= ((int)low & 0xFF);
		return v;
	}

	// 动态转成IntValue的类型
	public static IntValue parse(Object v) {
		if (v == null)
			return null;
		if (v instanceof Integer) {
			return new IntValue((Integer)v);
		} else if (v instanceof IntValue) {
			return new IntValue(((IntValue)v).value);
		} else if (v instanceof StringUtils) {
			v = ((StringUtils)v).text;
		}
		if (!(v instanceof String))
			return null;
		String s = ((String)v).trim();
		if (TextUtils.isEmpty(s))
			return null;
		try {
			// Prefixes are checked only when the string is longer than two characters, so "0x"
			// alone falls to decimal parsing and returns null.
			if (s.length() > 2) {
				// 查看是否是十六进制
				String begin = s.substring(0, 2);
				if (begin.compareToIgnoreCase("0x") == 0) {
					// Parsed as a long and narrowed to int by the private constructor, so
					// "0xFFFFFFFF" gives -1.
					return new IntValue(Long.parseLong(s.substring(2), 16));
				}
				// 查看是否是二进制
				if (begin.compareToIgnoreCase("0b") == 0) {
					return new IntValue(Long.parseLong(s.substring(2), 2));
				}
			}
			// 十进制
			return new IntValue(Integer.parseInt(s));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public IntValue() {
	}


	public IntValue(int v) {
		value = v;
	}
	private IntValue(long v) {
		value = (int)v;
	}
	

	// 判断字符串是否等于当前对象的值
	private boolean equalsString(String s) {
		if (TextUtils.isEmpty(s))
			return false;
		// Compares against the decimal text, so "16" matches 16 but "0x10" does not.
		return toString().equals(s);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj	 == null)
			return false;
		if (obj instanceof Integer)
			return (obj != null && value == (Integer)obj);
		if (obj instanceof IntValue)
			return (obj != null && value == ((IntValue)obj).value);
		if (obj instanceof StringUtils)
			return (equalsString(((StringUtils)obj).text));
		if (obj instanceof String)
			return (equalsString((String)obj));
		return super.equals(obj);
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}

	@Override
	public int hashCode() {
		return value;
	}
}
