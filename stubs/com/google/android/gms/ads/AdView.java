// Stand-in for Google Mobile Ads' banner: a grey 50dp bar that reads "AD" once loaded, with no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener listener;
	private boolean paused;
	private boolean destroyed;
	private boolean loadPending;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.GRAY);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setHeight((int) (50 * getResources().getDisplayMetrics().density + 0.5f));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** The load completes on the main looper; a paused banner delivers it on resume. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loadPending = true;
			deliverLoad();
		});
	}

	private void deliverLoad() {
		if (destroyed || paused || !loadPending) {
			return;
		}
		loadPending = false;
		setText("AD");
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		deliverLoad();
	}

	public void destroy() {
		destroyed = true;
		listener = null;
		setText("");
	}
}
