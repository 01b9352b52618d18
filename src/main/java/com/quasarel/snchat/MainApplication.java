package com.quasarel.snchat;

import android.app.Application;
import android.preference.PreferenceManager;

/**
 * The app: whether it is in the foreground (the message socket runs only then), the font size
 * picked in the settings, and what it does when it goes to and comes back from the background.
 */
public class MainApplication extends Application {
	public static boolean isForeground = false;
	/** Text size in percent of the normal size, as stored under "font_size". */
	public static String font_size = "100";

	@Override
	public void onCreate() {
		super.onCreate();
		font_size = PreferenceManager.getDefaultSharedPreferences(this).getString("font_size", "100");
	}

	/** The socket closes, and the tabs' banner restarts when it is seen again. */
	public void onBackground() {
		isForeground = false;
		CheckBackground.toBackground();
		MainTabActivity tab = MainTabActivity.curActivity;
		if (tab != null) {
			tab.closeConnection();
			if (tab.adView != null) {
				((SnAdViewMain) tab.adView.main_layout).isBackground = true;
			}
		}
	}

	/** Back in the foreground, or the main tabs came up: the socket connects. */
	public void onForeground() {
		isForeground = true;
		if (MainTabActivity.curActivity != null) {
			MainTabActivity.curActivity.initConnection();
		}
	}
}
