// Stand-in for Google Mobile Ads' full-screen interstitial: loads on the main looper with no network; showing uses it up.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener listener;
	private boolean loading;
	private boolean loaded;

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (loading) {
			return;
		}
		loading = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			loading = false;
			loaded = true;
			if (listener != null) {
				listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
	}
}
