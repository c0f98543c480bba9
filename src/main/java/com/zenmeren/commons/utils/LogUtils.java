/*
 * Logging to android.util.Log that stays silent until LOG_ENABLED is set; every message uses the
 * shared LOG_TAG.
 */
package com.zenmeren.commons.utils;

import android.util.Log;

public class LogUtils {

	public static boolean LOG_ENABLED = false;
	public static String LOG_TAG = "LogUtils";

	public static void d(String message) {
		// String.valueOf turns a null message into the text "null".
		if (LOG_ENABLED) Log.d(LOG_TAG, String.valueOf(message));
	}

	public static void e(String message) {
		if (LOG_ENABLED) Log.e(LOG_TAG, String.valueOf(message));
	}

	public static void e(Throwable throwable) {
		if (LOG_ENABLED) Log.e(LOG_TAG, String.valueOf(throwable.getMessage()), throwable);
	}
}
