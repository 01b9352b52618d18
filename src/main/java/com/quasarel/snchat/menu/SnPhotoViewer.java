/*
 * Shows photos full screen on black in a zoomable SnView. With only a code extra it loads the
 * single-photo page. With a non-empty code_index it loads the multi-photo page with both values.
 * onDestroy detaches the view from its layout and destroys it.
 */
package com.quasarel.snchat.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Full-screen photo (profile.view_photo, photo_view). Extra code alone shows that one photo;
 * with code_index the page shows the photos of code from that index. profile.manual_finish
 * closes it.
 */
public class SnPhotoViewer extends CommonActivity {
	private SnView mySnView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mySnView = new SnView(this);
		mySnView.is_zoom = true;
		mySnView.loadWebView();
		mySnView.setBackgroundColor(Color.BLACK);

		LinearLayout main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(Color.BLACK);
		// The view fills the black layout in both directions, so no other background shows around
		// the photo.
		main_layout.addView(mySnView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(main_layout);

		String code = getIntent().getStringExtra("code");
		String code_index = getIntent().getStringExtra("code_index");
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		query.add(new BasicNameValuePair("code", code));
		// An empty code_index is treated like a missing one, so "" still opens the single-photo
		// page with code alone.
		if (code_index == null || "".equals(code_index)) {
			mySnView.query = query;
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_VIEW_PHOTO);
		} else {
			// code_index is added only on this branch, so the single-photo page never receives it.
			query.add(new BasicNameValuePair("code_index", code_index));
			mySnView.query = query;
			mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_VIEW_PHOTOS);
		}
	}

	@Override
	protected void onDestroy() {
		// The view is removed from its parent before being destroyed. Setting the field to null
		// makes a repeated call skip the block.
		if (mySnView != null) {
			ViewGroup parent = (ViewGroup) mySnView.getParent();
			if (parent != null) parent.removeView(mySnView);
			mySnView.destroy();
			mySnView = null;
		}
		super.onDestroy();
	}
}
