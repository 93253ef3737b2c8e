/*
 * Lazily creates one shared wrapper around the private "DzPrefConfig" SharedPreferences, obtained
 * from DzApplication.getApplication() on the first getInstance call. Enum settings are read back
 * from their stored text.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.SharedPreferences;


public class PrefConfig {
	private static volatile PrefConfig instance;
	private SharedPreferences prefs;

	private PrefConfig() {
		this("DzPrefConfig");
	}

	private PrefConfig(String name) {
		prefs = DzApplication.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static PrefConfig getInstance() {
		// Double-checked locking on a volatile field, so the lock is taken only while the instance
		// is still null.
		if (instance == null) {
			synchronized (PrefConfig.class) {
				if (instance == null) {
					instance = new PrefConfig();
				}
			}
		}
		return instance;
	}

	public final <T extends Enum<T>> T getEnumPref(T[] values, String name, T defaultValue) {
		// The default goes in as text, so a missing key returns the default's text.
		// ByteUtils.parseEnum then receives that text with values and the default.
		String s = (defaultValue == null) ? null : defaultValue.toString();
		s = prefs.getString(name, s);
		return ByteUtils.parseEnum(values, s, defaultValue);
	}
}
