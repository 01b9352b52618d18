// Stand-in for GCM's GCMBaseIntentService: dispatches c2dm RECEIVE and REGISTRATION intents to the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Unlike the GCM library, this holds no wake lock, handles no retry intent, and passes
		// deleted-message notices to onMessage instead of onDeletedMessages.
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			String registrationId = intent.getStringExtra("registration_id");
			if (error != null) {
				onError(this, error);
			} else if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else if (registrationId != null) {
				onRegistered(this, registrationId);
			}
		}
	}
}
