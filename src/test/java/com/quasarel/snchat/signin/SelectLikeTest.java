/*
 * Tests SelectLike, the word picker. The helpers reach into its layout: the content's first child
 * holds the word list and, as its second child, a bar whose first child is the next button. Every
 * tap shows a toast with the count picked out of 30. In signin mode the picks are saved to the
 * service and SigninFirstPlus opens. In profile mode the "value" extra preselects words, and more
 * than 30 picks are refused.
 */
package com.quasarel.snchat.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.quasarel.snchat.R;
import com.quasarel.snchat.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectLikeTest {
	static ViewGroup main(SelectLike like) {
		return (ViewGroup) ((ViewGroup) like.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The word list once the service's words are in (20 words: a header and 10 rows). */
	static ListView words(SelectLike like) throws Exception {
		ListView list = (ListView) main(like).getChildAt(0);
		// The list fills asynchronously once the service answers, so this waits for the header
		// plus the ten rows.
		TestHost.idleUntil(() -> list.getAdapter().getCount() == 11);
		return list;
	}

	/** Button n (1 or 2) of a row as the list shows it. */
	static Button button(ListView list, int row, int n) {
		// Pending work runs first. The list is then measured and laid out at 480 x 2000, so row
		// views exist, and the adapter position minus the first visible position gives the child
		// index.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		View v = list.getChildAt(row - list.getFirstVisiblePosition());
		return (Button) v.findViewById(n == 1 ? R.id.button1 : R.id.button2);
	}

	/**
	 * The first child of the bar below the list is the next button.
	 */
	static void next(SelectLike like) {
		((ViewGroup) main(like).getChildAt(1)).getChildAt(0).performClick();
	}

	/**
	 * Title of the most recent dialog as a string.
	 */
	static String title() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void signinModeSavesThePicksAndGoesOnToTheForm() throws Exception {
		String uid = TestHost.join("like" + System.nanoTime());
		SelectLike like = Robolectric.buildActivity(SelectLike.class, new Intent().putExtra("mode", "signin")).setup().get();
		ListView list = words(like);

		// Tapping the same button twice selects it and then clears it, so the count goes 1 and
		// back to 0, and next with nothing picked shows selected_min.
		button(list, 1, 1).performClick();
		assertEquals("1 / 30", ShadowToast.getTextOfLatestToast());
		button(list, 1, 1).performClick();
		assertEquals("0 / 30", ShadowToast.getTextOfLatestToast());
		next(like);
		assertEquals(like.getString(R.string.selected_min), title());

		// Row r's two buttons carry codes 2r-1 and 2r, so row 1's second button is 2 and row 3's
		// first button is 5, which gives the saved "[2,5]".
		button(list, 1, 2).performClick();
		button(list, 3, 1).performClick();
		assertEquals("2 / 30", ShadowToast.getTextOfLatestToast());
		next(like);
		TestHost.idleUntil(() -> shadowOf(like).peekNextStartedActivity() != null);
		assertEquals(SigninFirstPlus.class.getName(), shadowOf(like).getNextStartedActivity().getComponent().getClassName());
		assertEquals("[2,5]", TestHost.user(uid, "likes"));
	}

	@Test
	public void profileModePreselectsItsValueAndRefusesOverThirty() throws Exception {
		TestHost.service();
		SelectLike like = Robolectric.buildActivity(SelectLike.class, new Intent().putExtra("mode", "profile").putExtra("value", "3,12")).setup().get();
		ListView list = words(like);
		// The value "3,12" selects row 2's first button (code 3) and row 6's second button (code
		// 12).
		assertEquals(true, button(list, 2, 1).isSelected());
		assertEquals(false, button(list, 1, 1).isSelected());
		assertEquals(true, button(list, 6, 2).isSelected());

		@SuppressWarnings("unchecked")
		ArrayAdapter<SelectLikeValue> rows = (ArrayAdapter<SelectLikeValue>) list.getAdapter();
		// Fifteen rows with both flags set add 30 picks to the 2 already chosen, 32 in all. That
		// is over 30, so next shows selected_max and the screen stays open.
		for (int i = 0; i < 15; i++) rows.add(new SelectLikeValue("btn", "", "x" + i, "X", true, "y" + i, "Y", true));
		next(like);
		assertEquals(like.getString(R.string.selected_max), title());
		assertEquals(false, like.isFinishing());
	}
}
