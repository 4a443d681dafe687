package com.peldenia.ddtank.GooglePlay;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.sdk.common.MmogGameSdkActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: plays the game's part under Robolectric and prints each answer that the game's
 * scripts receive (the lines tagged Cocos2dxLuaJavaBridge). Run it with
 * mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	static final String USER_ID = "player-1001";

	/** Starts the game's activity and joins IAPGooglePlay to it, as the game does. */
	static IAPGooglePlay startGame() {
		Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		BaseActivity._gameActivity = activity;
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MmogGameSdkActivity.signedInUserId = USER_ID;
		BillingClient.clearStore();
		BillingClient.listProduct("gem_60", "{\"productId\":\"gem_60\",\"title\":\"60 Gems\",\"price\":\"$0.99\"}");
		BillingClient.listProduct("gem_300", "{\"productId\":\"gem_300\",\"title\":\"300 Gems\",\"price\":\"$4.99\"}");
		return new IAPGooglePlay(activity);
	}

	static void runMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() {
		ShadowLog.stream = System.out;
		IAPGooglePlay iap = startGame();
		iap.onResume();
		IAPGooglePlay.setDebug(true);
		// The game passes its licence key here; this example has none, so the placeholder stays.
		iap.init("");
		runMainLooper();
		iap.requestProductDetails("gem_60,gem_300");
		runMainLooper();
		iap.requestProductDetails("no_such_gem");
		runMainLooper();
		// The order opens and stays unpaid: only a test's own call pays it.
		iap.payForProduct("gem_60", "server-1");
		runMainLooper();
		iap.restoreInventoryOrder();
		runMainLooper();
		iap.consumePurchase("gem_60");
		runMainLooper();
		iap.onPause();
		iap.onDestroy();
	}
}
