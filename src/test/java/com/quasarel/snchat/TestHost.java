package com.quasarel.snchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import chatservice.ChatService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for tests: the chat service stand-in, waiting for the app's threads, a user
 * made through the service, and the main tabs. The shadows below (named in
 * robolectric.properties) let TabActivity run its real TabHost and start its tab activities.
 */
public class TestHost {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	private static ChatService service;

	/** Starts the chat service stand-in once and points the app's settings at it. */
	public static ChatService service() throws Exception {
		if (service == null) service = ChatService.start();
		SnConfig.API_URL = service.apiUrl();
		SnConfig.IMG_URL = service.imgUrl();
		SnConfig.THUMB_URL = service.imgUrl();
		SnConfig.MSG_URL = service.msgHost();
		SnConfig.MSG_PORT = service.msgPort();
		return service;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Runs the main looper until the condition holds (the app's requests run on threads). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Joins a user at the service as the sign-up form does and stores the login; returns the user_id. */
	public static String join(String sn_name) throws Exception {
		String query = "sn_name=" + URLEncoder.encode(sn_name, "UTF-8") + "&opt_gender=1&opt_birth=1990&opt_location=2&opt_city=0";
		MCrypt crypt = new MCrypt();
		crypt.setKey(MCrypt.bytesToHex(CommonFunc.randomByte(16)));
		String t = crypt.key + MCrypt.bytesToHex(crypt.encrypt(query));
		JSONObject res = new JSONObject(get(service().apiUrl() + SnConfig.URL_JOIN_APP + "?location=US&t=" + t));
		prefs().edit().putString("user_id", res.getString("user_id")).putString("token", res.getString("token"))
				.putString("sn_name", sn_name).commit();
		return res.getString("user_id");
	}

	/** Whether the service holds a message socket logged in (RQS) as the user. */
	public static boolean online(String userId) {
		synchronized (service) {
			return ((Map<?, ?>) field(service, "sockets")).containsValue(userId);
		}
	}

	/** A field of the service's record of the user (null when the service has no such user). */
	public static Object user(String id, String name) {
		Object u = ((Map<?, ?>) field(service, "users")).get(id);
		return u == null ? null : field(u, name);
	}

	/** Reads a field that o's class declares. */
	public static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The stored login as the app's requests send it in their cookie. */
	public static String cookie() {
		return "user_id=" + prefs().getString("user_id", "") + "; token=" + prefs().getString("token", "");
	}

	/** The first view of the type in the tree under v, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) return t;
		}
		return null;
	}

	/** The SnView in the activity's window. */
	public static SnView view(Activity a) {
		return find(a.getWindow().getDecorView(), SnView.class);
	}

	/** Plays the page's part: the view's page sends quasarel://cmd; returns whether the app took it. */
	public static boolean send(SnView v, String cmd) {
		return shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "quasarel://" + cmd);
	}

	/** Fetches a URL, with the cookie given, if any (e.g. "user_id=3; token=..."). */
	public static String get(String url, String... cookie) throws Exception {
		URLConnection con = new URL(url).openConnection();
		if (cookie.length > 0) con.setRequestProperty("Cookie", cookie[0]);
		try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** Starts the main tabs the way the launcher does; the tab screens get the tabs as parent. */
	public static MainTabActivity tabs() throws Exception {
		return tabsRun().get();
	}

	/** As tabs(), with the controller that moves the tabs through their lifecycle. */
	public static ActivityController<MainTabActivity> tabsRun() throws Exception {
		service();
		ActivityController<MainTabActivity> run = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity tabs = run.get();
		shadowOf(Looper.getMainLooper()).idle();
		for (String tag : new String[]{"tab_talk", "tab_chatting", "tab_profile", "tab_setting"}) {
			Activity child = tabs.getLocalActivityManager().getActivity(tag);
			if (child != null) shadowOf(child).setParent(tabs);
		}
		return run;
	}
}
