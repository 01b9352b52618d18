package com.quasarel.snchat.menu;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.SnConfig;

/**
 * Content of MainTabActivity's hidden tab 0: an empty screen shown until setCurTab picks a menu.
 */
public class MenuBlank extends CommonActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		active_check = false;
		super.onCreate(savedInstanceState);

		LinearLayout main_layout = new LinearLayout(this);
		main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
		setContentView(main_layout);
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}
}
