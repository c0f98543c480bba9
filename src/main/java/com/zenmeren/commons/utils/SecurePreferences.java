/*
 * Wraps one named SharedPreferences file opened in MODE_PRIVATE, storing strings and booleans.
 */
package com.zenmeren.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across runs in preferences private to the application.
 */
public class SecurePreferences {

	private final SharedPreferences preferences;

	public SecurePreferences(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		// commit writes synchronously and returns only after the write, so the value survives the
		// process ending right after; it blocks the calling thread meanwhile.
		preferences.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
