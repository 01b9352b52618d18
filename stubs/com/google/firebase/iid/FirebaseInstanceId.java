// Stand-in for Firebase Instance ID: holds the device's push token; there is none until one is issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private static String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** Issues a new token, as the push service does on a refresh. */
	public static void setToken(String newToken) {
		token = newToken;
	}

	public String getToken() {
		return token;
	}
}
