/*
 * Tracks whether its window is visible and restarts the current MainTabActivity's ad when the
 * window becomes visible again after isBackground was set.
 */
package com.quasarel.snchat;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class SnAdViewMain extends LinearLayout {

	/**
	 * Every VISIBLE dispatch clears isBackground, so startAd runs at most once for each time the
	 * flag is set to true.
	 */
	public boolean isBackground;
	public boolean viewActive;
	
    public SnAdViewMain(Context context) {
        super(context);
    }

    @Override
    public void  dispatchWindowVisibilityChanged(int  visibility) {
    	if (visibility == View.VISIBLE) {
    		viewActive = true;
    		// Both curActivity and its adView are checked because either may be null when the
    		// window reappears.
    		if (isBackground && MainTabActivity.curActivity != null && MainTabActivity.curActivity.adView != null) {
    			MainTabActivity.curActivity.adView.startAd();
    		}
			isBackground = false;
    	} else if (visibility == View.INVISIBLE || visibility == View.GONE) {
    		viewActive = false;
    	}
        super.dispatchWindowVisibilityChanged(visibility);
    }
}
