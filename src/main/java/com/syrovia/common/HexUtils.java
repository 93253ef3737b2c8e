/*
 * Formats byte ranges as hex text in one of three separator styles and copies bytes between
 * arrays, including an overlapping copy within one array.
 */
package com.syrovia.common;

/**
 * 字节与 16 进制字符串转换工具
 */
public final class HexUtils {
	public enum HexFormat {
		None,	// 如：123456
		Space,	// 如：1A 2B 3C 4D（每一个字节中间以空格分隔）
		WithOx, // 如：0x1A, 0x2B, 0x3C, 0x4D（每一个字节前添加 0x，并以逗号分隔）
	}

	public static String toHexString(byte[] bs) {
		if (bs == null) {
			return null;
		}
		return toHexString(bs, 0, bs.length, HexFormat.WithOx);
	}

	public static String toHexString(byte[] bs, HexFormat hexFormat) {
		if (bs == null) {
			return null;
		}
		return toHexString(bs, 0, bs.length, hexFormat);
	}

	public static String toHexString(byte[] bs, int begin, int end) {
		if (bs == null) {
			return null;
		}
		return toHexString(bs, begin, end, HexFormat.WithOx);
	}

	/**
	 * An end below 0 means the array length, and an empty range gives "". Each byte after the
	 * first is preceded by its separator, so with WithOx two bytes give "0x" + first + ", 0x" +
	 * second, while None simply joins them.
	 */
	public static String toHexString(byte[] bs, int begin, int end, HexFormat hexFormat) {
		if (bs == null) {
			return null;
		}
		if (end < 0) {
			end = bs.length;
		}
		if (begin >= end) {
			return "";
		}

		String value = (hexFormat == HexFormat.WithOx ? "0x" : "") + (IntValue.toHexString(bs[begin++], false));

		for (; begin < end; ++begin) {
			switch (hexFormat) {
				case None:
					break;
				case Space:
					value += " ";
					break;
				default:
					value += ", 0x";
					break;
			}
			value += (IntValue.toHexString(bs[begin], false));
		}

		return value;
	}

	public static void copyBytes(byte[] dst, int dstStart, byte[] src) {
		if (src == null || src.length <= 0) {
			return;
		}

		copyBytes(dst, dstStart, src, 0, src.length);
	}

	public static void copyBytes(byte[] dst, int dstStart, byte[] src, int srcStart, int srcEnd) {
		if (dst == src && dstStart != srcStart) {
			// In the same array with a later target, copying backward keeps source bytes from
			// being overwritten before they are read. For example, moving 0..2 to 1 writes index 3
			// from 2, then 2 from 1, then 1 from 0.
			if (dstStart > srcStart) {
				int i = dstStart + (srcEnd - srcStart) - 1;
				for (int j = srcEnd - 1; j >= srcStart; --j) {
					dst[i--] = src[j];
				}
				return;
			}
		}

		while (srcStart < srcEnd) {
			dst[dstStart++] = src[srcStart++];
		}
	}
}
