/*
 * Drives IAPGooglePlay against the store in BillingClient under Robolectric and checks what the
 * game's Lua scripts receive, read back from the bridge's log lines. Each test starts with a
 * cleared store that lists gem_60 and gem_300, and a fresh RSA key pair whose public half is given
 * to init as the licence key. Store answers are posted to the main looper, so tests idle it after
 * each call, and the first idle finishes billing setup. Purchases are paid by the test itself
 * through BillingClient.payOpenOrder, under whatever key it picks.
 */
package com.peldenia.ddtank.GooglePlay;

import static com.peldenia.ddtank.GooglePlay.GameExample.runMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;

import com.android.billingclient.api.BillingClient;
import com.peldenia.ddtank.GooglePlay.util.Security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IAPGooglePlayTest {
	private KeyPair playKey;
	private IAPGooglePlay iap;

	@Before
	public void setUp() throws Exception {
		playKey = newKeyPair();
		// setDebug is static, so it is turned off here whatever an earlier test left it at.
		IAPGooglePlay.setDebug(false);
		iap = GameExample.startGame();
		iap.init(publicKey(playKey));
	}

	private static KeyPair newKeyPair() throws Exception {
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	private static String publicKey(KeyPair keyPair) {
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	/** What the game's scripts received through the given Lua global function, in order. */
	private static List<String> answers(String function) {
		List<String> values = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
			// Bridge log lines read as the function name, a space, then the value: "onPayResult
			// {"code":1,...}" gives {"code":1,...}. The space stops one name from matching another
			// that merely starts with it.
			if (item.msg.startsWith(function + " ")) {
				values.add(item.msg.substring(function.length() + 1));
			}
		}
		return values;
	}

	private static String lastAnswer(String function) {
		List<String> values = answers(function);
		return values.isEmpty() ? null : values.get(values.size() - 1);
	}

	private static JSONObject lastPayResult() throws Exception {
		return new JSONObject(lastAnswer("onPayResult"));
	}

	private JSONObject buy(String productId, String extInfo, KeyPair signingKey) throws Exception {
		iap.payForProduct(productId, extInfo);
		// Idling first lets the payment request reach the store and open the order that
		// payOpenOrder pays.
		runMainLooper();
		BillingClient.payOpenOrder(signingKey.getPrivate());
		runMainLooper();
		return lastPayResult();
	}

	private List<String> restoredProducts() throws Exception {
		iap.restoreInventoryOrder();
		runMainLooper();
		JSONObject result = lastPayResult();
		// Restore answers code 0 with msg set to a JSON array of purchases, each holding its
		// purchase JSON as a string under purchaseData.
		assertEquals(0, result.getInt("code"));
		JSONArray restored = new JSONArray(result.getString("msg"));
		List<String> productIds = new ArrayList<>();
		for (int i = 0; i < restored.length(); i++) {
			productIds.add(new JSONObject(restored.getJSONObject(i).getString("purchaseData")).getString("productId"));
		}
		return productIds;
	}

	@Test
	public void initShowsLoadingUntilBillingIsSetUp() {
		// init in setUp showed loading, and it stays up until the posted billing setup answer has
		// run.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		runMainLooper();
		assertFalse(loading.isShowing());
		iap.requestProductDetails("gem_60");
		runMainLooper();
		assertTrue(lastAnswer("onRequestProductsDetailsResult").contains("gem_60"));
	}

	@Test
	public void productDetailsAnswersTheProductsFound() throws Exception {
		runMainLooper();
		iap.requestProductDetails("gem_60,no_such_gem,gem_300");
		runMainLooper();
		JSONArray products = new JSONArray(lastAnswer("onRequestProductsDetailsResult"));
		// Of the three ids asked for, the unknown one is left out and the found ones keep the
		// requested order, each as a details JSON string.
		assertEquals(2, products.length());
		assertEquals("gem_60", new JSONObject(products.getString(0)).getString("productId"));
		assertEquals("$4.99", new JSONObject(products.getString(1)).getString("price"));
	}

	@Test
	public void productDetailsAnswersEmptyForNoProducts() {
		runMainLooper();
		iap.requestProductDetails("");
		// Asserted before any idling: an empty id list is answered at once with an empty array.
		assertEquals("[]", lastAnswer("onRequestProductsDetailsResult"));
		iap.requestProductDetails("no_such_gem");
		runMainLooper();
		assertEquals(List.of("[]", "[]"), answers("onRequestProductsDetailsResult"));
	}

	@Test
	public void buyAnswersThePaidPurchase() throws Exception {
		runMainLooper();
		JSONObject result = buy("gem_60", "server-1", playKey);
		assertEquals(0, result.getInt("code"));
		JSONObject purchase = new JSONObject(result.getString("msg"));
		String purchaseData = purchase.getString("purchaseData");
		assertEquals("gem_60", new JSONObject(purchaseData).getString("productId"));
		assertTrue(Security.verifyPurchase(publicKey(playKey), purchaseData, purchase.getString("signature")));
		assertEquals("google", purchase.getString("payment_type"));
		// extInfo ties the purchase to the signed-in user and echoes the payload given to
		// payForProduct.
		JSONObject extInfo = new JSONObject(purchase.getString("extInfo"));
		assertEquals(GameExample.USER_ID, extInfo.getString("uid"));
		assertEquals("server-1", extInfo.getString("developerPayload"));
	}

	@Test
	public void buyFailuresAnswerOneWithTheirReason() throws Exception {
		runMainLooper();
		iap.payForProduct("gem_60", "server-1");
		runMainLooper();
		BillingClient.cancelOpenOrder();
		runMainLooper();
		assertEquals(1, lastPayResult().getInt("code"));
		assertTrue(lastPayResult().getString("msg").contains("USER_CANCELED"));

		// gem_300 is bought and not consumed, so asking for it again meets the store's owned
		// check.
		buy("gem_300", "server-1", playKey);
		iap.payForProduct("gem_300", "server-1");
		runMainLooper();
		assertEquals(1, lastPayResult().getInt("code"));
		assertTrue(lastPayResult().getString("msg").contains("ITEM_ALREADY_OWNED"));

		iap.payForProduct("no_such_gem", "server-1");
		runMainLooper();
		assertEquals(1, lastPayResult().getInt("code"));
		assertEquals("product not found", lastPayResult().getString("msg"));

		// With no active network the answer comes before any idling, and no loading dialog is left
		// showing.
		shadowOf(BaseActivity._gameActivity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		iap.payForProduct("gem_60", "server-1");
		assertEquals(1, lastPayResult().getInt("code"));
		assertEquals("Network Unreachable", lastPayResult().getString("msg"));
		runMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void restoreAnswersOwnedPurchasesSignedForTheKey() throws Exception {
		runMainLooper();
		buy("gem_60", "server-1", playKey);
		// Signed under a key other than the one given to init: the buy answers an empty msg and
		// restore leaves it out, though the store still owns it.
		JSONObject forged = buy("gem_300", "server-1", newKeyPair());
		assertEquals("", forged.getString("msg"));
		assertEquals(List.of("gem_60"), restoredProducts());
	}

	@Test
	public void consumedPurchaseIsNoLongerRestored() throws Exception {
		runMainLooper();
		buy("gem_60", "server-1", playKey);
		buy("gem_300", "server-1", playKey);
		iap.consumePurchase("gem_60");
		runMainLooper();
		assertEquals(List.of("gem_300"), restoredProducts());
	}

	@Test
	public void verifyPurchaseAcceptsOnlyTheKeysSignature() throws Exception {
		String data = "{\"productId\":\"gem_60\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(playKey.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		assertTrue(Security.verifyPurchase(publicKey(playKey), data, signature));
		// A different key or changed data fails verification. The placeholder text is no valid key
		// and not*base64 is no valid base64, so both fail in the caught decoding or key parsing.
		// The empty signature fails the missing-data check.
		assertFalse(Security.verifyPurchase(publicKey(newKeyPair()), data, signature));
		assertFalse(Security.verifyPurchase(publicKey(playKey), "{\"productId\":\"gem_300\"}", signature));
		assertFalse(Security.verifyPurchase("YOUR_GOOGLE_PLAY_LICENSE_KEY", data, signature));
		assertFalse(Security.verifyPurchase(publicKey(playKey), data, "not*base64"));
		assertFalse(Security.verifyPurchase(publicKey(playKey), data, ""));
	}

	@Test
	public void debugShowsFailuresInAnAlert() {
		runMainLooper();
		IAPGooglePlay.setDebug(true);
		iap.payForProduct("no_such_gem", "server-1");
		runMainLooper();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("failPurchase ===> product not found", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void initAfterDestroyConnectsAnewWithTheKeptKey() throws Exception {
		runMainLooper();
		// After onDestroy, init with a null key reconnects, showing loading again, and keeps the
		// key from setUp: restore, which drops purchases not signed under that key, still lists
		// the new purchase.
		iap.onDestroy();
		iap.init(null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		runMainLooper();
		assertEquals(0, buy("gem_60", "server-1", playKey).getInt("code"));
		assertEquals(List.of("gem_60"), restoredProducts());
	}
}
