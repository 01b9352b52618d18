/*
 * Tests the purchase screen against two billing setups. With the default client, a click is only
 * logged and nothing is granted. PaidStore is a Robolectric shadow of BillingClient that serves a
 * list of purchases the test fills. It posts every listener callback to the main looper, so
 * settle() must run before results are checked. A granted no_ad is acknowledged and kept, and a
 * star pack is consumed and removed; each such grant in the paid test restarts the tabs.
 */
package com.quasarel.snchat.menu;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static com.quasarel.snchat.TestHost.user;
import static com.quasarel.snchat.menu.SettingTest.settle;
import static com.quasarel.snchat.menu.SettingTest.started;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billingclient.api.*;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private MenuSettingPurchase screen;
	private ListView lv;

	/** The billing stand-in made paid, for the paid test alone: it sells the purchases listed here, acknowledges and consumes them. */
	@Implements(BillingClient.class)
	public static class PaidStore {
		/**
		 * Static, so the test and the shadow share it; the paid test sets it before open().
		 */
		static List<Purchase> purchases;
		/**
		 * The shadowed client, read for its private listener field when a launch reports back.
		 */
		@RealObject BillingClient real;

		static Purchase find(String sku, String token) {
			// Matches on either SKU or token; callers pass null for the field they do not use,
			// e.g. find(null, token).
			for (Purchase p : purchases) if (p.getSkus().contains(sku) || p.getPurchaseToken().equals(token)) return p;
			return null;
		}

		static BillingResult result(int code) {
			// BillingResult is built by reflection with only a response code.
			return ReflectionHelpers.callConstructor(BillingResult.class, ClassParameter.from(int.class, code));
		}

		static void post(Runnable r) {
			new Handler(Looper.getMainLooper()).post(r);
		}

		@Implementation
		protected void queryPurchasesAsync(String type, PurchasesResponseListener l) {
			// Copied, so the callback sees the list as it stood at query time.
			List<Purchase> owned = new ArrayList<>(purchases);
			post(() -> l.onQueryPurchasesResponse(result(OK), owned));
		}

		@Implementation
		protected BillingResult launchBillingFlow(Activity a, BillingFlowParams params) {
			Purchase p = find(params.getSkuDetails().getSku(), null);
			// With no listed purchase the code is USER_CANCELED, and with an acknowledged one it
			// is ITEM_ALREADY_OWNED. Otherwise it is OK, and the purchase is reported to the
			// client's listener.
			int code = p == null ? USER_CANCELED : p.isAcknowledged() ? ITEM_ALREADY_OWNED : OK;
			post(() -> ReflectionHelpers.<PurchasesUpdatedListener>getField(real, "listener").onPurchasesUpdated(result(code), code == OK ? Arrays.asList(p) : null));
			return result(code);
		}

		@Implementation
		protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
			Purchase p = find(null, params.getPurchaseToken());
			// Replaced with an acknowledged copy at the same index, so PaidStore.purchases.get(0)
			// shows the flag afterwards.
			if (p != null) purchases.set(purchases.indexOf(p), new Purchase(p.getSkus().get(0), p.getPurchaseToken(), p.getPurchaseState(), true));
			post(() -> l.onAcknowledgePurchaseResponse(result(p == null ? ITEM_NOT_OWNED : OK)));
		}

		@Implementation
		protected void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
			// remove(null) finds nothing and returns false, so an unknown token reports
			// ITEM_NOT_OWNED.
			boolean owned = purchases.remove(find(null, params.getPurchaseToken()));
			post(() -> l.onConsumeResponse(result(owned ? OK : ITEM_NOT_OWNED), params.getPurchaseToken()));
		}
	}

	private MainTabActivity open() throws Exception {
		MainTabActivity tabs = TestHost.tabs();
		screen = Robolectric.buildActivity(MenuSettingPurchase.class).setup().get();
		// The second child of the content root holds the list as its first child.
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		lv = (ListView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
		settle();
		while (started() != null) ;
		return tabs;
	}

	private boolean waiting() {
		// The list's parent is hidden while a purchase is pending.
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
		// Only text rows are products.
		assertEquals(Arrays.asList("new_star10", "new_star33", "new_star60", "no_ad"), items);

		click("no_ad");
		assertTrue(waiting());
		settle();
		assertFalse(waiting());
		// The click is logged on the service for this user, and nothing is granted.
		assertEquals(Arrays.asList("클릭 : no_ad"), user(uid, "paidLog"));
		assertNull(TestHost.prefs().getString("paid_no_ad", null));
		assertEquals("0", user(uid, "paidNoAd"));
		assertNull(started());
		assertFalse(screen.isFinishing());
	}

	@Test
	@Config(shadows = PaidStore.class)
	public void reportedPurchasesAreGrantedAndTheTabsReopen() throws Exception {
		String uid = TestHost.join("buy" + System.nanoTime());
		PaidStore.purchases = new ArrayList<>();
		MainTabActivity tabs = open();
		PaidStore.purchases.add(new Purchase("no_ad", "token-ad", Purchase.PurchaseState.PURCHASED, false));
		click("no_ad");
		settle();
		// no_ad is granted both in prefs and on the service, it is acknowledged, and the tabs
		// restart.
		assertEquals("1", TestHost.prefs().getString("paid_no_ad", null));
		assertEquals("1", user(uid, "paidNoAd"));
		Purchase noAd = PaidStore.purchases.get(0);
		assertTrue(noAd.isAcknowledged());
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(tabs.isFinishing() && screen.isFinishing());

		open();
		PaidStore.purchases.add(new Purchase("new_star33", "token-star", Purchase.PurchaseState.PURCHASED, false));
		click("new_star33");
		settle();
		// new_star33 brings this fresh user's stars to 1500 and is consumed, leaving only the
		// acknowledged no_ad.
		assertEquals(1500, user(uid, "stars"));
		assertEquals(Arrays.asList(noAd), PaidStore.purchases);
		assertEquals(MainTabActivity.class.getName(), started().getComponent().getClassName());

		// an owned, acknowledged no_ad is restored on a phone that lost it, and not reported again
		TestHost.prefs().edit().remove("paid_no_ad").commit();
		open();
		assertEquals("1", TestHost.prefs().getString("paid_no_ad", null));
		assertNull(started());
	}
}
