/*
 * Checks the search screens as their page would see them. The first test preloads search prefs and
 * opens the options screen for request 11. It picks rows through pick() and checks the city and
 * age rules. It then checks that returning from the options screen, even cancelled, changes what
 * get_val gives the search page. The second test checks that the list and tag-list screens carry
 * max_id and like_id across refreshes. It also checks that a delete sent on the tag list reaches
 * the tag list and the talk screen on resume.
 */
package com.quasarel.snchat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.TestHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/** Taps row of the options list and picks item in the chooser that opens. */
	private static void pick(ListView list, int row, String item) throws Exception {
		// The dialog before the tap is kept, so the wait ignores it and catches only the chooser
		// that this tap opens.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.performItemClick(null, row, row);
		// A progress dialog may show first while choices load; waiting for a non-progress dialog
		// with items skips it.
		TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Items are found by their text, so the order of the list does not matter.
		d.clickOnItem(Arrays.asList(d.getItems()).indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchOptionsCheckAgesResetCityAndReloadTheSearch() throws Exception {
		TestHost.service();
		SharedPreferences prefs = TestHost.prefs();
		prefs.edit().putString("search_gender", "2").putString("search_gender_name", "Women").putString("search_age_max", "29")
				.putString("search_location", "114").putString("search_location_name", "Korea").commit();
		MenuSearch s = Robolectric.buildActivity(MenuSearch.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SEARCH, Page.url(s));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestHost.view(s).getMeasuredHeight() > 0);
		assertTrue(Page.vals(s).contains("('opt_gender=2&opt_gender_name=Women&opt_age_min=0&opt_age_min_name=&opt_age_max=29&"));

		Page.send(s, "search.option");
		ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(11, r.requestCode);
		Activity o = Robolectric.buildActivity(MenuSearchOption.class, r.intent).setup().get();
		// The options list is the first child of the content view's root.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) o.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

		pick(list, 5, "Seoul");
		// Row 5 is the city; Seoul stores its code 11401 and its name.
		assertEquals("11401", prefs.getString("search_city", ""));
		assertEquals("Seoul", prefs.getString("search_city_name", ""));

		pick(list, 2, o.getString(R.string.case_age_40e));
		// Early 40s as a minimum is refused while the maximum is 29: an error shows and the
		// minimum stays 0.
		assertEquals(o.getString(R.string.setting_error_age_range), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("0", prefs.getString("search_age_min", "0"));
		pick(list, 3, o.getString(R.string.case_total)); // no maximum: up to 90
		pick(list, 2, o.getString(R.string.case_age_40e));
		// After the maximum is cleared, the same pick is kept and stored as 41.
		assertEquals("41", prefs.getString("search_age_min", ""));

		pick(list, 4, "Global");
		// Changing the location to Global resets the city to 0 with the label for all.
		assertEquals("2", prefs.getString("search_location", ""));
		assertEquals("0", prefs.getString("search_city", ""));
		assertEquals(o.getString(R.string.case_total), prefs.getString("search_city_name", ""));

		// Even a cancelled result reloads the options from prefs into what get_val reports.
		shadowOf(s).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertTrue(Page.vals(s).contains("&opt_age_min=41&opt_age_min_name=Early+40s&opt_age_max=0&opt_age_max_name=All&"));
		assertTrue(Page.vals(s).contains("&opt_location=2&opt_location_name=Global&opt_city=0&opt_city_name=All&"));
	}

	@Test
	public void searchListsRefreshOpenTagsAndPassDeletes() throws Exception {
		TestHost.service();
		TestHost.prefs().edit().putString("search_gender", "1").commit();
		ActivityController<MenuTalk> tc = Robolectric.buildActivity(MenuTalk.class).setup();
		MenuSearchList list = Robolectric.buildActivity(MenuSearchList.class).setup().get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SEARCH_LIST, Page.url(list));
		assertTrue(Page.vals(list).contains("('like_id&max_id=0&menu_type=1&opt_gender=1&"));
		assertTrue(Page.vals(list).contains("&opt_location=114&")); // no saved location: the options screen's default
		// A refresh with a new max_id changes what the next get_val reports, while like_id stays
		// empty.
		Page.send(list, "search.list?max_id=5&load_type=refresh&menu_type=");
		assertTrue(Page.vals(list).contains("('like_id&max_id=5&"));

		Page.send(list, "search.list?like_id=7&max_id=0&load_type=new");
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(MenuSearchListTag.class.getName(), i.getComponent().getClassName());
		ActivityController<MenuSearchListTag> c = Robolectric.buildActivity(MenuSearchListTag.class, i).setup();
		MenuSearchListTag tag = c.get();
		assertEquals(SnConfig.FILE_URL + SnConfig.FILE_MENU_SEARCH_LIST, Page.url(tag));
		assertTrue(Page.vals(tag).contains("('like_id=7&max_id=0&opt_gender=1&"));
		assertTrue(Page.vals(tag).contains("&opt_location=114&"));
		Page.send(tag, "search.list?like_id=7&max_id=12&load_type=refresh&menu_type=tag");
		assertTrue(Page.vals(tag).contains("('like_id=7&max_id=12&"));

		Page.loaded(tag);
		Page.loaded(tc.get());
		// The delete reaches both screens on their next resume; the talk screen gets an empty
		// refresh type.
		Page.send(tag, "search.delete_id?refresh_type=chatting&refresh_id=9");
		c.pause().resume();
		assertEquals("javascript:SearchList.onResume(\"chatting\", \"9\");", Page.url(tag));
		tc.pause().resume();
		assertEquals("javascript:Talk.onResume(\"\", \"9\");", Page.url(tc.get()));
	}
}
