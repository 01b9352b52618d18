/*
 * Loads the list of likes for the intent's talk_id. curActivity points to the newest screen and is
 * cleared when that screen is destroyed.
 */
package com.quasarel.snchat.menu;

import android.os.Bundle;

import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnPageActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Who liked a talk (talk.like). Extras: talk_id, max_id.
 */
public class MenuTalkLike extends SnPageActivity {
	public static MenuTalkLike curActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;
		// The first load starts from the extra max_id rather than from the top. A pull-to-refresh,
		// or a reload after a failed load, passes "0" instead.
		loadWeb(getIntent().getStringExtra("max_id"));
	}

	public void loadWeb(String max_id) {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("talk_id", getIntent().getStringExtra("talk_id")));
		query.add(new BasicNameValuePair("max_id", max_id));
		mySnView.query = query;
		mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_TALK_LIKE);
	}

	@Override
	protected void onDestroy() {
		if (curActivity == this) curActivity = null;
		super.onDestroy();
	}
}
