/*
 * Null-safe string helpers: equality and ordering with null ranked lowest, decoding of
 * NUL-terminated byte ranges, MAC address formatting, splitting on character sets, and
 * version-string comparison. compareVersions builds on splitByChars, nullToEmpty and padLeftZeros.
 * An instance also serves as a mutable text holder: parseKeyValue writes its results into two
 * holders, and equals and hashCode treat null and empty text as the same. The static initializer
 * passes "DzCommon" to NativeLibLoader.load when the class is first used.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * 字符串相关的常用操作
 */
@SuppressLint("DefaultLocale")
public final class StringUtils
{
	/**
	 * Runs once when the class is first used, so the native library is loaded before any method
	 * here runs.
	 */
	static
	{
		NativeLibLoader.load("DzCommon");

		// 比较两个字符串大小的比较器（创建后未被保存）
		new Comparator<String>() { @Override public final int compare(String s1, String s2) { return StringUtils.compareNullSafe(s1, s2); } };
		// Reversed arguments give descending order with nulls last; the next two comparators
		// repeat both orders ignoring case.
		new Comparator<String>() { @Override public final int compare(String s1, String s2) { return StringUtils.compareNullSafe(s2, s1); } };
		new Comparator<String>() { @Override public final int compare(String s1, String s2) { return StringUtils.compareNullSafeIgnoreCase(s1, s2); } };
		new Comparator<String>() { @Override public final int compare(String s1, String s2) { return StringUtils.compareNullSafeIgnoreCase(s2, s1); } };
	}

	/** 是否为空串 */
	private static boolean isEmpty(String s) {
    	// Treats null and "" alike, so in compareVersions both rank lowest and equal each other.
    	return s == null || s.isEmpty();
	}

	/**
	 * 安全的比较两个字符串是否相等。
	 * 如果两字符串均等于null，则返回true，否则比较两字符串的内容
	 */
	public static boolean isEqual(String s1, String s2) {
		// Two nulls are equal; a null and a non-null never are, since String.equals returns false
		// for null.
		return (s1 == null) ? s2 == null : s1.equals(s2);
	}

	/**
	 * 安全的比较两个字符串是否相等。
	 * 如果两字符串均等于null，则返回true，否则比较两字符串的内容（忽略大小写）
	 */
	public static boolean isEqualIgnoreCase(String s1, String s2) {
		return (s1 == null) ? s2 == null : s1.equalsIgnoreCase(s2);
	}

	/** 安全的比较两个字符串的内容，null小于非null */
	public static int compareNullSafe(String s1, String s2) {
    	// Null sorts before any string and two nulls tie, e.g. (null, "a") gives -1 and ("a",
    	// null) gives 1; non-null pairs use String.compareTo, which orders by UTF-16 code units.
    	if(s1 == null) {
    		return s2 == null ? 0 : -1;
    	}
    	
    	return s2 == null ? 1 : s1.compareTo(s2);
	}

	/** 安全的比较两个字符串的内容（忽略大小写），null小于非null */
	public static int compareNullSafeIgnoreCase(String s1, String s2) {
    	// Same null ordering as compareNullSafe; only the non-null comparison ignores case.
    	if(s1 == null) {
    		return s2 == null ? 0 : -1;
    	}
    	
    	return s2 == null ? 1 : s1.compareToIgnoreCase(s2);
	}

	/** 如果参数s为null，则返回长度为0的空串，否则返回s */
	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/** 获取从下标4开始的最多4个字符的子字符串（参数startIndex和nLen不起作用） */
	public static String extractSegment(String str, int startIndex, int nLen) {
    	// Null or empty input comes back unchanged, so null stays null; otherwise "ABCDEFGHIJ"
    	// gives "EFGH", "ABCDEF" gives "EF" and "ABCD" gives "".
    	if(TextUtils.isEmpty(str)) return str;
    	
    	if(4 >= str.length()) return "";
    	if(8 >= str.length()) return str.substring(4);
    	
    	return str.substring(4, 8);
	}
	
	/** 转换大写字母（如果字符串非空的话） */
	public static String toUpperCaseSafe(String s) {
		// Null and empty pass through; the default locale decides the case mapping, so results can
		// differ with the device language.
		return TextUtils.isEmpty(s) ? s : s.toUpperCase(Locale.getDefault());
	}

	/** 从字节数组data的位置start开始，到end为止获取字符串，遇到结束符 '\0' 时提前结束 */
	public static String getString(byte[] data, int start, int end) {
		// Wraps start in a throwaway holder, so the next read position is lost and the app charset
		// is used.
		return getString(data, new IntHolder(start), end, null);
	}

