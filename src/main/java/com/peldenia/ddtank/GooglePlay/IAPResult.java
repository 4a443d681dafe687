/*
 * Passes billing answers to the game's Lua global functions of the same name. Product details JSON
 * goes through as is, while a pay result is packed as JSON with code and msg. Both reach Lua
 * through callLua, which queues the call on the activity's GL thread.
 */
package com.peldenia.ddtank.GooglePlay;

import android.app.Activity;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands billing answers to the game's Lua scripts, on the game activity's GL thread.
 */
public class IAPResult {
	static final String TAG = "IAPResult";

	public static void onRequestProductsDetailsResult(Activity activity, final String productsJson) {
		callLua(activity, "onRequestProductsDetailsResult", productsJson);
	}

	public static void onPayResult(Activity activity, int code, String msg) {
		try {
			callLua(activity, "onPayResult", new JSONObject().put("code", code).put("msg", msg).toString());
		} catch (JSONException e) {
			Log.e(TAG, "onPayResult error", e);
		}
	}

	/**
	 * The cast fails for any activity that is not a Cocos2dxActivity.
	 */
	private static void callLua(Activity activity, final String function, final String value) {
		((Cocos2dxActivity) activity).runOnGLThread(new Runnable() {
			@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(function, value);
				}
		});
	}
}
