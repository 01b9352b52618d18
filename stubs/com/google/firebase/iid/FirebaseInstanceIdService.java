// Stand-in for Firebase's token-refresh service: an INSTANCE_ID_EVENT intent with a "token" extra issues that token, then onTokenRefresh runs.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

	public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

	public abstract void onTokenRefresh();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
			if (intent.hasExtra("token")) {
				FirebaseInstanceId.setToken(intent.getStringExtra("token"));
			}
			onTokenRefresh();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
