/*
 * Shows the same pull-to-refresh list page as MenuSearchList, with a few differences. It leaves
 * the tab selection and active_check alone, sends no menu_type, and points the base class's
 * ad_main_layout at its root layout. onCreate runs setupWidgets, loadWeb("0") and openAlert in
 * that order. onResume either redoes a failed load or passes pending set_delete_flag values to
 * SearchList.onResume once. Back presses use the inherited handling, since there is no override
 * here.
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
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuSearchListTag extends CommonActivity {

	private SnView mySnView;
	private SwipeRefreshLayout swipeLayout;
	
	public static MenuSearchListTag curActivity = null;
	
	private String comeback_refresh_type = "";
	private String comeback_refresh_id = "";
	public LinearLayout main_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;
		
		setupWidgets();
		loadWeb("0");
		openAlert();
		
		// Must follow setupWidgets, where main_layout is created; before that call the field is
		// still null.
		ad_main_layout = main_layout;
	}
	
	public void openAlert() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String is_alert = pref.getString("is_alert", "0");
		// Same one-shot rule on the shared is_alert key: "1" becomes "2" and is committed before
		// the dialog shows.
		if (is_alert.equalsIgnoreCase("1")) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putString("is_alert", "2");
			ed.commit();
			AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(getString(R.string.request_alert_msg))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {dialog.cancel();dialog.dismiss();}catch(Exception e){;}
				}
			})
			.setCancelable(true)
			.create();
			dlg.show();
		}
	}
	
	public void setupWidgets() {
		// Teardown of an earlier view runs only on a repeat call; exceptions during it are
		// swallowed.
		if (mySnView != null) {
			try {
				ViewGroup vg = (ViewGroup) (mySnView.getParent());
				if(vg != null) vg.removeView(mySnView);
				mySnView.destroy();
				mySnView = null;
			} catch (Exception e) {;}
		}
		
		if (swipeLayout != null) {
			try {
				ViewGroup vg = (ViewGroup)(swipeLayout.getParent());
				if(vg != null) vg.removeView(swipeLayout);
				
				swipeLayout = null;
			} catch (Exception e) {;}
		}  
		
		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		
		// Full width, and with weight 1 the refresh layout takes all the remaining height in the
		// vertical root layout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

		swipeLayout = new SwipeRefreshLayout(this);
		swipeLayout.setLayoutParams(lp);
		swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh() {
				MenuSearchListTag.this.loadWeb("0");
			}
		});
		
		// Gives the view its refresh layout. The field stays non-null after setup, as onPause uses
		// it unchecked.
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
		// A missing like_id extra yields null, which is added to the query unchanged.
		String like_id = intent.getStringExtra("like_id");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String search_gender = pref.getString("search_gender", "0");
		String search_age_min = pref.getString("search_age_min", "0");
		String search_age_max = pref.getString("search_age_max", "0");
		String search_location = pref.getString("search_location", "114");
		String search_city = pref.getString("search_city", "0");
		
		String force_jage_start = pref.getString("force_search_age_min", "0");
		String force_jage_end = pref.getString("force_search_age_max", "0");
		
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("like_id", like_id));
		query.add(new BasicNameValuePair("max_id", max_id));
		// Unlike MenuSearchList, no menu_type pair is sent; the other pairs and their defaults
		// match it.
		query.add(new BasicNameValuePair("opt_gender", search_gender));
		query.add(new BasicNameValuePair("opt_age_min", search_age_min));
		query.add(new BasicNameValuePair("opt_age_max", search_age_max));
		
		query.add(new BasicNameValuePair("force_opt_age_min", force_jage_start));
		query.add(new BasicNameValuePair("force_opt_age_max", force_jage_end));
		
		query.add(new BasicNameValuePair("opt_location", search_location));
		query.add(new BasicNameValuePair("opt_city", search_city));
		
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SEARCH_LIST);
	}
	
	public void set_delete_flag(String type, String id) 
	{
		// Only stored here; the next onResume that finds the view not loading consumes them.
		comeback_refresh_type = type;
		comeback_refresh_id = id;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mySnView != null) 
		{
			// A flagged failure triggers a full reload from "0" and clears the flag, keeping any
			// pending values.
			if (mySnView.is_fail) {
				loadWeb("0");
				mySnView.is_fail = false;
			} else {
				if (!mySnView.is_loading) {
					// After set_delete_flag("x", "42") this calls SearchList.onResume("x", "42")
					// once; later calls pass empty strings.
					mySnView.loadUrl("javascript:SearchList.onResume(\""+comeback_refresh_type+"\", \""+comeback_refresh_id+"\");");
					
					comeback_refresh_type = "";
					comeback_refresh_id = "";
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Hides any refresh indicator before pausing.
		swipeLayout.setRefreshing(false);
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		if (mySnView != null) 
		{
			// Removed from its parent before destroy(), matching setupWidgets.
			ViewGroup vg = (ViewGroup)(mySnView.getParent());
			if(vg != null) vg.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		
		curActivity = null;
		super.onDestroy();
	}
}
