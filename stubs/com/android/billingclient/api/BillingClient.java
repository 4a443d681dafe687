/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): Play's billing service and its
 * client library, which only talks to the Play Store app. The store is one per device: its product
 * listing and owned purchases outlive a client. Answers are posted to the main looper. It answers
 * unpaid: an order opened by launchBillingFlow stays open until a test's own call pays or cancels it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int FEATURE_NOT_SUPPORTED = -2;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	public static final class FeatureType {
		public static final String PRODUCT_DETAILS = "fff";
	}

	private static final Map<String, String> listedProducts = new HashMap<>();
	private static final List<Purchase> ownedPurchases = new ArrayList<>();
	private static BillingClient openOrderClient;
	private static BillingFlowParams openOrder;

	private final Context context;
	private final PurchasesUpdatedListener listener;
	private boolean connected;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static final class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params) {
			return this;
		}

		/**
		 * Ignored here, as the stub's connection never drops; Play's client uses it to reconnect
		 * on its own after a disconnect.
		 */
		public Builder enableAutoServiceReconnection() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context, listener);
		}
	}

	private static void answer(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private BillingResult connectedResult(int responseCode, String debugMessage) {
		return connected ? new BillingResult(responseCode, debugMessage)
				: new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected.");
	}

	public boolean isReady() {
		return connected;
	}

	/**
	 * Always succeeds here with OK, and onBillingServiceDisconnected is never called; Play's
	 * client can report setup errors and later disconnects.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		answer(() -> {
			connected = true;
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
		});
	}

	public void endConnection() {
		connected = false;
	}

	/**
	 * Only PRODUCT_DETAILS counts as supported here; Play answers per feature, by device and Play
	 * Store version.
	 */
	public BillingResult isFeatureSupported(String feature) {
		return FeatureType.PRODUCT_DETAILS.equals(feature) ? connectedResult(BillingResponseCode.OK, "")
				: connectedResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature is not supported.");
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> found = new ArrayList<>();
		List<UnfetchedProduct> unfetched = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.productList) {
			String details = listedProducts.get(product.productId);
			if (connected && details != null) {
				found.add(new ProductDetails(product.productId, details));
			} else {
				unfetched.add(new UnfetchedProduct(product.productId));
			}
		}
		BillingResult result = connectedResult(BillingResponseCode.OK, "");
		answer(() -> responseListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found, unfetched)));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingResult result = connectedResult(BillingResponseCode.OK, "");
		if (!connected) {
			return result;
		}
		String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
		for (Purchase purchase : ownedPurchases) {
			if (purchase.getProducts().contains(productId)) {
				BillingResult owned = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
				answer(() -> listener.onPurchasesUpdated(owned, null));
				return owned;
			}
		}
		openOrderClient = this;
		openOrder = params;
		return result;
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		List<Purchase> owned = connected ? new ArrayList<>(ownedPurchases) : new ArrayList<>();
		BillingResult result = connectedResult(BillingResponseCode.OK, "");
		answer(() -> responseListener.onQueryPurchasesResponse(result, owned));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		BillingResult result = connectedResult(BillingResponseCode.OK, "");
		if (connected && !ownedPurchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken))) {
			result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
		}
		BillingResult answered = result;
		answer(() -> responseListener.onConsumeResponse(answered, params.purchaseToken));
	}

	/** The store's listing: a product id and its details as JSON. */
	public static void listProduct(String productId, String detailsJson) {
		listedProducts.put(productId, detailsJson);
	}

	public static void clearStore() {
		listedProducts.clear();
		ownedPurchases.clear();
		openOrderClient = null;
		openOrder = null;
	}

	/** Pays the open order: the purchase is signed with the given key (SHA1withRSA) and owned. */
	public static void payOpenOrder(PrivateKey signingKey) throws Exception {
		BillingFlowParams order = openOrder;
		BillingClient client = openOrderClient;
		openOrder = null;
		// The purchase JSON here holds only these fields; Play's also carries orderId and
		// acknowledged, among others.
		String purchaseJson = new JSONObject()
				.put("productId", order.productDetailsParamsList.get(0).productDetails.getProductId())
				.put("obfuscatedAccountId", order.obfuscatedAccountId)
				.put("obfuscatedProfileId", order.obfuscatedProfileId)
				.put("purchaseToken", UUID.randomUUID().toString())
				.put("purchaseState", Purchase.PurchaseState.PURCHASED)
				.put("purchaseTime", System.currentTimeMillis())
				.put("packageName", client.context.getPackageName())
				.toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(purchaseJson.getBytes(StandardCharsets.UTF_8));
		Purchase purchase = new Purchase(purchaseJson, Base64.getEncoder().encodeToString(signer.sign()));
		ownedPurchases.add(purchase);
		answer(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
				Collections.singletonList(purchase)));
	}

	public static void cancelOpenOrder() {
		BillingClient client = openOrderClient;
		openOrder = null;
		answer(() -> client.listener.onPurchasesUpdated(
				new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null));
	}
}
