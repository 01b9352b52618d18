/*
 * Shows a pull-to-refresh list of search results: an SnView wrapped in a SwipeRefreshLayout loads
 * a list page. The page's request carries the saved filters, the interest type and the like_id
 * extra from the launching intent. onCreate builds the views with setupWidgets, loads with
 * loadWeb("0"), then may show the one-time alert. set_delete_flag leaves a type and id that the
 * next loaded onResume hands to the page's SearchList.onResume and then clears, and a load flagged
 * by is_fail is redone in full on resume.
 */
package com.quasarel.snchat.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class MenuSearchList extends CommonActivity {

	private SnView mySnView;
	private SwipeRefreshLayout swipeLayout;

	public static MenuSearchList curActivity = null;

	/**
	 * Values waiting for the next onResume; empty strings mean nothing is pending.
	 */
	private String comeback_refresh_type = "";
	private String comeback_refresh_id = "";
	public LinearLayout main_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		active_check = false;
		super.onCreate(savedInstanceState);

		if (MainTabActivity.curActivity != null)
			MainTabActivity.curActivity.changeSelect("tab_search");
		// Kept until onDestroy so other code can reach this instance, for example to call
		// set_delete_flag.
		curActivity = this;

		setupWidgets();
		loadWeb("0");
		openAlert();
	}

	public void openAlert() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String is_alert = pref.getString("is_alert", "0");
		if (is_alert.equalsIgnoreCase("1")) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("is_alert", "2");
			ed.commit();
			// Building and showing the dialog is guarded here, so a failure is swallowed. The flag
			// is already committed as "2" by then, so a failed dialog is not retried.
			try {
				AlertDialog dlg = new AlertDialog.Builder(this)
						.setTitle("")
						.setMessage(getString(R.string.request_alert_msg))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										try {dialog.cancel();dialog.dismiss();}catch(Exception e){;}
									}
								}).setCancelable(true).create();
				dlg.show();
			} catch (Exception e) {
				;
			}
		}
	}

	public void setupWidgets() {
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

		// The old refresh layout is only removed from its parent, not destroyed, before a new one
		// is built.
		if (swipeLayout != null) {
			try {
				ViewGroup vg = (ViewGroup) (swipeLayout.getParent());
				if (vg != null)
					vg.removeView(swipeLayout);

				swipeLayout = null;
			} catch (Exception e) { ; }
		}

		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		swipeLayout = new SwipeRefreshLayout(this);
		swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2,
				R.color.loading3, R.color.loading4);
		// Pulling down reloads from the start with max_id "0" and the preferences as they stand
		// now.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				MenuSearchList.this.loadWeb("0");
			}
		});

		// The view keeps a reference to its refresh layout. swipeLayout stays non-null after
		// setup, which onPause relies on since it uses the field unchecked.
		mySnView.swipeLayout = swipeLayout;
		swipeLayout.addView(mySnView);

		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(swipeLayout);
		setContentView(main_layout);
	}

	public void loadWeb(String max_id) {
		Intent intent = getIntent();
		// getStringExtra returns null when the intent has no like_id, and that null goes into the
		// pair unchanged.
		String like_id = intent.getStringExtra("like_id");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Interest defaults to "1"; location defaults to "114", as on the options screen.
		String interest = pref.getString("search_interest", "1");
		String search_gender = pref.getString("search_gender", "0");
		String search_age_min = pref.getString("search_age_min", "0");
		String search_age_max = pref.getString("search_age_max", "0");
		String search_location = pref.getString("search_location", "114");
		String search_city = pref.getString("search_city", "0");

		String force_jage_start = pref.getString("force_search_age_min", "0");
		String force_jage_end = pref.getString("force_search_age_max", "0");

		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("like_id", like_id));
		// Every call in this class passes "0" here.
		query.add(new BasicNameValuePair("max_id", max_id));
		query.add(new BasicNameValuePair("menu_type", interest));
		query.add(new BasicNameValuePair("opt_gender", search_gender));
		query.add(new BasicNameValuePair("opt_age_min", search_age_min));
		query.add(new BasicNameValuePair("opt_age_max", search_age_max));

		query.add(new BasicNameValuePair("force_opt_age_min", force_jage_start));
		query.add(new BasicNameValuePair("force_opt_age_max", force_jage_end));

		query.add(new BasicNameValuePair("opt_location", search_location));
		query.add(new BasicNameValuePair("opt_city", search_city));

		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL
				+ SnConfig.FILE_MENU_SEARCH_LIST);
	}

	public void set_delete_flag(String type, String id) {
		comeback_refresh_type = type;
		comeback_refresh_id = id;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mySnView != null) {
			// After a failed load the whole page is reloaded from "0" and the flag cleared. Any
			// pending type and id stay for a later resume.
			if (mySnView.is_fail) {
				loadWeb("0");
				mySnView.is_fail = false;
			} else {
				if (!mySnView.is_loading) {
					// For example, after set_delete_flag("x", "42") this runs
					// SearchList.onResume("x", "42"). The fields are then cleared, so later
					// resumes pass two empty strings. While loading, nothing is sent and the
					// values keep waiting.
					mySnView.loadUrl("javascript:SearchList.onResume(\""+comeback_refresh_type+"\", \""+comeback_refresh_id+"\");");

					comeback_refresh_type = "";
					comeback_refresh_id = "";
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Stops any running refresh indicator so it is not left showing while the screen is
		// paused.
		swipeLayout.setRefreshing(false);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		if (mySnView != null) {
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
