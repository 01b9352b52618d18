// Stand-in for Play Billing 4's BillingClient: a store that answers unpaid (no purchases; every purchase flow ends cancelled).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	/**
	 * Purchases the store holds. Always null in the app; only test code sets it. A purchase flow for a
	 * sku listed here succeeds (or reports the item owned once acknowledged), and consuming removes it.
	 */
	public static List<Purchase> testPurchases;

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchases;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			pendingPurchases = true;
			return this;
		}

		public BillingClient build() {
			if (listener == null || !pendingPurchases) {
				throw new IllegalArgumentException("A purchases listener and pending purchases are required");
			}
			return new BillingClient(listener);
		}
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	/** No purchase updates are delivered after this. */
	public void endConnection() {
		listener = null;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		if (SkuType.INAPP.equals(params.getSkuType())) {
			for (String sku : params.getSkusList()) {
				details.add(new SkuDetails(sku));
			}
		}
		main.post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener l) {
		final List<Purchase> owned = testPurchases == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(testPurchases);
		main.post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		SkuDetails details = params.getSkuDetails();
		Purchase purchase = details == null ? null : find(details.getSku(), null);
		int code;
		if (details == null) {
			code = BillingResponseCode.ITEM_UNAVAILABLE;
		} else if (purchase == null) {
			code = BillingResponseCode.USER_CANCELED;
		} else if (purchase.isAcknowledged()) {
			code = BillingResponseCode.ITEM_ALREADY_OWNED;
		} else {
			code = BillingResponseCode.OK;
		}
		final BillingResult result = new BillingResult(code);
		final List<Purchase> bought = code == BillingResponseCode.OK ? Collections.singletonList(purchase) : null;
		main.post(() -> {
			if (listener != null) {
				listener.onPurchasesUpdated(result, bought);
			}
		});
		return result;
	}

	/** Marks the purchase with this token acknowledged; a token the store doesn't hold is ITEM_NOT_OWNED. */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
		Purchase purchase = find(null, params.getPurchaseToken());
		if (purchase != null) {
			purchase.acknowledged = true;
		}
		final BillingResult result = new BillingResult(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
		main.post(() -> l.onAcknowledgePurchaseResponse(result));
	}

	/** Removes the purchase with this token from the store; a token the store doesn't hold is ITEM_NOT_OWNED. */
	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener l) {
		final String token = params.getPurchaseToken();
		Purchase purchase = find(null, token);
		if (purchase != null) {
			List<Purchase> left = new ArrayList<Purchase>(testPurchases);
			left.remove(purchase);
			testPurchases = left;
		}
		final BillingResult result = new BillingResult(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
		main.post(() -> l.onConsumeResponse(result, token));
	}

	private static Purchase find(String sku, String token) {
		if (testPurchases != null) {
			for (Purchase p : testPurchases) {
				if ((sku != null && p.getSkus().contains(sku)) || (token != null && token.equals(p.getPurchaseToken()))) {
					return p;
				}
			}
		}
		return null;
	}
}
