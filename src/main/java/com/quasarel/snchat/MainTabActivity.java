/*
 * Runs the app's main screen: a tab host with talk, chatting, profile and setting tabs, each
 * hosting its own activity, plus the app's exit, ad and notification-badge handling. onCreate
 * seeds default preferences and session cookies, builds the tabs, registers the device with the
 * server and makes the notification channel. Server replies come back through Handler callbacks
 * that update preferences, tab badges and the open menu activities. Shared preferences carry state
 * between this screen and the menus, for example a one-shot "cur_tab" that picks the tab to open.
 * Exiting goes through appClose, which schedules a process kill that a later onCreate cancels.
 */
package com.quasarel.snchat;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.quasarel.snchat.menu.MenuBlank;
import com.quasarel.snchat.menu.MenuChatting;
import com.quasarel.snchat.menu.MenuProfile;
import com.quasarel.snchat.menu.MenuSetting;
import com.quasarel.snchat.menu.MenuTalk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is tracked at a time through curActivity, so menu activities and dialogs reach
 * the live screen without holding a reference.
 */
public class MainTabActivity extends CommonTabActivity {
	/**
	 * Assigned in onCreate and cleared in onDestroy; closePop only shows its dialog while this is
	 * non-null.
	 */
	public static MainTabActivity curActivity;
	/**
	 * Static so that a pending process kill posted by appClose outlives this instance and can be
	 * cancelled by the next onCreate.
	 */
	private static Handler resHandler = null;
	private static Runnable resRunnable = null;
	/**
	 * Static pair that onBackPressed uses to show the interstitial 300 ms after the first back
	 * press; onCreate cancels any leftover post.
	 */
	private static Handler adHandler = null;
	private static Runnable adRunnable = null;
	
	/**
	 * Public and not assigned in this class; onCreate only calls the static
	 * CheckBackground.initCheckBackground().
	 */
	public CheckBackground checkBackground; // Backgroundcheck
	
	private TabHost tab_host;
	private TabWidget tab_widget;
	
	public SnConnection snConnection = null;
	public SnAdView adView = null;
	
	/**
	 * When one of these is true, the next switch to that tab reloads its content and then clears
	 * the flag; a tap on the tab already shown reloads it whatever the flag.
	 */
	public boolean reload_tab_talk;
	public boolean reload_tab_search;
	public boolean reload_tab_chatting;
	public boolean reload_tab_profile;
	/**
	 * When true, the next onResume asks the server for notification counts; alert_noti resets it
	 * to false.
	 */
	public Boolean checkNoti = false;
	private SharedPreferences preferences = null;
	/**
	 * Counts onResume calls on this instance; interstitials are shown only once it reaches 5.
	 */
	public int resume_count;
	
	/**
	 * Tab icons built in createTab; changeSelect and the badge handler update their selected state
	 * and counters.
	 */
	public MainTabIcon menutab1;	// Talk
	public MainTabIcon menutab2;
	public MainTabIcon menutab3;	// Chatting
	public MainTabIcon menutab4;	// Profile
	public MainTabIcon menutab5;	// Setting
	
	/**
	 * First back press sets this and shows the exit toast or queues the ad; a second press while
	 * still true closes the app, and any touch or onPause clears it.
	 */
	private boolean isFinish = false;
	private Toast finishToast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// Set up the background check before anything else runs on this screen.
		CheckBackground.initCheckBackground();

		MainTabActivity.curActivity = this;
		resume_count = 0;
		isFinish = false;
		checkNoti = false;
		
		reload_tab_talk = false;
		reload_tab_search = false;
		reload_tab_chatting = false;
		reload_tab_profile = false;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Marks the app as visible for code that checks MainApplication.isForeground.
		MainApplication.isForeground = true;

		// If the app was closed less than a second ago, appClose left a kill pending; cancel it so
		// the relaunched process is not killed.
		if (resHandler != null && resRunnable != null) {
			resHandler.removeCallbacks(resRunnable);
			resHandler = null;
			resRunnable = null;
		}
		
		if (adHandler != null && adRunnable != null) {
			adHandler.removeCallbacks(adRunnable);
			adHandler = null;
			adRunnable = null;
		}
		
		// App Finish Toast
		finishToast = Toast.makeText(getApplicationContext(), getString(R.string.btn_back_finish), Toast.LENGTH_LONG);
		
		// Both default to "", so a logged-out user still gets "user_id=" and "token=" cookies for
		// the API domain.
		String token = preferences.getString("token", "");
		String user_id = preferences.getString("user_id", "");
		
