// Stand-in for Google Mobile Ads' AdListener: told when an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {

	public abstract void onAdLoaded();
}
