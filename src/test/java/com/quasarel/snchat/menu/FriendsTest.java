/*
 * Checks that the friends screen loads its page again on request or on a pushed friend-request
 * event, and that the people screen passes its default options. After the first load, each resume
 * calls Friends.noti_check(). A reload.friends command, or an FRQ push from TestHost.service(),
 * loads the friends page URL again.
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
public class FriendsTest {
	@Test
	public void friendsPageReloadsOnRequestAndPeopleLoads() throws Exception {
		String me = TestHost.join("fr" + System.nanoTime());
		TestHost.tabs();
		String friends = SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS, check = "javascript:Friends.noti_check();";
		ActivityController<MenuFriends> c = Robolectric.buildActivity(MenuFriends.class).setup();
		MenuFriends f = c.get();
		assertEquals(friends, Page.url(f));
		Page.loaded(f);
		// Once the page has reported loaded, a pause and resume calls noti_check instead of
		// loading the page.
		c.pause().resume();
		assertEquals(check, Page.url(f));
		Page.send(f, "reload.friends");
		assertEquals(friends, Page.url(f));

		c.pause().resume();
		assertEquals(check, Page.url(f));
		TestHost.idleUntil(() -> TestHost.online(me));
		// The push is sent only after the user shows as online, hence the wait before it.
		TestHost.service().push(me, "FRQ", "user_id=9");
		TestHost.idleUntil(() -> Page.url(f).equals(friends));

		MenuPeople p = Robolectric.buildActivity(MenuPeople.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_PEOPLE, Page.url(p));
		// A new user's people search sends zero for every option.
		assertTrue(Page.vals(p).contains("('opt_gender=0&opt_age_min=0&opt_age_max=0&opt_location=0&opt_city=0&user_id=" + me + "&"));
	}
}
