/*
 * Reads strings from the application's resources and returns null instead of throwing when a
 * lookup or format fails. The T variants also turn literal escape sequences into control
 * characters.
 */
package com.syrovia.view;

import android.content.res.Resources;
import android.text.TextUtils;

import com.syrovia.common.DzApplication;

/**
 * 抽象方法类，主要处理资源文件的获取,具体见各方法
 */

public abstract class DzResource {
    /**
     * 获取Android系统应用资源
     */
    public static Resources getAppResources() {
        return DzApplication.getContext().getResources();
    }

    public static String getString(int resId) {
        try {
            return getAppResources().getString(resId);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getStringT(int resId) {
        return transferString(getString(resId));
    }

    public static String getString(int resId, Object... formatArgs) {
        try {
            return getAppResources().getString(resId, formatArgs);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getStringT(int resId, Object... formatArgs) {
        return transferString(getString(resId, formatArgs));
    }

    public static String transferString(String str) {
        // Only the two-character sequences backslash-r, backslash-n and backslash-t are replaced,
        // e.g. the four characters a, backslash, n, b become a, newline, b; null or empty input is
        // returned as is.
        if (TextUtils.isEmpty(str)) return str;
        str = str.replace("\\r", "\r");
        str = str.replace("\\n", "\n");
        str = str.replace("\\t", "\t");
        return str;
    }
}
