/* Stand-in for Google Play Billing (com.android.billingclient.api); see BillingClient. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	public static final class PurchaseState {
		/**
		 * Only PURCHASED is defined here; Play's class also has PENDING and UNSPECIFIED_STATE.
		 */
		public static final int PURCHASED = 1;
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject parsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.parsedJson = new JSONObject(jsonPurchaseInfo);
	}

	public int getPurchaseState() {
		return parsedJson.optInt("purchaseState");
	}

	/**
	 * Reads only the single productId field; Play's class first looks for a productIds array.
	 */
	public List<String> getProducts() {
		return Collections.singletonList(parsedJson.optString("productId"));
	}

	public String getPurchaseToken() {
		return parsedJson.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public AccountIdentifiers getAccountIdentifiers() {
		String accountId = parsedJson.optString("obfuscatedAccountId", null);
		String profileId = parsedJson.optString("obfuscatedProfileId", null);
		return accountId == null && profileId == null ? null : new AccountIdentifiers(accountId, profileId);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Purchase && originalJson.equals(((Purchase) other).originalJson)
				&& signature.equals(((Purchase) other).signature);
	}

	@Override
	public int hashCode() {
		return originalJson.hashCode();
	}
}
