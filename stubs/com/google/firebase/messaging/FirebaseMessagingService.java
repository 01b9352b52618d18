// Stand-in for Firebase's messaging service: a MESSAGING_EVENT intent's extras are delivered as a RemoteMessage's data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {

	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	public abstract void onMessageReceived(RemoteMessage remoteMessage);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			Map<String, String> data = new HashMap<String, String>();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Copies every extra, including the google. and gcm. keys Firebase keeps out of
				// getData.
				for (String key : extras.keySet()) {
					data.put(key, String.valueOf(extras.get(key)));
				}
			}
			onMessageReceived(new RemoteMessage(data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
