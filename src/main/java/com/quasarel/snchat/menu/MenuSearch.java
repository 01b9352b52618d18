/*
 * Shows the search-options screen inside a tab: an SnView is built and loaded with a web page
 * whose request carries the saved search filters. onCreate builds the view through setupWidgets,
 * which calls webLoadUrl itself, and then may show a one-time alert. onActivityResult with code 11
 * rebuilds the query from preferences and reloads the page. Resume and pause are forwarded to the
 * page's Search object through javascript: URLs, and onDestroy detaches and destroys the view.
 */
package com.quasarel.snchat.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuSearch extends CommonActivity {

	private SnView mySnView;

	/**
	 * Set in onCreate and reset to null in onDestroy, so a non-null value means an instance is
	 * currently alive.
	 */
	public static MenuSearch curActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		active_check = false;
		super.onCreate(savedInstanceState);

		// Marks the search tab as selected in the hosting tab activity, but only when one is
		// alive.
		if (MainTabActivity.curActivity != null)
			MainTabActivity.curActivity.changeSelect("tab_search");
		curActivity = this;

		setupWidgets();
		openAlert();
	}

	public void setupWidgets() {
		// Tears down any earlier view so a repeated call rebuilds instead of stacking views. On
		// the first call from onCreate the field is still null and this is skipped, and failures
		// during teardown are swallowed.
		if (mySnView != null) {
			try {
				ViewGroup vg = (ViewGroup) (mySnView.getParent());
				if (vg != null)
					vg.removeView(mySnView);
				mySnView.destroy();
				mySnView = null;
			} catch (Exception e) {
				;
			}
		}

		mySnView = new SnView(this);
		mySnView.loadWebView();
		// Full width, and height 0 with weight 1, so the view takes all the vertical space left in
		// the vertical LinearLayout.
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		LinearLayout mMain = new LinearLayout(this);
		mMain.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		mMain.setOrientation(LinearLayout.VERTICAL);
		mMain.addView(mySnView);
		setContentView(mMain);
		// The page is loaded here, so callers of setupWidgets get a loaded page without a separate
		// load call.
		webLoadUrl();
	}

	public void openAlert() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Only "1" triggers the dialog. It is rewritten as "2" and committed before showing, so
		// one "1" yields at most one dialog. The list screens read the same key, so whichever
		// screen opens first consumes it.
		String is_alert = pref.getString("is_alert", "0");
		if (is_alert.equalsIgnoreCase("1")) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("is_alert", "2");
			ed.commit();
			AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(getString(R.string.request_alert_msg))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dialog.cancel();
										dialog.dismiss();
									} catch (Exception e) {
										;
									}
								}
							}).setCancelable(true).create();
			dlg.show();
		}
	}

	private void webLoadUrl() {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Each filter is read as a code plus a display name. Codes default to "0" and names to
		// empty, except location, which defaults to code "114" named "Korea".
		String jgender = pref.getString("search_gender", "0");
		String jgender_name = pref.getString("search_gender_name", "");
		String jage_start = pref.getString("search_age_min", "0");
		String jage_start_name = pref.getString("search_age_min_name", "");
		String jage_end = pref.getString("search_age_max", "0");
		String jage_end_name = pref.getString("search_age_max_name", "");
		String jlocation = pref.getString("search_location", "114");
		String jlocation_name = pref.getString("search_location_name",
				"Korea");
		String jcity = pref.getString("search_city", "0");
		String jcity_name = pref.getString("search_city_name", "");

		String force_jage_start = pref.getString("force_search_age_min", "0");
		String force_jage_end = pref.getString("force_search_age_max", "0");

		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("opt_gender", jgender));
		query.add(new BasicNameValuePair("opt_gender_name", jgender_name));
		query.add(new BasicNameValuePair("opt_age_min", jage_start));
		query.add(new BasicNameValuePair("opt_age_min_name", jage_start_name));
		query.add(new BasicNameValuePair("opt_age_max", jage_end));
		query.add(new BasicNameValuePair("opt_age_max_name", jage_end_name));

		query.add(new BasicNameValuePair("force_opt_age_min", force_jage_start));
		query.add(new BasicNameValuePair("force_opt_age_max", force_jage_end));

		query.add(new BasicNameValuePair("opt_location", jlocation));
		query.add(new BasicNameValuePair("opt_location_name",
				jlocation_name));
		query.add(new BasicNameValuePair("opt_city", jcity));
		query.add(new BasicNameValuePair("opt_city_name", jcity_name));

		// The query is attached to the view before loadUrl is called, the order every load in
		// these screens keeps.
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL
				+ SnConfig.FILE_MENU_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 11 reloads with the filters as now stored in preferences; every result
		// still reaches super.
		if (requestCode == 11)
			webLoadUrl();

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sent only when the view exists and its is_loading flag is false; otherwise the notice is
		// dropped, not queued.
		if (mySnView != null && !mySnView.is_loading)
			mySnView.loadUrl("javascript:Search.onResume();");
	}

	@Override
	protected void onPause() {
		if (mySnView != null && !mySnView.is_loading)
			mySnView.loadUrl("javascript:Search.onPause();");

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back is handled by the parent activity hosting this one.
		getParent().onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		if (mySnView != null) {
			// Detached from its parent before destroy(), the same order setupWidgets uses.
			ViewGroup vg = (ViewGroup) (mySnView.getParent());
			if (vg != null)
				vg.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}

		curActivity = null;

		super.onDestroy();
	}
}
