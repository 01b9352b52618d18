package com.quasarel.snchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TabHost;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final SharedPreferences prefs = TestHost.prefs();
	private final NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Takes kv as name, value pairs, two at a time: msg("a", "k", "v") gives an intent with action
	 * "a" and extra k = "v"; an odd count throws on kv[n + 1].
	 */
	private static Intent msg(String action, String... kv) {
		Intent i = new Intent(action);
		for (int n = 0; n < kv.length; n += 2) i.putExtra(kv[n], kv[n + 1]);
		return i;
	}

	private void firebase(String... kv) {
		// Creates the service and hands it the intent as start id 1; callers assert right after,
		// with no waiting.
		Robolectric.buildService(MyFirebaseMessagingService.class, msg(FirebaseMessagingService.ACTION_MESSAGING_EVENT, kv)).create().startCommand(0, 1);
	}

	private void gcm(Intent intent) throws Exception {
		// The GCM service finishes its work after startCommand returns, so this idles the main
		// looper until the service has stopped itself; TestHost.idleUntil fails after its timeout.
		Service s = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		TestHost.idleUntil(() -> shadowOf(s).isStoppedBySelf());
	}

	private String title() {
		// Null when nothing is posted under id 1, which is how the muted cases are asserted.
		Notification n = shadowOf(nm).getNotification(1);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void firebaseMessageNotifiesStoresItsTargetAndTheTabsOpenItOnce() throws Exception {
		TestHost.service();
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		TabHost host = tabs.get().findViewById(android.R.id.tabhost);

		firebase("title", "Ann", "msg", "hello", "mode", "chatting", "cur_tab", "tab_chatting", "room_id", "3_4", "talk_id", "9");
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Ann", title());
		assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification uses the main_noti channel, which must now exist, and noti_channel
		// records "1".
		assertEquals("main_noti", n.getChannelId());
		assertNotNull(nm.getNotificationChannel("main_noti"));
		assertEquals("1", prefs.getString("noti_channel", ""));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainTabActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("3_4", prefs.getString("cur_room_id", ""));
		assertEquals("9", prefs.getString("cur_talk_id", ""));
		// The stored room, talk and positive time are the target that the resumed tabs below
		// consume.
		assertTrue(prefs.getLong("cur_detail_time", 0) > 0);

		// the tapped notification brings the running tabs back: the chatting tab opens, once
		tabs.pause().resume();
		// On resume the tabs open the stored tab and clear cur_tab and cur_room_id to "" and the
		// time to 0, so the second resume below keeps the tab picked by hand instead of reopening
		// chatting.
		assertEquals("tab_chatting", host.getCurrentTabTag());
		assertEquals("", prefs.getString("cur_tab", "x"));
		assertEquals("", prefs.getString("cur_room_id", "x"));
		assertEquals(0, prefs.getLong("cur_detail_time", 1));
		host.setCurrentTabByTag("tab_talk");
		tabs.pause().resume();
		assertEquals("tab_talk", host.getCurrentTabTag());

		// each switch at "0" drops its own mode only, and nothing is stored for it
		String[][] mutes = {{"allow_noti_matching", "matching"}, {"allow_noti_chatting", "chatting"}, {"allow_noti_reply_from_talk", "replay_talk"}};
		for (String[] m : mutes) {
			// Clears id 1 so a null title proves this message posted nothing.
			nm.cancelAll();
			prefs.edit().putString(m[0], "0").commit();
			firebase("title", "muted", "mode", m[1], "cur_tab", "tab_talk");
			assertNull(m[1], title());
			assertEquals("", prefs.getString("cur_tab", ""));
			// Picks a mode the current switch does not cover: "chatting" when matching is muted,
			// else "matching".
			firebase("title", "other", "mode", m[1].equals("matching") ? "chatting" : "matching");
			assertEquals("other", title());
			// Restores the switch so the next pass tests its own switch alone.
			prefs.edit().putString(m[0], "1").commit();
		}
	}

	@Test
	public void refreshedTokenIsStoredAndSetDeviceSendsIt() throws Exception {
		String id = TestHost.join("push_fb_" + System.nanoTime() % 100000);
		Robolectric.buildService(MyFirebaseInstanceIDService.class,
				msg(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH, "token", "fb-token-1")).create().startCommand(0, 1);
		assertEquals("fb-token-1", CommonFunc.getDeviceToken(TestHost.app()));

		TestHost.tabs();
		TestHost.idleUntil(() -> "fb-token-1".equals(TestHost.user(id, "deviceToken")));
	}

	@Test
	public void gcmNotifiesByTheMuteRulesAndKeepsItsToken() throws Exception {
		gcm(msg(GCMBaseIntentService.ACTION_RECEIVE, "title", "Bo", "msg", "hi", "mode", "matching", "cur_tab", "tab_chatting"));
		assertEquals("Bo", title());
		assertEquals("tab_chatting", prefs.getString("cur_tab", ""));

		nm.cancelAll();
		// Only chatting is muted, so the matching message two calls below still notifies.
		prefs.edit().putString("allow_noti_chatting", "0").commit();
		gcm(msg(GCMBaseIntentService.ACTION_RECEIVE, "title", "muted", "mode", "chatting"));
		assertNull(title());
		gcm(msg(GCMBaseIntentService.ACTION_RECEIVE, "title", "Cy", "mode", "matching"));
		assertEquals("Cy", title());

		// This test checks only the token stored on the device.
		gcm(msg(GCMBaseIntentService.ACTION_REGISTRATION, "registration_id", "gcm-token-1"));
		assertEquals("gcm-token-1", CommonFunc.getDeviceToken(TestHost.app()));
	}

	@Test
	public void c2dmRegistrationGoesToTheServiceAndMessagesNotify() throws Exception {
		String id = TestHost.join("push_c2_" + System.nanoTime() % 100000);
		new MyC2dmReceiver().onReceive(TestHost.app(), msg(GCMBaseIntentService.ACTION_REGISTRATION, "registration_id", "c2dm-token-1"));
		TestHost.idleUntil(() -> "c2dm-token-1".equals(TestHost.user(id, "deviceToken")));
		// A registration error clears appInstall, read with true as default so a missing key would
		// fail.
		new MyC2dmReceiver().onReceive(TestHost.app(), msg(GCMBaseIntentService.ACTION_REGISTRATION, "error", "SERVICE_NOT_AVAILABLE"));
		assertFalse(prefs.getBoolean("appInstall", true));

		new MyC2dmReceiver().onReceive(TestHost.app(), msg(GCMBaseIntentService.ACTION_RECEIVE, "title", "Di", "msg", "yo", "cur_tab", "tab_talk"));
		assertEquals("Di", title());
		assertEquals("tab_talk", prefs.getString("cur_tab", ""));
		nm.cancelAll();
		prefs.edit().putString("allow_noti_matching", "0").commit();
		new MyC2dmReceiver().onReceive(TestHost.app(), msg(GCMBaseIntentService.ACTION_RECEIVE, "title", "muted", "msg", "", "mode", "matching"));
		assertNull(title());
	}
}
