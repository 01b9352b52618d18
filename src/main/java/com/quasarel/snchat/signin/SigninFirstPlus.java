/*
 * Runs the first sign-up screen, where a new user enters a nickname, gender, birth, country,
 * region and interest before joining. On creation it sends an encrypted query to the
 * country-lookup endpoint, and resHandler builds the six option rows from the reply, pre-filling
 * country and, when the server already knows the birth, gender and birth too. Rows are edited
 * through InfoSelect dialogs, a text dialog or the SelectLike activity, and each edit writes into
 * the shared optType list. The next button validates those values and calls goLogin, which sends
 * the join request and writes default preferences. resComplete then stores the returned user id
 * and token and opens MainTabActivity.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.quasarel.snchat.CommonFunc;
import com.quasarel.snchat.InfoSelect;
import com.quasarel.snchat.MCrypt;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SelectMember;
import com.quasarel.snchat.SnAdView;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninFirstPlus extends Activity {
	/**
	 * Progress dialog shown by goLogin while the join request runs and closed first thing in
	 * resComplete.
	 */
	ProgressDialog dialog;
	private Button btn_next;
	private SnAdView adView;
	private ListView mainList;
	
	/**
	 * "1" means the user must choose gender and birth and confirm them before joining; resHandler
	 * sets "0" when the server already holds a birth, which skips those checks and locks both
	 * rows.
	 */
	private String print_birth;
	OptionTypePlusAdapter listViewAd;
	/**
	 * Rows in display order; resHandler and the adapter share this list, so value changes made
	 * through getOptionType show up after notifyDataSetChanged.
	 */
	ArrayList<OptionTypePlus> optType;
	AlertDialog.Builder builder;
	
	/**
	 * Phone confirmation data passed in by the starting activity and sent unchanged as ph_pc,
	 * ph_pn, ph_lck and ph_lct in every query.
	 */
	private String phone_code;
	private String phone_number;
	private String confirm_kind;
	private String confirm_token;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_option);
		print_birth = "1";
		
		Intent intent = getIntent();
		confirm_kind = intent.getStringExtra("confirm_kind");
		confirm_token = intent.getStringExtra("confirm_token");
		phone_code = intent.getStringExtra("phone_code");
		phone_number = intent.getStringExtra("phone_number");
		
		mainList = (ListView) findViewById(R.id.signin_option_listview);
		btn_next = (Button) findViewById(R.id.signin_option_btn_next);
		
		optType = new ArrayList<OptionTypePlus>();
		
		dialog = new ProgressDialog(this);
		dialog.setTitle("");
		dialog.setMessage(getString(R.string.loading));
        
		// Both calls run before any row exists, so the country query sends empty profile fields;
		// resHandler later fills the list and registers the listeners again.
		initEvent();
		get_country_local();
		
		// The interstitial is loaded here so that resComplete can show it after a reply.
		adView = new SnAdView(SigninFirstPlus.this);
		adView.loadInterstitial();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Shows a blocking notice when the stored is_under_14 flag is "1", and closing it ends the
	 * activity; the non-null builder keeps a second call from stacking another notice.
	 */
	private void check_age() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SigninFirstPlus.this);
		String is_under_14 = sharedPref.getString("is_under_14", "0");
		if("1".equalsIgnoreCase(is_under_14) && builder == null) {
			builder = new AlertDialog.Builder(SigninFirstPlus.this)
			.setMessage(R.string.deny_under_14)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					builder = null;
					finish();
				}
			})
			.setCancelable(false);
			try {builder.create().show();} catch (Exception e) {}
		}
	}
	
	/**
	 * Validates the rows in a fixed order (nickname, then gender and birth only when print_birth
	 * is "1", then interest) and shows only the first message that applies.
	 */
	private void initEvent() {
		btn_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String user_nick_name = getOptionType("sn_name").value;
				String user_gender = getOptionType("opt_gender").value;
				String user_birth = getOptionType("opt_birth").value;
				String user_interest = getOptionType("interest").value;
				
				String error = "";
				if("".equalsIgnoreCase(user_nick_name)) {
					error = getString(R.string.no_nickname);
				} else if("1".equalsIgnoreCase(print_birth) && ("".equalsIgnoreCase(user_gender) || "0".equalsIgnoreCase(user_gender))) {
					error = getString(R.string.no_gender);
				} else if("1".equalsIgnoreCase(print_birth) && ("".equalsIgnoreCase(user_birth) || "0".equalsIgnoreCase(user_birth))) {
					error = getString(R.string.no_birth);
				} else if("".equalsIgnoreCase(user_interest)) {
					error = getString(R.string.no_interest);
				}
				
				if(!error.equalsIgnoreCase("")) {
					new AlertDialog.Builder(SigninFirstPlus.this)
					.setTitle("")
					.setMessage(error)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.cancel();
								dialog.dismiss();
							} catch (Exception e) {
								
							}
						}
					})
					.setCancelable(true)
					.create()
					.show();
					return;
				}
				// When print_birth is "1", the user must confirm the chosen gender and birth in a
				// yes/no dialog before the join request goes out; otherwise it is sent at once.
				if("1".equalsIgnoreCase(print_birth)) {
					String opt_gender_title = getString(R.string.case_title_gender);
					String opt_birth_title = getString(R.string.case_title_birth);
					String opt_gender_name = SnConfig.opt_gender_value_name(SigninFirstPlus.this, user_gender, "");
					// The format string gets four arguments in order: gender title, gender label,
					// birth title and the raw birth value.
					String message = String.format(getString(R.string.signin_subject_gender_confirm), opt_gender_title, opt_gender_name, opt_birth_title, user_birth);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(SigninFirstPlus.this)
					.setMessage(message)
					.setPositiveButton(R.string.btn_confirm_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exeLogin();
							try {
								dialog.cancel();
								dialog.dismiss();
							} catch (Exception e) {
								
							}
						}
					})
					.setNegativeButton(R.string.btn_confirm_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.cancel();
								dialog.dismiss();
							} catch (Exception e) {
								
							}
						}
					})
					.setCancelable(true);
					
					try {builder.create().show();} catch (Exception e) {}
				} else {
					exeLogin();
				}
			}
		});
	}

	private void exeLogin() {
		goLogin();
	}
	
	
	/**
	 * Builds the shared encrypted token: device and account fields from CommonFunc, then the
	 * current row values and the phone confirmation extras, all URL-encoded as UTF-8. A row that
	 * does not exist yet yields "" through getOptionType, so the call works before resHandler
	 * runs.
	 */
	private String getLoginQuery() {
		String user_nick_name = getOptionType("sn_name").value;
		String user_gender = getOptionType("opt_gender").value;
		String user_birth = getOptionType("opt_birth").value;
		String user_location_country = getOptionType("opt_location").value;
		String user_location_region = getOptionType("opt_city").value;
		String user_interest = getOptionType("interest").value;
		// Whole seconds since boot; for example, an elapsedRealtime of 3600500 ms gives "3600".
		String restartTime = ""+(SystemClock.elapsedRealtime()/1000);
		
		List<NameValuePair> header = new ArrayList<NameValuePair>();
		header.add(new BasicNameValuePair("device_id", CommonFunc.getDeviceId(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("w_id", CommonFunc.getWId(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("oi", CommonFunc.getOId(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("vle", CommonFunc.getVLevel(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("vi", CommonFunc.getVId(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("b_id", CommonFunc.getDeviceBuild(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("device_token", CommonFunc.getDeviceToken(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("account_id", CommonFunc.getAccountId(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("p_num", CommonFunc.getPnum(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("s_sn", CommonFunc.getDeviceInfo(SigninFirstPlus.this, "s_sn")));
		header.add(new BasicNameValuePair("s_sub", CommonFunc.getDeviceInfo(SigninFirstPlus.this, "s_sub")));
		header.add(new BasicNameValuePair("d_sn", CommonFunc.getDeviceInfo(SigninFirstPlus.this, "d_sn")));
		header.add(new BasicNameValuePair("i_s", CommonFunc.getIS(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("app_ver", CommonFunc.getVersion(SigninFirstPlus.this)));
		header.add(new BasicNameValuePair("agent_type", SnConfig.AGENT_TYPE));
		
		header.add(new BasicNameValuePair("sn_name", user_nick_name));
		header.add(new BasicNameValuePair("opt_gender", user_gender));
		header.add(new BasicNameValuePair("opt_birth", user_birth));
		header.add(new BasicNameValuePair("opt_location", user_location_country));
		header.add(new BasicNameValuePair("opt_city", user_location_region));
		header.add(new BasicNameValuePair("restart_time", restartTime));
		header.add(new BasicNameValuePair("interest", user_interest));
		header.add(new BasicNameValuePair("ph_lck", confirm_kind));
		header.add(new BasicNameValuePair("ph_lct", confirm_token));
		header.add(new BasicNameValuePair("ph_pc", phone_code));
		header.add(new BasicNameValuePair("ph_pn", phone_number));

		// Produces a form string such as device_id=...&sn_name=... with each value
		// percent-encoded.
		String urlParameters = URLEncodedUtils.format(header, "utf-8");

		// Encrypt the query with a random key and put the key in front of it
		MCrypt mcrypt = new MCrypt();
		mcrypt.setKey(MCrypt.bytesToHex(CommonFunc.randomByte(16)));
		String key = "";

		try {
			// The result is the hex key followed by the hex ciphertext, so the reader can split
			// off the key and decrypt the rest.
			key = mcrypt.key + MCrypt.bytesToHex(mcrypt.encrypt(urlParameters));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stays "" if encryption threw, and both callers treat "" as a reason to send nothing.
		return key;
	}
	
	/**
	 * Sends the join request with the token as parameter t, then resets search and notification
	 * preferences and shows the progress dialog. The preferences are written when the request is
	 * issued, whatever the later reply.
	 */
	public void goLogin() {
		String user_gender = getOptionType("opt_gender").value;
		String user_birth = getOptionType("opt_birth").value;
		String user_location_country = getOptionType("opt_location").value;
		String user_location_country_name = getOptionType("opt_location").valueName;
		String key = getLoginQuery();
		// Without a token no request is made, no preferences change and no progress dialog
		// appears.
		if(key.equalsIgnoreCase("")) {return;}
		
		SnHttpRequest snHttpNewMsg = new SnHttpRequest();
		snHttpNewMsg.mHandler = resComplete;

		List<NameValuePair> header = new ArrayList<NameValuePair>();
		header.add(new BasicNameValuePair("t", key));
		
		snHttpNewMsg.snRequest(SigninFirstPlus.this, "get", SnConfig.API_URL+SnConfig.URL_JOIN_APP, header);
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SigninFirstPlus.this);  
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		// Search filters start at "0" with the case_total label, meaning no restriction.
		prefEditor.putString("search_age_min", "0");
		prefEditor.putString("search_age_min_name", getString(R.string.case_total));
		prefEditor.putString("search_age_max", "0");
		prefEditor.putString("search_age_max_name", getString(R.string.case_total));
		prefEditor.putString("search_city", "0");
		prefEditor.putString("search_city_name", getString(R.string.case_total));
		prefEditor.putString("user_gender", user_gender);
		prefEditor.putString("user_birth", user_birth);
		prefEditor.putString("config_search_allow", "1");
		prefEditor.putString("allow_noti_matching", "1");
		prefEditor.putString("allow_noti_chatting", "1");
		prefEditor.putString("quasarel_apps", "[]");
		prefEditor.putString("ad_list", "[]");
		prefEditor.putString("data_must_event", "0");
		prefEditor.putString("is_alert", "1");
		prefEditor.putInt("use_count", 0);
		prefEditor.putLong("last_ad_time", 0);
		
		// A user whose gender value is "1" starts out searching for gender "2"; any other value
		// searches for all genders ("0").
		if(user_gender.equalsIgnoreCase("1")) {
			prefEditor.putString("search_gender", "2");
			prefEditor.putString("search_gender_name", SnConfig.opt_gender_value_name(SigninFirstPlus.this, "2", getString(R.string.case_total)));
		} else {
			prefEditor.putString("search_gender", "0");
			prefEditor.putString("search_gender_name", getString(R.string.case_total));
		}
		
		// Only these four country codes are kept as the search location together with the chosen
		// country name; every other country falls back to location "2" with the global label.
		if("107".equalsIgnoreCase(user_location_country) || "114".equalsIgnoreCase(user_location_country) || "208".equalsIgnoreCase(user_location_country) || "226".equalsIgnoreCase(user_location_country)) {
			prefEditor.putString("search_location", user_location_country);
			prefEditor.putString("search_location_name", user_location_country_name);
		} else {
			prefEditor.putString("search_location", "2");
			prefEditor.putString("search_location_name", getString(R.string.search_location_global));
		}
		// commit writes synchronously, so the values are stored before the activity moves on.
		prefEditor.commit();
		
		dialog.setTitle("");
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
	}
	
	/**
	 * Handles the join reply: it closes the progress dialog, parses msg.obj as JSON (a parse
	 * failure leaves an empty object, so every field reads as ""), and branches on result_msg and
	 * result_code.
	 */
	private Handler resComplete = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try {
				dialog.cancel();
				dialog.dismiss();
			} catch (Exception e) {}
			
			JSONObject resultData = new JSONObject();
			try {resultData = new JSONObject(msg.obj.toString());} catch (JSONException e) {e.printStackTrace();}

			String resultCode = CommonFunc.getJsonObjectValue(resultData, "result_code", "");
			String resultMsg = CommonFunc.getJsonObjectValue(resultData, "result_msg", "");
			
			// Any non-empty result_msg is shown as a non-cancelable message and the activity stays
			// open, even when result_code is "200".
			if(!resultMsg.equalsIgnoreCase("")) {
				new AlertDialog.Builder(SigninFirstPlus.this)
				.setTitle("")
				.setMessage(resultMsg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{public void onClick(DialogInterface dialog, int which) {
					try{
						// The interstitial is skipped when the agent type is "12".
						if(!SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
							adView.showInterstitial();
						}
						dialog.cancel();
						dialog.dismiss();
					} catch (Exception e) {}
				}
				})
				.setCancelable(false)
				.create()
				.show();
			} else {
				// Only code "200" with no message continues; any other code without a message
				// leaves the screen as it is, with the dialog closed.
				if(resultCode.equalsIgnoreCase("200")) {
					String user_id = CommonFunc.getJsonObjectValue(resultData, "user_id", "");
					String token = CommonFunc.getJsonObjectValue(resultData, "token", "");
					String paid_no_ad = CommonFunc.getJsonObjectValue(resultData, "paid_no_ad", "");
					String sn_name = CommonFunc.getJsonObjectValue(resultData, "sn_name", "");
					String birth_age = CommonFunc.getJsonObjectValue(resultData, "birth_age", "");
					String force_search_age_min = CommonFunc.getJsonObjectValue(resultData, "force_search_age_min", "");
					String force_search_age_max = CommonFunc.getJsonObjectValue(resultData, "force_search_age_max", "");
					
					// Credentials are stored only when both user_id and token are present; the
					// main screen opens either way.
					if(!user_id.equalsIgnoreCase("") && !token.equalsIgnoreCase("")) {
			            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SigninFirstPlus.this);
			            SharedPreferences.Editor prefEditor = sharedPref.edit();
			            prefEditor.putString("user_id", user_id);
			            prefEditor.putString("token", token);
			            prefEditor.putString("paid_no_ad", paid_no_ad);
			            prefEditor.putString("sn_name", sn_name);
			            prefEditor.putString("birth_age", birth_age);
			            prefEditor.putString("force_search_age_min", force_search_age_min);
			            prefEditor.putString("force_search_age_max", force_search_age_max);
			            prefEditor.commit();
					}
					// Hides the button so the join request cannot be sent a second time while the
					// activity closes.
					btn_next.setVisibility(View.INVISIBLE);
					Intent i = new Intent(SigninFirstPlus.this, MainTabActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					// The ad is skipped for agent type "12" and for accounts whose paid_no_ad is
					// "1".
					if(!SnConfig.AGENT_TYPE.equalsIgnoreCase("12") && !"1".equalsIgnoreCase(paid_no_ad)) {adView.showInterstitial();}
					finish();
				}
			}
		}
	};
	
	private void printListView() {
		mainList.setAdapter(listViewAd);
		mainList.setOnItemClickListener(new OptionListClick());
	}

	/**
	 * Returns the first row whose fid matches, ignoring case. An unknown fid returns a new blank
	 * row that is not in optType, so writing to its fields changes nothing on screen.
	 */
	private OptionTypePlus getOptionType(String fid) {
		OptionTypePlus returnTp = new OptionTypePlus("", "", "", "", "");
		Iterator<OptionTypePlus> iterator = optType.iterator();
		OptionTypePlus tp = null;
		while(iterator.hasNext()) {
			tp = iterator.next();
			if(tp.fid.equalsIgnoreCase(fid)) {
				returnTp = tp;
				break;
			}
		}
		return returnTp;
	}
	
	/**
	 * Sends the same encrypted token to the country-lookup endpoint; resHandler handles the reply.
	 */
	private void get_country_local() {
		String key = getLoginQuery();
		if(key.equalsIgnoreCase("")) {return;}
		SnHttpRequest snHttpNewMsg = new SnHttpRequest();
		snHttpNewMsg.mHandler = resHandler;

		List<NameValuePair> header = new ArrayList<NameValuePair>();
		header.add(new BasicNameValuePair("t", key));

		snHttpNewMsg.snRequest(SigninFirstPlus.this, "get", SnConfig.API_URL+SnConfig.URL_GET_COUNTRY_LOCAL, header);
	}
	
	/**
	 * Builds the option rows from the lookup reply. All fields are read in one try block, so the
	 * first missing key stops the rest, and values read before it keep what was parsed while later
	 * ones keep their defaults.
	 */
	private Handler resHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			JSONObject returnData = new JSONObject();
			// Defaults used when parsing fails: no country, gender and birth "0", and has_birth
			// "-1", which takes the branch that requires user input.
			String country_code = "", country_name = "", user_birth = "0", user_gender = "0", user_gender_name = getString(R.string.case_none), has_birth = "-1";
			
			try {
				returnData = new JSONObject(msg.obj.toString());
				
				country_code = returnData.getString("country_code");
				country_name = returnData.getString("country_name");
				has_birth = returnData.getString("has_birth");
				user_gender = returnData.getString("opt_gender");
				user_gender_name = returnData.getString("opt_gender_name");
				user_birth = returnData.getString("opt_birth");
				returnData.getString("result_msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// With has_birth "1", gender and birth are filled from the reply; the birth value
			// doubles as its label.
			if ("1".equalsIgnoreCase(has_birth)) {
				print_birth = "0";
				optType.add(new OptionTypePlus("text", "sn_name", getString(R.string.profile_nickname), "", ""));
				optType.add(new OptionTypePlus("select", "opt_gender", getString(R.string.case_title_gender), user_gender, user_gender_name));
				optType.add(new OptionTypePlus("select", "opt_birth", getString(R.string.case_title_birth), user_birth, user_birth));
				optType.add(new OptionTypePlus("select", "opt_location", getString(R.string.case_title_country), "0", ""));
				optType.add(new OptionTypePlus("select", "opt_city", getString(R.string.case_title_region), "0", getString(R.string.case_none)));
				optType.add(new OptionTypePlus("interest", "interest", getString(R.string.select_interest), "", ""));
			} else {
				print_birth = "1";
				optType.add(new OptionTypePlus("text", "sn_name", getString(R.string.profile_nickname), "", ""));
				optType.add(new OptionTypePlus("select", "opt_gender", getString(R.string.case_title_gender), "0", getString(R.string.case_none)));
				optType.add(new OptionTypePlus("select", "opt_birth", getString(R.string.case_title_birth), "0", getString(R.string.case_none)));
				optType.add(new OptionTypePlus("select", "opt_location", getString(R.string.case_title_country), "0", ""));
				optType.add(new OptionTypePlus("select", "opt_city", getString(R.string.case_title_region), "0", getString(R.string.case_none)));
				optType.add(new OptionTypePlus("interest", "interest", getString(R.string.select_interest), "", ""));
			}
			// Replaces the country row at index 3; this works only because both branches add
			// opt_location fourth.
			if(returnData.has("country_code") && returnData.has("country_name")) {
				optType.set(3, new OptionTypePlus("select", "opt_location", getString(R.string.case_title_country), country_code, country_name));
			}
			
			// The adapter is created only here, so listViewAd is null until the lookup reply
			// arrives.
			listViewAd = new OptionTypePlusAdapter(SigninFirstPlus.this, android.R.layout.simple_list_item_1, optType);
			printListView();
			// Registers the next-button listener again; setOnClickListener replaces the one set in
			// onCreate.
			initEvent();
		}
	};
	
	/**
	 * Opens the editor that fits the tapped row and writes the result back into that row.
	 */
	class OptionListClick implements AdapterView.OnItemClickListener {
		AlertDialog.Builder builder = new AlertDialog.Builder(SigninFirstPlus.this);
		CharSequence[] items = {};
		int dialogType;

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final OptionTypePlus cur_item = optType.get(position);
			InfoSelect infoSelect = new InfoSelect(SigninFirstPlus.this);
			String can_not_message = "";
			int dialogType = -1;
			
			// Gender, birth, country, region and msg_open map to InfoSelect dialog types 0, 5, 2,
			// 3 and 4. When print_birth is "0", gender and birth show cannot_first_info instead of
			// a picker.
			if (cur_item.fid.equalsIgnoreCase("opt_gender")) {
				if(print_birth != "0") {
					dialogType = 0;
				} else {
					dialogType = -1;
					can_not_message = getString(R.string.cannot_first_info);
				}
			} else if (cur_item.fid.equalsIgnoreCase("opt_birth")) {
				if(print_birth != "0") {
					dialogType = 5;
					OptionTypePlus opt_gender = getOptionType("opt_gender");
					// The birth picker receives the current gender value as value2.
					infoSelect.value2 = opt_gender.value;
				} else {
					dialogType = -1;
					can_not_message = getString(R.string.cannot_first_info);
				}
			} else if (cur_item.fid.equalsIgnoreCase("opt_location")) {
				dialogType = 2;
			} else if (cur_item.fid.equalsIgnoreCase("opt_city")) {
				dialogType = 3;
				OptionTypePlus opt_location = getOptionType("opt_location");
				// The region picker is limited to the country currently chosen in the country row.
				infoSelect.country_code = opt_location.value;
			} else if (cur_item.fid.equalsIgnoreCase("msg_open")) {
				dialogType = 4;
			}
			
			if(!"".equalsIgnoreCase(can_not_message)) {
				AlertDialog.Builder alert_dialog = new AlertDialog.Builder(SigninFirstPlus.this);
				alert_dialog.setMessage("");
				alert_dialog.setMessage(can_not_message);
				alert_dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	try{
		            		dialog.cancel();
		            		dialog.dismiss();
		            	} catch(Exception e) {}
		            }
		       	});
				try {alert_dialog.create().show();} catch(Exception e) {}
			}
			
			// Any row that chose a dialog type gets a callback that writes the picked id, value
			// and label back into the matching row.
			if(dialogType != -1) {
				infoSelect.type = "SigninOption";
				infoSelect.zero_name = getString(R.string.case_none);
				infoSelect.id = cur_item.fid;
				infoSelect.value = cur_item.value;
				infoSelect.mHandler = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						SelectMember resultData = (SelectMember)msg.obj;
						
						// A new country resets the selected region
						if(resultData.id.equalsIgnoreCase("opt_location")) {
							OptionTypePlus findTp = getOptionType("opt_city");
							findTp.value = "0";
							findTp.valueName = getString(R.string.case_none);
						}
						// The row is found again by the id returned in the result, not by the
						// tapped position.
						OptionTypePlus findTp = getOptionType(resultData.id);
						findTp.value = resultData.value;
						findTp.valueName = resultData.valueName;
						listViewAd.notifyDataSetChanged();
					}
				};
				infoSelect.dialogOpen(dialogType);
			}
			
			// Text rows, such as the nickname, open an input preset with the current label; OK
			// stores the trimmed text as both value and label, so an all-space entry becomes ""
			// and later fails validation.
			if(cur_item.type.equalsIgnoreCase("text")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SigninFirstPlus.this);
				final EditText input = new EditText(SigninFirstPlus.this);
				input.setText(cur_item.valueName);
				input.requestFocus();
				
				if (!cur_item.title.equalsIgnoreCase("")) {
					builder.setTitle(cur_item.title);
				}
				builder.setView(input);
			    builder.setPositiveButton(R.string.btn_ok,
			    	new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	String value = input.getText().toString().trim();
							cur_item.value = value;
							cur_item.valueName = value;
							listViewAd.notifyDataSetChanged();
				        }
			    	}
			    );
			    builder.setNegativeButton(R.string.btn_cancel,
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			          	    try {dialog.cancel();} catch (Exception e) {}
			            }
			        }
			    );
			    builder.show();
			}
			// The interest row opens SelectLike with the current value; the choice comes back in
			// onActivityResult under request code 30.
			if(cur_item.type.equalsIgnoreCase("interest")) {
				OptionTypePlus select_interest = getOptionType("interest");
				Intent i = new Intent(SigninFirstPlus.this, SelectLike.class);
				i.putExtra("mode", "profile");
				i.putExtra("value", select_interest.value);
				startActivityForResult(i, 30);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int REQUEST_CODE_MATCH_PERMISSIONS = 50;
		
		// Cancelled results are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 30) {
				// Both extras must be present; otherwise the interest row keeps its previous
				// value.
				if(data.getStringExtra("like_code") != null && data.getStringExtra("like_word") != null) {
					String like_code = data.getStringExtra("like_code");
					String like_word = data.getStringExtra("like_word");
					OptionTypePlus select_interest = getOptionType("interest");
					select_interest.value = like_code;
					select_interest.valueName = like_word;
					listViewAd.notifyDataSetChanged();
				}
			} else if (requestCode == REQUEST_CODE_MATCH_PERMISSIONS) {
				// A successful result for request code 50 sends the join request again through
				// goLogin.
				goLogin();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
