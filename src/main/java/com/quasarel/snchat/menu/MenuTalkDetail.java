package com.quasarel.snchat.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One talk with its replies (talk.detail). Extras: talk_id, referer, only_reply.
 */
public class MenuTalkDetail extends CommonActivity {
	public static MenuTalkDetail curActivity = null;

	private SnView mySnView;
	private SwipeRefreshLayout swipeLayout;
	public LinearLayout main_layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		curActivity = this;

		setupWidgets();
		loadWeb("0");
	}

	public void setupWidgets() {
		if (mySnView != null) {
			try {
				ViewGroup parent = (ViewGroup) mySnView.getParent();
				if (parent != null) parent.removeView(mySnView);
				mySnView.destroy();
				mySnView = null;
			} catch (Exception e) {}
		}

		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		swipeLayout = new SwipeRefreshLayout(this);
		swipeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadWeb("0");
			}
		});
		mySnView.swipeLayout = swipeLayout;
		swipeLayout.addView(mySnView);

		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		main_layout.addView(swipeLayout);
		setContentView(main_layout);
		ad_main_layout = main_layout;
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
		if (mySnView != null && !mySnView.is_loading && talk_id.equals(getIntent().getStringExtra("talk_id"))) {
			mySnView.loadUrl("javascript:TalkDetail.new_msg('" + user_id + "', '" + reply_group + "');");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mySnView != null && mySnView.is_fail) {
			mySnView.is_fail = false;
			loadWeb("0");
		}
	}

	@Override
	protected void onPause() {
		swipeLayout.setRefreshing(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mySnView != null) {
			ViewGroup parent = (ViewGroup) mySnView.getParent();
			if (parent != null) parent.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		if (curActivity == this) curActivity = null;
		super.onDestroy();
	}
}
