/*
 * Tests two native sign-in screens. The SigninConfirm test covers the over-14 button, which names
 * every agreement still unchecked in one message and returns RESULT_OK only once both boxes are
 * checked, and the under-14 button, which stores is_under_14 and closes. The second test follows a
 * login site: SigninFirst opens SigninWebView on the service's Facebook URL, and the redirect the
 * test service sends back is played into the WebViewClient, which ends with result 101 and stores
 * sn_type and a token. SigninFirst then picks the next screen by sn_type.
 */
package com.quasarel.snchat.signin;

import static com.quasarel.snchat.signin.SignupTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.TestHost;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OlderSigninTest {
	@Test
	public void confirmShowsTheTermsAndNeedsBothBoxes() {
		SigninConfirm confirm = Robolectric.buildActivity(SigninConfirm.class).setup().get();
		assertTrue(((TextView) confirm.findViewById(R.id.text1)).getText().toString().startsWith("Terms of Use"));
		// The unchecked names are joined with ", " in the order terms then privacy. With nothing
		// checked the message names both, and with box 1 checked it names only the privacy one.
		String use = confirm.getString(R.string.agreement_use), info = confirm.getString(R.string.agreement_info);

		confirm.findViewById(R.id.btn_over_14).performClick();
		assertEquals(String.format(confirm.getString(R.string.agreement_must), use + ", " + info), latestMessage());
		((CheckBox) confirm.findViewById(R.id.checkBox1)).setChecked(true);
		confirm.findViewById(R.id.btn_over_14).performClick();
		assertEquals(String.format(confirm.getString(R.string.agreement_must), info), latestMessage());
		((CheckBox) confirm.findViewById(R.id.checkBox2)).setChecked(true);
		confirm.findViewById(R.id.btn_over_14).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		assertTrue(confirm.isFinishing());

		SigninConfirm young = Robolectric.buildActivity(SigninConfirm.class).setup().get();
		young.findViewById(R.id.btn_under_14).performClick();
		assertEquals("1", TestHost.prefs().getString("is_under_14", ""));
		assertTrue(young.isFinishing());
	}

	@Test
	public void aLoginSiteEndsInResult101AndTheSignUpGoesOn() throws Exception {
		TestHost.service();
		SigninFirst first = Robolectric.buildActivity(SigninFirst.class).setup().get();
		// SigninFirst fetches its defaults from the service, so the test waits until
		// search_location has been stored.
		TestHost.idleUntil(() -> TestHost.prefs().contains("search_location"));
		assertEquals("2", TestHost.prefs().getString("search_location", ""));

		first.findViewById(R.id.signin_facebook).performClick();
		Intent login = shadowOf(first).getNextStartedActivity();
		String url = login.getStringExtra("url");
		// The URL is passed as the assertion message, so a failure shows what was actually built.
		assertTrue(url, url.startsWith(SnConfig.API_URL + SnConfig.SIGN_FACEBOOK + "?m=" + SnConfig.AGENT_TYPE + "&c="));
		SigninWebView site = Robolectric.buildActivity(SigninWebView.class, login).setup().get();
		WebView web = (WebView) ((ViewGroup) site.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// A real request to the test service with a unique sn_id. Redirects are turned off, so the
		// Location header gives the URL the login would end on.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&sn_id=fb" + System.nanoTime()).openConnection();
		c.setInstanceFollowRedirects(false);
		String done = c.getHeaderField("Location");
		// Handing that URL to the WebViewClient plays the redirect as if the page had navigated
		// there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
		assertEquals(101, shadowOf(site).getResultCode());
		assertEquals("1", TestHost.prefs().getString("sn_type", ""));
		// The token in the redirect is the one now stored, and sn_type "1" is stored too.
		assertTrue(done.contains("token=" + TestHost.prefs().getString("token", "-")));

		// With the stored sn_type of "1", result 101 goes on to SigninFirstPlus. With sn_type "9"
		// it goes to SelectLike in signin mode.
		shadowOf(first).receiveResult(login, 101, null);
		assertEquals(SigninFirstPlus.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		TestHost.prefs().edit().putString("sn_type", "9").commit();
		shadowOf(first).receiveResult(login, 101, null);
		Intent like = shadowOf(first).getNextStartedActivity();
		assertEquals(SelectLike.class.getName(), like.getComponent().getClassName());
		assertEquals("signin", like.getStringExtra("mode"));
	}
}
