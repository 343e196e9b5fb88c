/*
 * Stores ints in the app's private shared preferences file named by PREFERENCE_NAME.
 */
package com.seltenix.xiyou.util;

import android.content.Context;

public class PreferencesUtils {

	public static final String PREFERENCE_NAME = "xiyou";

	/**
	 * 没有保存过时返回 -1
	 */
	public static int getInt(Context context, String key) {
		// A stored -1 cannot be told apart from a missing key.
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getInt(key, -1);
	}

	public static boolean putInt(Context context, String key, int value) {
		// commit writes synchronously and reports whether the value was stored.
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
				.edit().putInt(key, value).commit();
	}
}
