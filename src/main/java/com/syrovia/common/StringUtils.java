package com.syrovia.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * 字符串操作工具类
 */
public final class StringUtils {
	static {
		Logger.getLogger("DzCommon");
	}

	public String text = null;

	@Override
	public String toString() {
		return nullToEmpty(text);
	}

	@Override
	public int hashCode() {
		// Hashes the text with null treated as empty, matching equals, which treats null and empty
		// as equal.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// A null argument equals an instance whose text is null or empty.
		if (o == null) {
			return TextUtils.isEmpty(text);
		} else if (o instanceof StringUtils) {
			if (o == null) {
				return TextUtils.isEmpty(text);
			} else if (TextUtils.isEmpty(text)) {
				return TextUtils.isEmpty(((StringUtils) o).text);
			} else if (TextUtils.isEmpty(((StringUtils) o).text)) {
				return false;
			} else {
				return text.equals(((StringUtils) o).text);
			}
		} else if (o instanceof String) {
			if (TextUtils.isEmpty(text)) {
				return TextUtils.isEmpty((String) o);
			} else if (TextUtils.isEmpty((String) o)) {
				return false;
			} else {
				return text.equals((String) o);
			}
		}

		// Any other type falls back to identity.
		return super.equals(o);
	}

	// 比较两个字符串是否相同，两者都为 null 时相同
	public static boolean isEqual(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}

