/*
 * Start-up screen that stores the Firebase device token when one is available. It then opens the
 * main tabs for a stored user, or a sign-in screen otherwise, and finishes itself so it does not
 * remain in the back stack.
 */
package com.quasarel.snchat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quasarel.snchat.signin.SigninAuth;
import com.quasarel.snchat.signin.SigninFirstAgree;

public class SnchatActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Any Throwable from Firebase is swallowed, so start-up continues without a stored token.
        try{
	        FirebaseInstanceId.getInstance().getToken();
			if( FirebaseInstanceId.getInstance().getToken() != null ){
	        	CommonFunc.setDeviceToken(SnchatActivity.this, FirebaseInstanceId.getInstance().getToken());
	        }
        }catch(Throwable e){
        }
		/**
		 * Call preference
		 */
		SharedPreferences sharedP = PreferenceManager.getDefaultSharedPreferences(SnchatActivity.this);
		String user_id = sharedP.getString("user_id", "0");
		
		// The user counts as signed in unless user_id is missing (defaulting to '0'), '0' or
		// empty. Otherwise app_lang 'ko' picks SigninAuth and any other language picks
		// SigninFirstAgree.
		if(user_id != null && !user_id.equalsIgnoreCase("0") && !user_id.equalsIgnoreCase("")){
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

		}else{
			if("ko".equalsIgnoreCase(getString(R.string.app_lang))){
				Intent intent = new Intent(this, SigninAuth.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, SigninFirstAgree.class);
				intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		}
        
        finish();
	};
}
