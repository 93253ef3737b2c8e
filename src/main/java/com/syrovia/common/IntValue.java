/*
 * Wraps a mutable int for short-lived use, such as the read pointer that
 * StringUtils.readCStringFrom advances. It also supplies hex formatting, byte packing and parsing
 * helpers. toHexString picks a width of 2, 4 or 8 digits from the value's size. parse accepts
 * numbers and decimal, 0x or 0b text, and equals and hashCode follow the int value.
 */
package com.syrovia.common;

import android.text.TextUtils;

import com.syrovia.common.ByteUtils.HexStyle;

/**
 * 整型值类，提供一个可变的生命期较短的整型值临时变量
 */
public final class IntValue {
    public int value;

    public IntValue() {}

    public IntValue(int value) {
        this.value = value;
    }

    private IntValue(long value) {
        // Keeps the low 32 bits, so parse("0xFFFFFFFF") yields -1.
        this.value = (int) value;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods for class IntValue
    ///////////////////////////////////////////////////////////////////////////
    public static String toHexString(byte v) {
        return toHexString(v, false, HexStyle.None);
    }

    public static String toHexString(byte v, boolean useUpperCase) {
        return toHexString(v, useUpperCase, HexStyle.None);
    }

    public static String toHexString(byte v, boolean useUpperCase, HexStyle style) {
        // Masking gives 0..255, so (byte)-1 formats as "ff".
        return toHexString(v & 0xff, useUpperCase, style);
    }

    public static String toHexString(int v) {
        return toHexString(v, false, HexStyle.None);
    }

    public static String toHexString(int v, boolean useUpperCase, HexStyle style) {
        String s = "";
        switch (style) {
        case Space:
            s += " ";
            break;
        case WithOx:
            s += "0x";
            break;
        default:
            break;
        }
        // Width follows size: 10 gives "0a", 0x1234 gives "1234" and 0x12345 gives "00012345". Any
        // negative value prints all 32 bits, e.g. -1 as "ffffffff".
        if (v >= 0x10000 || v < 0) {
            return String.format(s + "%08" + (useUpperCase ? "X" : "x"), v);
        } else if (v >= 0x100) {
            return String.format(s + "%04" + (useUpperCase ? "X" : "x"), v);
        } else {
            return String.format(s + "%02" + (useUpperCase ? "X" : "x"), v);
        }
    }

    public static int combineBytes(byte lo, byte hi) {
        // lo 0x34 and hi 0x12 give 0x1234; masking keeps the sign bits of negative bytes out.
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    public static byte highByte(int value) {
        // Returns bits 8-15, e.g. 0x1234 gives 0x12.
        return (byte) (value >>> 8);
    }

    public static IntValue parse(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Integer) {
            return new IntValue(((Integer) value).intValue());
        } else if (value instanceof IntValue) {
            return new IntValue(((IntValue) value).value);
        } else if (value instanceof StringUtils) {
            value = ((StringUtils) value).text;
        }

        if (value instanceof String) {
            String str = ((String) value).trim();
            if (!TextUtils.isEmpty(str)) {
                try {
                    // A prefix counts only when at least one char follows it, so "0x" alone goes
                    // to parseInt, fails and yields null.
                    if (str.length() > 2) {
                        String tag = str.substring(0, 2);
                        if (tag.compareToIgnoreCase("0x") == 0) {
                            return new IntValue(Long.parseLong(str.substring(2), 16));
                        } else if (tag.compareToIgnoreCase("0b") == 0) {
                            return new IntValue(Long.parseLong(str.substring(2), 2));
                        }
                    }
                    // Plain text is decimal: "-5" parses and "1.5" fails.
                    return new IntValue(Integer.parseInt(str));
                } catch (Exception e) {
                    // Parse failures print the stack trace and return null.
                    e.printStackTrace();
                    return null;
                }
            }
        }
        // Empty text and other types return null.
        return null;
    }

    private boolean matchesString(final String str) {
        // Compares decimal text only, so IntValue(10) matches "10" but not "0xA" or "010".
        return TextUtils.isEmpty(str) ? false : this.toString().equals(str);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof Integer) {
            Integer i = (Integer) obj;
            return i == null ? false : i.intValue() == value;
        } else if (obj instanceof IntValue) {
            IntValue i = (IntValue) obj;
            return i == null ? false : i.value == value;
        } else if (obj instanceof StringUtils) {
            return matchesString(((StringUtils) obj).text);
        } else if (obj instanceof String) {
            return matchesString((String) obj);
        }
        return super.equals(obj);
    }

    @Override
    public final String toString() {
        return Integer.toString(value);
    }

    @Override
    public final int hashCode() {
        return value;
    }
}
