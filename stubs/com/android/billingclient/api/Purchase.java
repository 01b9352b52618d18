// Stand-in for Play Billing's Purchase: one bought sku, known by its purchase token.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {

	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final ArrayList<String> skus = new ArrayList<String>();
	private final String purchaseToken;
	private final int purchaseState;
	private final boolean acknowledged;

	/**
	 * Play Billing builds a Purchase from JSON and a signature, not these fields.
	 */
	public Purchase(String sku, String purchaseToken, int purchaseState, boolean acknowledged) {
		skus.add(sku);
		this.purchaseToken = purchaseToken;
		this.purchaseState = purchaseState;
		this.acknowledged = acknowledged;
	}

	public ArrayList<String> getSkus() {
		return skus;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
