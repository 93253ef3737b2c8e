/*
 * Combines static byte and message helpers with a small immutable value object. toHexString
 * renders a byte range as two-digit lower-case hex with a chosen separator style. copyRange moves
 * bytes like memmove when source and destination are the same array. parseEnum maps an object to
 * an enum constant by instance, number or name, and copyMessage duplicates an Android Message that
 * then shares its Bundle. Instances hold a ContextObject, a name and four flags, with copy
 * constructors that override some of them.
 */
package com.syrovia.common;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.syrovia.core.ContextObject;

/**
 * 字节数组工具类，提供一些静态方法用以转化
 */

public class ByteUtils {

    public static String toHexString(byte[] data) {
        // Without a style argument the WithOx style is used.
        return (data == null ? null : toHexString(data, 0, data.length, HexStyle.WithOx));
    }

    public static String toHexString(byte[] data, HexStyle style) {
        return (data == null ? null : toHexString(data, 0, data.length, style));
    }

    public static String toHexString(byte[] data, int start, int end) {
        return (data == null ? null : toHexString(data, start, end, HexStyle.WithOx));
    }

    public static String toHexString(byte[] data, int start, int end, HexStyle style) {
        if (data == null) {
            return null;
        }
        // A negative end means the array's length; a start at or past end gives "".
        if (end < 0) {
            end = data.length;
        }
        if (start >= end) {
            return "";
        }

        String s = style == HexStyle.WithOx ? "0x" : "";
        // Each byte prints as two lower-case digits. Example: {0x0A, (byte)0xFF} gives "0x0a,
        // 0xff" with WithOx, "0a ff" with Space and "0aff" with None.
        for (int i = start; i < end; i++) {
            s += IntValue.toHexString(data[i]);
            if (i + 1 < end) {
                switch (style) {
                case None:
                    break;
                case Space:
                    s += " ";
                    break;
                default:
                    s += ", 0x";
                    break;
                }
            }
        }
        return s;
    }

    public static void copyInto(byte[] dst, int dstStart, byte[] src) {
        // A null or empty source copies nothing; dst is not checked here.
        if (src == null || src.length <= 0) {
            return;
        }
        copyRange(dst, dstStart, src, 0, src.length);
    }

    /**
     * srcEnd is exclusive and no bounds are checked, so out-of-range indices throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void copyRange(byte[] dst, int dstStart, byte[] src, int srcStart, int srcEnd) {
        if (dst == src) {
            if (dstStart == srcStart) {
                return;
            }
            // In the same array with the destination ahead, copying runs backward so bytes are
            // read before they are overwritten. Example: {1,2,3,4} with dstStart 1, srcStart 0 and
            // srcEnd 3 becomes {1,1,2,3}.
            if (dstStart > srcStart) {
                dstStart += srcEnd - srcStart - 1;
                srcEnd--;
                while (srcEnd >= srcStart) {
                    dst[dstStart--] = src[srcEnd--];
                }
                return;
            }
        }
        while (srcStart < srcEnd) {
            dst[dstStart++] = src[srcStart++];
        }
    }

    public enum HexStyle {
        None, Space, WithOx
    }

    ///////////////////////////////////////////////////////////////////////////
    // Definitions
    ///////////////////////////////////////////////////////////////////////////

    public final ContextObject context;

    public final String name;

    public final boolean flagC, flagD, flagE, flagF;

    public ByteUtils(ContextObject context, String name) {
        this(context, name, false, false, false, false);
    }

    /**
     * Argument order is C, E, F, and flagD is false.
     */
    public ByteUtils(ContextObject context, String name, boolean flagC, boolean flagE, boolean flagF) {
        this(context, name, flagC, false, flagE, flagF);
    }

    public ByteUtils(ContextObject context, String name, boolean flagC, boolean flagD, boolean flagE, boolean flagF) {
        this.context = context;
        this.name = name;
        this.flagC = flagC;
        this.flagD = flagD;
        this.flagE = flagE;
        this.flagF = flagF;
    }

    /**
     * Copies name and flags from another instance under a new context.
     */
    public ByteUtils(ByteUtils from, ContextObject context) {
        this(context, from.name, from.flagC, from.flagD, from.flagE, from.flagF);
    }

    public ByteUtils(ByteUtils from, boolean flagD) {
        this(from.context, from.name, from.flagC, flagD, from.flagE, from.flagF);
    }

    public ByteUtils(ByteUtils from, String name, boolean flagD) {
        this(from.context, name, from.flagC, flagD, from.flagE, from.flagF);
    }

    public ByteUtils(ByteUtils from, String name, boolean flagC, boolean flagD) {
        this(from.context, name, flagC, flagD, from.flagE, from.flagF);
    }

    public static <T extends Enum<T>> T parseEnum(T[] values, Object obj, T defaultValue) {
        if (obj == null || values == null || values.length <= 0) {
            return defaultValue;
        }

        // An Enum argument of the values' type is returned directly; another is parsed by its name.
        if (obj instanceof Enum && values.getClass().getComponentType().isInstance(obj)) {
            try {
                @SuppressWarnings("unchecked")
                final T e = (T) obj;
                return e;
            } catch (Throwable ex) {
                // 类型不正确时，再走一遍名字解析的逻辑
            }
        }

        // Text path: a constant of another enum can still match here by name, after whitespace is
        // trimmed.
        String text = obj.toString().trim();
        if (TextUtils.isEmpty(text)) {
            return defaultValue;
        } else if (TextUtils.isDigitsOnly(text)) {
            try {
                int val = Integer.parseInt(text);
                // For ValueEnum constants the number is matched against value(); otherwise it is a
                // position in values, so "2" gives values[2]. An out-of-range or too-large number
                // returns the default.
                if (values[0] instanceof ValueEnum) {
                    for (T value : values) {
                        if (val == ((ValueEnum) value).value()) {
                            return value;
                        }
                    }
                } else {
                    if (val >= 0 && val < values.length) {
                        return values[val];
                    }
                }
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            for (T value : values) {
                // Names match ignoring case.
                if (value.name().compareToIgnoreCase(text) == 0) {
                    return value;
                }
            }
        }
        return defaultValue;
    }

    public static Message copyMessage(Message message) {
        if (message == null) {
            return null;
        }
        // The data is detached before Message.obtain, restored afterwards and then set on the
        // copy. Both messages thus hold the same Bundle instance, so changing one's data shows in
        // the other.
        Bundle bundle = message.peekData();
        message.setData(null);
        Message copy = Message.obtain(message);
        // 还原原消息的数据
        message.setData(bundle);
        if (copy == null) {
            return null;
        }
        copy.setData(bundle);
        return copy;
    }
}
