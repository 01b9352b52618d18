/*
 * Shows the terms page above the privacy page, each in its own WebView. The Korean or Japanese
 * URLs are used when the string resource app_lang is "ko" or "ja", and the English ones otherwise.
 * Both views are kept in fields so onDestroy can detach and destroy them.
 */
package com.quasarel.snchat.menu;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;

/**
 * Settings "about": the terms page above the privacy page, both in the app's language.
 */
public class MenuSettingAbout extends CommonActivity {
	private WebView terms;
	private WebView privacy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String app_lang = getString(R.string.app_lang);
		String terms_url = SnConfig.TERMS_EN_URL;
		String privacy_url = SnConfig.PRIVACY_EN_URL;
		// The match ignores case. Any other language keeps the English pair set just above.
		if ("ko".equalsIgnoreCase(app_lang)) {
			terms_url = SnConfig.TERMS_KO_URL;
			privacy_url = SnConfig.PRIVACY_KO_URL;
		} else if ("ja".equalsIgnoreCase(app_lang)) {
			terms_url = SnConfig.TERMS_JA_URL;
			privacy_url = SnConfig.PRIVACY_JA_URL;
		}

		LinearLayout main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		terms = page(main_layout, terms_url);
		privacy = page(main_layout, privacy_url);
		setContentView(main_layout);
	}

	// a half-height view that keeps the page's links inside it
	private WebView page(LinearLayout parent, String url) {
		WebView view = new WebView(this);
		view.setWebViewClient(new WebViewClient());
		// Height 0 with weight 1 makes the two pages split the layout's height equally.
		parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		view.loadUrl(url);
		return view;
	}

	@Override
	protected void onDestroy() {
		// Each view is taken out of its parent before destroy, so the layout no longer holds a
		// destroyed WebView.
		for (WebView view : new WebView[] {terms, privacy}) {
			((ViewGroup) view.getParent()).removeView(view);
			view.destroy();
		}
		super.onDestroy();
	}
}
