package com.quasarel.snchat.menu;

import static com.quasarel.snchat.TestHost.user;
import static com.quasarel.snchat.menu.SettingTest.settle;
import static com.quasarel.snchat.menu.SettingTest.started;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private MenuSettingPurchase screen;
	private ListView lv;

	@After
	public void unpaid() {
		BillingClient.testPurchases = null;
	}

	private MainTabActivity open() throws Exception {
		MainTabActivity tabs = TestHost.tabs();
		screen = Robolectric.buildActivity(MenuSettingPurchase.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		lv = (ListView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
		settle();
		while (started() != null) ;
		return tabs;
	}

	private boolean waiting() {
		return ((View) lv.getParent()).getVisibility() == View.GONE;
	}

	private void click(String key) {
		int i = 0;
		while (!key.equals(((MenuSettingValue) lv.getItemAtPosition(i)).key)) i++;
		lv.performItemClick(null, i, i);
	}

	@Test
	public void unpaidStoreGrantsNothing() throws Exception {
		String uid = TestHost.join("buy" + System.nanoTime());
		open();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++)
			if ("text".equals(((MenuSettingValue) lv.getItemAtPosition(i)).type)) items.add(((MenuSettingValue) lv.getItemAtPosition(i)).key);
		assertEquals(Arrays.asList("new_star10", "new_star33", "new_star60", "no_ad"), items);

		click("no_ad");
		assertTrue(waiting());
		settle();
		assertFalse(waiting());
		assertEquals(Arrays.asList("클릭 : no_ad"), user(uid, "paidLog"));
		assertNull(TestHost.prefs().getString("paid_no_ad", null));
		assertEquals("0", user(uid, "paidNoAd"));
		assertNull(started());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void reportedPurchasesAreGrantedAndTheTabsReopen() throws Exception {
		String uid = TestHost.join("buy" + System.nanoTime());
		MainTabActivity tabs = open();
		Purchase noAd = new Purchase("no_ad", "token-ad", Purchase.PurchaseState.PURCHASED);
		BillingClient.testPurchases = Arrays.asList(noAd);
		click("no_ad");
		settle();
		assertEquals("1", TestHost.prefs().getString("paid_no_ad", null));
		assertEquals("1", user(uid, "paidNoAd"));
		assertTrue(noAd.isAcknowledged());
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(tabs.isFinishing() && screen.isFinishing());

		open();
		BillingClient.testPurchases = Arrays.asList(noAd, new Purchase("new_star33", "token-star", Purchase.PurchaseState.PURCHASED));
		click("new_star33");
		settle();
		assertEquals(1500, user(uid, "stars"));
		assertEquals(Arrays.asList(noAd), BillingClient.testPurchases);
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());

		// an owned, acknowledged no_ad is restored on a phone that lost it, and not reported again
		TestHost.prefs().edit().remove("paid_no_ad").commit();
		open();
		assertEquals("1", TestHost.prefs().getString("paid_no_ad", null));
		assertNull(started());
	}
}
