/*
 * Static string helpers that take null and empty input as normal cases and return null, empty,
 * false or the input instead of throwing. They cover comparison, case and whitespace changes,
 * resource formatting, zero-terminated byte decoding, base-36 text, splitting, joining and version
 * comparison. The class also holds one mutable String, so toKeyValue can return a key and a value
 * through two DzString objects the caller passes in.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DzString<br> 新增功能本类库内中字符串的处理汇总<br> 方便应用直接调用<br>
 */
public class DzString {

	public static final DzLog Log = DzLog.getLog("DzCommon");

	public static boolean isEmpty(String in) {
		return in == null || in.isEmpty();
	}

	public static boolean equals(String str1, String str2) {
		if (str1 == null)
			return (str2 == null);
		else
			return str1.equals(str2);
	}

	public static boolean equalsIgnoreCase(String str1, String str2) {
		if (str1 == null)
			return (str2 == null);
		else
			return str1.equalsIgnoreCase(str2);
	}

	/**
	 * Compares only the last suffix.length() chars, ignoring case; "Photo.JPG" against ".jpg"
	 * checks from offset 5. A null or empty suffix gives false, unlike String.endsWith.
	 */
	public static boolean endsWithIgnoreCase(String str, String suffix) {
		if (TextUtils.isEmpty(str))
			return false;
		if (TextUtils.isEmpty(suffix))
			return false;
		int len1 = str.length();
		int len2 = suffix.length();
		if (len1 < len2)
			return false;
		return str.regionMatches(true, len1 - len2, suffix, 0, len2);
	}

	public static String noNull(final String str) {
		return (str == null ? "" : str);
	}

	public static String noSpace(final String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		// Removes only ASCII space, tab, CR, LF and the ideographic space U+3000; other whitespace
		// stays, and null or empty input is returned unchanged.
		String newStr = str.replace(" ", ""); // 普通空格
		newStr = newStr.replace("\t", ""); // \t\r\n
		newStr = newStr.replace("\r", ""); // \t\r\n
		newStr = newStr.replace("\n", ""); // \t\r\n
		newStr = newStr.replace("\u3000", ""); // 全角空格
		return newStr;
	}

	public static String format(int resID, Object... params) {
		return format(DzApplication.getContext(), resID, params);
	}

	public static String format(Context context, int resID, Object... params) {
		// Any failure, such as an unknown resource ID or arguments that don't fit the format, is
		// logged and turned into an empty string.
		try {
			Resources res = context.getResources();
			return String.format(res.getString(resID), params);
		} catch (Throwable e) {
			Log.e("", "DzString.format(.., %d, ..) failed for %s", resID, e.toString());
			return "";
		}
	}

	public static String toUpperCase(String str) {
		if (TextUtils.isEmpty(str))
			return str;
		return str.toUpperCase(Locale.getDefault());
	}

	public static String toLowerCase(String str) {
		if (TextUtils.isEmpty(str))
			return str;
		return str.toLowerCase(Locale.getDefault());
	}

	public static String toKey(String in) {
		return toUpperCase(in);
	}

	/**
	 * 判断字符串是否为邮箱。
	 *
	 * @param in 需要判断的字符串。
	 * @return 返回是否为邮箱。
	 */
	public static boolean isEmail(String in) {
		if (TextUtils.isEmpty(in))
			return false;

		Pattern p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher m = p.matcher(in);
		return m.matches();
	}

	/**
	 * 在数据中找\0，解析成字符串。
	 * */
	public static String createStringWithTailZero(byte[] data) {
		return (data == null ? null : createStringWithTailZero(data, 0, data.length));
	}

	public static String createStringWithTailZero(byte[] data, int offset, int len) {
		return createStringWithTailZero(data, offset, len, "GBK");
	}

