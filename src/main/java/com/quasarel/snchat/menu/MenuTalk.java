/*
 * Hosts an SnView web view inside a pull-to-refresh layout and loads the talk page, passing the
 * user's saved search filters from default SharedPreferences as query parameters. A static
 * reference to the live instance is kept from onCreate until onDestroy. The public set_count and
 * set_* flag methods feed values into the page; the flags are held until onResume, which either
 * hands them to the page's JavaScript or reloads. On the first launch a one-time notice dialog is
 * shown.
 */
package com.quasarel.snchat.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class MenuTalk extends CommonActivity {
	private SnView mySnView;
	private String comeback_delete_talk_id = "";
	private String comeback_refresh_id = "";
	public boolean mustRefresh;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Points at the current instance from onCreate until onDestroy clears it.
	 */
	public static MenuTalk curActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		comeback_delete_talk_id = "";

		active_check = false;

		super.onCreate(savedInstanceState);

		MainTabActivity cur_activity = MainTabActivity.curActivity;
		if(cur_activity != null) {
			cur_activity.changeSelect("tab_talk");
		}

		curActivity = this;

		mustRefresh = false;

		setupWidgets();
		// An empty menu type makes loadWeb reuse the last saved menu, and max_id "0" loads from
		// the top.
		loadWeb("","0");

		openAlert();
	}

	/**
	 * Can be called again on a live activity, so it first detaches and destroys any previous
	 * SnView and drops the old swipe layout before building new ones. Exceptions during that
	 * teardown are swallowed.
	 */
	public void setupWidgets() {
		// remove mysnview from parents
		if (mySnView != null) {
			try {
				ViewGroup parent = (ViewGroup)mySnView.getParent();
				if (null != parent) {
					parent.removeView(mySnView);
				}
				mySnView.destroy();
				mySnView = null;
			} catch (Exception e) {
			}
		}

		if (swipeLayout != null) {
			try {
				ViewGroup parent = (ViewGroup)swipeLayout.getParent();
				if (null != parent) {
					parent.removeView(swipeLayout);
				}
				swipeLayout = null;
			} catch (Exception e) {
			}
		}

		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		// add swipe refresh layout
		swipeLayout = new SwipeRefreshLayout(this);
		swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the last-used menu from the top.
				loadWeb("","0");
			}
		});
		mySnView.swipeLayout = swipeLayout;
		swipeLayout.addView(mySnView);

		LinearLayout tmpLayout = new LinearLayout(this);
		tmpLayout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		tmpLayout.setOrientation(LinearLayout.VERTICAL);
		tmpLayout.addView(swipeLayout);

		setContentView(tmpLayout);
	}

	/**
	 * Reads every filter with a default when unset. An empty menu_type is replaced by
	 * "talk_last_menu" (default "total"), and the chosen menu is saved back. For example,
	 * loadWeb("", "0") with nothing stored loads "total" and stores "total". The parameters reach
	 * the page through the view's query field, which is set before the URL is loaded.
	 */
	public void loadWeb(String menu_type, String max_id) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String people_type = pref.getString("search_interest", "1");
		String opt_gender = pref.getString("search_gender", "0");
		String opt_age_min = pref.getString("search_age_min", "0");
		String opt_age_max = pref.getString("search_age_max", "0");
		String force_opt_age_min = pref.getString("force_search_age_min", "0");
		String force_opt_age_max = pref.getString("force_search_age_max", "0");
		String opt_location = pref.getString("search_location", getString(R.string.default_search_location));
		String opt_city = pref.getString("search_city", "0");
		String last_menu = pref.getString("talk_last_menu", "total");
		String people_view_mode = pref.getString("people_view_mode", "1");

		if("".equalsIgnoreCase(menu_type)) {
			menu_type = last_menu;
		}

		SharedPreferences.Editor editor = pref.edit();
		editor.putString("talk_last_menu", menu_type);
		editor.commit();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("menu_type", menu_type));			
		params.add(new BasicNameValuePair("people_type", people_type));
		params.add(new BasicNameValuePair("max_id", max_id));
		params.add(new BasicNameValuePair("opt_gender", opt_gender));
		params.add(new BasicNameValuePair("opt_age_min", opt_age_min));
		params.add(new BasicNameValuePair("opt_age_max", opt_age_max));
		params.add(new BasicNameValuePair("force_opt_age_min", force_opt_age_min));
		params.add(new BasicNameValuePair("force_opt_age_max", force_opt_age_max));
		params.add(new BasicNameValuePair("opt_location", opt_location));
		params.add(new BasicNameValuePair("opt_city", opt_city));
		params.add(new BasicNameValuePair("people_view_mode", people_view_mode));
		mySnView.query = params;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK);
	}

	public void set_count(String talk_cnt, String chat_cnt) {
		// Skipped while there is no view or the page is still loading. The counts are spliced into
		// a JavaScript call, so ("3", "1") runs Talk.noti_set_web('3', '1').
		if(mySnView != null && !mySnView.is_loading) {
			mySnView.loadUrl("javascript:Talk.noti_set_web('" + talk_cnt + "', '" + chat_cnt + "');");
		}
	}

	public void set_delete_flag(String delete_id) {
		// Held until the next onResume, which passes it to Talk.onResume or, for "my_refresh",
		// reloads the "my" menu.
		comeback_delete_talk_id = delete_id;
	}

	public void set_chatting_flag(String refresh_id) {
		// Held until the next onResume and then passed as the second argument of Talk.onResume.
		comeback_refresh_id = refresh_id;
	}


	/**
	 * "is_alert" defaults to "1", so the dialog appears only on the first run. The flag is changed
	 * to "2" before the dialog is shown, so later launches skip it even if the dialog is closed
	 * without pressing OK.
	 */
	public void openAlert() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String is_alert = pref.getString("is_alert", "1");
		if(is_alert.equalsIgnoreCase("1")) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("is_alert", "2");
			editor.commit();

			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(getString(R.string.request_alert_msg))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							try {
								// Closes the dialog, ignoring any exception thrown while doing so.
								dialog.cancel();
								dialog.dismiss();
							} catch (Exception e) {}
						}
					})
					.setCancelable(true)
					.create();
			alertDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mySnView != null) {
			// A failed load triggers a full reload, and the pending flags are left untouched.
			// Otherwise, the flags are used and cleared only when the page is not loading; if it
			// is, they wait for a later resume. mustRefresh below can force a further reload on
			// the same resume.
			if(mySnView.is_fail) {
				loadWeb("","0");
				mySnView.is_fail = false;
			} else {
				if(!mySnView.is_loading) {
					if("my_refresh".equalsIgnoreCase(comeback_delete_talk_id)) {
						loadWeb("my","0");
					} else {
						mySnView.loadUrl("javascript:Talk.onResume(\"" + comeback_delete_talk_id + "\", \"" + comeback_refresh_id + "\");");
					}
					comeback_delete_talk_id = "";
					comeback_refresh_id = "";
				}
			}
		}

		if(mustRefresh) {
			mustRefresh = false;
			loadWeb("","0");
		}
	}

	@Override
	protected void onPause() {
		// Stops any refresh spinner so it is not left running when the screen returns.
		swipeLayout.setRefreshing(false);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Delegates Back to the parent activity that embeds this one.
		getParent().onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The web view is detached before it is destroyed. Clearing curActivity drops the static
		// reference to this finished instance.
		if (mySnView != null) {
			ViewGroup parent = (ViewGroup)mySnView.getParent();
			if (null != parent) {
				parent.removeView(mySnView);
			}
			mySnView.destroy();
			mySnView = null;
		}
		curActivity = null;
		super.onDestroy();
	}
	
}
