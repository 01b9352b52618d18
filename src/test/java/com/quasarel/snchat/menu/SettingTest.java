/*
 * Drives the settings tab of the main tab screen under Robolectric and checks where each change
 * ends up: the preferences, the row shown in the list, the user record held by the test service,
 * or the intent that was started. Each test calls open() first, because row, click and resume all
 * use the fields it sets. Rows are found by their key, and their dialogs are answered through the
 * latest AlertDialog. settle() follows every action, because the screen's requests run on their
 * own threads and post their answers to the main looper.
 */
package com.quasarel.snchat.menu;

import static com.quasarel.snchat.TestHost.user;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quasarel.snchat.MainApplication;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;
import com.quasarel.snchat.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Set by open(): the tab host activity, its settings tab, that tab's list and the id of the
	 * user who joined for this test.
	 */
	private MainTabActivity tabs;
	private MenuSetting setting;
	private ListView lv;
	private String uid;

	/** Joins the app's request threads, then runs what they posted to the main looper. */
	static void settle() throws Exception {
		// Three rounds, because an answer run on the looper can start a further request. Each
		// round waits up to 10 s for every live thread whose class name starts with
		// SnHttpRequest's name, which also covers its nested classes, and then runs what was
		// posted.
		for (int i = 0; i < 3; i++) {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getClass().getName().startsWith(SnHttpRequest.class.getName())) t.join(10000);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Each call takes one recorded start off the application's queue and returns null once none is
	 * left, so a test reads its own intents in the order they were started.
	 */
	static Intent started() {
		return shadowOf((Application) TestHost.app()).getNextStartedActivity();
	}

	private void open() throws Exception {
		// A nanoTime suffix gives every run a new name, so earlier joins on the service can't
		// collide with this one.
		uid = TestHost.join("set" + System.nanoTime());
		tabs = TestHost.tabs();
		((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(4).performClick();
		// Clicking the fifth tab creates the settings activity under the id "tab_setting", which
		// is read back here.
		setting = (MenuSetting) tabs.getLocalActivityManager().getActivity("tab_setting");
		lv = setting.findViewById(R.id.setting_listview);
		// After the first load settles, the loop below drops every intent started while joining
		// and opening, so a later started() sees only what the test itself caused.
		settle();
		while (started() != null) ;
	}

	/**
	 * Linear search by key that returns null when no row has it; tests use the null to prove a row
	 * is hidden.
	 */
	private MenuSettingValue row(String key) {
		for (int i = 0; i < lv.getCount(); i++)
			if (key.equals(((MenuSettingValue) lv.getItemAtPosition(i)).key)) return (MenuSettingValue) lv.getItemAtPosition(i);
		return null;
	}

	private void click(String key) throws Exception {
		// The key must exist, because the search has no upper bound.
		int i = 0;
		while (!key.equals(((MenuSettingValue) lv.getItemAtPosition(i)).key)) i++;
		// A fresh row view is built from the adapter, and the position is passed as both position
		// and id, as a real tap would.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		settle();
	}

	/** Picks the entry with this label in the open chooser. */
	private static void pick(String label) throws Exception {
		// The chooser opened by the last click is the latest AlertDialog, and its items are
		// matched on their toString() text.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		while (!label.equals(d.getListView().getAdapter().getItem(i).toString())) i++;
		shadowOf(d).clickOnItem(i);
		settle();
	}

	/**
	 * which is AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE on whatever dialog opened last.
	 */
	private static void button(int which) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		settle();
	}

	private String pref(String key) {
		// Null when the key was never stored.
		return TestHost.prefs().getString(key, null);
	}

	/**
	 * Pausing and then resuming the tab's activities reruns the settings screen's resume handling
	 * and its request, and settle() lets that answer arrive.
	 */
	private void resume() throws Exception {
		tabs.getLocalActivityManager().dispatchPause(false);
		tabs.getLocalActivityManager().dispatchResume();
		settle();
	}

	@Test
	public void pickersSaveValueAndNameWithTheirChecks() throws Exception {
		open();
		// Each picker stores a code and a display name. For example, "Female" is stored as "2" and
		// "Female", and the row shows the name.
		click("search_gender");
		pick("Female");
		assertEquals("2", pref("search_gender"));
		assertEquals("Female", pref("search_gender_name"));
		assertEquals("Female", row("search_gender").title2);

		click("search_location");
		pick("Korea");
		click("search_city");
		pick("Seoul");
		assertEquals("114", pref("search_location"));
		assertEquals("Seoul", pref("search_city_name"));
		// Switching the country back to Global resets the city to "0", and the city row shows
		// "All".
		click("search_location");
		pick("Global");
		assertEquals("0", pref("search_city"));
		assertEquals("0", row("search_city").value);
		assertEquals("All", row("search_city").title2);

		// A maximum age below the chosen minimum of 70 is refused with the age-range message, so
		// the stored maximum and the row both stay "0".
		click("search_age_min");
		pick(setting.getString(R.string.case_age_70));
		click("search_age_max");
		pick(setting.getString(R.string.case_age_10e));
		assertEquals(setting.getString(R.string.setting_error_age_range), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("70", pref("search_age_min"));
		assertEquals("0", pref("search_age_max"));
		assertEquals("0", row("search_age_max").value);

		// The flag is cleared first, so the assertion below proves it was the font change that set
		// it.
		tabs.reload_tab_profile = false;
		click("font_size");
		pick("130%");
		assertEquals("130", pref("font_size"));
		// The new size is also copied into MainApplication.font_size, and all three other tabs are
		// flagged for reload.
		assertEquals("130", MainApplication.font_size);
		assertTrue(tabs.reload_tab_profile && tabs.reload_tab_chatting && tabs.reload_tab_search);
	}

	@Test
	public void switchesAreStoredAndSearchAllowReachesTheService() throws Exception {
		open();
		// Turning the switch off stores "0" and also reaches the service, whose user record shows
		// isAllow "0".
		click("config_search_allow");
		assertEquals("0", pref("config_search_allow"));
		assertEquals("0", user(uid, "isAllow"));
		click("allow_noti_chatting");
		assertEquals("0", pref("allow_noti_chatting"));
		assertEquals("0", row("allow_noti_chatting").value);

		NotificationManager nm = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
		// With system notifications off, the resumed list drops the chatting row, and the main row
		// then sends the user to the system's notification settings for this package.
		shadowOf(nm).setNotificationsEnabled(false);
		resume();
		assertNull(row("allow_noti_chatting"));
		click("allow_main_noti");
		Intent in = started();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, in.getAction());
		assertEquals(setting.getPackageName(), in.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void appUrlAnswerUpdatesOnlyWhatChanged() throws Exception {
		// One extra app is added to the service's list before the screen asks for it, so the
		// answer differs from what is stored.
		TestHost.service().apps.add(new String[]{"Other app", "https://apps.example/other"});
		try {
			open();
			assertTrue(pref("quasarel_apps").contains("Other app"));
			// The apps row is the third row from the end, and its first child shows the first
			// listed app.
			ViewGroup apps = (ViewGroup) lv.getAdapter().getView(lv.getCount() - 3, null, lv);
			assertEquals("Other app", ((TextView) apps.getChildAt(0)).getText().toString());

			// the same answer again writes nothing
			TestHost.prefs().edit().putString("config_search_allow", "stale").commit();
			resume();
			assertEquals("stale", pref("config_search_allow"));
		} finally {
			// Clearing the list in finally keeps the extra app out of any later service answer.
			TestHost.service().apps.clear();
		}
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		open();
		click("paid_item");
		// The help mail's text includes "name (uid)", so the sender can be traced. The age-auth
		// row is absent in the default locale.
		assertEquals(MenuSettingPurchase.class.getName(), started().getComponent().getClassName());
		click("ask");
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(pref("sn_name") + " (" + uid + ")"));
		assertNull(row("age_auth"));
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLinks() throws Exception {
		open();
		click("privacy_report");
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The report mail's body is the report template filled with the nickname, the user id and
		// the mail's own subject.
		assertEquals(String.format(setting.getString(R.string.setting_privacy_report_body), pref("sn_name"), uid,
				mail.getStringExtra(Intent.EXTRA_SUBJECT)), mail.getStringExtra(Intent.EXTRA_TEXT));
		click("privacy_notice");
		assertEquals(SnConfig.PRIVACY_NOTICE_URL, started().getDataString());
		click("about");
		// The about screen is built from the intent the click started. The child of its content
		// view holds two WebViews, with the terms first and the privacy policy second.
		ViewGroup about = (ViewGroup) Robolectric.buildActivity(MenuSettingAbout.class, started()).setup().get()
				.findViewById(android.R.id.content);
		about = (ViewGroup) about.getChildAt(0);
		assertEquals(SnConfig.TERMS_KO_URL, shadowOf((WebView) about.getChildAt(0)).getLastLoadedUrl());
		assertEquals(SnConfig.PRIVACY_KO_URL, shadowOf((WebView) about.getChildAt(1)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseAgeAuth() throws Exception {
		open();
		// Only in a Japanese locale does the list carry the age-auth row, and that row opens
		// MenuSettingAgeAuth.
		click("age_auth");
		assertEquals(MenuSettingAgeAuth.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void memberOutTakesTwoConfirmations() throws Exception {
		open();
		// Withdrawal asks twice. A No at the first or the second question leaves the account and
		// the stored user_id untouched.
		click("member_out");
		button(AlertDialog.BUTTON_NEGATIVE);
		click("member_out");
		button(AlertDialog.BUTTON_POSITIVE);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(uid, pref("user_id"));
		assertNotNull(user(uid, "id"));

		// Two Yes answers delete the user on the service and empty the preferences. The tab screen
		// closes only after the Yes on the notice that follows.
		click("member_out");
		button(AlertDialog.BUTTON_POSITIVE);
		button(AlertDialog.BUTTON_POSITIVE);
		assertNull(user(uid, "id"));
		assertTrue(TestHost.prefs().getAll().isEmpty());
		assertFalse(tabs.isFinishing());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(tabs.isFinishing());
	}
}
