/*
 * Keeps one Android logger per tag name and writes messages through android.util.Log only when the
 * logger's level is at or below the message's priority. Loggers are found case-insensitively
 * through a static map keyed by the upper-cased name. Each logger is also pushed onto a static
 * singly linked list. applyDefaultLevel walks that list and moves every logger still at the
 * initial level to a default chosen from CommonEnv's debug mode. The constructor is private, so
 * getLogger is the only way to create one.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志输出类，对log日志的一些基本处理
 */
@SuppressLint("DefaultLocale")
public final class Logger {
    /**
     * Starts at 1, below Log.VERBOSE, so loggers made before applyDefaultLevel runs pass every
     * is...Enabled check.
     */
    private static int defaultLevel = 1;            // 日志的默认级别

    public final String tag;                        // 日志标签

    private int level;                              // 日志级别
    private Logger parent;                          // 链表中的上一个日志对象
    /**
     * Newest logger; each constructor call prepends itself, and parent links lead back to older
     * ones.
     */
    private static Logger head;                     // 日志对象链表头

    private Logger(String name, int level) {
        this.tag = name;
        this.level = level;
        this.parent = Logger.head;
        Logger.head = this;

        // 把自己注册到HashMap
        registry.put(name.toUpperCase(), this);
    }

    /**
     * 获取日志输出类
     */
    public static synchronized Logger getLogger(String name) {
        int level = Logger.defaultLevel;

        // 检查之前这个日志信息是否已经注册了
        String key = name.toUpperCase();
        // Keys are upper-cased, so "Net" and "NET" share one logger, whose tag keeps the case used
        // when it was first created.
        if (registry.containsKey(key)) {
            return registry.get(key);
        }
        // 把自己注册到logger列表里
        return new Logger(name, level);
    }

    /**
     * 关于日志输入类型的方法
     */

    // 获取当前是否是Verbose
    public final boolean isVerboseEnabled() {
        return level <= Log.VERBOSE;
    }

    // 日志输出Verbose级别的信息
    public final void verbose(String msg) {
        if (isVerboseEnabled()) {
            Log.v(tag, msg);
        }
    }

    // 日志输出Verbose级别的信息
    public final void verbose(String format, Object... args) {
        if (isVerboseEnabled()) {
            // The string is formatted only after the level check, so disabled calls skip the
            // formatting cost.
            Log.v(tag, String.format(format, args));
        }
    }

    // 获取当前是否是Debug
    public final boolean isDebugEnabled() {
        return level <= Log.DEBUG;
    }

    // 日志输出Debug级别的信息
    public final void debug(String str) {
        if (isDebugEnabled()) {
            Log.d(tag, str);
        }
    }

    // 获取当前是否是Info
    public final boolean isInfoEnabled() {
        return level <= Log.INFO;
    }

    // 日志输出Info级别的信息
    public final void info(String str) {
        if (isInfoEnabled()) {
            Log.i(tag, str);
        }
    }

    // 日志输出Info级别的信息
    public final void info(String format, Object... args) {
        if (isInfoEnabled()) {
            Log.i(tag, String.format(format, args));
        }
    }

    // 获取当前是否是Warn
    private boolean isWarnEnabled() {
        return level <= Log.WARN;
    }

    // 日志输出Warn级别的信息
    public final void warn(String str) {
        if (isWarnEnabled()) {
            Log.w(tag, str);
        }
    }

    // 日志输出Warn级别的信息
    public final void warn(String format, Object... args) {
        if (isWarnEnabled()) {
            Log.w(tag, String.format(format, args));
        }
    }

    // 获取当前是否是Error
    public final boolean isErrorEnabled() {
        return level <= Log.ERROR;
    }

    // 日志输出Error级别的信息
    public final void error(String str) {
        if (isErrorEnabled()) {
            Log.e(tag, str);
        }
    }

    // 日志输出Error级别的信息
    public final void error(String format, Object... args) {
        if (isErrorEnabled()) {
            Log.e(tag, String.format(format, args));
        }
    }

    // 应用默认的日志级别
    public static void applyDefaultLevel() {
        Logger.defaultLevel = (CommonEnv.isDebugMode() ? Log.VERBOSE : Log.INFO);
        Logger logger = Logger.head;
        while (logger != null) {
            // Only loggers still below VERBOSE, that is at the initial level, are moved. One
            // already at VERBOSE or INFO keeps its level, so a later call with a different debug
            // mode leaves it unchanged.
            if (logger.level < Log.VERBOSE) {
                logger.level = defaultLevel;
            }
            logger = logger.parent;
        }
    }

    // 保存所有的日志对象
    private static Map<String, Logger> registry = new HashMap<String, Logger>();
}