		return s1.equals(s2);
	}

	// 比较两个字符串是否相同，但忽略大小写，两者都为 null 时相同
	public static boolean isEqualIgnoreCase(String s1, String s2) {
		if (s1 == null) {
			return s2 == null;
		}

		return s1.equalsIgnoreCase(s2);
	}

	// 比较两个字符串
	public static int compareNullSafe(String s1, String s2) {
		if (s1 == null) {
			return (s2 == null ? 0 : -1); // s1 为 null，表示比较小
		} else if (s2 == null) {
			return 1; // s1 不为 null，s2 为 null，表示 s1 比较大
		} else {
			return s1.compareTo(s2);
		}
	}

	// 比较两个字符串，但忽略大小写
	public static int compareIgnoreCaseNullSafe(String s1, String s2) {
		if (s1 == null) {
			return (s2 == null ? 0 : -1); // s1 为 null，表示比较小
		} else if (s2 == null) {
			return 1; // s1 不为 null，s2 为 null，表示 s1 比较大
		} else {
			return s1.compareToIgnoreCase(s2);
		}
	}

	static {
		// 字符串比较器
		new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return compareNullSafe(lhs, rhs);
			}
		};

		// 字符串比较器（忽略大小写）
		new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return compareIgnoreCaseNullSafe(lhs, rhs);
			}
		};
	}

	/**
	 * 将 null 字符串转换为空字符串
	 */
	public static String nullToEmpty(String text) {
		if (text == null) {
			return "";
		}

		return text;
	}

	/**
	 * 获取字符串从位置 4 开始、最多 4 个字符的片段（不足时取到结尾）
	 *
	 * @param text 源字符串
	 * @return 字符串片段
	 */
	public static String segment(String text, int index, int length) {
		// Examples: "abcdefghij" gives "efgh", "abcdef" gives "ef", and "abcd" gives "". null and
		// "" come back unchanged.
		if (TextUtils.isEmpty(text)) {
			return text;
		}

		if (4 >= text.length()) {
			return "";
		}

		if (8 >= text.length()) {
			return text.substring(4);
		}

		return text.substring(4, 8);
	}


	/**
	 * 将字符串转换为大写（空字符串或 null 字符串转换结果还是空字符串或 null）
	 */
	public static String toUpper(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}

		// Uses the default locale, so the result can differ with the device locale (for example
		// the Turkish dotted i).
		return text.toUpperCase(Locale.getDefault());
	}

	/**
	 * 将数据流解码成 GBK 字符串
	 *
	 * @param data 数据流
	 * @return 字符串
	 */
	public static String decode(byte[] data) {
		if (data == null) {
			return null;
		}
		return decode(data, 0, data.length);
	}

	/**
	 * 将数据流解码成 GBK 字符串
	 *
	 * @param data   数据流
	 * @param offset 在数据流中的起始位置
	 * @param length 数据长度
	 * @return 字符串
	 */
	public static String decode(byte[] data, int offset, int length) {
		return decode(data, offset, length, "GBK");
	}

	/**
	 * 将数据流解码成字符串
	 *
	 * @param data    数据流
	 * @param offset  在数据流中的起始位置
	 * @param length  数据长度
	 * @param charset 字符集
	 * @return 字符串
	 */
	private static String decode(byte[] data, int offset, int length, String charset) {
		// Invalid ranges return null instead of throwing.
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			return null;
		}

		try {
			// 找到字符串是否有 '\0' 字符
			for (int i = 0; i < length; ++i) {
				if (data[offset + i] == '\0') {
					// 存在 '\0' 字符，字符串约定以 '\0' 结束
					length = i;
					break; // 跳出 for 循环
				}
			}

			return new String(data, offset, length, charset);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 用 "\\|;," 中的任意字符分割字符串
	 */
	public static String[] splitAny(String text) {
		if (text == null) {
			return null;
		}

		CharSequence sepChars = "\\|;,";

		if (TextUtils.isEmpty(sepChars)) {
			return new String[]{text.toString()};
		}

		String chars = "";
		for (int i = 0; i < sepChars.length(); ++i) {
			chars += "|" + sepChars.charAt(i);
		}

		// Drops the leading '|'. The class becomes [\|||;|,], where the backslash escapes the next
		// '|', so the split characters are '|', ';' and ','.
		chars = chars.substring(1);

		// String.split drops trailing empty strings. For example, "a,,b;" gives [a, , b].
		return text.split("[" + chars + "]");
	}

	/**
	 * 用任意字符分割字符串，并去除重复的字符串
	 */
	public static ArrayList<String> splitUnique(String text) {
		ArrayList<String> values = new ArrayList<String>();
		if (text == null) {
			return values;
		}

		String[] elems = splitAny(text);
		if (elems == null || elems.length <= 0) {
			return values;
		}

		HashMap<String, String> remains = new HashMap<String, String>();
		for (String elem : elems) {
			elem = elem.trim();
			if (TextUtils.isEmpty(elem)) {
				continue;
			}

			// Duplicates are matched case-insensitively and the first spelling is kept. For
			// example, "A, a ,b" gives [A, b].
			String key = toUpper(elem);
			if (remains.containsKey(key)) {
				continue;
			}

			remains.put(key, elem);
			values.add(elem);
		}

		return values;
	}

	/**
	 * 去掉首尾空白（null 仍为 null）
	 */
	public static String trim(String text) {
		return text == null ? null : text.trim();
	}

	/**
	 * 生成由 ch 组成的特定长度的字符串
	 */
	public static String zeros(char ch, int length) {
		if (length <= 0) {
			return "";
		}

		StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			s.append(ch);
		}

		return s.toString();
	}

	/**
	 * 返回 str 中第一个属于 cs 的字符的位置；没有时返回 -1。例如 "a/b:c" 与 "/\\:" 得 1。
	 */
	public static int indexOfAnyChar(String str, String cs) {
		if (TextUtils.isEmpty(str) || TextUtils.isEmpty(cs)) return -1;

		int ret = -1;
		for (int i = cs.length() - 1; i >= 0; --i) {
			int r = str.indexOf(cs.charAt(i));
			if (r >= 0 && (ret < 0 || ret > r)) {
				ret = r;
			}
		}
		return ret;
	}

	/**
	 * 用第一个 '=' 把 "key = value" 拆成键和值（均去掉首尾空白）；没有 '=' 时值为 null。
	 * @return inputString 为 null 时返回 false
	 */
	public static boolean parseKeyValue(String inputString, StringUtils sKey, StringUtils sValue) {
		if (inputString == null) {
			return false;
		}

		int nPos = inputString.indexOf('=');
		if (nPos < 0) {
			sKey.text = inputString.trim();
			sValue.text = null;
		} else {
			sKey.text = inputString.substring(0, nPos).trim();
			sValue.text = inputString.substring(nPos + 1).trim();
		}
		return true;
	}
}
