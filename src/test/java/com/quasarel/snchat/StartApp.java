package com.quasarel.snchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the host's part. Starts the chat service stand-in, launches the
 * app as the launcher does and prints the screen it opened. Not run by `mvn test` (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestHost.service();
		System.out.println("Chat service stand-in at " + SnConfig.API_URL + ", messages at " + SnConfig.MSG_URL + ":" + SnConfig.MSG_PORT);
		Activity launcher = Robolectric.buildActivity(SnchatActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = TestHost.find(screen.getWindow().getDecorView(), WebView.class);
		System.out.println("Opened: " + screen.getClass().getSimpleName() + (web == null ? "" : ", showing " + shadowOf(web).getLastLoadedUrl()));
	}
}
