package com.quasarel.snchat;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.LinearLayout;

/**
 * Base of the main tabs: the background check for the tabs and their screens, and
 * ad_main_layout, the layout that holds the banner while the tabs are up.
 */
@SuppressWarnings("deprecation")
public class CommonTabActivity extends TabActivity {
	public LinearLayout ad_main_layout;

	@Override
	protected void onResume() {
		super.onResume();
		if (CheckBackground.resumed()) {
			onForeground();
		}
		CommonActivity.moveAd(ad_main_layout);
	}

	@Override
	protected void onPause() {
		CheckBackground.paused();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		CheckBackground.stopped(this);
	}

	/** The tab screen shown gets its onForeground, which connects; without one the app does it. */
	protected void onForeground() {
		Activity current = getCurrentActivity();
		if (current instanceof CommonActivity) {
			((CommonActivity) current).onForeground();
		} else {
			((MainApplication) getApplication()).onForeground();
		}
	}
}
