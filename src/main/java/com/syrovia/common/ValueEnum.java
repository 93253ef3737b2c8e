/*
 * Lets an enum supply a number of its own for parsing instead of its ordinal.
 */
package com.syrovia.common;

/**
 * 带有数值的枚举；ByteUtils.parseEnum 按该数值（而不是序号）解析数字文本。
 */
public interface ValueEnum {
    int value();
}
