package com.melvodor.libnakamap.pref;

import android.content.SharedPreferences;

/**
 * Reads and writes the values of one preference file.
 */
public class PrefAccessor {

	private final SharedPreferences mPreferences;

	public PrefAccessor(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public String getString(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}
}
