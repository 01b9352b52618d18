package com.quasarel.snchat;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's ads: an interstitial, and in the main tabs a banner inside main_layout (an SnAdViewMain)
 * at the top of the tab layout, unless ads were paid away. The banner stays hidden until it has loaded. Interstitials load only
 * while SnConfig.INTERSTITIAL_AD is "1".
 */
public class SnAdView {

	public LinearLayout main_layout;

	private AdView bannerView;
	private InterstitialAd interstitial;
	private boolean showOnLoad;

	public SnAdView(Context context) {
		main_layout = new SnAdViewMain(context);
		main_layout.setOrientation(LinearLayout.VERTICAL);

		interstitial = new InterstitialAd();
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (showOnLoad) {
					displayInterstitial();
				}
			}
		});
	}

	public SnAdView(Context context, LinearLayout tablayout) {
		this(context);

		// No banner for a user who bought the ad removal (the purchase reopens the tabs).
		String paid_no_ad = PreferenceManager.getDefaultSharedPreferences(context).getString("paid_no_ad", "0");
		if (paid_no_ad.equalsIgnoreCase("1") || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
			return;
		}
		bannerView = new AdView(context);
		bannerView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				main_layout.setVisibility(View.VISIBLE);
			}
		});
		main_layout.setVisibility(View.GONE);
		main_layout.addView(bannerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tablayout.addView(main_layout, 0);

		startAd();
	}

	/** (Re)loads the banner; SnAdViewMain calls it when the tabs come back from the background. */
	public void startAd() {
		if (bannerView != null) {
			bannerView.loadAd(new AdRequest.Builder().build());
		}
	}

	public void adPause() {
		if (bannerView != null) {
			bannerView.pause();
		}
	}

	public void adResume() {
		if (bannerView != null) {
			bannerView.resume();
		}
	}

	public void adDestroy() {
		showOnLoad = false;
		if (bannerView != null) {
			bannerView.destroy();
			ViewGroup parent = (ViewGroup) main_layout.getParent();
			if (parent != null) {
				parent.removeView(main_layout);
			}
		}
	}

	public void loadInterstitial() {
		if ("1".equalsIgnoreCase(SnConfig.INTERSTITIAL_AD) && !interstitial.isLoaded()) {
			interstitial.loadAd(new AdRequest.Builder().build());
		}
	}

	public boolean isLoadedInterstitial() {
		return interstitial.isLoaded();
	}

	/** Shows the interstitial if one is loaded now; otherwise nothing happens. */
	public void displayInterstitial() {
		showOnLoad = false;
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	/** Shows the interstitial now if loaded, else loads one and shows it once it arrives. */
	public void showInterstitial() {
		if (interstitial.isLoaded()) {
			displayInterstitial();
		} else {
			showOnLoad = true;
			loadInterstitial();
		}
	}
}
