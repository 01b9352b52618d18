/*
 * Shared sign-in helpers, plus tests of the SigninFirstPlus form. The form's six rows are, in
 * order, nickname, gender, birth year, country, city and likes. page plays a page command, the
 * dialog helpers read or answer the latest dialog, chooser waits for an open list dialog, and form
 * waits until all six rows are present. One test fills the form by hand and joins, first with a
 * name already taken and then with a new one. The other comes through phone auth, whose prefilled
 * gender and birth year are locked, and joins with those values.
 */
package com.quasarel.snchat.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.TestHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
	/** Plays the page's part: the page of screen a sends quasarel://cmd. */
	static void page(Activity a, String cmd) {
		TestHost.send(TestHost.view(a), cmd);
	}

	/**
	 * The URL last loaded into the screen's web view.
	 */
	static String loaded(Activity a) {
		return shadowOf(TestHost.view(a)).getLastLoadedUrl();
	}

	/**
	 * Null when no dialog has been shown. Otherwise it is the message of the newest dialog, even
	 * if that dialog is no longer showing.
	 */
	static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Pending main-looper work runs after the click, so what OK triggers has happened by the time
	 * this returns.
	 */
	static void ok(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The open single-choice list (a notice may lie over it). */
	static AlertDialog chooser() throws Exception {
		// A one-slot array lets the waiting lambda hand back the dialog it found.
		AlertDialog[] found = new AlertDialog[1];
		TestHost.idleUntil(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// Searching from the newest dialog back, the first dialog that is showing, is an
			// AlertDialog and has a list view is taken, which skips any notice lying on top.
			for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--)
				if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && ((AlertDialog) shown.get(i)).getListView() != null)
					found[0] = (AlertDialog) shown.get(i);
			return found[0] != null;
		});
		return found[0];
	}

	static void pick(ListView form, int row, int item) throws Exception {
		// The row is clicked with a null view, and the item is picked by its index in the chooser
		// that opens.
		form.performItemClick(null, row, row);
		shadowOf(chooser()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static OptionTypePlus row(ListView form, int row) {
		return (OptionTypePlus) form.getAdapter().getItem(row);
	}

	static void nickname(ListView form, String name) {
		// Row 0 opens a dialog whose view is an EditText, and OK submits the text typed there.
		form.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		ok(d);
	}

	static SigninFirstPlus form(Intent intent) throws Exception {
		TestHost.service();
		SigninFirstPlus plus = Robolectric.buildActivity(SigninFirstPlus.class, intent).setup().get();
		ListView form = plus.findViewById(R.id.signin_option_listview);
		// The rows arrive after a request, so this waits until the adapter holds all six.
		TestHost.idleUntil(() -> form.getAdapter() != null && form.getAdapter().getCount() == 6);
		return plus;
	}

	static String next(SigninFirstPlus plus) {
		// Returns the message of whatever dialog is newest after the click.
		plus.findViewById(R.id.signin_option_btn_next).performClick();
		return latestMessage();
	}

	static String joined(SigninFirstPlus plus) throws Exception {
		// Joining finishes asynchronously, so this waits for the started screen and returns its
		// class name.
		ShadowActivity s = shadowOf(plus);
		TestHost.idleUntil(() -> s.peekNextStartedActivity() != null);
		return s.getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	@Config(qualifiers = "en-rKR")
	public void theFormJoinsWithPickedValuesAndOpensTheTabs() throws Exception {
		String taken = "taken" + System.nanoTime();
		// The taken name is registered on the service, and the preferences are then cleared so the
		// form starts as a new user.
		TestHost.join(taken);
		TestHost.prefs().edit().clear().commit();
		SigninFirstPlus plus = form(new Intent());
		ListView form = plus.findViewById(R.id.signin_option_listview);

		assertEquals(plus.getString(R.string.no_nickname), next(plus));

		nickname(form, taken);
		// Picking gender first shows the alert_gender notice before the value is taken.
		pick(form, 1, 1);
		assertEquals(plus.getString(R.string.alert_gender), latestMessage());
		pick(form, 2, 1);
		String year = row(form, 2).value;
		// The country row already reads Korea before any pick, under the en-rKR qualifier.
		assertEquals("Korea", row(form, 3).valueName);
		pick(form, 4, 1);
		assertEquals("Seoul", row(form, 4).valueName);
		// Changing the country resets the city to "0". Picking item 2 in the city chooser then
		// gives the code "11402".
		pick(form, 3, 2);
		assertEquals("0", row(form, 4).value);
		pick(form, 4, 2);
		assertEquals("11402", row(form, 4).value);

		// The likes row opens SelectLike, and its result is passed back by hand. Row 1's second
		// button is 2 and row 2's first button is 3, which gives "2,3" named "Movies,Travel".
		form.performItemClick(null, 5, 5);
		Intent likeIntent = shadowOf(plus).getNextStartedActivity();
		SelectLike like = Robolectric.buildActivity(SelectLike.class, likeIntent).setup().get();
		ListView words = SelectLikeTest.words(like);
		SelectLikeTest.button(words, 1, 2).performClick();
		SelectLikeTest.button(words, 2, 1).performClick();
		SelectLikeTest.next(like);
		assertTrue(like.isFinishing());
		shadowOf(plus).receiveResult(likeIntent, Activity.RESULT_OK, shadowOf(like).getResultIntent());
		assertEquals("2,3", row(form, 5).value);
		assertEquals("Movies,Travel", row(form, 5).valueName);

		// The confirmation lists the picked values, here male and the chosen year. OK sends the
		// join, and the service refuses the name that is already taken.
		String confirm = next(plus);
		assertTrue(confirm, confirm.contains(plus.getString(R.string.case_gender_male)) && confirm.contains(year));
		ok(ShadowAlertDialog.getLatestAlertDialog());
		TestHost.idleUntil(() -> ("The nickname " + taken + " is already in use.").equals(latestMessage()));

		String name = "new" + System.nanoTime();
		nickname(form, name);
		next(plus);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MainTabActivity.class.getName(), joined(plus));
		SharedPreferences p = TestHost.prefs();
		assertEquals(name, p.getString("sn_name", ""));
		// The stored cookie works against the service's count check, and the preferences hold the
		// picked profile and the default search of gender "2" in Korea.
		assertTrue(TestHost.get(SnConfig.API_URL + SnConfig.URL_CNT_CHECK, TestHost.cookie()).startsWith("noti_talk="));
		assertEquals("1", p.getString("user_gender", ""));
		assertEquals(year, p.getString("user_birth", ""));
		assertEquals("2", p.getString("search_gender", ""));
		assertEquals("114", p.getString("search_location", ""));
		assertEquals("Korea", p.getString("search_location_name", ""));
	}

	@Test
	public void phoneAuthCarriesItsConfirmationIntoTheJoin() throws Exception {
		TestHost.service();
		SigninPhoneAuth auth = Robolectric.buildActivity(SigninPhoneAuth.class).setup().get();
		assertEquals(SnConfig.API_URL + SnConfig.URL_PHONE_AUTH, loaded(auth));
		String served = TestHost.get(loaded(auth) + "?phone_code=82&phone_number=010-1234-5678&opt_gender=2&opt_birth=1995");
		String cmd = served.substring(served.indexOf("quasarel://") + 11, served.indexOf("';</script>"));
		page(auth, cmd);

		Intent next = shadowOf(auth).getNextStartedActivity();
		assertEquals(SigninFirstPlus.class.getName(), next.getComponent().getClassName());
		assertEquals("phone", next.getStringExtra("confirm_kind"));
		assertEquals("82", next.getStringExtra("phone_code"));
		// The dashes in the phone number are removed before it is passed on.
		assertEquals("01012345678", next.getStringExtra("phone_number"));
		assertTrue(auth.isFinishing());

		SigninFirstPlus plus = form(next);
		ListView form = plus.findViewById(R.id.signin_option_listview);
		// The gender and birth year confirmed by phone fill the form in advance, and tapping the
		// gender row shows cannot_first_info instead of a chooser.
		assertEquals("2", row(form, 1).value);
		assertEquals("1995", row(form, 2).value);
		form.performItemClick(null, 1, 1);
		assertEquals(plus.getString(R.string.cannot_first_info), latestMessage());

		nickname(form, "phone" + System.nanoTime());
		form.performItemClick(null, 5, 5);
		// A likes result is given directly with code 5, "Sports", without opening SelectLike.
		Intent likes = new Intent().putExtra("like_code", "5").putExtra("like_word", "Sports");
		shadowOf(plus).receiveResult(shadowOf(plus).getNextStartedActivity(), Activity.RESULT_OK, likes);
		next(plus);
		assertEquals(MainTabActivity.class.getName(), joined(plus));
		assertEquals("2", TestHost.prefs().getString("user_gender", ""));
	}
}
