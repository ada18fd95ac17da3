package org.cocos2dx.lib;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the cocos2d-x engine's activity: there is no native engine here. It keeps what the
 * activity hands to the native game, where the game (and a test) can read it.
 */
public class Cocos2dxActivity extends Activity {
	public static int screenWidth;
	public static int screenHeight;
	public static String packageName;
	public static final Map<String, String> nativeVariables = new HashMap<String, String>();

	protected void setPackageName(String packageName) { Cocos2dxActivity.packageName = packageName; }

	public static void setNativeVariable(String name, String value) { nativeVariables.put(name, value); }
}
