/*
 * Gathers string helpers that accept null: comparisons where null sorts before any string,
 * splitting on a set of separator characters through a regex character class, version-number
 * comparison built on that splitting, MAC-address formatting from bytes, and reading a
 * zero-terminated string out of a byte array. An instance is also a mutable string holder whose
 * value field splitKeyValue fills in. Its equals and hashCode treat null like the empty string.
 * Loading the class registers a logger through Logger.getLogger.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * 字符串类，对字符串进行一些基本的运算处理
 */
@SuppressLint("DefaultLocale")
public final class StringUtils {

    /**
     * Null and "" are treated alike by toString, hashCode and equals; splitKeyValue writes its
     * results here.
     */
    public String value = null;

    /**
     * 将字符串专为string
     */
    @Override
    public final String toString() {
        return value == null ? "" : value;
    }

    /**
     * 生成hashcode
     */
    @Override
    public final int hashCode() {
        // Null hashes like "", matching equals, which counts null and empty as equal.
        return value == null ? "".hashCode() : value.hashCode();
    }

    /**
     * 比较2个字符串是否相等
     */
    public static boolean equalsSafe(final String a, final String b) {
        return a == null ? (b == null) : a.equals(b);
    }

    /**
     * 比较2个字符串是否相等，带大小写转换处理
     */
    public static boolean equalsIgnoreCaseSafe(final String a, final String b) {
        return a == null ? (b == null) : a.equalsIgnoreCase(b);
    }

    /**
     * 比较2个字符串的大小
     */
    public static int compareSafe(final String a, final String b) {
        // Null sorts first: compareSafe(null, "a") is -1, compareSafe("a", null) is 1, and two
        // nulls give 0.
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
    }

