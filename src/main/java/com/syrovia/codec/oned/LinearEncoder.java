/*
 * Base for the one-dimensional writers: it holds the format tag, wraps the text in prepare and
 * leaves encodeBits to subclasses. gs1CheckDigit serves the prepare overrides for ISBN and ITF-14.
 */
package com.syrovia.codec.oned;

import com.syrovia.codec.BarcodeFormat;
import com.syrovia.common.ByteUtils;

/**
 * 一维码编码器：prepare 得到实际编码的文本（如补上校验位），encodeBits 把它编码成模块序列（true 为黑）。
 */
public abstract class LinearEncoder {
    private final BarcodeFormat format;

    protected LinearEncoder(BarcodeFormat format) {
        this.format = format;
    }

    public ByteUtils prepare(String contents) {
        return new ByteUtils(format, contents);
    }

    public abstract boolean[] encodeBits(String contents);

    /** GS1 校验位：从右起奇数位乘 3。 */
    static char gs1CheckDigit(String digits) {
        int sum = 0;
        // Starts at the rightmost digit with weight 3; 4 - weight makes the weights alternate 3,
        // 1, 3, ...
        for (int i = digits.length() - 1, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        // The outer % 10 maps a sum that is already a multiple of 10 to 0 instead of 10, e.g. sum
        // 90 gives '0' and sum 133 gives '7'.
        return (char) ('0' + (10 - sum % 10) % 10);
    }
}
