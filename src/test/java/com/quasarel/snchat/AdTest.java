/*
 * Robolectric tests of the ad behaviour of MainTabActivity. They cover the banner placed first in
 * the tab layout, when an interstitial is loaded depending on use_count, last_ad_time and
 * paid_no_ad, and back presses showing an interstitial before the exit dialog. They also check the
 * banner's visibility while a chat room pauses the tabs and after a background round trip. Each
 * test joins a fresh user through TestHost, named uniquely with System.nanoTime, and sets
 * preferences before the tabs start.
 */
package com.quasarel.snchat;

import static com.quasarel.snchat.TestHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.quasarel.snchat.menu.MenuChattingRoom;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
	/**
	 * Each pause and resume pair runs the tabs' resume path once more. Idling the main looper
	 * afterwards lets posted work finish before the test asserts.
	 */
	private static void resume(ActivityController<MainTabActivity> run, int times) {
		for (int i = 0; i < times; i++) run.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerAndInterstitialsKeepTheirCadence() throws Exception {
		TestHost.join("ads" + System.nanoTime());
		// With use_count 1 and last_ad_time 0, the first start loads an interstitial and stamps
		// last_ad_time with a positive time.
		prefs().edit().putInt("use_count", 1).putLong("last_ad_time", 0).commit();
		ActivityController<MainTabActivity> run = TestHost.tabsRun();
		SnAdView ad = run.get().adView;
		assertSame(ad.main_layout, ((LinearLayout) run.get().findViewById(R.id.tablayout)).getChildAt(0));
		assertEquals(View.VISIBLE, ad.main_layout.getVisibility());
		assertTrue(ad.isLoadedInterstitial());
		long loaded = prefs().getLong("last_ad_time", 0);
		assertTrue(loaded > 0);

		// Two more resumes keep the loaded interstitial and leave the stamp unchanged.
		resume(run, 2);
		assertTrue(ad.isLoadedInterstitial());
		assertEquals(loaded, prefs().getLong("last_ad_time", 0));
		resume(run, 1);
		// With paid_no_ad "1" and a stamp of 1, a resume neither drops the loaded interstitial nor
		// writes the stamp.
		prefs().edit().putString("paid_no_ad", "1").putLong("last_ad_time", 1).commit();
		resume(run, 1);
		assertTrue(ad.isLoadedInterstitial());
		assertEquals(1, prefs().getLong("last_ad_time", 0));
		// The first stamp is restored and paid_no_ad cleared. After two resumes, and after one
		// more, no interstitial is loaded.
		prefs().edit().putString("paid_no_ad", "0").putLong("last_ad_time", loaded).commit();
		resume(run, 2);
		assertFalse(ad.isLoadedInterstitial());
		resume(run, 1);
		assertFalse(ad.isLoadedInterstitial());

		// A stamp 181 seconds old together with use_count 10 gets one loaded again on the next
		// resume.
		prefs().edit().putLong("last_ad_time", System.currentTimeMillis() - 181000).putInt("use_count", 10).commit();
		resume(run, 1);
		assertTrue(ad.isLoadedInterstitial());
		// The first back press keeps the interstitial until 300 ms of looper time pass. The second
		// press then shows the exit dialog.
		run.get().onBackPressed();
		assertTrue(ad.isLoadedInterstitial());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(ad.isLoadedInterstitial());
		run.get().onBackPressed();
		assertEquals(run.get().getString(R.string.btn_exit_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aPaidUserGetsNoBanner() throws Exception {
		TestHost.join("paid" + System.nanoTime());
		prefs().edit().putString("paid_no_ad", "1").commit();
		// For a paid user the banner layout is never attached to any parent.
		assertNull(TestHost.tabs().adView.main_layout.getParent());
	}

	@Test
	public void aRoomPausesTheBannerAndTheBackgroundRestartsItOnce() throws Exception {
		TestHost.join("banner" + System.nanoTime());
		ActivityController<MainTabActivity> run = TestHost.tabsRun();
		SnAdViewMain banner = (SnAdViewMain) run.get().adView.main_layout;
		// The tabs are paused while a room screen is set up on top of them.
		run.pause();
		ActivityController<MenuChattingRoom> room = Robolectric.buildActivity(MenuChattingRoom.class,
				new Intent(run.get(), MenuChattingRoom.class).putExtra("room_id", "3_7")).setup();
		banner.setVisibility(View.GONE);
		// While the room is in front, startAd leaves the hidden banner hidden.
		run.get().adView.startAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
		room.pause();
		// Once the tabs resume and the room is destroyed, the banner becomes visible again.
		run.resume();
		room.stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());

		// After a stop and restart, only the first window-visibility change shows the banner; the
		// second leaves it gone, so the restart shows it once.
		run.pause().stop();
		banner.setVisibility(View.GONE);
		run.restart().resume();
		for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
			banner.dispatchWindowVisibilityChanged(View.VISIBLE);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(visibility, banner.getVisibility());
			banner.setVisibility(View.GONE);
		}
	}
}
