/* Stand-in for Google Play Billing (com.android.billingclient.api); see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	final String obfuscatedAccountId;
	final String obfuscatedProfileId;
	final List<ProductDetailsParams> productDetailsParamsList;

	private BillingFlowParams(Builder builder) {
		obfuscatedAccountId = builder.obfuscatedAccountId;
		obfuscatedProfileId = builder.obfuscatedProfileId;
		productDetailsParamsList = builder.productDetailsParamsList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String obfuscatedAccountId;
		private String obfuscatedProfileId;
		private List<ProductDetailsParams> productDetailsParamsList;

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			this.obfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
			this.obfuscatedProfileId = obfuscatedProfileId;
			return this;
		}

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
			this.productDetailsParamsList = productDetailsParamsList;
			return this;
		}

		/**
		 * Nothing is checked here; Play's builder rejects an order with no product details.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(this);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails productDetails;

		private ProductDetailsParams(ProductDetails productDetails) {
			this.productDetails = productDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails productDetails;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams(productDetails);
			}
		}
	}
}
