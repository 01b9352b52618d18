/*
 * Opens the talk writing page with the talk to edit, the load mode and the user's saved defaults
 * for who may view and reply. Picture results go to a PhotoAttach of type "talk", which hands the
 * upload answer to the page's TalkWrite.uploaded_photo. The page is always loaded with max_id "0".
 */
package com.quasarel.snchat.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Writes or edits a talk (talk.write). Extras: talk_id, load_mode. The page attaches a photo with
 * profile.update type "talk" and closes this screen with talk.manual_finish.
 */
public class MenuTalkWrite extends SnPageActivity {
	private PhotoAttach photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// swipe is cleared before super.onCreate runs, so it is already false for anything the
		// base class does while creating the screen.
		swipe = false;
		super.onCreate(savedInstanceState);
		// Created in onCreate so it exists before any activity result can arrive.
		photo = new PhotoAttach(this, "talk", "TalkWrite.uploaded_photo");
		loadWeb("0");
	}

	public void loadWeb(String max_id) {
		Intent intent = getIntent();
		// the defaults that talk.write_cookie saved
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("talk_id", intent.getStringExtra("talk_id")));
		query.add(new BasicNameValuePair("load_mode", intent.getStringExtra("load_mode")));
		// Both permissions default to "1" when no value was saved yet.
		query.add(new BasicNameValuePair("default_allow_view", pref.getString("default_allow_view", "1")));
		query.add(new BasicNameValuePair("default_allow_reply", pref.getString("default_allow_reply", "1")));
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_TALK_WRITE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to PhotoAttach first; it returns at once for request codes other than
		// 12, 14 and 22.
		photo.onActivityResult(requestCode, resultCode, data, mySnView);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
