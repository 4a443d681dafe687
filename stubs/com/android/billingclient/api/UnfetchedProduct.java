/* Stand-in for Google Play Billing (com.android.billingclient.api); see BillingClient. */
package com.android.billingclient.api;

import org.json.JSONObject;

public final class UnfetchedProduct {
	private final String productId;

	UnfetchedProduct(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "{\"productId\":" + JSONObject.quote(productId) + "}";
	}
}
