/*
 * Loads the talk's detail page with the intent's talk_id, referer and only_reply plus a max_id.
 * The newest instance is kept in curActivity so the socket handler can pass new replies to newMsg,
 * which hands them to the page by running TalkDetail.new_msg in it.
 */
package com.quasarel.snchat.menu;

import android.content.Intent;
import android.os.Bundle;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One talk with its replies (talk.detail). Extras: talk_id, referer, only_reply.
 */
public class MenuTalkDetail extends SnPageActivity {
	/**
	 * The most recently created screen. onDestroy clears it only while it still points here, so an
	 * older screen closing doesn't drop a newer one.
	 */
	public static MenuTalkDetail curActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;
		loadWeb("0");
	}

	public void loadWeb(String max_id) {
		Intent intent = getIntent();
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("talk_id", intent.getStringExtra("talk_id")));
		query.add(new BasicNameValuePair("referer", intent.getStringExtra("referer")));
		query.add(new BasicNameValuePair("only_reply", intent.getStringExtra("only_reply")));
		query.add(new BasicNameValuePair("max_id", max_id));
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_DETAIL);
	}

	// REP from the message socket: a new reply in reply_group of talk_id, written by user_id
	public void newMsg(String user_id, String talk_id, String reply_group) {
		// Skipped while the page is loading or when the reply belongs to another talk. For
		// example, talk_id "7" arriving on a screen opened for "8" does nothing.
		if (mySnView != null && !mySnView.is_loading && talk_id.equals(getIntent().getStringExtra("talk_id"))) {
			mySnView.loadUrl("javascript:TalkDetail.new_msg('" + user_id + "', '" + reply_group + "');");
		}
	}

	@Override
	protected void onDestroy() {
		if (curActivity == this) curActivity = null;
		super.onDestroy();
	}
}
