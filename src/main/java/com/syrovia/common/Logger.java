/*
 * Keeps one Logger per tag, matched case-insensitively, and filters Android log output by each
 * logger's level. Every new logger is pushed onto a linked list through head and parent.
 * refreshLevel walks that list and replaces the initial level with the debuggable or release
 * default.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志记录模块，按级别输出Android日志。
 * 刷新级别后，Debug版本输出全部日志，非Debug版本输出Info及以上的日志。
 * 
 */
@SuppressLint("DefaultLocale")
public final class Logger {
	// 缺省的日志输出级别
	private static int defaultLevel = 1;
	// 日志类的头Logger，用于方便刷新日志级别。
	private static Logger head = null;
	// 上一个Logger对象，用于方便刷新日志级别。
	private Logger parent;

	// Logger日志记录在Android的Tag名称
	public final String tag;
	// Logger日志记录的级别，只有不低于该级别的日志才会记录
	private int level;

	// 获取Logger实例
	public static synchronized Logger getLogger(String tag) {
		int level = defaultLevel;
		// Tags are keyed in upper case, so "Net" and "NET" return the same logger, which keeps the
		// tag of the first call.
		String key = tag.toUpperCase();
		// A new logger registers itself in its constructor; getLogger does not store it here.
		return loggers.containsKey(key) ? loggers.get(key) : new Logger(tag, level);
	}

	private Logger(String logTag, int logLevel) {
		this.tag = logTag;
		this.level = logLevel;
		// Pushes onto the list: the previous head becomes parent and this logger becomes the new
		// head.
		this.parent = head;

		head = this;
		loggers.put(logTag.toUpperCase(), this);
	}
	
	public final boolean isVerboseEnabled() {
		// Android priorities rise from VERBOSE (2) to ERROR (6); a level of INFO (4) enables info,
		// warn and error but not verbose or debug.
		return (this.level <= Log.VERBOSE);
	}

	public final void verbose(String message) {
		if (isVerboseEnabled())
			Log.v(this.tag, message);
	}

	public final void verbose(String message, Object ... args) {
		if (isVerboseEnabled())
			Log.v(this.tag, String.format(message, args));
	}

	public final boolean isDebugEnabled() {
		return (this.level <= Log.DEBUG);
	}

	public final void debug(String message) {
		if (isDebugEnabled())
			Log.d(this.tag, message);
	}

	public final void debug(String message, Object ... args) {
		if (isDebugEnabled())
			Log.d(this.tag, String.format(message, args));
	}

	public final boolean isInfoEnabled() {
		return (this.level <= Log.INFO);
	}

	public final void info(String message) {
		if (isInfoEnabled())
			Log.i(this.tag, message);
	}

	public final void info(String message, Object ... args) {
		if (isInfoEnabled())
			Log.i(this.tag, String.format(message, args));
	}

	private boolean isWarnEnabled() {
		return (this.level <= Log.WARN);
	}

	public final void warn(String message) {
		if (isWarnEnabled())
			Log.w(this.tag, message);
	}

	public final void warn(String message, Object ... args) {
		if (isWarnEnabled())
			Log.w(this.tag, String.format(message, args));
	}

	// 不论日志级别，总是输出错误日志
	public final void errorForce(String message) {
		Log.e(this.tag, message);
	}

	public final boolean isErrorEnabled() {
		return (this.level <= Log.ERROR);
	}

	public final void error(String message) {
		if (isErrorEnabled())
			Log.e(this.tag, message);
	}

	public final void error(String message, Object ... args) {
		if (isErrorEnabled())
			Log.e(this.tag, String.format(message, args));
	}

	/**
	 * 刷新所有记录器的缺省级别。
	 * <li> 1. 当是DebugBuild时，缺省级别为Log.Verbose，记录所有信息；
	 * <li> 2. 当不是DebugBuild时，缺省级别为Log.Info，记录除了调试之外的信息；
	 * <li> 3. 一些特点的Logger，会按照其自己的级别进行记录；
	 */
	public static void refreshLevel() {
		// Until this first runs, defaultLevel is 1, below VERBOSE, so loggers created earlier
		// print everything.
		defaultLevel = DzApplication.isAppDebuggable() ? Log.VERBOSE : Log.INFO;
		Logger l = head;
		while (null != l) {
			// Only loggers still below VERBOSE, which were created with the initial 1, are
			// updated. Loggers at 2 or higher keep their level, so a later refresh leaves alone
			// those created after an earlier one.
			if (l.level < Log.VERBOSE)
				l.level = defaultLevel;
			l = l.parent;
		}
	}
	
	// 存储所有记录器的集合，方便根据名称获取。
	private static Map<String, Logger> loggers = new HashMap<String, Logger>();
}
