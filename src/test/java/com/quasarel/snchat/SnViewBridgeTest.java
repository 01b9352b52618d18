package com.quasarel.snchat;

import static com.quasarel.snchat.TestHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.JsResult;

import com.quasarel.snchat.menu.MenuChatting;
import com.quasarel.snchat.menu.MenuChattingRoom;
import com.quasarel.snchat.menu.MenuProfileUser;
import com.quasarel.snchat.menu.MenuSettingAgeAuth;
import com.quasarel.snchat.menu.MenuSettingPurchase;
import com.quasarel.snchat.menu.SnPhotoViewer;

import java.net.URLEncoder;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnViewBridgeTest {
	/** The page sends a command; the query's values are given as name, value pairs. */
	private static void send(SnView v, String cmd, String... kv) throws Exception {
		StringBuilder q = new StringBuilder(cmd);
		// First pair after '?', the rest after '&', values URL-encoded: send(v, "x", "a", "b c")
		// sends "x?a=b+c".
		for (int i = 0; i < kv.length; i += 2) q.append(i == 0 ? '?' : '&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// Fails the test unless the view claimed the command URL.
		assertTrue(TestHost.send(v, q.toString()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loaded(SnView v) {
		return shadowOf(v).getLastLoadedUrl();
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a button of the latest alert and returns what the view loaded then. */
	private static String click(SnView v, int which) {
		v.loadUrl("about:blank");
		alert().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return loaded(v);
	}

	private static Intent started() {
		// Each call takes the next queued started intent, so calls return them in order and never
		// the same one twice.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static SnView photoViewer() {
		// code and code_index come back at the front of the app.get_val query.
		Intent i = new Intent(TestHost.app(), SnPhotoViewer.class).putExtra("code", "c1").putExtra("code_index", "2");
		return view(Robolectric.buildActivity(SnPhotoViewer.class, i).setup().get());
	}

	@Test
	public void notificationDialogsShowThePageTextAndTheirButtonsLoadTheActions() throws Exception {
		SnView v = photoViewer();
		send(v, "notification.toast", "msg", "Saved it");
		assertEquals("Saved it", ShadowToast.getTextOfLatestToast());

		send(v, "notification.alert", "title", "Note", "msg", "Read me");
		assertEquals("Note", shadowOf(alert()).getTitle().toString());
		assertEquals("Read me", shadowOf(alert()).getMessage().toString());

		send(v, "notification.confirm", "title", "", "msg", "Sure?", "action", "javascript:ok()");
		assertEquals("Sure?", shadowOf(alert()).getMessage().toString());
		// The negative button of a plain confirm loads nothing, so the view stays at about:blank.
		assertEquals("about:blank", click(v, AlertDialog.BUTTON_NEGATIVE));
		// Each press uses a fresh dialog from a new command.
		send(v, "notification.confirm", "title", "", "msg", "Sure?", "action", "javascript:ok()");
		assertEquals("javascript:ok()", click(v, AlertDialog.BUTTON_POSITIVE));

		// confirm_detail labels its buttons with btn_ok and btn_cancel and gives the negative
		// button the cancel action.
		String[] detail = {"title", "", "msg", "Block?", "action", "javascript:yes()", "cancel", "javascript:no()", "btn_ok", "Block", "btn_cancel", "Keep"};
		send(v, "notification.confirm_detail", detail);
		assertEquals("Block", alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Keep", alert().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("javascript:no()", click(v, AlertDialog.BUTTON_NEGATIVE));
		send(v, "notification.confirm_detail", detail);
		assertEquals("javascript:yes()", click(v, AlertDialog.BUTTON_POSITIVE));

		String[] three = {"title", "", "msg", "Which?", "action", "javascript:a()", "middle", "javascript:b()", "cancel", "javascript:c()",
				"btn_ok", "A", "btn_middle", "B", "btn_cancel", "C"};
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
		// Pass i pairs label and action by position: i = 1 gives the neutral button "B", loading
		// javascript:b().
		for (int i = 0; i < 3; i++) {
			send(v, "notification.confirm_3", three);
			assertEquals("ABC".substring(i, i + 1), alert().getButton(buttons[i]).getText().toString());
			assertEquals("javascript:" + "abc".charAt(i) + "()", click(v, buttons[i]));
		}

		// "!~@" separates both the menu items and the actions, matched by index, so item 1,
		// "Block", loads the second action.
		send(v, "alert.dialog", "title", "Menu", "menu", "Report!~@Block", "action", "javascript:report()!~@javascript:block()");
		assertEquals("Block", shadowOf(alert()).getItems()[1].toString());
		shadowOf(alert()).clickOnItem(1);
		assertEquals("javascript:block()", loaded(v));
	}

	@Test
	public void loadingDialogIsTheSwipeSpinnerOrAProgressDialog() throws Exception {
		SnView v = photoViewer();
		// On a plain screen dialog.open shows a progress dialog that dialog.close dismisses; under
		// MenuChatting the spinner of the SnView's parent SwipeRefreshLayout stands in for it.
		send(v, "dialog.open", "title", "", "msg", "Wait");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		send(v, "dialog.close");
		assertFalse(progress.isShowing());

		SnView chat = view(Robolectric.buildActivity(MenuChatting.class).setup().get());
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.getParent();
		// Closing when nothing is open leaves the spinner off.
		send(chat, "dialog.close");
		assertFalse(swipe.isRefreshing());
		send(chat, "dialog.open");
		assertTrue(swipe.isRefreshing());
		send(chat, "dialog.close");
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void getValHandsThePageItsQueryAndTheAppValues() throws Exception {
		TestHost.prefs().edit().putString("user_id", "5").putString("token", "tk").putString("font_size", "120").commit();
		SnView v = photoViewer();
		send(v, "app.get_val");
		Context c = TestHost.app();
		// Order: the screen intent's extras, then user_id, token, the locale's country, the app
		// language, app_type, the URL-encoded app version, font_size and the SDK level.
		assertEquals("javascript:get_app_val('code=c1&code_index=2&user_id=5&token=tk&location=" + Locale.getDefault().getCountry()
				+ "&lang=" + c.getString(R.string.app_lang) + "&app_type=android&app_ver=" + URLEncoder.encode(CommonFunc.getVersion(c), "UTF-8")
				+ "&font_size=120&os_ver=" + Build.VERSION.SDK_INT + "');", loaded(v));

		v.loadUrl("https://elsewhere.example/page.html");
		// Once the view has loaded a page elsewhere, app.get_val loads nothing, so the last URL
		// stays that page.
		send(v, "app.get_val");
		assertEquals("https://elsewhere.example/page.html", loaded(v));
	}

	@Test
	public void utilCommandsShowTheViewTheAdTheAgeCheckAndFinish() throws Exception {
		// Started for util.show_ad, which acts on the tabs' adView.
		MainTabActivity tabs = TestHost.tabs();
		Activity screen = Robolectric.buildActivity(SnPhotoViewer.class, new Intent().putExtra("code", "c1")).setup().get();
		SnView v = view(screen);

		v.setVisibility(View.INVISIBLE);
		send(v, "util.view_visible");
		assertEquals(View.VISIBLE, v.getVisibility());

		// Loaded first so that show_ad's effect shows as the loaded flag turning false.
		tabs.adView.loadInterstitial();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.adView.isLoadedInterstitial());
		send(v, "util.show_ad");
		assertFalse(tabs.adView.isLoadedInterstitial());

		send(v, "util.move_age_auth");
		Intent next = started();
		assertEquals(MenuSettingAgeAuth.class.getName(), next.getComponent().getClassName());
		// Exactly these two flags, with no others.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());

		// Set so util.finish can be seen to clear it.
		CheckBackground.willBackground = true;
		send(v, "util.finish");
		assertTrue(screen.isFinishing());
		assertFalse(CheckBackground.willBackground);
	}

	@Test
	public void copyLinkBadgeReloadAndScreenCommands() throws Exception {
		MainTabActivity tabs = TestHost.tabs();
		SnView v = view(Robolectric.buildActivity(MenuChatting.class).setup().get());
		Context c = TestHost.app();
		ClipboardManager clip = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);

		send(v, "profile.copy_id", "site", "Line", "id", "ann_77");
		assertEquals("ann_77", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// The toast names the site through the profile_copy_id format.
		assertEquals(String.format(c.getString(R.string.profile_copy_id), "Line"), ShadowToast.getTextOfLatestToast());
		send(v, "chatting.copy_msg", "msg", "see you");
		assertEquals("see you", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(c.getString(R.string.copy_msg), ShadowToast.getTextOfLatestToast());

		// The app's own package opens its launcher activity; another package opens a market
		// details URI for that package.
		send(v, "link.install", "app_url", c.getPackageName());
		assertEquals(SnchatActivity.class.getName(), started().getComponent().getClassName());
		send(v, "link.install", "app_url", "org.example.other");
		assertEquals(Uri.parse("market://details?id=org.example.other"), started().getData());

		// The talk count goes to menutab1 and is made visible; the chatting count goes to
		// menutab3.
		send(v, "noti.talk", "noti_talk", "3");
		assertEquals("3", tabs.menutab1.txtCount.getText().toString());
		assertEquals(View.VISIBLE, tabs.menutab1.txtCount.getVisibility());
		send(v, "noti.chatting", "noti_chatting", "4");
		assertEquals("4", tabs.menutab3.txtCount.getText().toString());

		// Both commands reload the chatting page; loading about:blank first shows the load comes
		// from the command.
		for (String cmd : new String[]{"reload.chatting", "chatting.added"}) {
			v.loadUrl("about:blank");
			send(v, cmd);
			assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING, loaded(v));
		}

		send(v, "people.view_profile", "user_id", "7", "referer", "talk");
		Intent next = started();
		assertEquals(MenuProfileUser.class.getName(), next.getComponent().getClassName());
		assertEquals("7", next.getStringExtra("user_id"));
		assertEquals("talk", next.getStringExtra("referer"));
		send(v, "people.view_profile", "user_id", "8");
		// Without a referer the extra is "" rather than absent.
		assertEquals("", started().getStringExtra("referer"));

		send(v, "chatting.room", "room_id", "3_4", "other_sn_name", "Ann", "other_user_id", "4", "code", "k", "matches", "1");
		next = started();
		assertEquals(MenuChattingRoom.class.getName(), next.getComponent().getClassName());
		assertEquals("3_4 Ann 4 k 1", next.getStringExtra("room_id") + " " + next.getStringExtra("other_sn_name") + " "
				+ next.getStringExtra("other_user_id") + " " + next.getStringExtra("code") + " " + next.getStringExtra("matches"));
		// chatting.request opens the same room screen with only room_id given.
		send(v, "chatting.request", "room_id", "5_6");
		next = started();
		assertEquals(MenuChattingRoom.class.getName(), next.getComponent().getClassName());
		assertEquals("5_6", next.getStringExtra("room_id"));

		send(v, "setting.purchase");
		assertEquals(MenuSettingPurchase.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void failedLoadReloadsOnResumeAndPageAlertsAreDialogs() throws Exception {
		ActivityController<MenuChatting> chatting = Robolectric.buildActivity(MenuChatting.class).setup();
		SnView v = view(chatting.get());
		String page = SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING;
		// After a finished load, resume calls the page's Chatting.onResume() rather than
		// reloading.
		shadowOf(v).getWebViewClient().onPageFinished(v, page);
		chatting.pause().resume();
		assertEquals("javascript:Chatting.onResume();", loaded(v));

		// A load error marks is_fail; the next resume reloads the page itself and clears the flag.
		shadowOf(v).getWebViewClient().onReceivedError(v, -2, "offline", page);
		assertTrue(v.is_fail);
		chatting.pause().resume();
		assertEquals(page, loaded(v));
		assertFalse(v.is_fail);

		// The receiver does nothing; the outcome is read back through getResult and the shadow's
		// wasCancelled.
		JsResult alert = new JsResult(r -> {});
		// true means the app shows its own dialog in place of the WebView's.
		assertTrue(shadowOf(v).getWebChromeClient().onJsAlert(v, page, "Pick one", alert));
		assertEquals("Pick one", shadowOf(alert()).getMessage().toString());
		click(v, AlertDialog.BUTTON_POSITIVE);
		assertTrue(alert.getResult());

		JsResult no = new JsResult(r -> {}), yes = new JsResult(r -> {});
		assertTrue(shadowOf(v).getWebChromeClient().onJsConfirm(v, page, "Delete?", no));
		assertEquals("Delete?", shadowOf(alert()).getMessage().toString());
		// The negative button cancels the confirm; the positive one below confirms it and leaves
		// it not cancelled.
		click(v, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shadowOf(no).wasCancelled());
		shadowOf(v).getWebChromeClient().onJsConfirm(v, page, "Delete?", yes);
		click(v, AlertDialog.BUTTON_POSITIVE);
		assertTrue(yes.getResult());
		assertFalse(shadowOf(yes).wasCancelled());

		JsResult backOnAlert = new JsResult(r -> {}), backOnConfirm = new JsResult(r -> {});
		shadowOf(v).getWebChromeClient().onJsAlert(v, page, "Pick one", backOnAlert);
		// Back on either dialog cancels its result, for the alert as for the confirm.
		alert().onBackPressed();
		shadowOf(v).getWebChromeClient().onJsConfirm(v, page, "Delete?", backOnConfirm);
		alert().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(backOnAlert).wasCancelled());
		assertTrue(shadowOf(backOnConfirm).wasCancelled());
	}
}
