/*
 * Connects the game to Google Play Billing for one-time in-app products. It sets up a
 * BillingClient, queries product details, launches purchase flows, restores owned purchases and
 * consumes them, and reports each outcome back to the game through IAPResult. init schedules
 * initWithKey on the GL thread, which builds the client once and connects. The connection callback
 * sets mInitSuccess and mSupportNewApi, which the later requests check before calling the client.
 * A purchase started by payForProduct completes in purchasesUpdatedListener, which runs
 * processPurchaseList to check state and signature before reporting JSON; the purchase stays in
 * mPurchaseLst until consumePurchase, called separately with its product ID, consumes it.
 */
package com.peldenia.ddtank.GooglePlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.UnfetchedProduct;
import com.peldenia.ddtank.GooglePlay.util.Security;
import com.sdk.common.MmogGameSdkActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a single BillingClient for its context and reports every result to the game activity it
 * inherits from BaseActivity.
 */
public class IAPGooglePlay extends BaseActivity{
	static final String TAG = "IAPGooglePlay";

	/**
	 * Shared by alert, which tags messages with it, and by the handler, which only shows messages
	 * carrying it.
	 */
	static final int ALERT_MESSAGE = 0;

	/**
	 * Gates LogD output and every debug-only alert dialog in this class.
	 */
	static boolean bDebug = false;
	/**
	 * Static copy of the context from the most recent constructor call, because the static handler
	 * and alertByMsg have no instance to read it from.
	 */
	static Context mStaticContext = null;

	BillingClient billingClient;
	/**
	 * Key passed to Security.verifyPurchase for each purchase; init replaces it only when given a
	 * non-null, non-empty key.
	 */
	String mAppKeyString = "YOUR_GOOGLE_PLAY_LICENSE_KEY";


    /**
     * Receives the JSON text of the unfetched products from the latest successful product query in
     * requestProductDetails.
     */
    private static String unfetchProdetailstr;


	Context mContext;

	/**
	 * Both flags are set only by initWithKey or its setup callback, and nothing in this class sets
	 * them back to false.
	 */
	boolean mInitSuccess = false;
	boolean mSupportNewApi = false;

	private final Map<String, SkuDetails> skuDetailsMap = new HashMap<String,SkuDetails>();
	/**
	 * Product details by product ID; a later query for the same ID replaces the earlier entry.
	 */
	private final Map<String, ProductDetails> proDetailsMap = new HashMap<String,ProductDetails>();
    private final Map<String, UnfetchedProduct> unFetchproDetailsMap = new HashMap<String,UnfetchedProduct>();

	/**
	 * Purchases that passed the state and signature checks in processPurchaseList; a purchase
	 * leaves the set only when its consumption succeeds.
	 */
	private final Set<Purchase> mPurchaseLst = new HashSet<Purchase>();

	/**
	 * Purchases whose consumeAsync call has not yet answered, so a second request for the same
	 * purchase is ignored until the callback removes it.
	 */
	private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<Purchase>();


	/**
	 * Messages are handled on the looper of the thread that initialised this class, so alert
	 * dialogs are built there whatever thread called alert.
	 */
	private static final Handler handler = new Handler(Looper.myLooper()) {
		@Override
			public void handleMessage(Message msg) {
				// The message code must match the value alert() sets, or the dialog is never shown.
				if (msg.what == ALERT_MESSAGE) {
					alertByMsg((String) msg.obj);
				}
			}
	};

	/**
	 * Also overwrites the static context, so alert dialogs use the context of the last instance
	 * created.
	 */
	public IAPGooglePlay(Context context) {
		mContext = context;
		mStaticContext = mContext;
	}

	/**
	 * Logs at error level whether or not debug mode is on, then prints the stack trace as well.
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}

	/**
	 * Debug output is written at info level and only while bDebug is true.
	 */
	protected static void LogD(String msg) {
		if (IAPGooglePlay.bDebug) {
			Log.i(TAG, msg);
		}
	}

	public static void setDebug(boolean debug) {
		bDebug = debug;
	}

	private Context getContext() {
		return mContext;
	}

