/*
 * Passes each refreshed Firebase instance ID token to CommonFunc.setDeviceToken, ignoring any
 * exception while fetching or saving it.
 */
package com.quasarel.snchat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		try {
			CommonFunc.setDeviceToken(this, FirebaseInstanceId.getInstance().getToken());
		} catch (Exception e) {

		}
	}
}
