/*
 * Lazily creates and caches one Handler on the main Looper. The method is synchronized, so
 * concurrent first callers get the same instance.
 */
package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程 Handler 的获取类。
 *
 */
public abstract class MainThreadHandler {
    // 全局共用的主线程 Handler。
    private static Handler mainHandler = null;

    // 获取一个全局的主线程消息处理器
    public synchronized static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        return mainHandler;
    }

}
