// Stand-in for Google Mobile Ads' rewarded video: loads on the main looper with no network; show() plays it through and grants one reward.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

	private RewardedVideoAdListener listener;
	private boolean loaded;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	/** An empty ad unit id fails the load, as an invalid request. */
	public void loadAd(final String adUnitId, AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			boolean valid = adUnitId != null && adUnitId.length() > 0;
			loaded = valid;
			if (listener == null) {
				return;
			}
			if (valid) {
				listener.onRewardedVideoAdLoaded();
			} else {
				listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Drops the listener and any loaded video. */
	public void destroy(Context context) {
		listener = null;
		loaded = false;
	}

	/** Opens and starts the video now; it completes, rewards and closes on the main looper. */
	public void show() {
		if (!loaded || listener == null) {
			return;
		}
		loaded = false;
		final RewardedVideoAdListener l = listener;
		l.onRewardedVideoAdOpened();
		l.onRewardedVideoStarted();
		new Handler(Looper.getMainLooper()).post(() -> {
			l.onRewardedVideoCompleted();
			l.onRewarded(new RewardItem("reward", 1));
			l.onRewardedVideoAdClosed();
		});
	}
}
