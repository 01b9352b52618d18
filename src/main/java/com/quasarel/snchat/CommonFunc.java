package com.quasarel.snchat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

/**
 * Shared helpers: the device values sent at sign-up and set_device (each read from the device,
 * "" when the device withholds it), the stored push token and session, and small parsers.
 */
public class CommonFunc {

	public static String getDeviceId(Context context) {
		return nz(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	/** Wi-Fi MAC address. */
	public static String getWId(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return nz(wifi.getConnectionInfo().getMacAddress());
		} catch (SecurityException e) {
			return "";
		}
	}

	/** Operator id (MCC+MNC) of the SIM. */
	public static String getOId(Context context) {
		return nz(telephony(context).getSimOperator());
	}

	/** OS API level. */
	public static String getVLevel(Context context) {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/** OS version name, e.g. "14". */
	public static String getVId(Context context) {
		return nz(Build.VERSION.RELEASE);
	}

	public static String getDeviceBuild(Context context) {
		return nz(Build.ID);
	}

	public static String getDeviceToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("device_token", "");
	}

	public static void setDeviceToken(Context context, String token) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("device_token", nz(token));
		editor.commit();
	}

	/** Name of the first Google account on the device. */
	public static String getAccountId(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			return accounts.length > 0 ? nz(accounts[0].name) : "";
		} catch (SecurityException e) {
			return "";
		}
	}

	/** The phone number of the SIM. */
	public static String getPnum(Context context) {
		try {
			return nz(telephony(context).getLine1Number());
		} catch (SecurityException e) {
			return "";
		}
	}

	/** "s_sn" SIM serial number, "s_sub" subscriber id, "d_sn" device serial number. */
	@SuppressWarnings("deprecation")
	public static String getDeviceInfo(Context context, String kind) {
		try {
			if ("s_sn".equalsIgnoreCase(kind)) {
				return nz(telephony(context).getSimSerialNumber());
			} else if ("s_sub".equalsIgnoreCase(kind)) {
				return nz(telephony(context).getSubscriberId());
			} else if ("d_sn".equalsIgnoreCase(kind)) {
				return nz(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL);
			}
		} catch (SecurityException e) {
			// the device withholds it from this app
		}
		return "";
	}

	/** "1" when the device looks rooted, else "0". */
	public static String getIS(Context context) {
		return RootUtil.isDeviceRooted(context) ? "1" : "0";
	}

	public static String getVersion(Context context) {
		try {
			return nz(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getJsonObjectValue(JSONObject obj, String key, String defaultValue) {
		return obj.isNull(key) ? defaultValue : obj.optString(key, defaultValue);
	}

	public static String getMapValue(Map<String, String> map, String key, String defaultValue) {
		String value = map.get(key);
		return value == null ? defaultValue : value;
	}

	/** Parses "a=1&b=x%20y" into its URL-decoded pairs. */
	public static Map<String, String> getUrlParameters(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (NameValuePair pair : URLEncodedUtils.parse(query, Charset.forName("UTF-8"))) {
			params.put(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
		}
		return params;
	}

	/** The logged-in user as stored at sign-up: user_id, token and sn_name. */
	public static Map<String, String> getSession(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, String> session = new HashMap<String, String>();
		session.put("user_id", pref.getString("user_id", ""));
		session.put("token", pref.getString("token", ""));
		session.put("sn_name", pref.getString("sn_name", ""));
		return session;
	}

	/** A text size scaled by the font size the user picked in the settings (percent). */
	public static float font_size(int size) {
		return size * Integer.parseInt(MainApplication.font_size) / 100f;
	}

	public static byte[] randomByte(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String nz(String value) {
		return value == null ? "" : value;
	}
}
