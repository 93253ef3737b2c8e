package com.syrovia.common;

/**
 * 表示“空值”的对象；BooleanParser.equals 把它当作空字符串比较。
 */
public final class NullValue {
}
