/*
 * Shows incoming GCM push messages as status-bar notifications through the GCM client library's
 * base service. onMessage copies a fixed set of payload keys into locals, saves the current tab
 * into default shared preferences, and posts a notification unless the user has switched off
 * alerts for the message's mode. Registration passes the new ID to CommonFunc, while errors and
 * unregistration are only logged.
 */
package com.quasarel.snchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Iterator;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String tag = "GCMIntentService";
	
	/**
	 * The sender ID goes to the base class, and the no-argument constructor delegates with it
	 * because Android creates services through a no-argument constructor.
	 */
	private static final String PROJECT_ID = SnConfig.SENDER_ID;
	
	public GCMIntentService() {
		this(PROJECT_ID);
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}
	
	@Override
    protected void onMessage(Context context, Intent intent) {
		String gcm_title = "";
    	String gcm_msg = "";
    	String cur_tab = "";
    	String mode = "";
		Bundle extra = intent.getExtras();
		// Keys match case-insensitively and unknown keys are skipped, so a payload without "mode"
		// keeps the empty default and never meets either opt-out check below.
		Iterator<String> keys = extra.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			String val = extra.get(key).toString();
 
			Log.d(tag, "onMessage. " + key + " : " + val);
 
			if ("title".equalsIgnoreCase(key)) {
                gcm_title = val;
            } else if ("msg".equalsIgnoreCase(key)) {
                gcm_msg = val;
			}  else if ("cur_tab".equalsIgnoreCase(key)) {
                cur_tab = val;
			} else if ("mode".equalsIgnoreCase(key)) {
                mode = val;
			}
		}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Only a non-empty tab is written, so a message without cur_tab leaves the previously
			// stored tab in place.
			if (!"".equalsIgnoreCase(cur_tab)) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("cur_tab", cur_tab);
				editor.commit();
			}
			
			/*
			 * 푸시메시지받기 설정
			 * 
			 * allow_noti_matching : 매칭알림 설정
			 * allow_noti_chatting : 쪽지 알림 설정
			 * 
			 */
			String allow_noti_matching = preferences.getString("allow_noti_matching", "1");
			String allow_noti_chatting = preferences.getString("allow_noti_chatting", "1");
			
			// A message is dropped only when its mode names a category whose setting is "0": for
			// example, allow_noti_chatting "0" with mode "Chatting" is suppressed, but mode
			// "matching" still shows. Unset settings default to "1", which means allowed.
			if (!(allow_noti_matching.equalsIgnoreCase("0") && mode.equalsIgnoreCase("matching")) && 
					!(allow_noti_chatting.equalsIgnoreCase("0") && mode.equalsIgnoreCase("chatting"))) {
					
				String ns = Context.NOTIFICATION_SERVICE;
			    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		 
			    int icon = R.drawable.ic_launcher;
			    CharSequence tickerText = gcm_title;
			    long when = System.currentTimeMillis();
			    
			    Notification notification = new Notification(icon, tickerText, when);
	 
			    notification.defaults |= Notification.DEFAULT_SOUND;
			    notification.defaults |= Notification.DEFAULT_VIBRATE;
			    // AUTO_CANCEL removes the notification when it is tapped, and ONLY_ALERT_ONCE
			    // keeps sound and vibration from repeating when the same ID is updated.
			    notification.flags |= Notification.FLAG_AUTO_CANCEL;
			    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

			    CharSequence contentTitle = gcm_title;
			    CharSequence contentText = gcm_msg;
			    
			    Intent notificationIntent = new Intent(context, MainTabActivity.class);
			    // CLEAR_TOP with SINGLE_TOP brings an existing MainTabActivity to the front
			    // instead of stacking a new instance.
			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	 
			    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			    // The fixed ID 1 is also used by MyC2dmReceiver, so each new message from either
			    // path replaces the last notification instead of adding one.
			    mNotificationManager.notify(1, notification);
			}
 
		return;
    }
 
    @Override
    protected void onError(Context context, String errorId) {
        Log.d(tag, "on_error. errorId : " + errorId);
    }
 
    @Override
    protected void onRegistered(Context context, String regId) {
        CommonFunc.setDeviceToken(context, regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(tag, "onUnregistered. regId : " + regId);
    }
}
