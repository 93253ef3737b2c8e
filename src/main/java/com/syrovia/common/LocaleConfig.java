/*
 * Copies the application's current locale into another context's resource configuration, so views
 * built from that context use the app's chosen language.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * 语言配置：把应用选定的语言（应用资源的当前语言）应用到其它上下文的资源上。
 */
public final class LocaleConfig {
    /**
     * @param context 要应用语言的上下文；为 null 时为应用本身，其资源已经是选定的语言
     */
    public static void apply(Context context) {
        Context app = DzApplication.getContext();
        // With no target or no application context, nothing changes.
        if (context == null || app == null) {
            return;
        }
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(app.getResources().getConfiguration().locale);
        // The configuration is written back onto this Resources object.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
