package com.quasarel.snchat;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the screens that show one page in an SnView. With swipe (the default) the page sits in a
 * pull-to-refresh layout that reloads it from the top and main_layout takes the main tabs' banner.
 * A page that failed to load loads again when the screen comes back.
 */
public abstract class SnPageActivity extends CommonActivity {
	protected boolean swipe = true;
	protected SnView mySnView;
	private SwipeRefreshLayout swipeLayout;
	public LinearLayout main_layout;

	/** Loads the page; max_id "0" is its top, pages without paging pass it by. */
	public abstract void loadWeb(String max_id);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWidgets();
	}

	public void setupWidgets() {
		try {
			dropView();
		} catch (Exception e) {}

		mySnView = new SnView(this);
		mySnView.loadWebView();
		mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

		main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		if (swipe) {
			mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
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
			main_layout.addView(swipeLayout);
			ad_main_layout = main_layout;
		} else {
			main_layout.addView(mySnView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		setContentView(main_layout);
	}

	private void dropView() {
		if (mySnView != null) {
			ViewGroup parent = (ViewGroup) mySnView.getParent();
			if (parent != null) parent.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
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
		if (swipeLayout != null) swipeLayout.setRefreshing(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		dropView();
		super.onDestroy();
	}
}
