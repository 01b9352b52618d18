/*
 * Tests the talk screens, which are web pages whose commands are played through Page.send.
 * Page.url and Page.vals read back what the activity handed to its page. The first test shows that
 * the list query carries the stored search filters and remembers the last menu across new
 * activities, and covers the round trips to the write screen. The second opens the detail,
 * reply-group and like screens from one another, checks the new and refresh loads, and checks that
 * a REP push from the service reaches the detail and reply-group pages that are open.
 */
package com.quasarel.snchat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
	@Test
	public void talkListKeepsFiltersAndLastMenu() throws Exception {
		// The test service is in place before the screen is built. No user joins in this test.
		TestHost.service();
		// The stored filters appear in the list query as opt_gender=2 and opt_location=114.
		TestHost.prefs().edit().putString("search_gender", "2").putString("search_location", "114").commit();
		MenuTalk talk = Robolectric.buildActivity(MenuTalk.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK, Page.url(talk));
		assertTrue(Page.vals(talk).contains("('menu_type=total&people_type=1&max_id=0&opt_gender=2&"));
		assertTrue(Page.vals(talk).contains("&opt_location=114&"));

		// After the page picks the friends menu, a newly built MenuTalk still asks for friends, so
		// the choice is stored outside the activity.
		Page.send(talk, "talk.list?menu_type=friends&max_id=0");
		assertTrue(Page.vals(talk).contains("('menu_type=friends&"));
		ActivityController<MenuTalk> c = Robolectric.buildActivity(MenuTalk.class).setup();
		talk = c.get();
		assertTrue(Page.vals(talk).contains("('menu_type=friends&"));

		// a deleted talk is passed to the list page on return; a new default reloads "my"
		Page.loaded(talk);
		Page.send(talk, "talk.delete_talk_id?delete_talk_id=5");
		// On resume, the id deleted on the detail page, 5, is passed to the page through
		// Talk.onResume with an empty second argument.
		c.pause().resume();
		assertEquals("javascript:Talk.onResume(\"5\", \"\");", Page.url(talk));
		Page.send(talk, "talk.write");
		MenuTalkWrite write = Page.next(talk, MenuTalkWrite.class);
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_TALK_WRITE, Page.url(write));
		// Defaults saved by write_cookie show up in the query of a newly built write screen.
		Page.send(write, "talk.write_cookie?default_allow_view=2&default_allow_reply=1");
		assertTrue(Page.vals(Robolectric.buildActivity(MenuTalkWrite.class).setup().get()).contains("default_allow_view=2&default_allow_reply=1"));
		Page.send(write, "talk.manual_finish");
		assertTrue(write.isFinishing());
		c.pause().resume();
		assertTrue(Page.vals(talk).contains("('menu_type=my&"));
	}

	@Test
	public void talkScreensOpenRefreshAndTakeReplies() throws Exception {
		// The user joins and the tab screen opens, so MenuTalk.curActivity is the talk tab itself.
		String me = TestHost.join("talk" + System.nanoTime());
		TestHost.tabs();
		MenuTalk talk = MenuTalk.curActivity;

		// A "new" load opens the detail screen at max_id=0, and a later "refresh" reloads the same
		// screen at the given max_id, 9.
		Page.send(talk, "talk.detail?talk_id=5&load_type=new&referer=talk");
		MenuTalkDetail detail = Page.next(talk, MenuTalkDetail.class);
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_DETAIL, Page.url(detail));
		assertTrue(Page.vals(detail).contains("('talk_id=5&referer=talk&only_reply=&max_id=0&"));
		Page.send(detail, "talk.detail?talk_id=5&load_type=refresh&max_id=9");
		assertTrue(Page.vals(detail).contains("('talk_id=5&referer=talk&only_reply=&max_id=9&"));

		// A new reply-group screen is given an empty referer and max_id, and a refresh fills
		// max_id, here 4.
		Page.send(detail, "talk.reply_group?talk_id=5&reply_group=2&reply_id=3&load_type=new");
		MenuTalkReplyGroup group = Page.next(detail, MenuTalkReplyGroup.class);
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_REPLY_GROUP, Page.url(group));
		assertTrue(Page.vals(group).contains("('talk_id=5&reply_group=2&reply_id=3&referer=&max_id=&"));
		Page.send(group, "talk.reply_group?talk_id=5&reply_group=2&load_type=refresh&max_id=4");
		assertTrue(Page.vals(group).contains("&max_id=4&"));

		Page.send(detail, "talk.like?talk_id=5&max_id=0&load_type=new");
		MenuTalkLike like = Page.next(detail, MenuTalkLike.class);
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_LIKE, Page.url(like));
		assertTrue(Page.vals(like).contains("('talk_id=5&max_id=0&"));
		Page.send(like, "talk.like?talk_id=5&max_id=7&load_type=refresh");
		assertTrue(Page.vals(like).contains("('talk_id=5&max_id=7&"));

		// a reply pushed by the service (REP) reaches both open screens
		Page.loaded(detail);
		Page.loaded(group);
		// The push is sent only once the service shows the user online.
		TestHost.idleUntil(() -> TestHost.online(me));
		TestHost.service().push(me, "REP", "user_id=9&talk_id=5&reply_group=2");
		// The reply-group page gets only the sender id 9, and the detail page also gets the reply
		// group 2.
		TestHost.idleUntil(() -> Page.url(group).equals("javascript:TalkReplyGroup.new_msg('9');"));
		assertEquals("javascript:TalkDetail.new_msg('9', '2');", Page.url(detail));
	}
}
