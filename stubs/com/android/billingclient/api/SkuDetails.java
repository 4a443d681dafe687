/* Stand-in for Google Play Billing (com.android.billingclient.api); see BillingClient. Only a type here. */
package com.android.billingclient.api;

public class SkuDetails {
}
