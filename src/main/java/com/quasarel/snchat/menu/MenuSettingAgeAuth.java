/*
 * Shows the age verification page without pull-to-refresh. Each activity result is passed,
 * together with the page's SnView, to a PhotoAttach built for the "age_auth" upload.
 */
package com.quasarel.snchat.menu;

import android.content.Intent;
import android.os.Bundle;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnPageActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Age verification (settings, util.move_age_auth): the page sends an ID photo with
 * profile.update type "age_auth".
 */
public class MenuSettingAgeAuth extends SnPageActivity {
	private PhotoAttach photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, because SnPageActivity builds the layout there and reads
		// swipe at that point. False also leaves main_layout out of the banner handling.
		swipe = false;
		super.onCreate(savedInstanceState);
		photo = new PhotoAttach(this, "age_auth", "AgeAuth.uploaded_photo");
		loadWeb("0");
	}

	/**
	 * max_id is ignored; the page always loads with an empty query.
	 */
	public void loadWeb(String max_id) {
		mySnView.query = new ArrayList<NameValuePair>();
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_PROFILE_AGE_AUTH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		photo.onActivityResult(requestCode, resultCode, data, mySnView);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
