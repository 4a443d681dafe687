/* Stand-in for Google Play Billing (com.android.billingclient.api); see BillingClient. */
package com.android.billingclient.api;

public final class ProductDetails {
	private final String productId;
	private final String detailsJson;

	ProductDetails(String productId, String detailsJson) {
		this.productId = productId;
		this.detailsJson = detailsJson;
	}

	public String getProductId() {
		return productId;
	}

	/** The product's details as the store lists them, in JSON. */
	@Override
	public String toString() {
		return detailsJson;
	}
}
