package com.dorsario.lock.library.prefs;

import android.content.SharedPreferences;

/**
 * Writes a SharedPreferences change in the background.
 */
public class PrefsEditorHelper {
	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
