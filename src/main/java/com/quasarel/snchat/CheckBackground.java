package com.quasarel.snchat;

import android.app.Activity;

/**
 * Tells a trip to the background (home key, another app, screen off) from a move between the
 * app's own screens: a screen's pause arms the check, the next screen's resume disarms it, and a
 * stop that still finds it armed means no screen of the app came up. willBackground false skips
 * the check for the next pause, for a screen that the app closes itself.
 */
public class CheckBackground {
	public static boolean willBackground = true;
	private static boolean pending = false;
	private static boolean inBackground = true;

	/** The main tabs start: their first resume counts as coming to the foreground. */
	public static void initCheckBackground() {
		willBackground = true;
		pending = false;
		inBackground = true;
	}

	/** Returns true when this resume brings the app back to the foreground. */
	static boolean resumed() {
		willBackground = true;
		pending = false;
		boolean back = inBackground;
		inBackground = false;
		return back;
	}

	static void paused() {
		pending = willBackground;
		willBackground = true;
	}

	static void stopped(Activity activity) {
		if (pending) {
			((MainApplication) activity.getApplication()).onBackground();
		}
	}

	static void toBackground() {
		pending = false;
		inBackground = true;
	}
}