	public static String createStringWithTailZero(byte[] data, int offset, int len, String charsetName) {
		// Returns null for a null array or a range outside it. The loop cuts len at the first zero
		// byte, so {65, 66, 0, 67} with len 4 decodes only two bytes. A decoding failure also
		// gives null.
		if (data == null || offset < 0 || len < 0 || (offset + len) > data.length)
			return null;

		try {
			for (int i = 0; i < len; ++i) {
				if (data[offset + i] == 0) {
					len = i;
					break;
				}
			}
			return new String(data, offset, len, charsetName);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isHex36(char ch) {
		if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
			return true;
		return false;
	}

	public static boolean isHex36(String str) {
		if (TextUtils.isEmpty(str))
			return false;
		for (int i = 0; i < str.length(); ++i) {
			if (!isHex36(str.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * 把数字转换成36进制字符串
	 */
	public static String toHex36(int num) {
		// Builds digits least significant first by prepending them, with 10..35 written as
		// 'A'..'Z'. The do-while makes 0 give "0". For 71: 71 % 36 = 35 gives 'Z', then 71 / 36 =
		// 1 gives '1', so the result is "1Z".
		String str = "";
		do {
			int n = num % 36;
			if (n < 10) {
				str = (char) ('0' + n) + str;
			} else {
				str = (char) ('A' + n - 10) + str;
			}
			num = num / 36;
		} while (num > 0);

		return str;
	}

	public static String toString(Object in) {
		return (in == null ? "(null)" : in.toString());
	}

	/**
	 * 拆分出一个字符串中由相同内容的子字符串置入字符串数组<br>
	 *
	 * @param in 原字符串。
	 * @return 返回拆分出的字符串数组。
	 */
	public static String[] split(final String in) {
		if (in == null)
			return null;

		// The pattern is the three chars backslash, '|' and ';'. split(String, CharSequence)
		// builds the class [\||;] from them, so the input is cut at '|' and ';'.
		return split(in, "\\|;");
	}

	/**
	 * 拆分出一个字符串中由相同内容的子字符串置入字符串数组(并去除相同的子字符串)<br>
	 *
	 * @param in 原字符串。
	 * @return 返回拆分出的字符串数组。
	 */
	public static ArrayList<String> splitUnique(final String in) {
		ArrayList<String> ret = new ArrayList<String>();
		if (in == null) {
			return ret;
		}

		// Items are trimmed and blank ones skipped. Only the first spelling of each upper-cased
		// key is kept, in input order, so "a; B |A" gives [a, B].
		String[] splitList = split(in);
		if (splitList != null && splitList.length > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (String item : splitList) {
				item = item.trim();
				if (TextUtils.isEmpty(item)) {
					continue;
				}
				String key = toKey(item);
				if (!map.containsKey(key)) {
					map.put(key, item);
					ret.add(item);
				}
			}
		}

		return ret;
	}

	/**
	 * 拆分出字符串中由相同内容的子字符串置入字符串数组<br>
	 *
	 * @param in        原字符串。
	 * @param splitChar 拆分子字符串出现的字符。
	 * @return 返回拆分出的字符串数组。
	 */
	public static String[] split(String in, final char splitChar) {
		if (in == null)
			return null;
		return in.split("[" + splitChar + "]");
	}

	/**
	 * 拆分出字符串中由相同内容的子字符串置入字符串数组<br>
	 *
	 * @param in         原字符串。
	 * @param splitChars 拆分子字符串出现可能的字符集合。
	 * @return 返回拆分出的字符串数组。
	 */
	public static String[] split(String in, final CharSequence splitChars) {
		if (in == null)
			return null;

		if (TextUtils.isEmpty(splitChars))
			return new String[]{in.toString()};

		String splitChar = "";
		for (int i = 0; i < splitChars.length(); ++i) {
			char ch = splitChars.charAt(i);
			// The chars are joined with '|' and the leading one is dropped. Inside a character
			// class '|' is literal, so with two or more chars '|' also splits the input. '-' is
			// escaped so it can't form a range: ".-" gives [.|\-].
			splitChar += "|" + (ch == '-' ? "\\-" : String.valueOf(ch));
		}
		return in.split("[" + splitChar.substring(1) + "]");
	}

	public static String join(String sep, Iterable<?> ins) {
		if (ins == null) {
			return null;
		}
		String ret = "";
		for (Object n : ins) {
			// Each element gets sep in front, and the first sep is cut off afterwards; a null
			// element adds an empty field, so "," over [a, null, b] gives "a,,b".
			ret += sep + (n == null ? "" : n.toString());
		}
		// 没有任何元素时，直接返回空字符串
		if (ret.isEmpty()) {
			return ret;
		}
		return ret.substring(sep.length());
	}

	/**
	 * 生成指定内容的字符串<br>
	 *
	 * @param ch    指定生成字符串的字符内容。
	 * @param count 指定生成字符串的字符个数。
	 * @return 返回生成的字符串。
	 */
	public static String getString(char ch, int count) {
		if (count <= 0)
			return "";
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; ++i)
			sb.append(ch);
		return sb.toString();
	}

	/**
	 * 比较两个版本的大小。
	 */
	public static int compareToVersion(String v1, String v2) {
		if (isEmpty(v1)) {
			return (isEmpty(v2) ? 0 : -1);
		}

		if (isEmpty(v2)) {
			return 1;
		}

		if (v1.compareToIgnoreCase(v2) == 0) {
			return 0;
		}

		try {
			// Parts are cut at '.', ',', '-', '#' or '*' and compared pair by pair: numerically
			// when both are all digits, otherwise as text ignoring case. The first difference is
			// returned as it is, so only its sign is meaningful: "1.10" against "1.9" gives 10 - 9
			// = 1.
			String[] part1 = split(v1, ".,-#*");
			String[] part2 = split(v2, ".,-#*");
			int minLen = Math.min(part1.length, part2.length);

			for (int i = 0; i < minLen; i++) {
				part1[i] = part1[i].trim();
				part2[i] = part2[i].trim();

				int ret;

				if (TextUtils.isDigitsOnly(part1[i]) && TextUtils.isDigitsOnly(part2[i])) {
					ret = Integer.parseInt(part1[i]) - Integer.parseInt(part2[i]);
				} else {
					ret = part1[i].compareToIgnoreCase(part2[i]);
				}

				if (ret != 0) {
					return ret;
				}
			}

			// When all shared parts are equal, the version with more parts is greater: "1.2"
			// against "1.2.0" gives 2 - 3 = -1.
			return part1.length - part2.length;
		} catch (Exception e) {
			// A part too large for int makes parseInt throw, and the whole strings are then
			// compared as text ignoring case.
			return v1.compareToIgnoreCase(v2);
		}
	}

	public static boolean toKeyValue(String in, DzString key, DzString value) {
		if (in == null)
			return false;
		// Cuts at the first '=' only, so "a = b=c" gives key "a" and value "b=c". Without '=', the
		// trimmed input becomes the key and the value is null. key and value must be non-null
		// holders.
		int pos = in.indexOf('=');
		if (pos < 0) {
			key.value = in.trim();
			value.value = null;
		} else {
			key.value = in.substring(0, pos).trim();
			value.value = in.substring(pos + 1).trim();
		}
		return true;
	}

	public boolean toKeyValue(DzString key, DzString value) {
		return toKeyValue(this.value, key, value);
	}

	public String value;

	public DzString() {
		value = null;
	}

	public DzString(String v) {
		value = v;
	}

	@Override
	public String toString() {
		return noNull(value);
	}

	@Override
	public int hashCode() {
		// A null value hashes like "", to match equals, which treats null and empty values as
		// equal.
		return (value == null ? "".hashCode() : value.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		// A null argument, like an empty String, equals a holder whose value is null or empty. Any
		// other type falls back to identity comparison.
		if (o == null) {
			return isEmpty();
		} else if (o instanceof DzString) {
			return equals((DzString) o);
		} else if (o instanceof String) {
			return equals((String) o);
		} else {
			return super.equals(o);
		}
	}

	public boolean equals(DzString o) {
		if (o == null) {
			return isEmpty();
		} else {
			if (isEmpty())
				return o.isEmpty();
			else if (o.isEmpty())
				return false;
			else
				return this.value.equals(o.value);
		}
	}

	public boolean equals(String o) {
		if (TextUtils.isEmpty(o)) {
			return isEmpty();
		} else {
			if (isEmpty())
				return false;
			else
				return this.value.equals(o);
		}
	}

	public boolean isEmpty() {
		return TextUtils.isEmpty(value);
	}
}
