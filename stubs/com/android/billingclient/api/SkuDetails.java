// Stand-in for Play Billing's SkuDetails: a product the store sells; this store lists no prices.
package com.android.billingclient.api;

public class SkuDetails {

	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return "-";
	}
}
