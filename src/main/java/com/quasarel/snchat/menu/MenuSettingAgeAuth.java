package com.quasarel.snchat.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Age verification (settings, util.move_age_auth): the page sends an ID photo with
 * profile.update type "age_auth".
 */
public class MenuSettingAgeAuth extends CommonActivity {
	private SnView mySnView;
	private PhotoAttach photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photo = new PhotoAttach(this, "age_auth", "AgeAuth.uploaded_photo");

		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		LinearLayout main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(mySnView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(main_layout);

		loadWeb();
	}

	public void loadWeb() {
		mySnView.query = new ArrayList<NameValuePair>();
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_AGE_AUTH);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mySnView != null && mySnView.is_fail) {
			mySnView.is_fail = false;
			loadWeb();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		photo.onActivityResult(requestCode, resultCode, data, mySnView);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (mySnView != null) {
			ViewGroup parent = (ViewGroup) mySnView.getParent();
			if (parent != null) parent.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		super.onDestroy();
	}
}
