/*
 * Wraps one SharedPreferences. Its typed getters fall back to the caller's default, and its
 * setters each make and apply their own edit.
 */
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
		// apply updates memory at once and writes to disk in the background, so a get right after
		// sees the value; each put is a separate edit.
		mPreferences.edit().putString(key, value).apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).apply();
	}

	public int getInt(String key, int defaultValue) {
		return mPreferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).apply();
	}

	public float getFloat(String key, float defaultValue) {
		return mPreferences.getFloat(key, defaultValue);
	}

	public void putFloat(String key, float value) {
		mPreferences.edit().putFloat(key, value).apply();
	}
}
