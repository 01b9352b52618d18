/*
 * Shows the sign-in authentication web page in an SnView placed inside a SwipeRefreshLayout.
 * onCreate builds the views and loads the page with the talk_id from the launching intent and
 * max_id "0". onResume reloads the page when the view reports a failed load. goNext opens
 * SigninFirstAgree and closes this screen. The running instance is kept in the static curActivity
 * from onCreate until onDestroy.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SigninAuth extends Activity {

    public static SigninAuth curActivity;
    private SnView mySnView;
    public LinearLayout main_layout;
    private SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        curActivity = this;

        // setup widget
        setupWidgets();

        // load
        loadWeb("0");
    }

    public void setupWidgets() {
        // setupWidgets is public and can run again, so an existing view is first detached from its
        // parent and destroyed. Errors during this teardown are ignored.
        if (mySnView != null) {
            try {
                ViewGroup parent = (ViewGroup) mySnView.getParent();
                if (parent != null) {
                    parent.removeView(mySnView);
                }

                mySnView.destroy();
                mySnView = null;
            } catch (Exception e) {}
        }
        if (swipeLayout != null) {
            try {
                ViewGroup parent = (ViewGroup) swipeLayout.getParent();
                if (parent != null) {
                    parent.removeView(swipeLayout);
                }

                swipeLayout = null;
            } catch (Exception e) {}
        }

        mySnView = new SnView(this);
        mySnView.do_loading = false;

        mySnView.loadWebView();
        mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

        // Weight 1 lets the swipe layout fill the vertical main layout.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setLayoutParams(llp);
        swipeLayout.setRefreshing(false);
        // Pull-to-refresh starts disabled, so the gesture does nothing until the layout is
        // enabled.
        swipeLayout.setEnabled(false);
        swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the page from the start, with max_id "0".
                loadWeb("0");
            }
        });

        mySnView.swipeLayout = swipeLayout;

        swipeLayout.addView(mySnView);

        // main
        main_layout = new LinearLayout(this);
        main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(swipeLayout);

        setContentView(main_layout);
    }

    /**
     * Stores talk_id and max_id on the view as query parameters before loading the page URL.
     * talk_id is null when the intent lacks it.
     */
    public void loadWeb(String max_id) {
        Intent intent = getIntent();
        String talk_id = intent.getStringExtra("talk_id");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("talk_id", talk_id));
        nameValuePairs.add(new BasicNameValuePair("max_id", max_id));

        mySnView.query = nameValuePairs;

        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_SIGNIN_AUTH);
    }

    public void goNext() {
        Intent inte = new Intent(this, SigninFirstAgree.class);
        // If SigninFirstAgree is already on the task stack, the activities above it are removed
        // and that instance receives the intent instead of a new one being created.
        inte.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(inte);

        // close
        finish();
    }

    @Override
    protected void onResume() {
        if (mySnView != null) {
            // A failed load is retried on resume. The flag is then reset, so later resumes reload
            // only if the view sets it again.
            if (mySnView.is_fail == true) {
                loadWeb("0");
                mySnView.is_fail = false;
            }
            else {
                if (mySnView.is_loading == false) {

                }
            }
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The web view is detached and destroyed, and the static field is cleared so it no longer
        // refers to this activity once it is gone.
        if (mySnView != null) {
            ViewGroup parent = (ViewGroup) mySnView.getParent();
            if (parent != null) {
                parent.removeView(mySnView);
            }

            mySnView.destroy();
            mySnView = null;
        }

        curActivity = null;

        super.onDestroy();
    }
}
