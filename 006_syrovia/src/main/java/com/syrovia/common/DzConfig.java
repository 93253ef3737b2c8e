package com.syrovia.common;

import com.syrovia.view.DzResource;

/**
 * 资源中的配置项：字符串资源按 BooleanParser 的规则解析成布尔值。
 */
public final class DzConfig {
    /**
     * @return 资源不存在或为空时返回 false
     */
    public static boolean getBool(int resId) {
        return BooleanParser.parseBoolean(DzResource.getString(resId), false);
    }
}