		// The web views in the tabs send these cookies to the API domain; sync pushes them to
		// storage before the tabs load.
		CookieSyncManager.createInstance(this); 
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(SnConfig.API_DOMAIN, "user_id=" + user_id);
		cookieManager.setCookie(SnConfig.API_DOMAIN, "token=" + token);
		CookieSyncManager.getInstance().sync();
		
		setContentView(R.layout.maintab_activity);

		tab_host = (TabHost)findViewById(android.R.id.tabhost);
		tab_widget = tab_host.getTabWidget();
		
		// The ad view is attached to the same layout that is stored in ad_main_layout, a field
		// this class inherits.
		adView = new SnAdView(this, (LinearLayout)findViewById(R.id.tablayout));
		ad_main_layout = (LinearLayout)findViewById(R.id.tablayout);
		
		// Must run after setContentView, because it looks up the tab host's widget children by
		// index.
		createTab();
		
		SharedPreferences.Editor editor = preferences.edit();
		
		// Search Option Setting Setup
		String search_gender = preferences.getString("search_gender", "");
		// Only keys still empty are filled: search filters default to "0", and reply notifications
		// from talk default to "1" (on).
		String search_age_min = preferences.getString("search_age_min", "");
		String search_age_max = preferences.getString("search_age_max", "");
		String search_location = preferences.getString("search_location", "");
		String search_city = preferences.getString("search_city", "");
		String allow_noti_reply_from_talk	= preferences.getString("allow_noti_reply_from_talk", "");
		
		if(search_gender.equalsIgnoreCase("")) editor.putString("search_gender", "0");
		if(search_age_min.equalsIgnoreCase("")) editor.putString("search_age_min", "0");
		if(search_age_max.equalsIgnoreCase("")) editor.putString("search_age_max", "0");
		if(search_location.equalsIgnoreCase("")) editor.putString("search_location", "0");
		if(search_city.equalsIgnoreCase("")) editor.putString("search_city", "0");
		if(allow_noti_reply_from_talk.equalsIgnoreCase("")) editor.putString("allow_noti_reply_from_talk", "1");
		editor.commit();
		
		// createTab has already cleared any pending "cur_tab", so this normally selects the talk
		// tab as the default.
		setCurTab("tab_talk");
		
		set_device();
		
