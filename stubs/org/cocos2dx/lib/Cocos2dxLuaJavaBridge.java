/*
 * Stand-in for the cocos2d-x engine's bridge into the game's Lua scripts. No Lua VM runs here:
 * each call is logged, so the game's side can be read.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Cocos2dxLuaJavaBridge";

	public static int callLuaGlobalFunctionWithString(String function, String value) {
		Log.i(TAG, function + " " + value);
		return 0;
	}
}
