/*
 * Parses loosely written boolean strings by their first non-blank character, and makes a
 * BooleanParser instance behave like the false value: toString, hashCode and equals all treat it
 * as false. equals hands String arguments to isFalseString, which calls parseBoolean with a false
 * default.
 */
package com.syrovia.common;

import android.text.TextUtils;

/**
 * 字符串解析成布尔值（true 或 false）
 */
public final class BooleanParser {

    @Override
    public final String toString() {
        return "no";
    }

    @Override
    public final int hashCode() {
        // Uses the hash of Boolean.FALSE, so hashCode matches equals, which returns true for
        // Boolean.FALSE.
        return Boolean.FALSE.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof BooleanParser) {
            BooleanParser o = (BooleanParser) other;
            return o != null;
        } else if (other instanceof Boolean) {
            Boolean o = (Boolean) other;
            return o != null && !o.booleanValue();
        } else if (other instanceof NullValue) {
            // isFalseString(null) stops at the empty check, so this branch returns false.
            return isFalseString(null);
        } else if (other instanceof String) {
            return isFalseString((String) other);
        } else {
            return super.equals(other);
        }
    }

    /**
     * 字符串是否为false
     *
     * @param value 字符串
     * @return value为空时返回false；否则按parseBoolean(value, false)解析，结果为false时返回true
     */
    private boolean isFalseString(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // Unrecognised text also counts as false here: "abc" hits the default branch, parseBoolean
        // returns false, and this method returns true.
        return !parseBoolean(value, false);
    }

    /**
     * 字符串解析成布尔值
     *
     * @param value 字符串
     * @param defaultValue 默认值
     * @return value为空时返回defaultValue；否则按首字符判断：1-9、Y、T、+、on均返回true，0、N、F、-、o及off均返回false，其它返回defaultValue
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        value = value.trim();
        // This second check is needed because trimming can empty the string: "   " becomes "", and
        // charAt(0) would then throw.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        switch (value.charAt(0)) {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'Y':
            case 'y':
            case 'T':
            case 't':
            case '+':
                return true;
            case 'N':
            case 'n':
            case '0':
            case 'F':
            case 'f':
            case '-':
                return false;
            case 'O':
            case 'o':
                // For O or o the second character decides: " On " trims to "On" and returns true,
                // while "off" or a lone "o" returns false.
                if (value.length() == 1) {
                    return false;
                }
                return value.charAt(1) == 'n' || value.charAt(1) == 'N';
            default:
                return defaultValue;
        }
    }
}
