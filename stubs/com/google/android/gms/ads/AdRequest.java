// Stand-in for Google Mobile Ads' AdRequest: a request for one ad; there is no network to send extras to.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	public static class Builder {
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
