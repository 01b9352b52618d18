package com.quasarel.snchat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the app's screens. With active_check (the default) a screen takes part in the
 * background check itself; a tab's screen sets it false, as its tab host does that for it.
 * ad_main_layout, when set, takes the main tabs' banner while this screen is up.
 */
public class CommonActivity extends Activity {
	public boolean active_check = true;
	public LinearLayout ad_main_layout;

	@Override
	protected void onResume() {
		super.onResume();
		if (active_check && CheckBackground.resumed()) {
			onForeground();
		}
		moveAd(ad_main_layout);
	}

	@Override
	protected void onPause() {
		if (active_check) {
			CheckBackground.paused();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (active_check) {
			CheckBackground.stopped(this);
		}
	}

	/** The app came back to the foreground with this screen up. */
	protected void onForeground() {
		((MainApplication) getApplication()).onForeground();
	}

	/** Closes this screen on the app's own account, so its pause is not taken for the background. */
	public void manualFinish() {
		CheckBackground.willBackground = false;
		finish();
	}

	/** Moves the banner of the main tabs to the top of target, from the screen that showed it before. */
	static void moveAd(LinearLayout target) {
		if (target == null || MainTabActivity.curActivity == null || MainTabActivity.curActivity.adView == null) {
			return;
		}
		View ad = MainTabActivity.curActivity.adView.main_layout;
		ViewGroup from = (ViewGroup) ad.getParent();
		if (from != null && from != target) {
			from.removeView(ad);
			target.addView(ad, 0);
		}
	}
}
