/*
 * Shows the under-14 consent page in an SnView with do_loading turned off. When the page's command
 * reaches clickNext, this screen closes and control returns to the agreement screen registered in
 * SigninFirstAgree.curActivity, which takes the next step itself.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

/**
 * Consent page for users under 14; its signin.first_agree_go_14 command continues the sign-up
 * from the agreement screen.
 */
public class SigninFirstAgree14 extends Activity {
	private SnView mySnView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mySnView = new SnView(this);
		mySnView.do_loading = false;
		mySnView.loadWebView();
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		LinearLayout main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.addView(mySnView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(main_layout);

		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_14);
	}

	/**
	 * finish runs first, so this screen is already closing when the agreement screen moves on.
	 * With no agreement screen registered, this call only closes the screen.
	 */
	public void clickNext() {
		finish();
		if (SigninFirstAgree.curActivity != null) SigninFirstAgree.curActivity.clickNext();
	}

	@Override
	protected void onDestroy() {
		// The view is taken out of its layout before it is destroyed.
		ViewGroup parent = (ViewGroup) mySnView.getParent();
		if (parent != null) parent.removeView(mySnView);
		mySnView.destroy();
		super.onDestroy();
	}
}
