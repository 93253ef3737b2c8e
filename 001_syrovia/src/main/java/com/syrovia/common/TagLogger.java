/*
 * Keeps one named logger per tag, found case-insensitively, and writes to the Android log only at
 * or above each logger's level. All loggers are held both in a map and in a linked list.
 * updateDefaultLevel walks the list to give loggers still at the startup level the level for a
 * debug or release build.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志输出扩展类
 */
@SuppressLint("DefaultLocale")
public final class TagLogger {
	// 默认调试级别（由 updateDefaultLevel 更新：调试版本=2，发布版本=4）
	private static int defaultLevel = 1;

	// 获取日志记录器
	public static TagLogger getLogger(String TAG) {
		// Tags that differ only in case share one logger; for an unknown tag, the constructor
		// registers the new logger itself.
		String key = TAG.toUpperCase(); // 转成大写字母作为查找键
		// 如果已经存在，直接返回
		if (loggers.containsKey(key)) {
			return loggers.get(key);
		}
		// 创建一个新的日志记录器
		return new TagLogger(TAG);
	}

	private static TagLogger head = null;
	private static Map<String, TagLogger> loggers = new HashMap<String, TagLogger>();

	// 用于遍历日志记录器
	private TagLogger next;

	// 日志标志
	public final String tag;
	// 日志调试级别
	private int level;

	/**
	 * 创建日志记录器
	 *
	 * @param TAG
	 *            在 android 日志系统输出标签
	 */
	private TagLogger(String TAG) {
		this.tag = TAG;
		this.level = defaultLevel;
		// Pushes the logger onto the front of the list that updateDefaultLevel walks.
		this.next = head;
		head = this;

		loggers.put(TAG.toUpperCase(), this);
	}

	public final boolean isVerboseEnabled() {
		// Levels are compared against the Log constants, from VERBOSE 2 up to ERROR 6. The startup
		// level 1 enables every call, while level 4 enables only info, warn and error.
		return (level <= Log.VERBOSE);
	}

	public final void v(String text) {
		if (isVerboseEnabled()) {
			Log.v(tag, text);
		}
	}

	public final void v(String fmt, Object... args) {
		if (isVerboseEnabled()) {
			Log.v(tag, String.format(fmt, args));
		}
	}

	public final boolean isDebugEnabled() {
		return (level <= Log.DEBUG);
	}

	public final void d(String text) {
		if (isDebugEnabled()) {
			Log.d(tag, text);
		}
	}

	public final boolean isInfoEnabled() {
		return (level <= Log.INFO);
	}

	public final void i(String text) {
		if (isInfoEnabled()) {
			Log.i(tag, text);
		}
	}

	public final void i(String fmt, Object... args) {
		if (isInfoEnabled()) {
			Log.i(tag, String.format(fmt, args));
		}
	}

	private boolean isWarnEnabled() {
		return (level <= Log.WARN);
	}

	public final void w(String text) {
		if (isWarnEnabled()) {
			Log.w(tag, text);
		}
	}

	public final void w(String fmt, Object... args) {
		if (isWarnEnabled()) {
			Log.w(tag, String.format(fmt, args));
		}
	}

	public final boolean isErrorEnabled() {
		return (level <= Log.ERROR);
	}

	public final void e(String text) {
		if (isErrorEnabled()) {
			Log.e(tag, text);
		}
	}

	public final void e(String fmt, Object... args) {
		if (isErrorEnabled()) {
			Log.e(tag, String.format(fmt, args));
		}
	}

	/**
	 * 根据当前程序的调试模式更新日志记录器的默认调试级别
	 */
	public static void updateDefaultLevel() {
		// 程序如果可调试，则将调试级别设置为 2，否则设置为 4
		defaultLevel = (DzApplication.isAppDebuggable() ? 2 : 4);

		for (TagLogger logger = head; logger != null; logger = logger.next) {
			// 只更新调试级别小于 2（尚未设置）的日志记录器
			if (logger.level < 2) {
				logger.level = defaultLevel;
			}
		}
	}
}
