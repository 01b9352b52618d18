/*
 * Robolectric tests of MainTabActivity. They cover the tab setup and the defaults it writes,
 * reloading on a repeat tap, switching to a stored tab, and badge counts and session loss from the
 * notification check. They also cover how set-device answers update the age preferences, the
 * review prompt at the hundredth use and its reward, and the exit dialog. Each test joins a fresh
 * user through TestHost, so service requests carry that user's cookie.
 */
package com.quasarel.snchat;

import static com.quasarel.snchat.TestHost.cookie;
import static com.quasarel.snchat.TestHost.find;
import static com.quasarel.snchat.TestHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.quasarel.snchat.menu.MenuChatting;

import java.time.Year;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
	/**
	 * Returns the message of the newest alert dialog, or null when none has been shown.
	 */
	private static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void tabsComeUpWithIconsCookiesSearchDefaultsDeviceAgeAndChannel() throws Exception {
		TestHost.join("tabs" + System.nanoTime());
		prefs().edit().putString("search_gender", "2").commit();
		MainTabActivity tabs = TestHost.tabs();
		TabHost host = tabs.findViewById(android.R.id.tabhost);
		TabWidget widget = host.getTabWidget();
		// There are five tabs with the first tab view hidden. The talk tab starts selected with
		// the selected icon; the chat tab uses the plain icon.
		assertEquals(5, widget.getTabCount());
		assertEquals(View.GONE, widget.getChildTabViewAt(0).getVisibility());
		assertEquals("tab_talk", host.getCurrentTabTag());
		assertEquals(R.drawable.menu1_select, shadowOf(tabs.menutab1.icon.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.menu3, shadowOf(tabs.menutab3.icon.getDrawable()).getCreatedFromResId());
		// The session cookie is set for the API domain.
		assertEquals(cookie(), CookieManager.getInstance().getCookie(SnConfig.API_DOMAIN));
		// A search_gender saved beforehand is kept, while missing search and notification settings
		// get their defaults.
		assertEquals("2", prefs().getString("search_gender", ""));
		assertEquals("0", prefs().getString("search_age_min", ""));
		assertEquals("0", prefs().getString("search_city", ""));
		assertEquals("1", prefs().getString("allow_noti_reply_from_talk", ""));
		// The expected birth_age is the current year minus 1990; the test waits because it is
		// saved later.
		String age = "" + (Year.now().getValue() - 1990);
		TestHost.idleUntil(() -> age.equals(prefs().getString("birth_age", "")));

		assertNotNull(tabs.getSystemService(NotificationManager.class).getNotificationChannel("main_noti"));
		// The channel flag is "1" after the first start. Once set to "0", a second start leaves it
		// at "0".
		assertEquals("1", prefs().getString("noti_channel", ""));
		prefs().edit().putString("noti_channel", "0").commit();
		TestHost.tabs();
		assertEquals("0", prefs().getString("noti_channel", ""));
	}

	@Test
	public void retapReloadsAndAStoredTabSwitchesOnce() throws Exception {
		TestHost.join("retap" + System.nanoTime());
		ActivityController<MainTabActivity> run = TestHost.tabsRun();
		MainTabActivity tabs = run.get();
		TabHost host = tabs.findViewById(android.R.id.tabhost);
		View chatting = host.findViewWithTag("tab_chatting");
		chatting.performClick();
		SnView page = find(MenuChatting.curActivity.main_layout, SnView.class);
		// A second tap on the selected chat tab replaces its page view with a new one.
		chatting.performClick();
		assertNotSame(page, find(MenuChatting.curActivity.main_layout, SnView.class));

		// A stored cur_tab and cur_room_id are applied on the next resume and then cleared to "",
		// so a later resume after tapping chatting stays on chatting.
		prefs().edit().putString("cur_tab", "tab_talk").putString("cur_room_id", "3_7").commit();
		run.pause().resume();
		assertEquals("tab_talk", host.getCurrentTabTag());
		// The selected talk tab's label takes the colour 0xFF3366FF.
		assertEquals(0xFF3366FF, tabs.menutab1.menu_text.getCurrentTextColor());
		assertEquals("", prefs().getString("cur_tab", "x"));
		assertEquals("", prefs().getString("cur_room_id", "x"));
		chatting.performClick();
		run.pause().resume();
		assertEquals("tab_chatting", host.getCurrentTabTag());
	}

	@Test
	public void badgesFollowTheCountsAndNoSessionLogsOut() throws Exception {
		TestHost.join("sender" + System.nanoTime());
		// The sender's cookie and user_id are kept before a second user joins as the reader.
		String sender = cookie(), other = prefs().getString("user_id", "");
		TestHost.join("reader" + System.nanoTime());
		// The reader opens a chat with the sender, and the room id is read from the answer; for
		// example "room_id=12_34" gives "12_34".
		Matcher m = Pattern.compile("room_id=(\\d+_\\d+)").matcher(
				TestHost.get(SnConfig.API_URL + "/www/menu_chatting/request.php?target_id=" + other, cookie()));
		assertTrue(m.find());
		TestHost.get(SnConfig.API_URL + SnConfig.URL_INSERT_MSG + "?msg=hi&room_id=" + m.group(1), sender);
		MainTabActivity tabs = TestHost.tabs();
		View badge = tabs.menutab3.txtCount;
		// One unread message shows "1" on the chat badge. Once the reader opens the room, the next
		// check hides the badge.
		tabs.alert_noti();
		TestHost.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", tabs.menutab3.txtCount.getText().toString());
		TestHost.get(SnConfig.API_URL + "/www/menu_chatting/room.php?room_id=" + m.group(1), cookie());
		tabs.alert_noti();
		TestHost.idleUntil(() -> badge.getVisibility() == View.INVISIBLE);

		// setCount shows the badge for "12" and hides it for "" and for "0".
		tabs.menutab1.setCount("12");
		assertEquals(View.VISIBLE, tabs.menutab1.txtCount.getVisibility());
		tabs.menutab1.setCount("");
		assertEquals(View.INVISIBLE, tabs.menutab1.txtCount.getVisibility());
		tabs.menutab1.setCount("12");
		tabs.menutab1.setCount("0");
		assertEquals(View.INVISIBLE, tabs.menutab1.txtCount.getVisibility());

		// A stale token makes the next check log out: user_id is removed and the no_session dialog
		// appears.
		prefs().edit().putString("token", "stale").commit();
		tabs.alert_noti();
		TestHost.idleUntil(() -> !prefs().contains("user_id"));
		assertEquals(tabs.getString(R.string.no_session), dialog());
	}

	/**
	 * Delivers a JSON answer straight to the handler on the calling thread, without the looper.
	 */
	private static void answer(Handler handler, String json) {
		Message msg = Message.obtain();
		msg.obj = json;
		handler.handleMessage(msg);
	}

	@Test
	public void setDeviceAnswerIsSavedByItsRules() throws Exception {
		TestHost.join("device" + System.nanoTime());
		MainTabActivity tabs = TestHost.tabs();
		TestHost.idleUntil(() -> prefs().contains("birth_age"));
		// The private set_device_complete handler is read from the tabs so answers can be fed to
		// it directly.
		Handler handler = (Handler) TestHost.field(tabs, "set_device_complete");
		prefs().edit().putString("birth_age", "30").putString("search_age_min", "25").putString("search_age_max", "40").commit();

		// result_msg is shown as a dialog. A result code of "500", or a birth_age of "0", leaves
		// birth_age at the "30" written beforehand.
		answer(handler, "{\"result_code\":\"200\",\"result_msg\":\"Please update\",\"birth_age\":\"20\"}");
		assertEquals("Please update", dialog());
		answer(handler, "{\"result_code\":\"500\",\"birth_age\":\"20\"}");
		answer(handler, "{\"result_code\":\"200\",\"birth_age\":\"0\",\"force_search_age_min\":\"0\",\"force_search_age_max\":\"\"}");
		assertEquals("30", prefs().getString("birth_age", ""));

		// birth_age "16" alone replaces birth_age and keeps the search range.
		answer(handler, "{\"result_code\":\"200\",\"birth_age\":\"16\"}");
		assertEquals("16", prefs().getString("birth_age", ""));
		assertEquals("25", prefs().getString("search_age_min", ""));
		// Adding force_search_age_max "19" stores it, resets the search range to 0 and 0, and
		// names the maximum with case_total.
		answer(handler, "{\"result_code\":\"200\",\"birth_age\":\"16\",\"force_search_age_max\":\"19\"}");
		assertEquals("19", prefs().getString("force_search_age_max", ""));
		assertEquals("0", prefs().getString("search_age_min", ""));
		assertEquals("0", prefs().getString("search_age_max", ""));
		assertEquals(tabs.getString(R.string.case_total), prefs().getString("search_age_max_name", ""));
	}

	@Test
	public void hundredthUseAsksForAReviewAndTheEventStarIsClaimed() throws Exception {
		TestHost.join("review" + System.nanoTime());
		// Starting with use_count 98, the start and one resume reach 100. The first start shows no
		// dialog; the resume shows the review request.
		prefs().edit().putInt("use_count", 98).putString("is_alert", "2").commit();
		ActivityController<MainTabActivity> run = TestHost.tabsRun();
		assertNull(dialog());
		run.pause().resume();
		assertEquals(100, prefs().getInt("use_count", 0));
		assertEquals(run.get().getString(R.string.event_review), dialog());

		// With data_must_event "1", the next resume sets event_star and later turns the flag to
		// "0". It then shows the done dialog, and the service profile shows 500 stars.
		prefs().edit().putString("data_must_event", "1").commit();
		run.pause().resume();
		assertEquals("1", prefs().getString("event_star", ""));
		TestHost.idleUntil(() -> "0".equals(prefs().getString("data_must_event", "")));
		assertEquals(run.get().getString(R.string.event_review_done, run.get().getString(R.string.config_buy_star_10)), dialog());
		assertTrue(TestHost.get(SnConfig.API_URL + "/www/menu_profile/my.php", cookie()).contains("stars 500"));
	}

	@Test
	public void backWithoutAnInterstitialAsksBeforeClosing() throws Exception {
		TestHost.join("back" + System.nanoTime());
		// A fresh last_ad_time means no interstitial is loaded. The first back press goes straight
		// to the exit dialog, and its positive button finishes the tabs.
		prefs().edit().putLong("last_ad_time", System.currentTimeMillis()).commit();
		MainTabActivity tabs = TestHost.tabs();
		tabs.onBackPressed();
		assertEquals(tabs.getString(R.string.btn_exit_desc), dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.isFinishing());
	}
}
