/*
 * Checks SnConfig's option lists and value names, the answers InfoSelect's picker dialog sends to
 * its handler, that ChatService's private decrypt reads what MCrypt encrypts, and CommonFunc's
 * query and JSON readers. values and names project a SelectMember list so it can be compared with
 * its matching *_name list, which must stay in step entry for entry. Birth years are computed from
 * the current year, so the expectations hold in any year.
 */
package com.quasarel.snchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import chatservice.ChatService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context ctx = TestHost.app();

	private static List<String> values(List<SelectMember> list) {
		List<String> v = new ArrayList<String>();
		for (SelectMember m : list) v.add(m.value);
		return v;
	}

	private static List<String> names(List<SelectMember> list) {
		List<String> v = new ArrayList<String>();
		for (SelectMember m : list) v.add(m.valueName);
		return v;
	}

	@Test
	public void optionListsKeepTheirRangesAndTheirNamesInStep() {
		// The zero entry "0" comes first; bounds 20 and 35 keep the listed values from 21 to 35,
		// and reversed bounds (40, 30) leave only "0".
		List<SelectMember> age = SnConfig.opt_age2_list(ctx, "All", 20, 35);
		assertEquals(Arrays.asList("0", "21", "25", "29", "31", "35"), values(age));
		assertEquals(names(age), SnConfig.opt_age2_list_name(ctx, "All", 20, 35));
		assertEquals(Arrays.asList("0"), values(SnConfig.opt_age2_list(ctx, "All", 40, 30)));

		int y = Calendar.getInstance().get(Calendar.YEAR);
		List<SelectMember> birth = SnConfig.opt_birth_list(ctx, "-", 0, 0);
		// With no bounds: "0" plus each year from y - 18 down to y - 120, that is 103 years,
		// newest first, so 104 entries.
		assertEquals(104, birth.size());
		assertEquals(Arrays.asList("0", "" + (y - 18)), values(birth.subList(0, 2)));
		assertEquals("" + (y - 120), birth.get(103).value);
		assertEquals(names(birth), SnConfig.opt_birth_list_name(ctx, "-", 0, 0));
		List<SelectMember> range = SnConfig.opt_birth_list(ctx, "-", y - 40, y - 30);
		// Bounds y - 40 to y - 30 give "0" plus the 11 years from y - 30 down to y - 40.
		assertEquals(12, range.size());
		assertEquals("" + (y - 30), range.get(1).value);
		// A lower bound of y - 10 with no upper bound leaves only "0" and the newest year, y - 18.
		assertEquals(Arrays.asList("0", "" + (y - 18)), values(SnConfig.opt_birth_list(ctx, "-", y - 10, 0)));

		assertEquals("None", SnConfig.opt_gender_value_name(ctx, "0", "None"));
		assertEquals(ctx.getString(R.string.case_gender_female), SnConfig.opt_gender_value_name(ctx, "2", "None"));
		// An unknown code gives "" rather than the zero name.
		assertEquals("", SnConfig.opt_gender_value_name(ctx, "9", "None"));
		assertEquals(ctx.getString(R.string.case_age_20m), SnConfig.opt_age_value_name(ctx, "25", "All"));
		assertEquals(ctx.getString(R.string.case_age_40m), SnConfig.opt_age2_value_name(ctx, "45", "All"));
	}

	@Test
	public void infoSelectPreselectsTheValueAndAnswersInTheCallersForm() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Object[] got = new Object[1];
		// Captures m.obj: the SnView form answers with a javascript: URL string, the
		// MenuSearchOption form with a SelectMember.
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				got[0] = m.obj;
			}
		};
		InfoSelect page = new InfoSelect(a);
		page.type = "SnView";
		page.id = "opt_age";
		page.value = "25";
		page.mHandler = h;
		page.dialogOpen(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The value "25" preselects position 5; picking item 1 answers with its value and
		// form-encoded name and also stores user_age.
		assertEquals(5, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:Profile.info_callback(\"opt_age\", \"select\", \"11\", \"Early+teens\");", got[0]);
		assertEquals("11", TestHost.prefs().getString("user_age", ""));

		InfoSelect screen = new InfoSelect(a);
		screen.type = "MenuSearchOption";
		screen.id = "search_gender";
		screen.value = "7";
		screen.zero_name = "All";
		screen.mHandler = h;
		screen.dialogOpen(0);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// A value not in the list ("7") leaves position 0, the zero entry, checked.
		assertEquals(0, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		SelectMember m = (SelectMember) got[0];
		assertEquals(Arrays.asList("search_gender", "2", ctx.getString(R.string.case_gender_female)), Arrays.asList(m.id, m.value, m.valueName));
	}

	@Test
	public void theServiceReadsWhatMCryptEncrypts() throws Exception {
		// decrypt is private and static, so it is reached by reflection and invoked with a null
		// receiver.
		Method decrypt = ChatService.class.getDeclaredMethod("decrypt", String.class);
		decrypt.setAccessible(true);
		String name = "한글 name&=?";
		String query = URLEncodedUtils.format(Arrays.<NameValuePair>asList(new BasicNameValuePair("sn_name", name), new BasicNameValuePair("opt_birth", "1990")), "utf-8");
		// Per the asserted lengths, output comes in 16-byte blocks, and both the empty string and
		// the 16-byte "opt_birth=123456" give one block. decrypt takes the hex key followed by the
		// hex ciphertext and returns the query as a map; the Hangul name with &, = and ? checks
		// that the encoding round-trips.
		Object[][] cases = {{"", Map.of(), 16}, {"opt_birth=123456", Map.of("opt_birth", "123456"), 16},
				{query, Map.of("sn_name", name, "opt_birth", "1990"), 64}};
		for (Object[] c : cases) {
			MCrypt crypt = new MCrypt();
			// A fresh random 16-byte key per case, given as hex.
			crypt.setKey(MCrypt.bytesToHex(CommonFunc.randomByte(16)));
			byte[] sealed = crypt.encrypt((String) c[0]);
			assertEquals(c[2], sealed.length);
			assertEquals(c[1], decrypt.invoke(null, crypt.key + MCrypt.bytesToHex(sealed)));
		}
	}

	@Test
	public void commonFuncParsesWhatTheServiceSends() throws Exception {
		// Both %20 and + decode to a space; "ad_list=" keeps an empty value, and "flag" without =
		// maps to "" too.
		Map<String, String> p = CommonFunc.getUrlParameters("room_id=3_9&msg=a%20b+c&ad_list=&flag");
		assertEquals("3_9", CommonFunc.getMapValue(p, "room_id", "0"));
		assertEquals("a b c", p.get("msg"));
		// getMapValue falls back to its default only for an absent key, not for an empty value.
		assertEquals("", CommonFunc.getMapValue(p, "ad_list", "0"));
		assertEquals("", p.get("flag"));
		assertEquals("0", CommonFunc.getMapValue(p, "talk_id", "0"));

		JSONObject o = new JSONObject("{\"user_id\":12,\"token\":null}");
		// A number comes back as its string; a JSON null and a missing key both give the default.
		assertEquals("12", CommonFunc.getJsonObjectValue(o, "user_id", ""));
		assertEquals("x", CommonFunc.getJsonObjectValue(o, "token", "x"));
		assertEquals("x", CommonFunc.getJsonObjectValue(o, "paid_no_ad", "x"));
	}
}