	/**
	 * 从字节数组data中holder指定的起始位置开始，到end为止获取字符串，遇到结束符 '\0' 时提前结束。<br>
	 * 返回时holder为下一个读取位置；encoding为空时使用默认编码。
	 */
	public static String getString(byte[] data, IntHolder holder, int end, String encoding) {
		// Requires 0 <= start <= end <= data.length, else returns null with holder untouched; a
		// null holder throws here, outside the try.
		if(data == null || holder.value < 0 || holder.value > end || end > data.length)
			return null;

		try {
			int start = holder.value;
			// Preset to end so that, when no zero byte is found, the next read starts after the
			// whole range.
			holder.value = end;

			for(int i = start; i < end; ++i) {
				if(data[i] == 0) {
					// Skips past the terminator, e.g. bytes 41 42 00 43 read from 0 to 4 give "AB"
					// with holder at 3.
					holder.value = i + 1;
					end = i;
					break;
				}
			}

			if(TextUtils.isEmpty(encoding)) {
				// A null or empty encoding falls back to the charset name from AppContext.
				encoding = AppContext.getCharsetName();
			}

			// When start equals end this yields an empty string.
			return new String(data, start, end - start, encoding);
		} catch(Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/** 判断MAC地址是否有效 */
	public static boolean isValidMacAddress(String macAddress) {
    	// Only the all-zero colon form is rejected, in any letter case; the format is not
    	// otherwise checked.
    	return !TextUtils.isEmpty(macAddress) && !macAddress.equalsIgnoreCase("00:00:00:00:00:00");
    }
    
    private static String formatMacAddress(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
    	// Masking with 0xFF turns each signed byte into 0..255, so (byte) -1 prints as "FF"
    	// instead of a sign-extended value.
    	return String.format("%02X:%02X:%02X:%02X:%02X:%02X", b1 & 0xFF, b2 & 0xFF, b3 & 0xFF, b4 & 0xFF, b5 & 0xFF, b6 & 0xFF);
    }

    /** 将指定的字节数组转化为MAC地址 */
    public static String formatMacAddress(byte[] addr) {
    	// Null or fewer than six bytes gives null; bytes past the sixth are ignored.
    	if(addr != null && addr.length >= 6) {
    		return formatMacAddress(addr[0], addr[1], addr[2], addr[3], addr[4], addr[5]);
    	}
    	return null;
	}

	/** 将指定的字节数组的指定起始位置的6个字节转化为MAC地址 */
	public static String formatMacAddressAt(byte[] data, int offset) {
		// The six bytes must lie inside data, e.g. with length 10 offset 4 is accepted and offset
		// 5 gives null.
		if(data != null && offset >= 0 && offset + 6 <= data.length) {
			return formatMacAddress(data[offset], data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5]);
		}
		return null;
	}

	/** 返回在字符串str出现最早的字符串cs中任意一个字符的位置，返回-1表示表示未找到 */
	public static int indexOfAnyChar(String str, String cs) {
    	// Keeps the smallest index over every character of cs, so the order of cs does not matter,
    	// e.g. str "a/b\c" with cs "/\:" finds '/' at 1 and '\' at 3 and returns 1.
    	if(TextUtils.isEmpty(str) || TextUtils.isEmpty(cs)) return -1;
    	
    	int ret = -1;
    	int i = cs.length();
    	
    	for(--i; i >= 0; --i) {
    		int r = str.indexOf(cs.charAt(i), 0);
    		if(r >= 0 && (ret < 0 || ret > r)) {
    			ret = r;
    		}
    	}
    	
    	return ret;
    }
    
	/** 拆分多个数值。数值之间的分隔符可以为 | 或者 ; 或者 ,
	 * @return str为null时返回null **/
	public static String[] splitMultiValue(String str) {
		// The leading backslash escapes the following '|' inside the regex class built by
		// splitByChars, so the separators are '|', ';' and ','; String.split drops trailing empty
		// parts, so "a;;b;" gives ["a", "", "b"].
		return str == null ? null : splitByChars(str, "\\|;,");
	}

	/** 用分号拆分字符串（参数cDefault不起作用）
	 * @return str为null时返回null **/
	public static String[] splitBySemicolon(String str, char cDefault) {
		// The class "[;]" matches only ';', and trailing empty parts are dropped, e.g. "a;b;"
		// gives ["a", "b"].
		return str == null ? null : str.split("[" + ';' + "]");
	}

	/** 用cs中的任意字符拆分字符串
	 * @return str为null时返回null **/
	private static String[] splitByChars(String str, CharSequence cs) {
		if(str == null) return null;
		// An empty separator set leaves the whole string in a one-element array.
		if(TextUtils.isEmpty(cs)) return new String[] { str.toString() };

		String tmp = "";

		for(int i = 0; i < cs.length(); i++) {
			// The characters are joined with '|' inside one regex class, so '|' itself splits
			// whenever cs has two or more characters; only '-' is escaped, so it is not read as a
			// range, e.g. ".,-#*" yields "[.|,|\-|#|*]".
			tmp += "|" + (cs.charAt(i) == '-' ? "\\-" : String.valueOf(cs.charAt(i)));
		}

		return str.split("[" + tmp.substring(1) + "]");
	}
	
	/** 重复 c 字符指定的次数，比如 repeat('0', 3) 产生 "000" */
	public static String repeatChar(char c, int nCount) {
    	// Zero or negative counts give an empty string.
    	if(nCount <= 0) return "";
    	StringBuilder sb = new StringBuilder(nCount);
    	for(int i = 0; i < nCount; ++i) {
    		sb.append(c);
    	}
    	return sb.toString();
	}

	/** 在字符串的左侧用 '0' 填充到4个字符（参数length和c不起作用） */
	private static String padLeftZeros(String inputString, int length, char c) {
		// Null counts as empty, e.g. "7" becomes "0007", null becomes "0000", and "12345" is
		// returned unchanged.
		inputString = nullToEmpty(inputString);
		if (inputString.length() >= 4) {
			return inputString;
		}
		return repeatChar('0', 4 - inputString.length()) + inputString;
	}

	/**
	 * <pre>
	 * 比较两个版本号字符串（忽略大小写）。
	 * </pre>
	 * 
	 * @param v1
	 *            需要比较的版本号1
	 * @param v2
	 *            需要比较的版本号2
	 * @return 如果 v1 = v2，则返回 0<br>
	 *         如果 v1 < v2，则返回 < 0的数<br>
	 *         如果 v1 > v2，则返回 > 0的数
	 */
	public static int compareVersions(String v1, String v2) {
	
        // Null and empty rank below every other version and equal each other.
        if(isEmpty(v1)) {
            return isEmpty(v2) ? 0 : -1;
        }
	    
        if(isEmpty(v2)) {
            return 1;
        }

        // Strings equal ignoring case skip the part-by-part comparison.
        if (v1.compareToIgnoreCase(v2) == 0) {  
            return 0;  
        }  
        
        try {
            // 按分隔符拆分版本号的各个部分
            String[] version1Array = splitByChars(v1, ".,-#*");  
            for(int i = version1Array.length - 1; i >= 0; --i) {
                version1Array[i] = nullToEmpty(version1Array[i]).trim();
            }
            String[] version2Array = splitByChars(v2, ".,-#*");  
            for(int i = version2Array.length - 1; i >= 0; --i) {
                version2Array[i] = nullToEmpty(version2Array[i]).trim();
            }

            // A two-part version whose first part has four characters becomes one number, e.g.
            // "2023.5" becomes ["20230005", ""].
            switch(version1Array.length) {
            case 2: // 如果版本为X.Y形式，且X为四位，则把Y补齐为四位后合并到X
                if(version1Array[0].length() == 4) {
                	if(version1Array[1].length() < 4) {
	                	version1Array[1] = padLeftZeros(version1Array[1], 4, '0');
	                }
	                version1Array[0] = version1Array[0] + version1Array[1];
	                version1Array[1] = "";
                }
                // 继续执行 case 1
            case 1: // 另一版本号去掉前两部分
                // Reached for any one- or two-part v1, merged or not: a v2 with more than two
                // parts loses its first two before the second switch reads v2's length.
                if(version2Array.length > 2) {
                	version2Array = Arrays.copyOfRange(version2Array, 2, version2Array.length);
                }
                break;
            case 4: // 如果版本为X.Y.Z.l形式，且Z为四位，则把l补齐为四位后合并到Z
            	// E.g. "1.2.2023.12" becomes ["1", "2", "20230012", ""]; the part count stays
            	// four.
            	if(version1Array[2].length() == 4) {
            		if(version1Array[3].length() < 4) {
	                	version1Array[3] = padLeftZeros(version1Array[3], 4, '0');
	                }
	                version1Array[2] = version1Array[2] + version1Array[3];
	                version1Array[3] = "";
            	}
                break;
            default:
                break;
            }

            // Sees v2 as the first switch left it and may in turn shorten v1, e.g. v1
            // "1.2.2023.12" and v2 "2023.12" both end as ["20230012", ""].
            switch(version2Array.length) {
            case 2: // 如果版本为X.Y形式，且X为四位，则把Y补齐为四位后合并到X
                if(version2Array[0].length() == 4) {
                	if(version2Array[1].length() < 4) {
	                	version2Array[1] = padLeftZeros(version2Array[1], 4, '0');
	                }
	                version2Array[0] = version2Array[0] + version2Array[1];
	                version2Array[1] = "";
                }
                // 继续执行 case 1
            case 1: // 另一版本号去掉前两部分
                if(version1Array.length > 2) {
                	version1Array = Arrays.copyOfRange(version1Array, 2, version1Array.length);
                }
                break;
            case 4: // 如果版本为X.Y.Z.l形式，且Z为四位，则把l补齐为四位后合并到Z
                if(version2Array[2].length() == 4) {
	                if(version2Array[3].length() < 4) {
	                	version2Array[3] = padLeftZeros(version2Array[3], 4, '0');
	                }
	                version2Array[2] = version2Array[2] + version2Array[3];
	                version2Array[3] = "";
            	}
                break;
            default:
                break;
            }

            // 取两个数组的最小长度进行比较
            int vlen = Math.min(version1Array.length, version2Array.length);  
            int diff = 0;  
  
            for (int i = 0; i < vlen; i++) {
            	// An empty part passes isDigitsOnly, and Integer.parseInt then throws, so two
            	// empty parts at the same index leave the answer to the catch below; so does a
            	// digit part too long for an int.
            	if(TextUtils.isDigitsOnly(version1Array[i]) && TextUtils.isDigitsOnly(version2Array[i])) {
	                // 先比较大的部分，如果大的不同，则不用比较后面的
	                diff = Integer.parseInt(version1Array[i]) - Integer.parseInt(version2Array[i]);  
	                if (diff != 0) {  
	                        return diff;  
	                }
            	}
            	else {
            		// 其他字符串的比较
            		diff = version1Array[i].compareToIgnoreCase(version2Array[i]);
            		// Mixed parts compare as text, e.g. "2b" against "2a" gives a positive result.
            		if (diff != 0) {
                        return diff;  
            		}
            	}
            }  
  
            // 头部都相同的情况下，长的大
            return version1Array.length - version2Array.length;  
        }
        catch(Exception e) {
    		// Any exception from the steps above falls back to comparing the whole strings
    		// ignoring case.
    		return v1.compareToIgnoreCase(v2);
    	}
	}

	/**
	 * 解析键值对。<br>
	 * 如果字符串中无等号，则key为整个字符串，value为null<br>
	 * 如果字符串中有等号，则正常解析，如果key或value内容是空字符串，同样用空字符串表示<br>
	 * 
	 * @return 如果inputString为null，则返回false，否则返回true。
	 */
	public static boolean parseKeyValue(String inputString, StringUtils sKey, StringUtils sValue)
	{
		// Null input leaves both holders untouched; the holders themselves must not be null.
		if (inputString == null)
		{
			return false;
		}

		// Only the first '=' splits, so "a = b=c" gives key "a" and value "b=c", while "flag"
		// gives key "flag" and value null.
		int nPos = inputString.indexOf('=');
		if(nPos < 0) {
			sKey.value = inputString.trim();
			sValue.value = null;
		}
		else {
			sKey.value = inputString.substring(0, nPos).trim();
			sValue.value = inputString.substring(nPos + 1).trim();
		}

		return true;
	}

	/**
	 * Holds the text when an instance serves as a mutable out-parameter, as in parseKeyValue.
	 */
	public String value = null;

	@Override
	public final String toString()
	{
		// Never returns null: a null value prints as an empty string.
		return nullToEmpty(value);
	}

	@Override
	public final int hashCode()
	{
		// Null and "" hash the same, matching equals, which treats them as equal.
		return value == null ? "".hashCode() : value.hashCode();
	}

	@Override
	public final boolean equals(Object o)
	{
		// Comparing with null returns true when value is null or empty.
		if (o == null)
		{
			return TextUtils.isEmpty(value);
		}
		else if (o instanceof StringUtils)
		{
			StringUtils r = (StringUtils) o;
			if (r == null)
			{
				return TextUtils.isEmpty(value);
			}
			else if (TextUtils.isEmpty(value))
			{
				// An empty holder equals only another empty one, whether either value is null or
				// "".
				return TextUtils.isEmpty(r.value);
			}
			else if (TextUtils.isEmpty(r.value))
			{
				return false;
			}
			else
			{
				// Non-empty values compare case-sensitively.
				return value.equals(r.value);
			}
		}
		else if (o instanceof String)
		{
			String r = (String) o;
			// A String argument is compared with value directly; a null or empty String again
			// matches an empty holder.
			if (TextUtils.isEmpty(r))
			{
				return TextUtils.isEmpty(value);
			}
			else if (TextUtils.isEmpty(value))
			{
				return false;
			}
			else
			{
				return value.equals(r);
			}
		}
		else
		{
			// Any other type falls to Object.equals, an identity check, which is false because o
			// is not this instance.
			return super.equals(o);
		}
	}
}
