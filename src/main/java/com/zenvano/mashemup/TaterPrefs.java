package com.zenvano.mashemup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's settings, kept in the application's stored preferences under the given name, so they
 * last from one start to the next.
 */
public class TaterPrefs {
	private SharedPreferences prefs;

	private TaterPrefs(SharedPreferences prefs) { this.prefs = prefs; }

	public static TaterPrefs getPreferences(String name, int mode, Context context) { return new TaterPrefs(context.getSharedPreferences(name, mode)); }

	public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }

	public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }

	public Editor edit() { return new Editor(prefs.edit()); }

	public static class Editor {
		private SharedPreferences.Editor editor;

		private Editor(SharedPreferences.Editor editor) { this.editor = editor; }

		public Editor putInt(String key, int value) { editor.putInt(key, value); return this; }

		public Editor putLong(String key, long value) { editor.putLong(key, value); return this; }

		public boolean commit() { return editor.commit(); } }
}
