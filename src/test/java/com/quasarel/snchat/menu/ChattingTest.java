/*
 * Drives the chat list and chat room screens under Robolectric against a live test service reached
 * through TestHost. The list test checks the URLs the app loads into its SnView in answer to page
 * commands sent with TestHost.send. It also checks the menu-key edit toggle and the handling of
 * the back key. The room test joins two users and opens a raw message-socket peer as one of them.
 * It then sends text from the other user's room screen and checks the frame the peer hears, the
 * stored message and the send button's state.
 */
package com.quasarel.snchat.menu;

import static com.quasarel.snchat.TestHost.cookie;
import static com.quasarel.snchat.TestHost.find;
import static com.quasarel.snchat.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnConnection;
import com.quasarel.snchat.SnView;
import com.quasarel.snchat.TestHost;

import java.io.InputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChattingTest {
	public static String last(SnView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	/** Reads one message-socket frame, without its 0x00 and 0xFF ends; null at the end of the stream. */
	public static String frame(InputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		// Reads until 0xFF closes the frame. 0x00 bytes are skipped, so the opening marker never
		// reaches the result, and each other byte becomes one char.
		for (int c; (c = in.read()) != 0xff; ) {
			// read() gives -1 at the end of the stream, so a peer closed mid-frame yields null
			// rather than a partial frame.
			if (c < 0) return null;
			if (c > 0) b.append((char) c);
		}
		return b.toString();
	}

	@Test
	public void listLoadsWithMaxIdTogglesEditModeAndTakesPageCalls() throws Exception {
		TestHost.join("lister" + System.nanoTime());
		TestHost.prefs().edit().putString("paid_no_ad", "1").commit();
		MainTabActivity tabs = TestHost.tabs();
		tabs.getWindow().getDecorView().findViewWithTag("tab_chatting").performClick();
		MenuChatting chatting = MenuChatting.curActivity;
		// Robolectric does not link a tab's activity to its host by itself; this makes getParent()
		// return the tabs.
		shadowOf(chatting).setParent(tabs);
		SnView view = find(chatting.main_layout, SnView.class);
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING, last(view));
		send(view, "app.get_val");
		assertTrue(last(view).startsWith("javascript:get_app_val('max_id=0&user_id="));

		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// The first menu press enters edit mode (all_edit) and the second leaves it (remove_edit).
		// The third turns it on again, so the back press after it can be seen to leave edit mode
		// without a toast.
		assertTrue(chatting.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		assertEquals("javascript:Chatting.all_edit();", last(view));
		chatting.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		assertEquals("javascript:Chatting.remove_edit();", last(view));
		chatting.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		chatting.onBackPressed();
		assertEquals("javascript:Chatting.remove_edit();", last(view));
		assertNull(ShadowToast.getTextOfLatestToast());
		// With edit mode off, back shows the finish toast instead.
		chatting.onBackPressed();
		assertEquals(tabs.getString(R.string.btn_back_finish), ShadowToast.getTextOfLatestToast());

		send(view, "chatting.receive?room_id=3_7&last_msg=see%20you%20%26%20bye");
		// see%20you%20%26%20bye decodes to "see you & bye" and is form-encoded again: spaces
		// become + and & stays %26.
		assertEquals("javascript:Chatting.set_last_msg('3_7', 'see+you+%26+bye');", last(view));
		// A noti refresh records max_id 12, which the next get_val reports in place of 0.
		send(view, "chatting.list?refresh_type=noti&max_id=12");
		send(view, "app.get_val");
		assertTrue(last(view).startsWith("javascript:get_app_val('max_id=12&"));
		send(view, "chatting.list?refresh_type=full&max_id=0");
		// A full refresh replaces the SnView with a new instance.
		assertNotSame(view, find(chatting.main_layout, SnView.class));
	}

	@Test
	public void roomSendsToTheServiceAndBothMembersHearIt() throws Exception {
		String other = TestHost.join("other" + System.nanoTime()), otherCookie = cookie();
		String me = TestHost.join("me" + System.nanoTime());
		Matcher m = Pattern.compile("room_id=(\\d+_\\d+)").matcher(
				TestHost.get(SnConfig.API_URL + "/www/menu_chatting/request.php?target_id=" + other, cookie()));
		// The request page answers with a room id of two numbers joined by _, e.g. 3_7.
		assertTrue(m.find());
		String room = m.group(1);
		Socket peer = new Socket(SnConfig.MSG_URL, SnConfig.MSG_PORT);
		peer.setSoTimeout(10000);
		// Registers the peer as the other user. The frame is 0x00, then the RQS command between
		// 0x01 separators, then the other user's cookies rejoined with & in place of "; ", then
		// 0xFF. ISO-8859-1 keeps each char to one byte.
		peer.getOutputStream().write(("\0\1RQS\1" + otherCookie.replace("; ", "&") + "\u00ff").getBytes("ISO-8859-1"));
		// Waits until the service lists the other user as online before the room is opened.
		TestHost.idleUntil(() -> TestHost.online(other));

		MainTabActivity tabs = TestHost.tabs();
		TestHost.idleUntil(() -> TestHost.online(me));
		SnView talk = TestHost.view(MenuTalk.curActivity);
		send(talk, "chatting.request?room_id=" + room);
		Intent intent = shadowOf(MenuTalk.curActivity).getNextStartedActivity();
		ActivityController<MenuChattingRoom> chatRun = Robolectric.buildActivity(MenuChattingRoom.class, intent).setup();
		MenuChattingRoom chat = chatRun.get();
		View root = chat.getWindow().getDecorView();
		EditText field = find(root, EditText.class);
		Button send = find(root, Button.class);
		SnView view = find(root, SnView.class);
		// Idling the main looper runs layout, and the height check shows that the view was
		// measured into the window.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.getMeasuredHeight() > 0);
		// Robolectric loads no page, so the page-finished callback is fired by hand, as a real
		// WebView would fire it at the end of loading.
		shadowOf(view).getWebViewClient().onPageFinished(view, "");

		field.setText("   ");
		// Whitespace-only text is not sent: the button stays enabled.
		send.performClick();
		assertTrue(send.isEnabled());
		field.setText("hello there");
		send.performClick();
		assertEquals("Sending", send.getText().toString());
		assertFalse(send.isEnabled());
		// The peer hears only an MSC frame naming the room; the text itself is fetched from the
		// service below.
		assertEquals("\1MSC\1room_id=" + room, frame(peer.getInputStream()));
		TestHost.idleUntil(() -> "javascript:ChattingRoom.new_msg();".equals(last(view)));
		// The button stays disabled even after the page is told of the new message.
		assertFalse(send.isEnabled());
		assertTrue(TestHost.get(SnConfig.API_URL + "/www/menu_chatting/room.php?room_id=" + room, otherCookie).contains("hello there"));
		TestHost.idleUntil(() -> "javascript:ChattingRoom.read_msg();".equals(last(view)));

		// Keeps the connection held before the delay, to show that it is replaced once three
		// seconds pass.
		SnConnection before = tabs.snConnection;
		// Three seconds of looper time re-enable the button and restore its Send label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(send.isEnabled());
		assertEquals("Send", send.getText().toString());
		assertNotSame(before, tabs.snConnection);
		peer.close();

		// A second room for the same intent opens before the first is destroyed; destroying the
		// older one must leave curActivity pointing at the newer one.
		MenuChattingRoom newer = Robolectric.buildActivity(MenuChattingRoom.class, intent).setup().get();
		chatRun.pause().stop().destroy();
		assertSame(newer, MenuChattingRoom.curActivity);

		// Without the tabs activity the room finishes at once; curActivity is put back afterwards
		// for the rest of the run.
		MainTabActivity.curActivity = null;
		assertTrue(Robolectric.buildActivity(MenuChattingRoom.class, intent).setup().get().isFinishing());
		MainTabActivity.curActivity = tabs;
	}
}
