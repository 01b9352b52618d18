/*
 * Shows one reply group of a talk as a page and lets the message socket ask that page to add a new
 * reply. onCreate registers the running screen in curActivity and loads the page with the max_id
 * it was started with. loadWeb can be called again with another max_id to reload. newMsg forwards
 * a reply only while the page is idle and only when both the talk and the group match this
 * screen's extras. onDestroy drops the registration.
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
 * The replies of one reply group of a talk (talk.reply_group). Extras: talk_id, reply_group,
 * reply_id, max_id, referer.
 */
public class MenuTalkReplyGroup extends SnPageActivity {
	/**
	 * The open reply-group screen that socket handlers call newMsg on; null when none is open.
	 */
	public static MenuTalkReplyGroup curActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;
		// The first load uses the max_id extra; later loads pass their own value to loadWeb.
		loadWeb(getIntent().getStringExtra("max_id"));
	}

	public void loadWeb(String max_id) {
		Intent intent = getIntent();
		// The query is rebuilt from the launching intent on each call, so only max_id differs
		// between loads.
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("talk_id", intent.getStringExtra("talk_id")));
		query.add(new BasicNameValuePair("reply_group", intent.getStringExtra("reply_group")));
		query.add(new BasicNameValuePair("reply_id", intent.getStringExtra("reply_id")));
		query.add(new BasicNameValuePair("referer", intent.getStringExtra("referer")));
		query.add(new BasicNameValuePair("max_id", max_id));
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_REPLY_GROUP);
	}

	// REP from the message socket: a new reply in reply_group of talk_id, written by user_id
	public void newMsg(String user_id, String talk_id, String reply_group) {
		// Replies that arrive during a load are dropped, not queued. talk_id and reply_group from
		// the socket must not be null, because equals is called on them.
		if (mySnView != null && !mySnView.is_loading && talk_id.equals(getIntent().getStringExtra("talk_id"))
				&& reply_group.equals(getIntent().getStringExtra("reply_group"))) {
			mySnView.loadUrl("javascript:TalkReplyGroup.new_msg('" + user_id + "');");
		}
	}

	@Override
	protected void onDestroy() {
		// The static field is cleared only if it still points at this screen, so a newer instance
		// opened in the meantime keeps its registration.
		if (curActivity == this) curActivity = null;
		super.onDestroy();
	}
}
