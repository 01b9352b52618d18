/*
 * Drives the message socket of MainTabActivity. The first test follows the user's online state on
 * the service as the tabs come to the foreground, go to the background and exit, ending with the
 * process killed. The second test points SnConfig.MSG_PORT at a local ServerSocket and reads the
 * login frame. It then writes command frames and checks which screen reacts: the chat room's calls
 * and reload, the chat list refresh, the chat badge being hidden, and a frame split across two
 * writes. Frames are written as ISO-8859-1 bytes.
 */
package com.quasarel.snchat;

import static com.quasarel.snchat.TestHost.find;
import static com.quasarel.snchat.menu.ChattingTest.frame;
import static com.quasarel.snchat.menu.ChattingTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.quasarel.snchat.menu.MenuChatting;
import com.quasarel.snchat.menu.MenuChattingRoom;
import com.quasarel.snchat.menu.MenuTalkDetail;
import com.quasarel.snchat.menu.MenuTalkReplyGroup;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LiveMessageTest {
	@Test
	public void socketLogsInInTheForegroundAndLeavesOnBackgroundAndExit() throws Exception {
		String me = TestHost.join("live" + System.nanoTime());
		ActivityController<MainTabActivity> run = TestHost.tabsRun();
		TestHost.idleUntil(() -> TestHost.online(me));
		run.pause().stop();
		// Stopping the tabs alone marks the app as not in the foreground, and the user then goes
		// offline.
		assertFalse(MainApplication.isForeground);
		TestHost.idleUntil(() -> !TestHost.online(me));
		run.restart().resume();
		TestHost.idleUntil(() -> TestHost.online(me));

		TestHost.prefs().edit().putString("paid_no_ad", "1").commit();
		// With paid_no_ad set, two back presses finish the tabs, the user leaves, and the process
		// is killed within one second of looper time.
		run.get().onBackPressed();
		run.get().onBackPressed();
		assertTrue(run.get().isFinishing());
		TestHost.idleUntil(() -> !TestHost.online(me));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void framesReachTheScreensTheyName() throws Exception {
		TestHost.join("frames" + System.nanoTime());
		ActivityController<MainTabActivity> run = TestHost.tabsRun();
		MainTabActivity tabs = run.get();
		tabs.getWindow().getDecorView().findViewWithTag("tab_chatting").performClick();
		SnView list = find(MenuChatting.curActivity.main_layout, SnView.class);
		// Robolectric's WebView loads no pages, so the page-finished callback is fired by hand on
		// the list and the room before any frame arrives.
		shadowOf(list).getWebViewClient().onPageFinished(list, "");
		run.pause();
		ActivityController<MenuChattingRoom> roomRun = Robolectric.buildActivity(MenuChattingRoom.class,
				new Intent(tabs, MenuChattingRoom.class).putExtra("room_id", "3_7")).setup();
		SnView room = find(roomRun.get().getWindow().getDecorView(), SnView.class);
		shadowOf(room).getWebViewClient().onPageFinished(room, "");
		run.stop();

		// Port 0 picks a free loopback port; a backlog of 1 is enough for the one connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			// The port must be set before initConnection so the app connects to this server.
			SnConfig.MSG_PORT = server.getLocalPort();
			tabs.initConnection();
			Socket app = server.accept();
			app.setSoTimeout(10000);
			InputStream in = app.getInputStream();
			OutputStream out = app.getOutputStream();
			// The app's first frame carries user_id, agent_type and token taken from preferences.
			assertEquals("\1RQS\1user_id=" + TestHost.prefs().getString("user_id", "") + "&agent_type=" + SnConfig.AGENT_TYPE
					+ "&token=" + TestHost.prefs().getString("token", ""), frame(in));

			// After this frame the room's last load is its own page URL again.
			out.write("\0\1MS\u00ff".getBytes("ISO-8859-1"));
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING_ROOM, last(room));
			// A percent-encoded room id such as "3%5F7" still reaches room 3_7.
			send(out, "MSC", "room_id=3%5F7");
			TestHost.idleUntil(() -> "javascript:ChattingRoom.new_msg();".equals(last(room)));
			send(out, "MRC", "room_id=3_7");
			TestHost.idleUntil(() -> "javascript:ChattingRoom.read_msg();".equals(last(room)));

			tabs.menutab3.setCount("9");
			// Room "3_70" is not the open room. The room keeps its last call, the chat list gets
			// noti_check, and the badge set to 9 is hidden.
			send(out, "MSC", "room_id=3_70");
			TestHost.idleUntil(() -> tabs.menutab3.txtCount.getVisibility() == View.INVISIBLE);
			assertEquals("javascript:Chatting.noti_check();", last(list));
			assertEquals("javascript:ChattingRoom.read_msg();", last(room));
			// With no talk screens registered, SFQ and REP frames only hide the badge, and
			// checkNoti ends false.
			MenuTalkDetail.curActivity = null;
			MenuTalkReplyGroup.curActivity = null;
			for (String cmd : new String[]{"SFQ", "REP"}) {
				tabs.menutab3.setCount("9");
				send(out, cmd, "user_id=5&talk_id=2&reply_group=1");
				TestHost.idleUntil(() -> tabs.menutab3.txtCount.getVisibility() == View.INVISIBLE);
			}
			assertFalse(tabs.checkNoti);

			// Two frames in one write, the second cut mid-body. The reader must join the pieces
			// before the room gets new_msg.
			out.write("\0\1MRC\1room_id=3_7\u00ff\0\1MSC\1room_id=3".getBytes("ISO-8859-1"));
			out.flush();
			Thread.sleep(300);
			out.write("_7\u00ff".getBytes("ISO-8859-1"));
			out.flush();
			TestHost.idleUntil(() -> "javascript:ChattingRoom.new_msg();".equals(last(room)));

			// Stopping the room sends the OUT frame, after which the next frame read returns null.
			roomRun.pause().stop();
			assertEquals("\1OUT\1", frame(in));
			assertNull(frame(in));
		}
	}

	/**
	 * Wraps cmd and body in one frame and flushes it, so the app can read it at once.
	 */
	private static void send(OutputStream out, String cmd, String body) throws Exception {
		out.write(("\0\1" + cmd + "\1" + body + "\u00ff").getBytes("ISO-8859-1"));
		out.flush();
	}
}