	/**
	 * The context must be an Activity; launchBillingFlow needs one, and any other context makes
	 * this cast throw.
	 */
	private Activity getActivity() {
		return (Activity) mContext;
	}

	/**
	 * Returns true only when an active network exists and reports itself available; if the check
	 * throws, bRet keeps its initial false.
	 */
	private boolean networkReachable() {
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) this.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isAvailable()) {
				bRet = false;
			} else {
				bRet = true;
			}
		} catch (Exception e) {
			LogE("Fail to check network status", e);
		}
		LogD("NetWork reachable : " + bRet);
		return bRet;
	}

	/**
	 * Only schedules the connection on the GL thread and returns at once, so callers cannot assume
	 * the client is ready afterwards; any Throwable from initWithKey is printed and swallowed.
	 */
	public void init(String key) {
		if(key != null && !key.equals("")){
			mAppKeyString = key;
		}
		((Cocos2dxActivity) _gameActivity).runOnGLThread(new Runnable() {
			@Override
				public void run() {
					try {
						initWithKey(mAppKeyString);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
		});

	}

	public void initWithKey(String key) {
		Log.d(TAG, "==> Creating IAB helper. ");

		// The client is built once and reused by later calls; only onDestroy clears it, after
		// which the next call builds a new one.
		if (billingClient == null) {
			Log.d(TAG, "billingClient is null ! ====> ");
			billingClient = BillingClient.newBuilder(mContext)
				.setListener(purchasesUpdatedListener)
				/*
                 * Auto service reconnection: calls made while the billing service
                 * is disconnected are delayed until it is reconnected.
                 */
				.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build();
		} else {
			Log.d(TAG, "billingClient is not null ! ====> ");
		}
		// The connection is started only when the client is not ready; otherwise both flags are
		// set at once without waiting for a callback.
		if (!billingClient.isReady()) {

			// Each listener callback calls hideLoading, so the indicator is dismissed whether
			// setup finishes or the service disconnects.
			showLoading();
			billingClient.startConnection(new BillingClientStateListener() {
				@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						int responseCode = billingResult.getResponseCode();
						LogD("iab ====> onBillingSetupFinished: " + responseCode + " "
								+ billingResult.getDebugMessage());
						if (responseCode == BillingClient.BillingResponseCode.OK) {
							mInitSuccess = true;
						}

						// Feature probe that decides whether the product details API is used
						BillingResult productDetailsSupport = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
						// This probe runs even when setup failed, so mSupportNewApi can be true
						// while mInitSuccess stays false.
						if (productDetailsSupport.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							mSupportNewApi = true;
							LogD("iab ====> Support new Api ! ");
						}else{
							LogD("iab ====> not Support new Api ! ");
						}
						hideLoading();
					}

				@Override
					public void onBillingServiceDisconnected() {
						LogD("iab ====> Billing service disconnected.");
						hideLoading();
					}
			});
		} else {
			mInitSuccess = true;
			BillingResult productDetailsSupport = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
			if (productDetailsSupport.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				mSupportNewApi = true;
			}
		}
	}

	/**
	 * Takes comma-separated product IDs and always answers through onRequestProductsDetailsResult,
	 * except when the client is not initialised or not ready: then it only triggers init("") and
	 * returns with no callback, so the caller has to ask again.
	 */
	public void requestProductDetails(String proStrArray) {
		if(proStrArray.equals("")){
			IAPResult.onRequestProductsDetailsResult(_gameActivity,"[]");
			return;
		}
		if (!mInitSuccess) {
			init("");
			return;
		}

		// For example "gem_10,gem_50" gives two IDs, each queried as an INAPP product; split drops
		// trailing empty strings, so "gem_10," gives one.
		final String[] itemIds = proStrArray.split(",");

		if(!billingClient.isReady()){
			init("");
			return;
		}

		// Without the product details feature no query is made and the game receives an empty JSON
		// array.
		if(mSupportNewApi){
			List<QueryProductDetailsParams.Product> productLst = new ArrayList<>();
			for (int i = 0; i < itemIds.length; i++) {
				productLst.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(itemIds[i])
						.setProductType(BillingClient.ProductType.INAPP)
						.build());
			}

			QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
				.setProductList(productLst)
				.build();

			billingClient.queryProductDetailsAsync(
					queryProductDetailsParams,
					new ProductDetailsResponseListener() {
						@Override
							public void onProductDetailsResponse(BillingResult billingResult,
								QueryProductDetailsResult productDetailsResult) {
								int responseCode = billingResult.getResponseCode();
								String debugMessage = billingResult.getDebugMessage();
								// The listed error codes have no break, so each falls through into
								// the USER_CANCELED and default cases, logging at every step and
								// finally reporting "[]"; OK comes last but is reached only
								// through its own label.
								switch (responseCode) {
								case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
								case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
								case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
								case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
								case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
								case BillingClient.BillingResponseCode.ERROR:
									Log.e(TAG, "onProductDetailsResponse: " + responseCode + " "
											+ debugMessage);
								case BillingClient.BillingResponseCode.USER_CANCELED:
									LogD("onProductDetailsResponse: " + responseCode + " "
											+ debugMessage);
								default:
										LogD("iab ====> onProductResponse: " + responseCode + " "
												+ debugMessage);
										IAPResult.onRequestProductsDetailsResult(_gameActivity, "[]");
										break;
								case BillingClient.BillingResponseCode.OK:{
											List<UnfetchedProduct> unfetchedProducts = productDetailsResult.getUnfetchedProductList();
											JSONArray unfetchedProductArray = new JSONArray();
											// Unfetched IDs are cached by product ID and also
											// gathered into their own array.
											for( UnfetchedProduct p : unfetchedProducts){
                                                try{
                                                    unFetchproDetailsMap.put(p.getProductId(),p);
                                                    unfetchedProductArray.put(p);
                                                }catch(Exception e){
                                                    LogE("analysis unfetchedProduct error -----> ",e);
                                                }
											}

                                            if( !unfetchedProductArray.toString().isEmpty() ){
                                                unfetchProdetailstr = unfetchedProductArray.toString();
                                            }

											List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
											Log.i(TAG, "iab ===> onProductDetailsResponse: " + responseCode + " "
													+ debugMessage + ", list => " + productDetailsList.size());
											// Found products are cached and sent as one JSON
											// array; an empty list sends "[]", so the game gets
											// exactly one answer per successful query.
											if( productDetailsList.size() > 0 ){
												JSONArray proArray = new JSONArray();
												for (ProductDetails d : productDetailsList) {
													try {
														proDetailsMap.put(d.getProductId(), d);
														proArray.put(d);
													} catch (Exception e) {
														LogE("iab ===> prase Products error ! ", e);
													}
												}
												IAPResult.onRequestProductsDetailsResult(_gameActivity, proArray.toString());
											}else{
												IAPResult.onRequestProductsDetailsResult(_gameActivity, "[]");
											}
									} break;
								}
							}
						});
		} else {
			IAPResult.onRequestProductsDetailsResult(_gameActivity, "[]");
		}

		// Runs as soon as the query is queued, before its response arrives.
		LogD("====> " + proStrArray);
	}

	/**
	 * Runs on the UI thread and reports the owned INAPP purchases through processPurchaseList;
	 * init only schedules a connection, so a call made before the client is ready just logs and
	 * returns without reporting.
	 */
	public void restoreInventoryOrder() {

		_gameActivity.runOnUiThread(new Runnable() {
			@Override
				public void run() {
					try {
						if (!mInitSuccess) {
							init("");
						}
						if (!billingClient.isReady()) {
							LogD("iab ===> queryPurchases: BillingClien tis not ready");
							return;
						}
						LogD("iab ===> queryPurchases: InApp");
						if (mSupportNewApi) {
							QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
								.setProductType(BillingClient.ProductType.INAPP)
								.build();

							billingClient.queryPurchasesAsync(
									queryPurchasesParams,
									(billingResult, list) -> {
										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											// With singlePurchase false, every valid purchase goes
											// into one JSON array, and an empty result still
											// reaches the game as "[]".
											processPurchaseList(list, false);
										} else {
											Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
										}
									});
						} else {
							Log.e(TAG, "GBL version too low to restoreInventoryOrder ");
						}
						Log.d(TAG, "Refreshing purchases started.");
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
		});
	}

	/**
	 * Skips purchases that are not PURCHASED (such as pending ones) or whose signature fails, and
	 * adds each remaining purchase to mPurchaseLst as a JSON object. In single mode the result is
	 * the JSON of the last valid purchase, or "" if none passed; otherwise it is a JSON array.
	 * Both paths end in succeedPurchase with code 0, and so does a thrown exception, which reports
	 * "".
	 */
	private void processPurchaseList(List<Purchase> purchases, boolean singlePurchase) {
		try {
			JSONArray paylist = new JSONArray();
			String singleItem = "";
			if (purchases != null && purchases.size() > 0) {
				for (Purchase purchase : purchases) {
					if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
						continue;
					}
					if (!isSignatureValid(purchase)) {
						LogD("Invalid signature on purchase. Check to make sure your public key is correct.");
						if (bDebug) {
							alert(purchase.getProducts().toString() + " signatureValid false");
						}
						continue;
					}
					mPurchaseLst.add(purchase);
					JSONObject jsonPurchase = new JSONObject();
					jsonPurchase.put("purchaseData", purchase.getOriginalJson());
					jsonPurchase.put("signature", purchase.getSignature());
					jsonPurchase.put("payment_type", "google");

					// These identifiers come from the billing flow parameters set in
					// payForProduct: uid carries the value from getUserId_2 and developerPayload
					// carries iapExtString. They are stored as a JSON string inside the object,
					// not as a nested object.
					AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
					if( identifiers != null ){
						JSONObject extInfoJson = new JSONObject();
						extInfoJson.put("uid", identifiers.getObfuscatedAccountId());
						extInfoJson.put("developerPayload",identifiers.getObfuscatedProfileId());
						jsonPurchase.put("extInfo",extInfoJson.toString());
					}else{
						if(bDebug){
							alert("AccountIdentifiers info is nul !");
						}
					}

					// singleItem is overwritten on each pass, so if several valid purchases
					// arrive, only the last is reported.
					if (singlePurchase) {
						singleItem = jsonPurchase.toString();
					} else {
						paylist.put(jsonPurchase);
					}
				}
			}
			succeedPurchase(singlePurchase ? singleItem : paylist.toString());
		} catch (Exception e) {
			LogE("parsePurchaseList Error ! ", e);
			if (bDebug) {
				alert("parsePurchaseList Error ! ");
			}
			succeedPurchase("");
		}
	}

	/**
	 * Result code 1 means failure, the same code failPurchase sends; succeedPurchase uses 0.
	 */
	private static void payResult(int result, String msg) {
		IAPResult.onPayResult(_gameActivity, result, msg);
		LogD("GooglePlay result : " + result + " msg : " + msg);
	}

	/**
	 * The network check runs on the calling thread and fails at once with code 1. The rest runs on
	 * the GL thread: it queries details for the single ID, launches the billing flow with it, and
	 * the purchase outcome later arrives in purchasesUpdatedListener. If the client is not
	 * initialised, init("") is called and no result is reported.
	 */
	public void payForProduct(final String iapId, final String iapExtString) {

		LogD("iab ===> payForProduct: " + iapId+"," +iapExtString);
		if (!networkReachable()) {
			payResult(1, "Network Unreachable");
			return;
		}
		((Cocos2dxActivity) _gameActivity).runOnGLThread(new Runnable() {
			@Override
				public void run() {
					try {
						if (!mInitSuccess) {
							init("");
							return;
						}
						if (mSupportNewApi) {
							List<QueryProductDetailsParams.Product> productLst = new ArrayList<>();

							productLst.add(QueryProductDetailsParams.Product.newBuilder()
									.setProductId(iapId)
									.setProductType(BillingClient.ProductType.INAPP)
									.build());
							QueryProductDetailsParams queryProductDetailsParams =
								QueryProductDetailsParams.newBuilder()
								.setProductList(productLst)
								.build();
							billingClient.queryProductDetailsAsync(
									queryProductDetailsParams,
									new ProductDetailsResponseListener() {
										@Override
											public void onProductDetailsResponse(BillingResult billingResult,
													QueryProductDetailsResult productDetailsResult) {
												LogD("===> onProductDetailsResponse "+billingResult.getResponseCode()+", msg => "+billingResult.getDebugMessage());
												if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
													List<ProductDetails> list = productDetailsResult.getProductDetailsList();
													ProductDetails productDetails = null;
													// The returned list is searched for the exact ID,
													// and only that entry is used to launch the flow.
													for (ProductDetails d : list){
														if(d.getProductId().equals(iapId)){
															LogD("Find Product !====> " + iapId);
															productDetails = d;
															break;
														}
													}
                                                    if( productDetails != null ){
														try {
															ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
															productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
																	.setProductDetails(productDetails)
																	.build()
																	);
															BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
																.setObfuscatedAccountId(MmogGameSdkActivity.getUserId_2())
																.setObfuscatedProfileId(iapExtString)
																.setProductDetailsParamsList(productDetailsParamsList)
																.build();
															// A non-OK launch result is only logged here; this
															// method reports nothing further for it.
															BillingResult result = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
															if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
																LogD("==iab ===> open pay view success ! iapId = " + iapId);
															} else {
																Log.e(TAG, "iab ===> Billing failed : + " + result.getDebugMessage());
															}
														} catch (Exception e) {
															LogE("======> Get something error !", e);
															LogD("====> Get something error !");
															e.printStackTrace();
														}
													}else{
														LogD("=====> can't find details ! size ==>" + iapId);
                                                        if(bDebug){
                                                            alert("找不到商品信息 ===> "+ iapId);
                                                        }
                                                        failPurchase("product not found");
                                                    }
                                                }else{
                                                    // A failed details query reports the billing debug
                                                    // message to the game as a failure.
                                                    failPurchase(billingResult.getDebugMessage());
                                                }
											}
										});
							} else {
								Log.d(TAG, "google billing Library is too low !!!");
								failPurchase("google billing Library is too low");
							}
					} catch (Exception e) {
						LogE("==iab ===> call launchBillingFlow failed !", e);
						failPurchase("Something Wrong");
					}
				}
		});

	}

	/**
	 * Runs on the UI thread and queries owned INAPP purchases, then consumes the first one whose
	 * product list contains productId; the return stops the search after that match. It does not
	 * check mInitSuccess or client readiness first.
	 */
	public void consumePurchase(final String productId) {
		_gameActivity.runOnUiThread(new Runnable() {
			@Override
				public void run() {

					try {
						// Look up the owned purchase for the product, then consume it.
						if (mSupportNewApi) {

							QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
								.setProductType(BillingClient.ProductType.INAPP)
								.build();

							billingClient.queryPurchasesAsync(
									queryPurchasesParams,
									(result,list) -> {
										if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
											Log.e(TAG, "Problem getting purchases: " + result.getDebugMessage());
											if(bDebug){
												alert("QueryPurchase ---> "+ result.getDebugMessage());
											}
										} else {
                                            for (Purchase purchase : list) {
                                                for (String sku : purchase.getProducts()) {
                                                    if (sku.equals(productId)) {
                                                        consumePurchase(purchase);
                                                        return;
                                                    }
                                                }
                                            }
                                            if (bDebug) {
                                                alert("Unable to consume purchase: " +
                                                        productId + " Sku not found.");
                                            }
										}
									    // Reached both when the query fails and when no owned
									    // purchase matches, but not after a match, since that path
									    // returns first.
									    Log.e(TAG, "Unable to consume SKU: " + productId + " Sku not found.");
								});
                        }else{
                            Log.e(TAG, "version too low to consume " + productId );
                        }
                    } catch (Exception e) {
                        LogD("Please retry in a few seconds.");
                        LogE("=iab ===> consumePurchase failed !!! ", e);
                    }
                }
        });
    }

    /**
     * Ignores a purchase already being consumed and refuses a PURCHASED one whose signature fails;
     * purchases in other states skip the signature check and are still consumed.
     */
    private void consumePurchase(Purchase purchase) {
        if (purchaseConsumptionInProcess.contains(purchase)) {
            return;
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!isSignatureValid(purchase)) {
                LogD("Invalid signature on purchase. Check to make sure " +
                        "your public key is correct.");
                if (bDebug) {
                    alert("Invalid signature on purchase. Check to make sure your public key is correct. ");
                }
                return;
            }
        }
        // Marked before the async call and unmarked in its callback whatever the outcome, so a
        // failed consumption can be retried.
        purchaseConsumptionInProcess.add(purchase);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        billingClient.consumeAsync(consumeParams,
                (result,token) -> {
                    purchaseConsumptionInProcess.remove(purchase);
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LogD("=iab ===> Consumption successful. Delivering entitlement.");
                        // Only a successful consumption removes the purchase from the set filled
                        // by processPurchaseList.
                        mPurchaseLst.remove(purchase);
                        if(bDebug){
                            alert("consume success!");
                        }
                    }else{
                        if (bDebug) {
                            alert(result.getDebugMessage());
                        }
                        Log.e(TAG, "Error while consuming: " + result.getDebugMessage());
                    }
                    Log.d(TAG, "End consumption flow.");
                });
    }


    /**
     * Receives the result of each billing flow. OK sends the purchases through processPurchaseList
     * in single mode. Every other code calls failPurchase with a message built from a fixed prefix
     * followed directly by the debug message, with no separator between them.
     */
    final PurchasesUpdatedListener purchasesUpdatedListener =
        (
         billingResult,
         purchases) -> {
         int responseCode = billingResult.getResponseCode();
         switch (responseCode) {
             case BillingClient.BillingResponseCode.OK: {
                     LogD("purchasesUpdatedListener callback success ====> ");
                     processPurchaseList(purchases, true);
                 }
                 break;
             case BillingClient.BillingResponseCode.USER_CANCELED: {
                     LogD("iab iab ===> onPurchasesUpdated: User canceled the purchase");
                     failPurchase("purchasesUpdatedListener USER_CANCELED" + billingResult.getDebugMessage());
                 }
                 break;
             case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                     LogD("iab ===> onPurchasesUpdated: The user already owns this item");
                     failPurchase("purchasesUpdatedListener ITEM_ALREADY_OWNED" + billingResult.getDebugMessage());
                 }
                 break;
             case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                     Log.e(TAG, "iab ===> onPurchasesUpdated: Developer error means that Google Play "+
                             "does not recognize the configuration. If you are just getting started, "+
                             "make sure you have configured the application correctly in the "+
                             "Google Play Console. The SKU product ID must match and the APK you "+
                             "are using must be signed with release keys."
                             );
                     failPurchase("purchasesUpdatedListener DEVELOPER_ERROR" + billingResult.getDebugMessage());
                 }
                 break;
             default:
                 Log.d(TAG, "BillingResult [" + billingResult.getResponseCode()  + "]: "
                         + billingResult.getDebugMessage());
                 failPurchase(billingResult.getDebugMessage());
         }

     };
	/**
	 * The license key in mAppKeyString must match the one Google Play signs with, or every
	 * purchase is rejected here and never reported.
	 */
	private boolean isSignatureValid(Purchase purchase) {
		return Security.verifyPurchase(mAppKeyString, purchase.getOriginalJson(), purchase.getSignature());
	}

    void succeedPurchase(String extdata) {
        IAPResult.onPayResult(_gameActivity,0, extdata);
    }

    /**
     * In debug mode the error message is also shown in a dialog before the game receives code 1.
     */
    void failPurchase(String errMsg) {
        if (bDebug) {
            alert("failPurchase ===> " + errMsg);
        }
        IAPResult.onPayResult(_gameActivity,1, errMsg);
    }

    /**
     * Posts through the static handler, so code on any thread can ask for a dialog without
     * touching UI objects itself.
     */
    void alert(String msg) {
        Message m = new Message();
        m.what = ALERT_MESSAGE;
        m.obj = msg;
        IAPGooglePlay.handler.sendMessage(m);
    }

    /**
     * Needs the constructor to have run first, since the dialog is built on mStaticContext.
     */
    static void alertByMsg(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mStaticContext);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * Only logs the call and returns false for every request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
        return false;
    }


    /**
     * The connection is ended and the client cleared only when the client reports ready; otherwise
     * the existing client is kept.
     */
    @Override
    public void onDestroy() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Resuming and pausing the activity need no billing work, so both hooks are empty.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }


}
