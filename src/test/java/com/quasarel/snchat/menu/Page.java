package com.quasarel.snchat.menu;

import static com.quasarel.snchat.TestHost.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;
import com.quasarel.snchat.TestHost;
import com.quasarel.snchat.cropimage.CropImage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The page's part for the WebView screens (Robolectric's WebView runs no page). */
class Page {
	static String url(Activity a) {
		return shadowOf(view(a)).getLastLoadedUrl();
	}

	/** The page sends quasarel://cmd. */
	static void send(Activity a, String cmd) {
		TestHost.send(view(a), cmd);
	}

	static void loaded(Activity a) {
		SnView v = view(a);
		shadowOf(v).getWebViewClient().onPageFinished(v, url(a));
	}

	/** What the page gets from app.get_val: its query and the app's values. */
	static String vals(Activity a) {
		send(a, "app.get_val");
		return url(a);
	}

	/** Builds the screen that from started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Runs the CropImage that from started for requestCode and hands its result back. */
	static void crop(Activity from, int requestCode) {
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(requestCode, r.requestCode);
		assertEquals(CropImage.class.getName(), r.intent.getComponent().getClassName());
		ShadowActivity crop = shadowOf(Robolectric.buildActivity(CropImage.class, r.intent).create().get());
		assertEquals(Activity.RESULT_OK, crop.getResultCode());
		shadowOf(from).receiveResult(r.intent, crop.getResultCode(), crop.getResultIntent());
	}

	/** A service page or API answer for the stored login. */
	static String service(String path) throws Exception {
		return TestHost.get(SnConfig.API_URL + path, TestHost.cookie());
	}
}
