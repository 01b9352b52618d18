/*
 * Handles legacy C2DM broadcasts, both registration results and incoming push messages. A message
 * saves cur_tab in default shared preferences and, unless the user's per-mode opt-out applies,
 * posts the same in-place notification as GCMIntentService. A registration stores the ID in a
 * static field: a missing ID sets appInstall to false, and a present one is sent on a background
 * thread to the set-device endpoint. c2dmIdCreate starts the registration whose result later
 * arrives here as a broadcast.
 */
package com.quasarel.snchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyC2dmReceiver extends BroadcastReceiver {
	
	/**
	 * These fields are static, so every receiver instance shares them. Each registration broadcast
	 * overwrites registration_id, and each message overwrites the title and text.
	 */
	static String registration_id = null;
	static String c2dm_title = "";
	static String c2dm_msg = "";
	
	/**
	 * This is attached to the set-device request, but it only calls super, so the response is
	 * ignored.
	 */
	private Handler set_device = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String c2dm_room_id = "";
		String cur_tab = "";
		String mode = "";
		
		// Broadcasts with any other action fall through without effect.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
        	
        	// Title and message are read without a presence check, unlike the optional keys below.
        	c2dm_title = intent.getExtras().getString("title");
        	c2dm_msg = intent.getExtras().getString("msg");
        	
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences.Editor editor = preferences.edit();
        	
        	// The tab is written only when the extra exists; otherwise the stored value stays
        	// unchanged.
        	if (intent.hasExtra("cur_tab")) {
    			cur_tab = intent.getExtras().getString("cur_tab");
    			editor.putString("cur_tab", cur_tab);
    		}
        	
        	if (intent.hasExtra("room_id")) {
            	c2dm_room_id = intent.getExtras().getString("room_id");
            }
    		
    		if (intent.hasExtra("mode")) {
    			mode = intent.getExtras().getString("mode");
    		}
    		
    		editor.commit();
    		
    		/*
    		 * 푸시메시지받기 설정
    		 * 
    		 * allow_noti_matching : 매칭알림 설정
    		 * allow_noti_chatting : 쪽지 알림 설정
    		 * 
    		 */
    		String allow_noti_matching = preferences.getString("allow_noti_matching", "1");
    		String allow_noti_chatting = preferences.getString("allow_noti_chatting", "1");
    		
            // Same opt-out rule as the GCM path: mode stays "" when the extra is absent, so that
            // message is always shown.
            if (!(allow_noti_matching.equalsIgnoreCase("0") && mode.equalsIgnoreCase("matching")) && 
            		!(allow_noti_chatting.equalsIgnoreCase("0") && mode.equalsIgnoreCase("chatting"))) {
            	
	            String ns = Context.NOTIFICATION_SERVICE;
			    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		 
			    int icon = R.drawable.ic_launcher;
			    CharSequence tickerText = c2dm_title;
			    long when = System.currentTimeMillis();
			    
			    Notification notification = new Notification(icon, tickerText, when);
	 
			    notification.defaults |= Notification.DEFAULT_SOUND;
			    notification.defaults |= Notification.DEFAULT_VIBRATE;
			    notification.flags |= Notification.FLAG_AUTO_CANCEL;
			    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

			    CharSequence contentTitle = c2dm_title;
			    CharSequence contentText = c2dm_msg;
			    
			    Intent notificationIntent = new Intent(context, MainTabActivity.class);
			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	 
			    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			    // ID 1 is shared with GCMIntentService, so notifications from the two paths
			    // replace each other.
			    mNotificationManager.notify(1, notification);
            }
        }
	}
	
	private void handleRegistration(final Context context, Intent intent) {
        
		// What gets saved below depends on this value, not on the error branch: a broadcast
		// without registration_id, for whatever reason, sets appInstall to false.
		registration_id = intent.getStringExtra("registration_id");
        Log.d("test", "registration_id====>" + registration_id);
        
        String error = intent.getStringExtra("error");

        if(error != null) {
            Log.v("C2DM_REGISTRATION", ">>>>>Registration failed, should try again later.<<<<<");
        } else if(intent.getStringExtra("unregistered") != null) {
            Log.v("C2DM_REGISTRATION", ">>>>>unregistration done, new messages from the authorized sender will be rejected<<<<<");
        } else if(registration_id != null) {
        	System.out.println("registration_id complete!!");
        }
		
		if (registration_id == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("appInstall", false);
			editor.commit();
		} else {
			// The anonymous Thread below can only capture a final local, not reassign the static
			// field.
			final String device_token = registration_id;
			// The HTTP call runs on its own thread so it stays off the thread that runs onReceive.
			Thread myThread = new Thread() {
				@Override
				public void run() {
					SnHttpRequest myRequest = new SnHttpRequest();
					myRequest.mHandler = set_device;
					List<NameValuePair> queryList = new ArrayList<NameValuePair>();
					queryList.add(new BasicNameValuePair("agent_type", SnConfig.AGENT_TYPE));
					queryList.add(new BasicNameValuePair("device_id", CommonFunc.getDeviceId(context)));
					// The token of this registration, taken before the thread starts.
					queryList.add(new BasicNameValuePair("device_token", device_token));
					// Sends a GET with agent type, device ID and token to the set-device URL built
					// from SnConfig.
					myRequest.snRequest(context, "get", 
					SnConfig.API_URL
					+ SnConfig.URL_SET_DEVICE
					, queryList);
				}
			};
			myThread.start();
		}
    }
	
	// c2dm ID 생성
	public static void c2dmIdCreate(Context context) {
		// The "app" extra is a broadcast PendingIntent that identifies this app to the
		// registration service. The result comes back asynchronously as a REGISTRATION broadcast,
		// which handleRegistration processes.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", SnConfig.SENDER_ID);
		context.startService(registrationIntent);
	}
}