		create_push_channel();
	}
	
	/**
	 * Starts a new server connection only for a logged-in user, that is a user_id other than "" or
	 * "0"; an existing connection is asked to check itself before the field is replaced by the new
	 * one.
	 */
	public void initConnection() {
		String user_id = preferences.getString("user_id", "");
		if(!"".equalsIgnoreCase(user_id) && !"0".equalsIgnoreCase(user_id)) {
			if(snConnection != null) snConnection.reConnectCheck();
			snConnection = new SnConnection(this);
			snConnection.execute();
		}
	}
	
	/**
	 * Disconnects and drops the connection, under the same logged-in check as initConnection.
	 */
	public void closeConnection() {
		String user_id = preferences.getString("user_id", "");
		if(!"".equalsIgnoreCase(user_id) && !"0".equalsIgnoreCase(user_id)) {
			if(snConnection != null) {
				snConnection.snDisConnection();
				snConnection = null;
			}
		}
	}
	
	/**
	 * Adds a hidden blank tab at index 0, so widget children 1 to 4 line up with talk, chatting,
	 * profile and setting; the getChildAt indices must follow the addTab order. Each visible tab
	 * view gets its tag and tab_click, so the listener does the switching and reloading instead of
	 * the default tab switch.
	 */
	private void createTab() {
		Intent intent;

		// blank menu (0 menu )
		intent = new Intent(this, MenuBlank.class);
		tab_host.addTab(tab_host.newTabSpec("").setIndicator("").setContent(intent));
		tab_host.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
		
		// 1 talk menu
		menutab1 = new MainTabIcon(this);
		menutab1.setIcon(R.drawable.menu1);
		menutab1.setTitle(R.string.menu_people);
		intent = new Intent(this, MenuTalk.class);
		tab_host.addTab(tab_host.newTabSpec("tab_talk").setIndicator(menutab1.view).setContent(intent));
		View tabView = tab_widget.getChildAt(1);
		tabView.setTag("tab_talk");
		tabView.setOnClickListener(tab_click);
		
		// 2 chatting menu
		menutab3 = new MainTabIcon(this);
		menutab3.setIcon(R.drawable.menu3);
		menutab3.setTitle(R.string.menu_chatting);
		intent = new Intent(this, MenuChatting.class);
		tab_host.addTab(tab_host.newTabSpec("tab_chatting").setIndicator(menutab3.view).setContent(intent));
		tabView = tab_widget.getChildAt(2);
		tabView.setTag("tab_chatting");
		tabView.setOnClickListener(tab_click);
		
		// 3 profile menu
		menutab4 = new MainTabIcon(this);
		menutab4.setIcon(R.drawable.menu4);
		menutab4.setTitle(R.string.menu_profile);
		intent = new Intent(this, MenuProfile.class);
		tab_host.addTab(tab_host.newTabSpec("tab_profile").setIndicator(menutab4.view).setContent(intent));
		tabView = tab_widget.getChildAt(3);
		tabView.setTag("tab_profile");
		tabView.setOnClickListener(tab_click);
		
		// 4 setting menu
		menutab5 = new MainTabIcon(this);
		menutab5.setIcon(R.drawable.menu5);
		menutab5.setTitle(R.string.menu_setting);
		intent = new Intent(this, MenuSetting.class);
		tab_host.addTab(tab_host.newTabSpec("tab_setting").setIndicator(menutab5.view).setContent(intent));
		tabView = tab_widget.getChildAt(4);
		tabView.setTag("tab_setting");
		tabView.setOnClickListener(tab_click);
		
		// Removes the dividers between the tab indicators.
		tab_host.getTabWidget().setDividerDrawable(null);
		
		// tab info reset
		String cur_tab = preferences.getString("cur_tab", "");
		// A "cur_tab" left in preferences from an earlier run is dropped here, together with the
		// room, talk and detail-time keys, so a fresh start always opens the default tab.
		if(!cur_tab.equalsIgnoreCase("")) {
			SharedPreferences.Editor editor = preferences.edit();
			
			editor.putString("cur_tab", "");
			editor.putString("cur_room_id", "");
			editor.putString("cur_talk_id", "");
			editor.putLong("cur_detail_time", 0);
			editor.commit();
		}
	}
	
	/**
	 * Marks the tab whose tag matches and resets the other three icons; a tag that matches none of
	 * them, such as "" or "tab_friends", leaves all four unselected.
	 */
	public void changeSelect(String tag) {
		// talk
		if("tab_talk".equalsIgnoreCase(tag)) {
			menutab1.changeSelect(true, R.drawable.menu1_select);
		} else {
			menutab1.changeSelect(false, R.drawable.menu1);
		}
		
		// chatting
		if("tab_chatting".equalsIgnoreCase(tag)) {
			menutab3.changeSelect(true, R.drawable.menu3_select);
		} else {
			menutab3.changeSelect(false, R.drawable.menu3);
		}
		
		// profile
		if("tab_profile".equalsIgnoreCase(tag)) {
			menutab4.changeSelect(true, R.drawable.menu4_select);
		} else {
			menutab4.changeSelect(false, R.drawable.menu4);
		}
		
		// setting
		if("tab_setting".equalsIgnoreCase(tag)) {
			menutab5.changeSelect(true, R.drawable.menu5_select);
		} else {
			menutab5.changeSelect(false, R.drawable.menu5);
		}
	}
	
	
	/**
	 * Tapping the tab already shown reloads it; tapping another tab switches to it and reloads
	 * only if that tab's reload flag is set. For example, with reload_tab_chatting true, a tap on
	 * chatting from talk switches, clears the flag and reloads chatting. The setting tab never
	 * reloads.
	 */
	private View.OnClickListener tab_click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String cur_tab = tab_host.getCurrentTabTag();
			String tab_tag = (String) v.getTag();
			String reload = "";
			
			changeSelect(tab_tag);

			// handle reload
			if(cur_tab.equalsIgnoreCase(tab_tag)) {
				if("tab_talk".equalsIgnoreCase(tab_tag)) {
					reload = "talk";
				} else if("tab_chatting".equalsIgnoreCase(tab_tag)) {
					reload = "chatting";
				} else if("tab_profile".equalsIgnoreCase(tab_tag)) {
					reload = "profile";
				}
			} else {
				tab_host.setCurrentTabByTag(tab_tag);
				
				if("tab_talk".equalsIgnoreCase(tab_tag) && reload_tab_talk) {
					reload_tab_talk = false;
					reload = "talk";
				} else if("tab_chatting".equalsIgnoreCase(tab_tag) && reload_tab_chatting) {
					reload_tab_chatting = false;
					reload = "chatting";
				} else if("tab_profile".equalsIgnoreCase(tab_tag) && reload_tab_profile) {
					reload_tab_profile = false;
					reload = "profile";
				}
			}
			
			// Each reload is skipped when that menu activity has no live instance.
			if("talk".equalsIgnoreCase(reload)) {
				if(MenuTalk.curActivity != null) {
					MenuTalk.curActivity.loadWeb("", "0");
				}
			} else if("chatting".equalsIgnoreCase(reload)) {
				if(MenuChatting.curActivity != null) {
					MenuChatting.curActivity.setupWidgets(true);
					MenuChatting.curActivity.loadWeb("");
				}
			} else if("profile".equalsIgnoreCase(reload)) {
				if(MenuProfile.curActivity != null) {
					MenuProfile.curActivity.loadWeb();
				}
			}
		}
	};
	
	// set device response
	private Handler set_device_complete = new Handler() {public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// Handles the set_device reply: a JSON object with a result code, an optional message and
		// age values.
		String ret_code = "";
		String ret_msg = "";
		String birth_age = "";
		String force_search_age_min = "";
		String force_search_age_max = "";
		
		JSONObject obj = new JSONObject();
		
		try {
			// If the reply is not valid JSON, every value stays "" and nothing further happens.
			obj = new JSONObject(msg.obj.toString());
			
			ret_code = CommonFunc.getJsonObjectValue(obj, "result_code", "");
			ret_msg = CommonFunc.getJsonObjectValue(obj, "result_msg", "");
			birth_age = CommonFunc.getJsonObjectValue(obj, "birth_age", "");
			force_search_age_min = CommonFunc.getJsonObjectValue(obj, "force_search_age_min", "");
			force_search_age_max = CommonFunc.getJsonObjectValue(obj, "force_search_age_max", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A server message takes priority: it is shown and nothing is saved, even when the code is
		// 200.
		if(!ret_msg.equalsIgnoreCase("")) {
			new AlertDialog.Builder(MainTabActivity.this)
			.setTitle("")
			.setMessage(ret_msg)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	try {
		            	dialog.cancel();
			            dialog.dismiss();
	            	} catch(Exception e) {}
	            }
	        })
			.setCancelable(true)
			.create()
			.show();
		} else if(ret_code.equalsIgnoreCase("200")) {
			SharedPreferences caller_preferences = PreferenceManager.getDefaultSharedPreferences(MainTabActivity.this);
			
			// save age settings
			String old_birth_age = caller_preferences.getString("birth_age", "0");
			String old_force_search_age_min = caller_preferences.getString("force_search_age_min", "0");
			String old_force_search_age_max = caller_preferences.getString("force_search_age_max", "0");
			
			// Saves only if some value is new and not "" or "0". Example: stored
			// force_search_age_min "0" and reply "19" pass; reply "0" or the same "19" do not.
			if((!birth_age.equalsIgnoreCase(old_birth_age) && !"".equalsIgnoreCase(birth_age) && !"0".equalsIgnoreCase(birth_age)) 
				|| (!force_search_age_min.equalsIgnoreCase(old_force_search_age_min) && !"".equalsIgnoreCase(force_search_age_min) && !"0".equalsIgnoreCase(force_search_age_min)) 
				|| (!force_search_age_max.equalsIgnoreCase(old_force_search_age_max) && !"".equalsIgnoreCase(force_search_age_max) && !"0".equalsIgnoreCase(force_search_age_max))) {
				SharedPreferences.Editor editor = caller_preferences.edit();
				
				// Birth age is written whenever it is non-empty and non-zero, even if only a
				// forced age changed.
				if(!"".equalsIgnoreCase(birth_age) && !"0".equalsIgnoreCase(birth_age)) editor.putString("birth_age", birth_age);
				
				// A new forced age bound resets the user's own age filter to "0" with the "total"
				// label, so an earlier filter cannot fall outside the forced range.
				if(!force_search_age_min.equalsIgnoreCase(old_force_search_age_min) && !"".equalsIgnoreCase(force_search_age_min) && !"0".equalsIgnoreCase(force_search_age_min)) {
					editor.putString("force_search_age_min", force_search_age_min);
					editor.putString("search_age_min", "0");
					editor.putString("search_age_min_name", getString(R.string.case_total));
					editor.putString("search_age_max", "0");
					editor.putString("search_age_max_name", getString(R.string.case_total));
				}
				
				if(!force_search_age_max.equalsIgnoreCase(old_force_search_age_max) && !"".equalsIgnoreCase(force_search_age_max) && !"0".equalsIgnoreCase(force_search_age_max)) {
					editor.putString("force_search_age_max", force_search_age_max);
					editor.putString("search_age_min", "0");
					editor.putString("search_age_min_name", getString(R.string.case_total));
					editor.putString("search_age_max", "0");
					editor.putString("search_age_max_name", getString(R.string.case_total));
				}
				
				editor.commit();
			}
		}
	}};
	
	// notification count response
	private Handler request_noti = new Handler() {public void handleMessage(Message msg) {
		// Handles the count-check reply, either the text "no session" or a query string of counts.
		super.handleMessage(msg);
		
		// The session is gone: all preferences are wiped and the OK button finishes the main
		// screen.
		if(msg.obj.toString().equalsIgnoreCase("no session")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(MainTabActivity.this)
			.setTitle("")
			.setMessage(R.string.no_session)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	try {
		            	dialog.cancel();
			            dialog.dismiss();
			            MainTabActivity.curActivity.finish();
	            	} catch(Exception e) {}
	            }
	        })
			.setCancelable(true);
			
			try {
				alert.create().show();
			} catch (Exception e) {}
		} else {
			// Prefixing the API URL turns the reply into a parseable URI so query parameters can
			// be read by name.
			Uri uri = Uri.parse(SnConfig.API_URL + "/?" + msg.obj.toString());
			// Defaults apply to any parameter missing from the reply: "0" for counts and "[]" for
			// the ad list.
			String noti_talk = "0";
			String noti_my = "0";
			String noti_reply = "0";
			String noti_chatting = "0";
			String ad_list = "[]";
			
			if(uri.getQueryParameter("noti_talk") != null) {
				noti_talk = uri.getQueryParameter("noti_talk");
				try {
					noti_talk = URLDecoder.decode(noti_talk, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if(uri.getQueryParameter("noti_my") != null) {
				noti_my = uri.getQueryParameter("noti_my");
				try {
					noti_my = URLDecoder.decode(noti_my, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if(uri.getQueryParameter("noti_reply") != null) {
				noti_reply = uri.getQueryParameter("noti_reply");
				try {
					noti_reply = URLDecoder.decode(noti_reply, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if(uri.getQueryParameter("noti_chatting") != null) {
				noti_chatting = uri.getQueryParameter("noti_chatting");
				try {
					noti_chatting = URLDecoder.decode(noti_chatting, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if(uri.getQueryParameter("ad_list") != null) {
				ad_list = uri.getQueryParameter("ad_list");
				try {
					ad_list = URLDecoder.decode(ad_list, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
				
			// talk
			if(noti_talk.equalsIgnoreCase("0") || noti_talk.equalsIgnoreCase("")) {
				menutab1.setCountHidden();
			} else {
				Log.e("aa", "bb"+noti_talk);
				menutab1.setCount(noti_talk);
			}
			
			// The talk menu shows its own two counts when it is open.
			if(MenuTalk.curActivity != null) {
				MenuTalk.curActivity.set_count(noti_my, noti_reply);
			}
			
			// chatting
			if(noti_chatting.equalsIgnoreCase("0") || noti_chatting.equalsIgnoreCase("")) {
				menutab3.setCountHidden();
			} else {
				menutab3.setCount(noti_chatting);
			}
			
			// The ad list is stored only when non-empty and different from the saved one, so an
			// empty reply keeps the previous list.
			if(!"[]".equalsIgnoreCase(ad_list) && !"".equalsIgnoreCase(ad_list)) {
				final String old_ad_list = preferences.getString("ad_list", "[]");
				
				if(!old_ad_list.equalsIgnoreCase(ad_list)) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("ad_list", ad_list);
					editor.commit();
				}
			}
		}
	}};
	
	/**
	 * Requests notification counts; the reply goes to request_noti, and the "reset" parameter
	 * names the counters noti_friends and noti_chatting.
	 */
	public void alert_noti() {
		checkNoti = false;
		
		SnHttpRequest snHttpRequest = new SnHttpRequest();
		snHttpRequest.mHandler = request_noti;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("reset", "noti_friends, noti_chatting"));
		nameValuePairs.add(new BasicNameValuePair("people_view_mode", preferences.getString("people_view_mode", "1")));
		
		snHttpRequest.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_CNT_CHECK, nameValuePairs);
	}
	
	/**
	 * Channels exist only on Android 8.0 (API 26) and later; an existing "main_noti" channel is
	 * left as is, since user changes to it must survive, and "noti_channel" is set to "1" only
	 * when the channel is created here.
	 */
	public void create_push_channel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			SharedPreferences caller_preferences = PreferenceManager.getDefaultSharedPreferences(this);
			caller_preferences.getString("noti_channel", "0");
			// Create a NotificationChannel
			NotificationManager notificationManager =
			        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			NotificationChannel mChannel = notificationManager.getNotificationChannel("main_noti");

			if (mChannel == null) {
			    mChannel = new NotificationChannel("main_noti", getString(R.string.setting_noti_title), NotificationManager.IMPORTANCE_DEFAULT);
			    mChannel.enableLights(true);
			    mChannel.enableVibration(true);
			    notificationManager.createNotificationChannel(mChannel);
			    
			    SharedPreferences.Editor editor = caller_preferences.edit();
				editor.putString("noti_channel", "1");
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends device details to the server and lets set_device_complete handle the reply.
	 */
	private void set_device() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("p_num", CommonFunc.getPnum(this)));
		nameValuePairs.add(new BasicNameValuePair("s_sn", CommonFunc.getDeviceInfo(this, "s_sn")));
		nameValuePairs.add(new BasicNameValuePair("s_sub", CommonFunc.getDeviceInfo(this, "s_sub")));
		nameValuePairs.add(new BasicNameValuePair("d_sn", CommonFunc.getDeviceInfo(this, "d_sn")));
		nameValuePairs.add(new BasicNameValuePair("device_id", CommonFunc.getDeviceId(this)));
		nameValuePairs.add(new BasicNameValuePair("w_id", CommonFunc.getWId(this)));
		nameValuePairs.add(new BasicNameValuePair("oi", CommonFunc.getOId(this)));
		nameValuePairs.add(new BasicNameValuePair("vle", CommonFunc.getVLevel(this)));
		nameValuePairs.add(new BasicNameValuePair("vi", CommonFunc.getVId(this)));
		nameValuePairs.add(new BasicNameValuePair("agent_type", SnConfig.AGENT_TYPE));
		nameValuePairs.add(new BasicNameValuePair("device_token", CommonFunc.getDeviceToken(this)));

		// The parameters are URL-encoded into one string and encrypted as a whole, so the request
		// carries a single "t" value.
		String cur_val = URLEncodedUtils.format(nameValuePairs, "utf-8");
		
		MCrypt crypt = new MCrypt();
		
		// A new random 16-byte key, in hex, is used for each call; "t" is that key's hex followed
		// by the hex ciphertext. If encryption throws, "t" is sent empty.
		crypt.setKey(MCrypt.bytesToHex(CommonFunc.randomByte(16)));
		String t = "";
		try {
			t = crypt.key + MCrypt.bytesToHex(crypt.encrypt(cur_val));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SnHttpRequest snHttpRequest = new SnHttpRequest();
		snHttpRequest.mHandler = set_device_complete;
		
		List<NameValuePair> procParams = new ArrayList<NameValuePair>();
		procParams.add(new BasicNameValuePair("t", t));
		
		snHttpRequest.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_SET_DEVICE, procParams);
	}
	
	/**
	 * Runs on every return to this screen: it counts uses, may show the review prompt, claims a
	 * pending review reward, loads or shows interstitials, polls counts and applies a pending tab.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences caller_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = caller_preferences.edit();
		
		// Only resume_count lives in memory; use_count is stored, so it survives restarts.
		resume_count++;
		
		String event_star = caller_preferences.getString("event_star", "0");
		String data_must_event = caller_preferences.getString("data_must_event", "0");
		
		int use_count = caller_preferences.getInt("use_count", 0);
		use_count++;
		
		// Prompts for a review exactly once, when use_count reaches 100, and only while event_star
		// is still "0"; use_count 99 or 101 shows nothing.
		if(event_star.equalsIgnoreCase("0") && use_count == 100) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(getString(R.string.event_review))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Intent urlIntent = new Intent(Intent.ACTION_VIEW);
	            	urlIntent.setData(Uri.parse(SnConfig.URL_THIS_APP));
	            	startActivity(urlIntent);
	            	
	            	try {
		            	dialog.cancel();
			            dialog.dismiss();
	            	} catch(Exception e) {}
	            }
	        })
	        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	try {
		            	dialog.cancel();
			            dialog.dismiss();
	            	} catch(Exception e) {}
	            }
	        })
			.setCancelable(false);
			
			try {
				alert.create().show();
			} catch (Exception e) {}
		}
		
		// A pending review reward marks event_star as "1" at once, so the review prompt cannot
		// show again, then asks the server to grant it. Only a reply of "1" clears data_must_event
		// and shows the reward dialog, so a failed request is retried on the next resume.
		if("1".equalsIgnoreCase(data_must_event)) {
			editor.putString("event_star", "1");
			
			SnHttpRequest snHttpRequest = new SnHttpRequest();
			snHttpRequest.mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					
					if(msg.obj.toString().equalsIgnoreCase("1")) {
						SharedPreferences caller_preferences = PreferenceManager.getDefaultSharedPreferences(MainTabActivity.this);
						
						SharedPreferences.Editor editor = caller_preferences.edit();
						editor.putString("data_must_event", "0");
						editor.commit();
						
						AlertDialog.Builder alert = new AlertDialog.Builder(MainTabActivity.this)
						.setTitle("")
						.setMessage(String.format(getString(R.string.event_review_done), getString(R.string.config_buy_star_10)))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	try {
					            	dialog.cancel();
						            dialog.dismiss();
				            	} catch(Exception e) {}
				            }
				        })
						.setCancelable(true);
						
						try {
							alert.create().show();
						} catch (Exception e) {}
					}
				}
			};
			
			// The time in seconds and the event id are encrypted the same way as in set_device and
			// sent as one "t" value.
			long cur_time = System.currentTimeMillis() / 1000L;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("cur_time", cur_time + ""));
			nameValuePairs.add(new BasicNameValuePair("event_id", "star500"));

			String cur_val = URLEncodedUtils.format(nameValuePairs, "utf-8");
			
			MCrypt crypt = new MCrypt();
			
			crypt.setKey(MCrypt.bytesToHex(CommonFunc.randomByte(16)));
			String t = "";
			try {
				t = crypt.key + MCrypt.bytesToHex(crypt.encrypt(cur_val));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			List<NameValuePair> procParams = new ArrayList<NameValuePair>();
			procParams.add(new BasicNameValuePair("t", t));
			
			snHttpRequest.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_EVENT_STAR, procParams);
		}
		// The new use_count, event_star and last_ad_time are all written by the single commit
		// below.
		editor.putInt("use_count", use_count);
		
		final String paid_no_ad = caller_preferences.getString("paid_no_ad", "0");
		if(adView != null) {
			long cur_date = System.currentTimeMillis();
			long last_ad_time = caller_preferences.getLong("last_ad_time", 0);
			
			if(!paid_no_ad.equalsIgnoreCase("1") && !SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
				// Loads an interstitial at most once every 181000 ms; a stored time in the future,
				// for example after the clock was set back, also passes. Example: last load at
				// 1,000,000 and now 1,150,000 gives 150,000 ms, so no load.
				if (cur_date - last_ad_time >= 181000 || last_ad_time > cur_date) {
					adView.loadInterstitial();
					editor.putLong("last_ad_time", cur_date);
				}
			}
		}
		editor.commit();
		
		// Request Noti
		if(checkNoti) {
			alert_noti();
		}

		// Opens a tab left in "cur_tab" while the app was away; with an empty default the current
		// tab is otherwise kept.
		setCurTab("");
		
		// From the fifth resume on, an interstitial is shown on even use counts, unless ads are
		// paid off or the agent type is "12".
		if(resume_count >= 5 && (use_count % 2) == 0) {
			if(curActivity != null && curActivity.adView != null && !paid_no_ad.equalsIgnoreCase("1") && !SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
				curActivity.adView.showInterstitial();
			}
		}
	}
	
	/**
	 * Leaving the screen cancels the exit toast and resets the two-press exit.
	 */
	@Override
	protected void onPause() {
		// Finish Toast Cancel
		try {
			finishToast.cancel();
		} catch(Exception e) {}
		isFinish = false;
		super.onPause();
	}
	
	/**
	 * A pending "cur_tab" is consumed once: it selects that tab and is cleared with its related
	 * keys. Otherwise default_tab is applied, and "" changes nothing.
	 */
	private void setCurTab(String default_tab) {
		// tab info set
		String cur_tab = preferences.getString("cur_tab", "");
		
		if(!cur_tab.equalsIgnoreCase("")) {
				if(cur_tab.equalsIgnoreCase("tab_chatting")) {
					// chatting 
					tab_host.setCurrentTabByTag("tab_chatting");
					changeSelect("tab_chatting");
				} else if(cur_tab.equalsIgnoreCase("tab_talk")) {
					// talks
					tab_host.setCurrentTabByTag("tab_talk");
					changeSelect("tab_talk");
				} else if(cur_tab.equalsIgnoreCase("tab_friends")) {
					// friends
					tab_host.setCurrentTabByTag("tab_friends");
					changeSelect("tab_friends");
				}
				
				SharedPreferences.Editor editor = preferences.edit();
				
				editor.putString("cur_tab", "");
				editor.putString("cur_room_id", "");
				editor.putString("cur_talk_id", "");
				editor.putLong("cur_detail_time", 0);
				editor.commit();
		} else if(!"".equalsIgnoreCase(default_tab)) {
			tab_host.setCurrentTabByTag(default_tab);
			changeSelect(default_tab);
		}
	}
	
	/**
	 * With ads off (paid or agent type "12"), back works as a two-press exit with a toast. With
	 * ads on, an unloaded interstitial leads to the exit dialog; a loaded one is shown 300 ms
	 * after the first press and the second press exits.
	 */
	@Override
	public void onBackPressed() {
		if(curActivity != null && curActivity.adView != null) {
			final String paid_no_ad = preferences.getString("paid_no_ad", "0");
			
			if(paid_no_ad.equalsIgnoreCase("1") || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
				if(!isFinish) {
					isFinish = true;
					try {
						finishToast.show();
					} catch(Exception e) {}
				} else {
					try {
						finishToast.cancel();
					} catch(Exception e) {}
					appClose(false);
					super.onBackPressed();
				}
			} else {
				// No interstitial is ready, so the exit confirmation dialog stands in for the ad.
				if(this != null && adView != null && !adView.isLoadedInterstitial()) {
					closePop();
				} else {
					// Second press: cancel any ad display still pending before closing.
					if(isFinish) {
						if(adHandler != null && adRunnable != null) {
							adHandler.removeCallbacks(adRunnable);
						}
						appClose(false);
						super.onBackPressed();
					} else {
						isFinish = true;
						
						// The static handler and runnable are built once and reused; the runnable
						// keeps the instance that first created it.
						if (adHandler == null) {
							adHandler = new Handler();
						}
						if (adRunnable == null) {
							adRunnable = new Runnable() {
								@Override
								public void run() {
									if(MainTabActivity.this != null && MainTabActivity.this.adView != null) {
										MainTabActivity.this.adView.displayInterstitial();
									}
								}
							};
						}
						if (adHandler != null && adRunnable != null) {
							adHandler.postDelayed(adRunnable, 300); // delay 300ms
						}
					}
				}
			}
		} else {
			// No live screen or ad view: close at once.
			appClose(false);
			super.onBackPressed();
		}
	}
	
	/**
	 * Confirms exit; OK closes the app and finishes this screen. The key listener returns true for
	 * every key, so back is used up here and closes the app as well.
	 */
	public void closePop(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.btn_exit_desc);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	appClose(true);
            }
        });
		alert.setNegativeButton(R.string.btn_cancel,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface popup,int which){
				try {
					popup.cancel();
					popup.dismiss();
				} catch(Exception e) {}
			}
		});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					try {
						dialog.cancel();
						dialog.dismiss();
					} catch(Exception e) {}
					
					appClose(true);
				}
				return true;
			}
		});
		
		if(MainTabActivity.curActivity != null) {
			try {
				alert.create().show();
			} catch(Throwable e) {}
		}
	}
	
	/**
	 * Drops the server connection and kills the process 1000 ms later; activity_finish also
	 * finishes this screen at once. Because the kill is posted on the static handler, a new
	 * onCreate within that second can still cancel it.
	 */
	public void appClose(boolean activity_finish) {
		if(snConnection != null) {
			snConnection.snDisConnection();
			snConnection = null;
		}
		
		// If a kill is already pending, the same runnable is posted a second time; removeCallbacks
		// in onCreate removes both posts.
		if(resHandler == null) resHandler = new Handler();
		if(resRunnable == null) resRunnable = new Runnable() {
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		
		if(resHandler != null && resRunnable != null) {
			resHandler.postDelayed(resRunnable, 1000);
		}
		
		if(activity_finish) finish();
	}
	
	/**
	 * Any touch cancels the exit toast and resets the two-press exit, so only back presses made
	 * one after another close the app.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			finishToast.cancel();
		} catch(Exception e) {}
		isFinish = false;
		
		return super.dispatchTouchEvent(ev);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Frees the ad view and the connection and clears curActivity, so menus and dialogs stop
	 * reaching this instance.
	 */
	@Override
	protected void onDestroy() {
		if(adView != null) {
			adView.adDestroy();
			adView = null;
		}
		if(snConnection != null) {
			snConnection.snDisConnection();
			snConnection = null;
		}
		
		try {
			finishToast.cancel();
		} catch(Exception e) {}
		
		MainTabActivity.curActivity = null;
		
		super.onDestroy();
	}
}
