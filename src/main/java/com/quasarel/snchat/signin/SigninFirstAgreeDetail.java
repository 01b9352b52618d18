/*
 * Shows the full text of one agreement in an SnView on the default background, with do_loading
 * off. The mode extra is the page's only query value, and the page uses it to pick which text to
 * show. Nothing is returned to the caller; closing the screen destroys the view.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Full text of one agreement (signin.first_agree_detail); extra mode says which one.
 */
public class SigninFirstAgreeDetail extends Activity {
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

		List<NameValuePair> query = new ArrayList<NameValuePair>();
		// A missing mode extra is passed on as a null value.
		query.add(new BasicNameValuePair("mode", getIntent().getStringExtra("mode")));
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_FIRST_AGREE_DETAIL);
	}

	@Override
	protected void onDestroy() {
		// Detaching from the layout comes before destroy, so the destroyed view is no longer part
		// of the window.
		ViewGroup parent = (ViewGroup) mySnView.getParent();
		if (parent != null) parent.removeView(mySnView);
		mySnView.destroy();
		super.onDestroy();
	}
}
