/*
 * Hosts the phone verification page, loaded from the service's API_URL rather than from local
 * files. When the page reports a result through goNext, it starts SigninFirstPlus with the
 * confirmation data and closes itself. curActivity gives outside code a way to reach the open
 * screen. onResume retries the page after a failed load, and onDestroy releases both the view and
 * the registration.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

/**
 * Phone number check on the service's own page; its phone.auth command hands the result to
 * goNext, which opens the sign-up form.
 */
public class SigninPhoneAuth extends Activity {
	/**
	 * The open phone-auth screen, or null after it is destroyed.
	 */
	public static SigninPhoneAuth curActivity = null;
	private SnView mySnView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;

		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		LinearLayout main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.addView(mySnView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(main_layout);

		loadWeb();
	}

	public void loadWeb() {
		// Used both for the first load and for the retry in onResume.
		mySnView.loadUrl(SnConfig.API_URL + SnConfig.URL_PHONE_AUTH);
	}

	public void goNext(String confirm_kind, String confirm_token, String phone_code, String phone_number) {
		Intent intent = new Intent(this, SigninFirstPlus.class);
		// CLEAR_TOP with SINGLE_TOP reuses a SigninFirstPlus already in the task and clears the
		// screens above it, instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("confirm_kind", confirm_kind);
		intent.putExtra("confirm_token", confirm_token);
		intent.putExtra("phone_code", phone_code);
		intent.putExtra("phone_number", phone_number);
		startActivity(intent);
		// The screen finishes after starting the form, so going back from the form does not return
		// to phone verification.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// is_fail is reset before reloading, so a later failure can trigger another retry on the
		// next resume.
		if (mySnView != null && mySnView.is_fail) {
			mySnView.is_fail = false;
			loadWeb();
		}
	}

	@Override
	protected void onDestroy() {
		// The null check and nulling make a second destroy pass skip the view cleanup.
		if (mySnView != null) {
			ViewGroup parent = (ViewGroup) mySnView.getParent();
			if (parent != null) parent.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		// The static field is cleared only if it still points at this instance.
		if (curActivity == this) curActivity = null;
		super.onDestroy();
	}
}
