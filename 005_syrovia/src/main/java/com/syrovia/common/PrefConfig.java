/*
 * Lazily creates one shared wrapper over the private "DzPrefConfig" preferences and reads enums
 * stored as strings.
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

	private PrefConfig(String prefName) {
		prefs = AppContext.getApplication().getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}
	
	public static PrefConfig getInstance() {
		// Double-checked locking on a volatile field creates the instance once across threads.
		if (instance == null) {
			synchronized (PrefConfig.class) {
				if (instance == null) {
					instance = new PrefConfig();
				}
			}
		}
		return instance;
	}
	
    public final <T extends Enum<T>> T getEnum(T[] values, String key, T defValue) {
    	// When the key is missing, the default's toString is returned and parsed.
    	String name = prefs.getString(key, defValue == null ? null : defValue.toString());
        return ArrayUtils.parseEnum(values, name, defValue);
    }
}
