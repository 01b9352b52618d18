/*
 * Checks which screen the launcher activity opens. A new user gets the agreement, a stored user_id
 * gets the tabs, and the "ko" locale qualifier gets SigninAuth. It also checks that the push token
 * is saved as device_token.
 */
package com.quasarel.snchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quasarel.snchat.signin.SigninAuth;
import com.quasarel.snchat.signin.SigninFirstAgree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private String launch() {
		Activity launcher = Robolectric.buildActivity(SnchatActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// Only the first activity the launcher starts is examined.
		return next.getComponent().getClassName();
	}

	@Test
	public void newUserGetsTheAgreementAndAStoredUserTheTabs() throws Exception {
		// The token is reset in finally, so later tests see no token even if the assertion fails.
		FirebaseInstanceId.setToken("push-1");
		try {
			assertEquals(SigninFirstAgree.class.getName(), launch());
		} finally {
			FirebaseInstanceId.setToken(null);
		}
		assertEquals("push-1", TestHost.prefs().getString("device_token", ""));

		// Storing only user_id is enough for the next launch to open the tabs.
		TestHost.prefs().edit().putString("user_id", "7").commit();
		assertEquals(MainTabActivity.class.getName(), launch());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanNewUserGetsTheIntro() {
		assertEquals(SigninAuth.class.getName(), launch());
	}
}
