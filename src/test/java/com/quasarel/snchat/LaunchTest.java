package com.quasarel.snchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quasarel.snchat.signin.SigninFirstAgree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private String launch() {
		Activity launcher = Robolectric.buildActivity(SnchatActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void newUserGetsTheAgreementAndAStoredUserTheTabs() throws Exception {
		assertEquals(SigninFirstAgree.class.getName(), launch());

		TestHost.prefs().edit().putString("user_id", "7").commit();
		assertEquals(MainTabActivity.class.getName(), launch());
	}
}
