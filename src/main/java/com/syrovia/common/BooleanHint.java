/*
 * Turns a Boolean, or text that BooleanParser accepts, into a boolean value, with null for values
 * it cannot read.
 */
package com.syrovia.common;

/**
 * 布尔型的参数值：由 Boolean 或可按 BooleanParser 解析的文本得到。
 */
public final class BooleanHint {
    public final boolean enabled;

    private BooleanHint(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return value 为 null 或不能解析时返回 null
     */
    public static BooleanHint parse(Object value) {
        // A Boolean is taken as it is, without parsing.
        if (value instanceof Boolean) {
            return new BooleanHint((Boolean) value);
        }
        if (value == null) {
            return null;
        }
        String text = value.toString();
        boolean yes = BooleanParser.parseBoolean(text, true);
        // The text is parsed twice with opposite second arguments; a value is returned only when
        // both results agree, otherwise null.
        return yes == BooleanParser.parseBoolean(text, false) ? new BooleanHint(yes) : null;
    }
}
