/*
 * Hosts the chat list tab: a web-backed SnView inside a pull-to-refresh layout, loaded from the
 * chatting menu page with a max_id query. Other code reaches the live instance through the static
 * curActivity and calls methods that send JavaScript calls into the page, such as refreshing the
 * new-message icon or setting a room's last message. The menu key toggles an edit mode that isEdit
 * tracks and the page is told about; back, resume and every reload return it to off. setupWidgets
 * has to run before loadWeb or any page call, because those write into mySnView.
 */
package com.quasarel.snchat.menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuChatting extends CommonActivity {
    /**
     * Static handle to the live list, set in onCreate and cleared in onDestroy; it is null while
     * no list exists.
     */
    public static MenuChatting curActivity = null;

    private SnView mySnView;
    private SwipeRefreshLayout swipeLayout = null;

    /**
     * Edit flag held as the string "0" (off) or "1" (on); it is reset to "0" whenever the page is
     * loaded or resumed so it matches a page that starts out of edit mode.
     */
    private String isEdit = "0"; // 수정모드

    public LinearLayout main_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class
        // creates the activity.
        active_check = false;
        super.onCreate(savedInstanceState);

        // The tab host may not exist; the tab is marked selected only when it does.
        if (MainTabActivity.curActivity!=null) {
            MainTabActivity.curActivity.changeSelect("tab_chatting");
        }

        curActivity = this;

        isEdit = "0"; // 수정모드

        setupWidgets(true);
        loadWeb("0");
    }

    /**
     * Detaches and destroys any earlier web view and swipe layout, then builds fresh ones and
     * makes main_layout the content view. Teardown errors are swallowed so the rebuild still goes
     * ahead; the loading argument goes straight into the view's do_loading.
     */
    public void setupWidgets(Boolean loading) {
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
        if (swipeLayout!=null) {
            try {
                ViewGroup parent = (ViewGroup) swipeLayout.getParent();
                if (parent != null) {
                    parent.removeView(swipeLayout);
                }
                swipeLayout = null;
            } catch (Exception e) {
                //
            }
        }

        mySnView = new SnView(this);
        mySnView.loadWebView();
        mySnView.do_loading = loading;
        mySnView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

        swipeLayout = new SwipeRefreshLayout(this);
        swipeLayout.setColorSchemeResources(R.color.loading1, R.color.loading2, R.color.loading3, R.color.loading4);
        // Pull-to-refresh reloads the list from the start by sending max_id "0".
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeb("0");
            }
        });
        // The view keeps a reference to its own swipe layout, and onPause uses the same layout to
        // stop the spinner.
        mySnView.swipeLayout = swipeLayout;
        swipeLayout.addView(mySnView);

        main_layout = new LinearLayout(this);
        main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);
        main_layout.addView(swipeLayout);

        setContentView(main_layout);
    }

    /**
     * Replaces the view's query with one max_id pair, then loads the chatting page, so each call
     * sets the parameters for that load.
     */
    public void loadWeb(String max_id) {
        isEdit = "0"; // 수정모드

        // 메인 불러오기
        List<NameValuePair> tmp = new ArrayList<NameValuePair>();
        tmp.add(new BasicNameValuePair("max_id", max_id));
        mySnView.query = tmp;
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING);
    }

    /**
     * Reloads the page but leaves query as it is, so the max_id last set by loadWeb is kept.
     */
    public void list_refresh() {
        // 메인 불러오기
        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING);
    }

    public void refresh_new_icon() {
        // Calls into the page only when a view exists and is not in the middle of loading.
        if (mySnView!=null && !mySnView.is_loading) {
            mySnView.loadUrl("javascript:Chatting.noti_check();");
        }
    }

    public void setLastMsg(String room_id, String content) {
        // Null or empty content is ignored. The room id is escaped for a single-quoted JS string,
        // and the content is URL-encoded with the platform default charset, so "hi there" arrives
        // as "hi+there". Any failure is swallowed.
        if (content!=null && !content.equalsIgnoreCase("")) {
            try {
                mySnView.loadUrl("javascript:Chatting.set_last_msg('" + escapeJsString(room_id) + "', '" + URLEncoder.encode(content) + "');");
            } catch (Exception e) {
                //
            }
        }
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '%' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Key 동작
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key always flips edit mode and is always consumed. Other keys go to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isEdit.equalsIgnoreCase("0")) {
                mySnView.loadUrl("javascript:Chatting.all_edit();");
                isEdit = "1";
            } else if (isEdit.equalsIgnoreCase("1")) {
                mySnView.loadUrl("javascript:Chatting.remove_edit();");
                isEdit = "0";
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    // On Activity Resume
    @Override
    protected void onResume() {
        super.onResume();

        isEdit = "0"; // 수정모드

        if (mySnView!=null) {
            // After a failed load the whole page is fetched again and the failure flag is cleared.
            // Otherwise the page's own resume hook is called, but only when the view is not
            // loading.
            if (mySnView.is_fail) {
                mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING);
                mySnView.is_fail = false;
            } else {
                if (!mySnView.is_loading) {
                    mySnView.loadUrl("javascript:Chatting.onResume();");
                }
            }
        }
    }
    @Override
    protected void onPause() {
        // swipeLayout is always set here, since onCreate runs setupWidgets; this stops a spinner
        // that would otherwise still show on return.
        swipeLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only leaves edit mode. Otherwise the press goes to the parent
        // activity.
        if (isEdit.equalsIgnoreCase("1")) {
            mySnView.loadUrl("javascript:Chatting.remove_edit();");
            isEdit = "0";
        } else {
            getParent().onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Unlike setupWidgets, this path touches only the web view; the swipe layout goes away
        // with the activity.
        if (mySnView!=null) {
            ViewGroup parent = (ViewGroup) mySnView.getParent();
            if (parent != null) {
                parent.removeView(mySnView);
            }

            mySnView.destroy();
            mySnView = null;
        }

        curActivity = null;

        // Activity Destroy
        super.onDestroy();
    }
}
