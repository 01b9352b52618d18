/*
 * Offers the sign-in choices and seeds default search and notification settings. onCreate stores
 * the instance in the static curActivity, wires every button with a URL, and then asks the
 * settings API for the default search location. The handler writes the defaults into shared
 * preferences when the server returns result "1". Each button opens SigninWebView with its URL for
 * request code 0, and a result code of 101 from there moves the user on to SelectLike or
 * SigninFirstPlus depending on the stored "sn_type".
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SigninFirst extends Activity {

	/**
	 * Set in onCreate before request_data starts the request that request_complete answers, so the
	 * handler always finds it assigned.
	 */
	private SharedPreferences preferences = null;
	
	/**
	 * Static reference to the live instance; it is set in onCreate and never cleared in this
	 * class.
	 */
	public static Activity curActivity = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_first);
        curActivity = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		initListener();
		
		request_data();
    }
    
	private void request_data() {
		// The device locale's country and the app language are sent as "location" and "lang"; the
		// response is delivered to request_complete through the handler stored on the request.
		String country = Locale.getDefault().getCountry();
		String app_lang = getString(R.string.app_lang);
		SnHttpRequest snRequest = new SnHttpRequest();
    	snRequest.mHandler = request_complete;
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("location", country));
		query.add(new BasicNameValuePair("lang", app_lang));
		String url = SnConfig.API_URL + SnConfig.URL_SETTING_LOAD;
		snRequest.snRequest(this, "get", url, query);
	}
	
	private Handler request_complete = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			SharedPreferences.Editor editor = preferences.edit();
			
			// If parsing fails at the start, the defaults stay empty, result is not "1" and
			// nothing is written. If "result" parses but a later key is missing, the location
			// fields are saved as empty strings.
			JSONObject jObject = new JSONObject();
			String result = "";
			String location = "";
			String location_name = "";
			try {
				jObject = new JSONObject(msg.obj.toString());
				result = jObject.getString("result");
				location = jObject.getString("search_location");
				location_name = jObject.getString("search_location_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The gender, age and city filters start at "0" with the localized total label, and
			// the location pair comes from the server; config_search_allow and both notification
			// flags start at "1".
			if(result.equalsIgnoreCase("1")) {				
				editor.putString("search_gender", "0");
				editor.putString("search_gender_name", getString(R.string.case_total));
				editor.putString("search_age_min", "0");
				editor.putString("search_age_min_name", getString(R.string.case_total));
				editor.putString("search_age_max", "0");
				editor.putString("search_age_max_name", getString(R.string.case_total));
				editor.putString("search_location", location);
				editor.putString("search_location_name", location_name);
				editor.putString("search_city", "0");
				editor.putString("search_city_name", getString(R.string.case_total));
				editor.putString("config_search_allow", "1");
				editor.putString("allow_noti_matching", "1");
				editor.putString("allow_noti_chatting", "1");
			}
			// commit runs on every response but writes nothing unless the result was "1".
			editor.commit();
		}
	};
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 101 continues sign-up. sn_type "9" goes to SelectLike in signin mode;
		// anything else, including the default "0", goes to SigninFirstPlus.
		if(resultCode == 101) {
			SharedPreferences defRef = PreferenceManager.getDefaultSharedPreferences(this);
			String sn_type = defRef.getString("sn_type", "0");
			if(sn_type.equalsIgnoreCase("9")) {
				Intent intent = new Intent(this, SelectLike.class);
				intent.putExtra("mode", "signin");
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, SigninFirstPlus.class);
				startActivity(intent);
			}
			
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
	protected void onDestroy()
    {
    	super.onDestroy();
    }
    
    private void initListener()
    {
    	// Builds the credential shared by the four sign-in buttons: a JSON object with the device
    	// id, an empty device token, the country and the language, URL-encoded as UTF-8 so it can
    	// sit in the "c" query parameter.
    	String deviceId = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		// An id that is null, empty or made only of '0' characters counts as unusable.
		if(deviceId==null || deviceId.equalsIgnoreCase("") || deviceId.replace("0", "").equalsIgnoreCase(""))
		{
			// Fall back to the Android ID when no usable device id is available
			deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		String country = Locale.getDefault().getCountry();
		String app_lang = getString(R.string.app_lang);
		JSONObject j = new JSONObject();
		try {
			j.put("device_id", deviceId);
			j.put("device_token", "");
			j.put("location", country);
			j.put("lang", app_lang);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String credential = "";
		try {
			credential = URLEncoder.encode(j.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		ImageButton btn_me2day = (ImageButton)findViewById(R.id.signin_me2day);
		// Each sign-in URL appends the agent type as "m" and the credential as "c" to its endpoint
		// path under the API base URL.
		String m2day_url = SnConfig.API_URL + SnConfig.SIGN_ME2DAY + "?m=" + SnConfig.AGENT_TYPE + "&c=" + credential;
		btn_me2day.setOnClickListener(new ClickLogin(m2day_url));
		
		ImageButton btn_facebook = (ImageButton)findViewById(R.id.signin_facebook);
		String facebook_url = SnConfig.API_URL + SnConfig.SIGN_FACEBOOK + "?m=" + SnConfig.AGENT_TYPE + "&c=" + credential;
		btn_facebook.setOnClickListener(new ClickLogin(facebook_url));
		
		ImageButton btn_twitter = (ImageButton)findViewById(R.id.signin_twitter);
		String twitter_url = SnConfig.API_URL + SnConfig.SIGN_TWITTER + "?m=" + SnConfig.AGENT_TYPE + "&c=" + credential;
		btn_twitter.setOnClickListener(new ClickLogin(twitter_url));
		
		ImageButton btn_email = (ImageButton)findViewById(R.id.signin_email);
		String email_url = SnConfig.API_URL + SnConfig.SIGN_EMAIL + "?m=" + SnConfig.AGENT_TYPE + "&c=" + credential;
		btn_email.setOnClickListener(new ClickLogin(email_url));
		
		Button btn_join = (Button)findViewById(R.id.join_member);
		// The join URL carries only country and language, not the device credential.
		String join_url = SnConfig.API_URL + SnConfig.JOIN_EMAIL + "?location=" + country + "&lang=" + app_lang;
		btn_join.setOnClickListener(new ClickLogin(join_url));
    }
    
    class ClickLogin implements View.OnClickListener
	{
		private String site_url;
		public ClickLogin(String url) {
			site_url = url;
		}
		
		/**
		 * Every button uses request code 0; onActivityResult ignores the request code and acts
		 * only on the result code and the stored "sn_type".
		 */
		public void onClick(View v) {
			if(!site_url.equalsIgnoreCase("")) {
				Intent intent = new Intent(SigninFirst.this, SigninWebView.class);
				intent.putExtra("url", site_url);
				startActivityForResult(intent, 0);
			}
		}
	}
}