    /**
     * 比较2个字符串的大小，带大小写转换
     */
    public static int compareIgnoreCaseSafe(final String a, final String b) {
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareToIgnoreCase(b));
    }

    /**
     * 判断a是否是以b开头的，不区分大小写
     */
    public static boolean startsWithIgnoreCase(final String a, final String b) {
        if (a != null && b != null) {
            int length = b.length();
            if(a.length() < length) {
                return false;
            }
            // An empty prefix matches any non-null a; with ignoreCase true, regionMatches compares
            // the first b.length() chars.
            return a.regionMatches(true, 0, b, 0, length);
        }
        return false;
    }

    /**
     * 判断一个字符串是不是空串，默认返回空串
     */
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }


    /**
     * 取字符串第4位到第8位之间的部分
     */
    public static String getMacSegment(String mac, int segmentBits, int segmentIndex) {
        if(TextUtils.isEmpty(mac)) {
            return mac;
        }

        // Positions 4 and 8 are fixed: "AABBCCDDEEFF" gives "CCDD", the six-char "AABBCC" gives
        // "CC", and a string of four chars or fewer gives "".
        int start = 4;
        if(start >= mac.length()) {
            return "";
        }

        int end = 8;
        return end >= mac.length() ? mac.substring(start) : mac.substring(start, end);
    }

    /**
     * 转为大写，空串原样返回
     */
    public static String toUpperCaseSafe(String str) {
        // Upper-cases with the device's default locale, so the result can differ between locales.
        return TextUtils.isEmpty(str) ? str : str.toUpperCase(Locale.getDefault());
    }

    /**
     * Extracts a C-string from data, starting at ptr and ending at the first 0 byte or at nullChar.
     * Return the string read, or null on failure.
     */
    public static String readCString(byte[] data, int ptr, int nullChar) {
        // nullChar serves as the exclusive end index of the scan, and the pointer's advance is
        // discarded here.
        return readCStringFrom(data, new IntValue(ptr), nullChar, null);
    }

    /**
     * Extracts a C-string from data stored in buf and advance ptr (the index to read from data.)
     * Return the string read, or null on failure.
     */
    public static String readCStringFrom(byte[] data, IntValue ptr, int nullChar, String charsetName) {
        // Requires 0 <= ptr <= end <= data.length; anything else returns null without moving ptr.
        if (data == null || ptr.value < 0 || ptr.value > nullChar || nullChar > data.length) {
            return null;
        }
        try {
            int p = ptr.value;
            int n = nullChar;
            // With no zero byte before the end, the whole range is read and ptr ends at the end
            // index.
            ptr.value = nullChar;

            for (int i = p; i < n; i++) {
                if (data[i] == 0) {
                    // ptr moves past the terminator. Example: data {'a','b',0,'c'}, ptr 0 and end
                    // 4 give "ab" and leave ptr at 3.
                    ptr.value = i + 1;
                    n = i;
                    break;
                }
            }

            // An empty or null charset name falls back to CommonEnv.getCharsetName().
            if (TextUtils.isEmpty(charsetName)) {
                charsetName = CommonEnv.getCharsetName();
            }

            return new String(data, p, n - p, charsetName);
        } catch (Throwable t) {
            // An unknown charset or any other failure is printed and turned into a null result.
            t.printStackTrace();
            return null;
        }
    }

    public static boolean isValidMac(String text) {
        if(TextUtils.isEmpty(text))
            return false;
        // Only empty text and the all-zero address string are rejected; the format of other text
        // is not checked.
        if(text.equalsIgnoreCase("00:00:00:00:00:00")) {
            return false;
        }
        return true;
    }

    /**
     * 根据6个字节生成MAC字符串
     */
    private static String formatMac(byte a6, byte a5, byte a4, byte a3, byte a2, byte a1) {
        // Each byte is masked with 0xff so negative bytes print as two upper-case digits, e.g.
        // (byte)-1 becomes "FF".
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                a6 & 0xff, a5 & 0xff, a4 & 0xff, a3 & 0xff, a2 & 0xff, a1 & 0xff);
    }

    /**
     * 转义字节数组化MAC字符串
     */
    public static String formatMacBytes(byte[] data) {
        // Needs at least six bytes; only the first six are used.
        return data == null || data.length < 6 ? null : formatMac(data[0], data[1], data[2], data[3], data[4], data[5]);
    }

    /**
     * 从字节数组的某个offset去格式化MAC地址
     */
    public static String formatMacAt(byte[] data, int offset) {
        // Reads bytes offset..offset+5 and gives null when they do not all lie inside the array.
        return data == null || offset < 0 || offset + 6 > data.length ? null :
                formatMac(data[offset], data[offset + 1], data[offset + 2], data[offset + 3], data[offset + 4], data[offset + 5]);
    }

    /**
     * 查询字符串中最先出现的特定字符的位置，没有则返回-1
     */
    public static int indexOfAny(String data, String chars) {
        if(TextUtils.isEmpty(data) || TextUtils.isEmpty(chars)) {
            return -1;
        }

        // min keeps the smallest hit over all chars. Example: data "a,b;c" with chars ";," finds
        // ';' at 3 and ',' at 1, so 1 is returned.
        int i, index, min = -1;
        for(i = 0, index = -1; i < chars.length(); i++) {
            if((index = data.indexOf(chars.charAt(i), 0)) >= 0) {
                if(min < 0 || min > index) {
                    min = index;
                }
            }
        }
        return min;
    }

    public static String[] splitDefault(String data) {
        if(data == null)
            return null;
        // The set is backslash, '|', ';', ','; the backslash escapes '|', so the text splits on
        // '|', ';' and ','.
        return splitByChars(data, "\\|;,");
    }

    public static String[] splitBySemicolon(String data, char separator) {
        if(data == null) {
            return null;
        }

        // Splits on ';' alone; as with any String.split result, trailing empty pieces are dropped.
        return data.split("[" + ';' + "]");
    }

    /**
     * 通过字符集合拆分字符串
     */
    private static String[] splitByChars(String data, CharSequence charSet) {
        if(data == null) {
            return null;
        }
        if(TextUtils.isEmpty(charSet)) {
            // An empty set leaves the string unsplit as a single element.
            return new String[] { data.toString() };
        }

        String chars = "";
        for(int i = 0; i < charSet.length(); i++) {
            // Characters are joined with '|' inside a character class, where '|' is literal, so
            // any set of two or more chars also splits on '|'. '-' is escaped so it is not read as
            // a range.
            chars += "|" + (charSet.charAt(i) == '-' ? "\\-" : String.valueOf(charSet.charAt(i)));
        }

        return data.split("[" + chars.substring(1) + "]");
    }

    /**
     * 重复传入的字符多次
     */
    public static String repeatChar(char c, int count) {
        if(count <= 0) {
            return "";
        }

        StringBuilder b = new StringBuilder(count);
        for(int i = 0; i < count; i++) {
            b.append(c);
        }
        return b.toString();
    }

    /**
     * 在字符串左边补0到4位
     */
    private static String padLeft(String str, int len, char c) {
        str = nullToEmpty(str);
        if(str.length() >= 4) {
            return str;
        }
        // Pads with '0' up to four chars, so "7" becomes "0007"; text of four or more chars is
        // returned as is.
        return (repeatChar('0', 4 - str.length()) + str);
    }

    /**
     * 比较2个字符串表示的版本号的数值大小
     */
    @RequiresApi(api = 9)
    public static int compareVersions(String ver1, String ver2) {
        // Empty or null versions sort before any non-empty one and equal each other.
        if(TextUtils.isEmpty(ver1)) {
            return TextUtils.isEmpty(ver2) ? 0 : -1;
        }
        if(TextUtils.isEmpty(ver2)) {
            return 1;
        }

        // 特殊处理一下，如果字符串相同，直接返回相同，所以那些数组的处理就不用判断了
        if(ver1.compareToIgnoreCase(ver2) == 0) {
            return 0;
        }

        try {
            // 通过一些杂七杂八的符号，把版本号分隔成数组
            String[] v1 = splitByChars(ver1, ".,-#*");
            // Parts split on '.', ',', '-', '#' and '*', plus '|' as splitByChars joins them; each
            // part is trimmed below.
            String[] v2 = splitByChars(ver2, ".,-#*");
            String val1, val2;
            int result;

            for(int i = v1.length - 1; i >= 0; i--) {
                v1[i] = nullToEmpty(v1[i]).trim();
            }
            for(int i = v2.length - 1; i >= 0; i--) {
                v2[i] = nullToEmpty(v2[i]).trim();
            }

            // 4位的段与下一段（不足4位时左边补0）合并成一段
            switch(v1.length) {
                case 2:
                    if(v1[0].length() == 4) {
                        if(v1[1].length() < 4) {
                            v1[1] = padLeft(v1[1], 4, '0');
                        }
                        v1[0] = v1[0] + v1[1];
                        v1[1] = "";
                    }
                case 1:
                    if(v2.length > 2) {
                        v2 = Arrays.copyOfRange(v2, 2, v2.length);
                    }
                    break;
                case 4:
                    if(v1[2].length() == 4) {
                        if(v1[3].length() < 4) {
                            v1[3] = padLeft(v1[3], 4, '0');
                        }
                        v1[2] = v1[2] + v1[3];
                        v1[3] = "";
                    }
                    break;
            }
            // Same rules with the arrays swapped, now applied to the possibly shortened v2 and
            // trimming v1.
            switch(v2.length) {
                case 2:
                    if(v2[0].length() == 4) {
                        if(v2[1].length() < 4) {
                            v2[1] = padLeft(v2[1], 4, '0');
                        }
                        v2[0] = v2[0] + v2[1];
                        v2[1] = "";
                    }
                case 1:
                    if(v1.length > 2) {
                        v1 = Arrays.copyOfRange(v1, 2, v1.length);
                    }
                    break;
                case 4:
                    if(v2[2].length() == 4) {
                        if(v2[3].length() < 4) {
                            v2[3] = padLeft(v2[3], 4, '0');
                        }
                        v2[2] = v2[2] + v2[3];
                        v2[3] = "";
                    }
                    break;
            }

            // Parts are compared pairwise, numerically when both are all digits and ignoring case
            // otherwise; the first difference decides. Example: "1.2.10" against "1.2.9" reaches
            // 10-9 and returns 1.
            int len = Math.min(v1.length, v2.length);
            for(int i = 0; i < len; i++) {
                val1 = v1[i];
                val2 = v2[i];
                if(TextUtils.isDigitsOnly(val1) && TextUtils.isDigitsOnly(val2)) {
                    result = Integer.parseInt(val1) - Integer.parseInt(val2);
                } else {
                    result = val1.compareToIgnoreCase(val2);
                }

                if(result != 0) {
                    return result;
                }
            }
            // When all shared parts are equal, the version with more parts is greater.
            return v1.length - v2.length;
        } catch (Exception e) {
            // Any exception, such as a merged part too large for Integer.parseInt, falls back to a
            // case-insensitive comparison of the whole strings.
            return ver1.compareToIgnoreCase(ver2);
        }
    }

    /**
     * 将包含=号的字符串拆分为key-value的格式，获取成功true，否则false
     */
    public static boolean splitKeyValue(String data, StringUtils name, StringUtils value) {
        if(data == null) {
            return false;
        }

        // Splits at the first '=': "a = b=c" gives name "a" and value "b=c", both trimmed. Without
        // '=' the whole trimmed text is the name and value is null.
        final int index = data.indexOf('=');
        if(index < 0) {
            name.value = data.trim();
            value.value = null;
        } else {
            name.value = data.substring(0, index).trim();
            value.value = data.substring(index + 1).trim();
        }
        return true;
    }

    static {
        // Loading this class creates or looks up the "DzCommon" logger, which registers it in
        // Logger's map.
        Logger.getLogger("DzCommon");

        // Compare two strings by ordinary comparison. Ascending order.
        new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return StringUtils.compareSafe(a, b);
            }
        };

        // Compare two strings by ordinary comparison. Descending order.
        new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return StringUtils.compareSafe(b, a);
            }
        };

        // Compare two strings by ignoreCase comparison. Ascending order.
        new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return StringUtils.compareIgnoreCaseSafe(a, b);
            }
        };

        // Compare two strings by ignoreCase comparison. Descending order.
        new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return StringUtils.compareIgnoreCaseSafe(b, a);
            }
        };
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods for class StringUtils
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            // A null argument equals a holder whose value is null or empty.
            return TextUtils.isEmpty(value);
        } else if (obj instanceof StringUtils) {
            StringUtils str = (StringUtils) obj;
            // Two holders are equal when both values are empty (null or "") or when both are
            // non-empty and equal.
            return str == null ? TextUtils.isEmpty(value) : TextUtils.isEmpty(value) ? TextUtils.isEmpty(str.value) : TextUtils.isEmpty(str.value) ? false : value.equals(str.value);
        } else if (obj instanceof String) {
            String str = (String) obj;
            // A String is compared the same way, so "" equals a holder whose value is null.
            return TextUtils.isEmpty(str) ? TextUtils.isEmpty(value) : TextUtils.isEmpty(value) ? false : value.equals(str);
        }
        // Other types fall back to identity.
        return super.equals(obj);
    }
}
