/*
 * Gives static access to the app's default SharedPreferences and to a new editor on them, looking
 * the preferences up again from the given context on every call.
 */
package com.prirotor.hunter.update.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// 默认的SharedPreferences（与 PreferenceManager.getDefaultSharedPreferences 同一份）
public class PreferenceUtil {

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences.Editor getDefaultEditor(Context context) {
		return getDefaultSharedPreferences(context).edit();
	}
}
