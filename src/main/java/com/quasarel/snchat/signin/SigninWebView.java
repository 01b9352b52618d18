/*
 * Hosts an external login page in a plain WebView with JavaScript on and checks every URL it
 * navigates to. When a URL contains "/signin_complete?", complete copies sn_type, user_id and
 * token from its query into the default preferences, sets result 101 and finishes. Any other URL
 * loads normally.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs a login site (extra url) until it loads ".../signin_complete?sn_type=..&user_id=..&token=..";
 * those values go to the preferences SigninFirst reads, and the screen finishes with result 101.
 */
public class SigninWebView extends Activity {
	/**
	 * The query parameters copied to preferences under the same names.
	 */
	private static final String[] KEYS = {"sn_type", "user_id", "token"};
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the completion URL; false lets
				// every other page load.
				return complete(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Also checked when a page starts, because loads started with loadUrl do not pass
				// through shouldOverrideUrlLoading.
				complete(url);
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	private boolean complete(String url) {
		if (url == null || url.indexOf("/signin_complete?") < 0) return false;
		// Both callbacks can see the same URL. Once the screen is finishing, later calls only
		// block the load and save nothing again.
		if (isFinishing()) return true;

		Uri uri = Uri.parse(url);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		for (String key : KEYS) {
			// A missing parameter leaves its stored value unchanged; for example
			// "…/signin_complete?user_id=7" updates only user_id.
			String value = uri.getQueryParameter(key);
			if (value != null) editor.putString(key, value);
		}
		// commit writes synchronously, so the values are stored before the caller gets result 101.
		editor.commit();
		setResult(101);
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
