/*
 * Hands out one Logger per tag, matched case-insensitively. A message goes to android.util.Log
 * only when the logger's level is at or below its priority. Each new logger goes both into a map
 * keyed by the upper-cased tag and onto a linked chain from head through previous. updateLevels
 * walks that chain to adjust every logger made so far.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
public final class Logger {
	/**
	 * Starts at 1, below Log.VERBOSE (2), so loggers created before updateLevels runs pass every
	 * level check.
	 */
	private static int defaultLevel = 1;
	public final String tag;

	private int level;

	private Logger previous;
	private static Logger head;

	private Logger(String tag, int level) {
		this.tag = tag;
		this.level = level;

		// Pushes this logger onto the front of the chain that updateLevels walks.
		previous = head;
		head = this;

		instances.put(tag.toUpperCase(), this);
	}

	public final boolean isVerbose() {
		return (level <= android.util.Log.VERBOSE) ? true : false;
	}

	public final void verbose(String msg) {
		if (isVerbose()) {
			android.util.Log.v(tag, msg);
		}
	}

	public final void verbose(String format, Object... args) {
		if (isVerbose()) {
			android.util.Log.v(tag, String.format(format, args));
		}
	}

	public final boolean isDebug() {
		return (level <= android.util.Log.DEBUG) ? true : false;
	}

	public final void debug(String msg) {
		if (isDebug()) {
			android.util.Log.d(tag, msg);
		}
	}

	public final boolean isInfo() {
		return (level <= android.util.Log.INFO) ? true : false;
	}

	public final void info(String msg) {
		if (isInfo()) {
			android.util.Log.i(tag, msg);
		}
	}

	public final void info(String format, Object... args) {
		if (isInfo()) {
			android.util.Log.i(tag, String.format(format, args));
		}
	}

	private boolean isWarn() {
		return (level <= android.util.Log.WARN) ? true : false;
	}

	public final void warn(String msg) {
		if (isWarn()) {
			android.util.Log.w(tag, msg);
		}
	}

	public final void warn(String format, Object... args) {
		if (isWarn()) {
			android.util.Log.w(tag, String.format(format, args));
		}
	}

	public final boolean isError() {
		return (level <= android.util.Log.ERROR) ? true : false;
	}

	public final void error(String msg) {
		if (isError()) {
			android.util.Log.e(tag, msg);
		}
	}

	public final void error(String format, Object... args) {
		if (isError()) {
			android.util.Log.e(tag, String.format(format, args));
		}
	}

	private static Map<String, Logger> instances = new HashMap<String, Logger>();

	public static Logger getInstance(String tag) {
		int level = defaultLevel;
		// Upper-casing the key makes "DzCommon" and "DZCOMMON" share one instance. The first
		// caller's spelling stays as its tag.
		String key = tag.toUpperCase();
		if (instances.containsKey(key)) {
			return instances.get(key);
		} else {
			return new Logger(tag, level);
		}
	}

	/**
	 * Sets the default for later loggers from DzApplication.isDebugBuild(): VERBOSE in debug
	 * builds, INFO otherwise. Existing loggers are raised only while they sit below VERBOSE, so a
	 * second call leaves already-raised loggers at their first new level.
	 */
	public static void updateLevels() {
		defaultLevel = DzApplication.isDebugBuild() ? android.util.Log.VERBOSE : android.util.Log.INFO;

		// Loggers still below VERBOSE take the new default level
		Logger node = head;
		while (node != null) {
			if (node.level < android.util.Log.VERBOSE) {
				node.level = defaultLevel;
			}
			node = node.previous;
		}
	}
}
