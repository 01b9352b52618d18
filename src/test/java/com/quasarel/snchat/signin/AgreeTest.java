/*
 * Tests the agreement step of sign-up, playing the page's commands with the SignupTest helpers.
 * Which screen comes next depends on whether the permissions are granted, on the locale and on the
 * under-14 answer. goNext sends the over-14 command and returns the class the agreement started,
 * and grant gives the three permissions the screen checks.
 */
package com.quasarel.snchat.signin;

import static com.quasarel.snchat.signin.SignupTest.latestMessage;
import static com.quasarel.snchat.signin.SignupTest.loaded;
import static com.quasarel.snchat.signin.SignupTest.ok;
import static com.quasarel.snchat.signin.SignupTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.TestHost;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AgreeTest {
	/**
	 * The next screen starts only after the command's work finishes, so this waits for it, checks
	 * that the agreement closed and takes the started intent.
	 */
	static String goNext(SigninFirstAgree agree) throws Exception {
		page(agree, "signin.first_agree_go?is_under_14=0");
		ShadowActivity s = shadowOf(agree);
		TestHost.idleUntil(() -> s.peekNextStartedActivity() != null);
		assertTrue(agree.isFinishing());
		return s.getNextStartedActivity().getComponent().getClassName();
	}

	static void grant() {
		// Granted on the application, so every screen built afterwards sees them.
		shadowOf((Application) TestHost.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void nextGoesByTheRemoteCountryOnceThePermissionsAreGranted() throws Exception {
		TestHost.service();
		SigninFirstAgree agree = Robolectric.buildActivity(SigninFirstAgree.class).setup().get();
		// In the default English setup the EN page loads and the screen asks for permissions right
		// away.
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_EN, loaded(agree));
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(agree).getNextStartedActivity().getAction());

		// Going on without the permissions shows permission_require, and OK sends the user to the
		// app's details settings.
		page(agree, "signin.first_agree_go?is_under_14=0");
		assertEquals(agree.getString(R.string.permission_require), latestMessage());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(agree).getNextStartedActivity().getAction());

		grant();
		assertEquals(SigninFirstPlus.class.getName(), goNext(agree));

		// The default locale is switched to Korea and restored in finally, so later tests don't
		// inherit it. With Korea, the same command leads to phone auth instead of SigninFirstPlus.
		Locale was = Locale.getDefault();
		Locale.setDefault(Locale.KOREA);
		try {
			SigninFirstAgree kr = Robolectric.buildActivity(SigninFirstAgree.class).setup().get();
			assertEquals(SigninPhoneAuth.class.getName(), goNext(kr));
		} finally {
			Locale.setDefault(was);
		}
	}

	@Test
	public void underFourteenIsBlockedAndTheDetailAndConsentPagesOpen() throws Exception {
		grant();
		SigninFirstAgree agree = Robolectric.buildActivity(SigninFirstAgree.class).setup().get();
		// The detail command passes its mode, "privacy", as an extra, and the detail screen built
		// from that intent loads the detail page.
		page(agree, "signin.first_agree_detail?mode=privacy");
		Intent detail = shadowOf(agree).getNextStartedActivity();
		assertEquals("privacy", detail.getStringExtra("mode"));
		SigninFirstAgreeDetail shown = Robolectric.buildActivity(SigninFirstAgreeDetail.class, detail).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_DETAIL, loaded(shown));

		TestHost.service();
		SigninFirstAgree14 consent = Robolectric.buildActivity(SigninFirstAgree14.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_14, loaded(consent));
		// The guardian-consent command closes the consent screen, and SigninFirstPlus is the next
		// screen started.
		page(consent, "signin.first_agree_go_14");
		assertTrue(consent.isFinishing());
		TestHost.idleUntil(() -> shadowOf(agree).peekNextStartedActivity() != null);
		assertEquals(SigninFirstPlus.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());

		SigninFirstAgree again = Robolectric.buildActivity(SigninFirstAgree.class).setup().get();
		// A yes to under 14 stores is_under_14 = "1" and shows deny_under_14. OK then closes the
		// screen without starting anything.
		page(again, "signin.first_agree_go?is_under_14=1");
		assertEquals("1", TestHost.prefs().getString("is_under_14", ""));
		assertEquals(again.getString(R.string.deny_under_14), latestMessage());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(again.isFinishing());
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanIntroLeadsToTheAgreementAndStraightToPhoneAuth() throws Exception {
		// Under the ko qualifier, the intro's go_next opens the agreement and closes itself. The
		// agreement loads the KO page and, with permissions granted, goes straight to phone auth.
		SigninAuth intro = Robolectric.buildActivity(SigninAuth.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_AUTH, loaded(intro));
		page(intro, "signin.go_next");
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(SigninFirstAgree.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());

		grant();
		SigninFirstAgree agree = Robolectric.buildActivity(SigninFirstAgree.class, next).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_KO, loaded(agree));
		assertEquals(SigninPhoneAuth.class.getName(), goNext(agree));
	}
}
