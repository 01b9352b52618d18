// Stand-in for Play Billing 4's BillingClient: a store that answers unpaid (no purchases; every purchase flow ends cancelled).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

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

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		/**
		 * Builds without a listener or enablePendingPurchases, where Play Billing 4 throws.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		// Always reports OK without binding any service, and never calls
		// onBillingServiceDisconnected.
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
		main.post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>()));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		// Shows no purchase screen: returns USER_CANCELED, or ITEM_UNAVAILABLE without sku
		// details, where Play Billing returns OK once its flow opens.
		final BillingResult result = new BillingResult(params.getSkuDetails() == null ? BillingResponseCode.ITEM_UNAVAILABLE : BillingResponseCode.USER_CANCELED);
		main.post(() -> {
			if (listener != null) {
				listener.onPurchasesUpdated(result, null);
			}
		});
		return result;
	}

	/** This store owns nothing to acknowledge. */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
		main.post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED)));
	}

	/** This store owns nothing to consume. */
	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
		main.post(() -> l.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
	}
}
