/*
 * Turns each incoming Firebase message into a status-bar notification that opens MainTabActivity.
 * Only the data payload is read: title, msg, cur_tab, mode, room_id and talk_id, each defaulting
 * to an empty string. A message whose mode belongs to a category switched off in the default
 * SharedPreferences is dropped before anything is stored. Otherwise the non-empty routing values
 * are saved to those preferences, and the notification is posted under id 1, so each one replaces
 * the previous. On API 26 and later the main_noti channel is created once first, remembered
 * through the noti_channel preference.
 */
package com.quasarel.snchat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        /** 메시지 수신 */
        Log.i(TAG, "onMessageReceived");
        sendNotification(remoteMessage);
    }

    private void sendNotification(RemoteMessage remoteMessage)  {

        Map<String, String> data_body = remoteMessage.getData();

        String msg_title = "";
        String msg = "";
        String cur_tab = "";
        String mode = "";
        String room_id = "";
        String talk_id = "";

        // These null checks turn missing keys into empty strings, which the later equalsIgnoreCase
        // and emptiness tests rely on.
        if (data_body.get("title") != null) {
            msg_title = data_body.get("title");
        }
        if (data_body.get("msg") != null) {
            msg = data_body.get("msg");
        }
        if (data_body.get("cur_tab") != null) {
            cur_tab = data_body.get("cur_tab");
        }
        if (data_body.get("mode") != null) {
            mode = data_body.get("mode");
        }
        if (data_body.get("room_id") != null) {
            room_id = data_body.get("room_id");
        }
        if (data_body.get("talk_id") != null) {
            talk_id = data_body.get("talk_id");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each switch defaults to "1", so a category is allowed unless it is stored as exactly
        // "0". E.g. allow_noti_chatting "0" with mode "chatting" returns here, writing no
        // preferences and posting nothing.
        String allow_noti_matching = prefs.getString("allow_noti_matching", "1");
        String allow_noti_chatting = prefs.getString("allow_noti_chatting", "1");
        String allow_noti_reply_from_talk = prefs.getString("allow_noti_reply_from_talk", "1");
        if (allow_noti_matching.equalsIgnoreCase("0") && mode.equalsIgnoreCase("matching")) {
            return;
        } else if (allow_noti_chatting.equalsIgnoreCase("0") && mode.equalsIgnoreCase("chatting")) {
            return;
        } else if (allow_noti_reply_from_talk.equalsIgnoreCase("0") && mode.equalsIgnoreCase("replay_talk")) {
            return;
        }

        // Preferences are edited only when at least one routing value arrived, so empty fields
        // never overwrite earlier ones.
        if (!"".equalsIgnoreCase(cur_tab) || !"".equalsIgnoreCase(room_id) || !"".equalsIgnoreCase(talk_id)) {

            SharedPreferences.Editor editor = prefs.edit();

            if (!"".equalsIgnoreCase(cur_tab)) {
                editor.putString("cur_tab", cur_tab);
            }
            if (!"".equalsIgnoreCase(room_id)) {
                editor.putString("cur_room_id", room_id);
                // cur_detail_time records when the room or talk id was saved; if both ids arrive,
                // the second put stores the later time.
                editor.putLong("cur_detail_time", System.currentTimeMillis());
            }
            if (!"".equalsIgnoreCase(talk_id)) {
                editor.putString("cur_talk_id", talk_id);
                editor.putLong("cur_detail_time", System.currentTimeMillis());
            }

            // commit writes synchronously, before the notification is built.
            editor.commit();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent;
        long when = System.currentTimeMillis();
        Intent notificationIntent;

        notificationIntent = new Intent(this, MainTabActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainTabActivity and clears the activities
        // above it, instead of starting a new instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            /** Initialize notificationChannel When API >= Build.VERSION_CODES.O */
            String noti_channel = "0";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Request code 0 with the same intent gives every notification the same PendingIntent.
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationChannel mChannel;

            SharedPreferences prefs_ch = PreferenceManager.getDefaultSharedPreferences(this);
            noti_channel = prefs_ch.getString("noti_channel", "0");
            // The channel is created only while noti_channel is "0"; setting it to "1" afterwards
            // skips this block for later messages.
            if ("0".equalsIgnoreCase(noti_channel)) {
                mChannel = new NotificationChannel("main_noti", getString(R.string.setting_noti_title), importance);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                notificationManager.createNotificationChannel(mChannel);

                prefs_ch = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs_ch.edit();
                editor.putString("noti_channel", "1");
                editor.commit();
            }

            // This channel id must match the one created above for the notification to show on API
            // 26 and later.
            NotificationCompat.Builder noti_compat = new NotificationCompat.Builder(this, "main_noti")
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_noti)
                    .setContentTitle(msg_title)
                    .setContentText(msg)
                    .setDefaults(3)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setTicker(msg_title);
            notificationManager.notify(1, noti_compat.build());

        } else {
            // Before API 26 no channel is needed, and the PendingIntent is created with no flags.
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification noti = new Notification.Builder(this)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_noti)
                    .setContentTitle(msg_title)
                    .setContentText(msg)
                    .setDefaults(3)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setTicker(msg_title).build();
            notificationManager.notify(1, noti);
        }

    }

}
