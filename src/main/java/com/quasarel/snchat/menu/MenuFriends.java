/*
 * Hosts the friends tab as a single SnView showing the friends menu page. onCreate marks the tab
 * in the tab host, publishes the instance through curActivity, builds the view and loads the page.
 * Resume and foreground events ask the page to recheck notifications, and a failed load is retried
 * on resume. Back presses go to the parent activity.
 */
package com.quasarel.snchat.menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

public class MenuFriends extends CommonActivity {
    public static MenuFriends curActivity = null;

    private SnView mySnView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        active_check = false;
        super.onCreate(savedInstanceState);

        if (MainTabActivity.curActivity!=null) {
            MainTabActivity.curActivity.changeSelect("tab_friends");
        }

        curActivity = this;

        setupWidgets();
        list_refresh();
    }

    /**
     * Detaches and destroys any earlier web view, ignoring teardown errors, then builds a new one
     * as the only child of a vertical layout.
     */
    public void setupWidgets() {
        if (mySnView!=null) {
            try {
                ViewGroup parent = (ViewGroup) mySnView.getParent();
                if (parent != null) {
                    parent.removeView(mySnView);
                }

                mySnView.destroy();
                mySnView = null;
            } catch (Exception e) {
                //
            }
        }

        mySnView = new SnView(this);
        mySnView.loadWebView();
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

        LinearLayout main_layout = new LinearLayout(this);
        main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(mySnView);

        setContentView(main_layout);
    }

    /**
     * Depends on setupWidgets having created mySnView first.
     */
    public void list_refresh(){
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS);
    }

    // On Activity Resume
    @Override
    protected void onResume() {
        super.onResume();
        if (mySnView!=null) {
            // A failed earlier load is fetched again and its flag cleared; otherwise notifications
            // are rechecked unless the page is still loading.
            if (mySnView.is_fail) {
                mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_FRIENDS);
                mySnView.is_fail = false;
            } else {
                if (!mySnView.is_loading) {
                    mySnView.loadUrl("javascript:Friends.noti_check();");
                }
            }
        }
    }

    @Override
    protected void onForeground() {
        // Rechecks notifications only when the page is not loading, and does so before the base
        // class handles the event.
        if (!mySnView.is_loading) {
            mySnView.loadUrl("javascript:Friends.noti_check();");
        }
        super.onForeground();
    }

    @Override
    public void onBackPressed() {
        getParent().onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        if (mySnView!=null) {
            ViewGroup parent = (ViewGroup) mySnView.getParent();
            if (parent != null) {
                parent.removeView(mySnView);
            }

            mySnView.destroy();
            mySnView = null;
        }

        // Cleared unconditionally, whichever instance was last published.
        curActivity = null;

        // Activity Destroy
        super.onDestroy();
    }
}
