/*
 * Shows one chat room: a web page in an SnView filling the upper part of a vertical layout, with a
 * native row below it holding a text field and a send button. The room id and optional peer
 * details come from the launching Intent and are sent as the page query. Sending posts the trimmed
 * text to the insert-message API, clears the field and disables the button. When the request's
 * handler fires, a 3-second timer restores the button if it is still disabled, refreshes the page
 * and asks the tab host to reconnect. The tab host's ad is paused while the room is created and
 * resumed in onDestroy.
 */
package com.quasarel.snchat.menu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.CommonFunc;
import com.quasarel.snchat.MainApplication;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;
import com.quasarel.snchat.SnView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MenuChattingRoom extends CommonActivity {
    /**
     * Static handle to the open room, used by other code; assigned before the early finish()
     * below, and onDestroy clears it while it still points at this room.
     */
    public static MenuChattingRoom curActivity = null;

    private SnView mySnView;
    private LinearLayout ad_layout;
    private LinearLayout main_layout;
    /**
     * Its enabled state also serves as the "sending" flag that the timed runnable checks.
     */
    private Button input_submit;

    /**
     * Taken from the "room_id" extra with no default, so it is null when the extra is missing.
     */
    public String room_id;

    /**
     * Set in onCreate before setupWidgets, because the send button's pixel width is derived from
     * it.
     */
    private float dp_scale = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Activity Init
        super.onCreate(savedInstanceState);

        curActivity = this;

        // Without the tab host the room closes before any widget is built; onDestroy copes with a
        // null mySnView.
        if (MainTabActivity.curActivity == null) {
            finish();
            return;
        }

        // 모바일 사이즈 계산
        dp_scale = getResources().getDisplayMetrics().density;

        // 위젯생성
        setupWidgets();

        // 광고 일시 중지
        if (MainTabActivity.curActivity!=null && MainTabActivity.curActivity.adView!=null) {
            // Failures while pausing the ad are ignored so room setup is not interrupted.
            try {
                MainTabActivity.curActivity.adView.adPause();
            } catch (Exception e) {
                //
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void addAd(String id) {
        // No ad space is added if the no-ad purchase flag is "1" or the agent type is "12".
        // Otherwise a black container is inserted at index 0, above the page. Its bottom padding
        // is AD_BOARD dp converted to pixels and rounded; for example, a value of 50 at density
        // 1.5 gives (int)(75 + 0.5) = 75. main_layout must already exist, so this can only follow
        // setupWidgets.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String paid_no_ad = pref.getString("paid_no_ad", "0");
        if (paid_no_ad.equalsIgnoreCase("1") || SnConfig.AGENT_TYPE.equalsIgnoreCase("12")) {
            // 광고 제거일 경우
        } else {
            float tmp_scale = getResources().getDisplayMetrics().density;
            int ad_paddingBottom = (int) (SnConfig.AD_BOARD * tmp_scale + 0.5f);

            // 광고 공간
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ad_layout = new LinearLayout(this);
            ad_layout.setLayoutParams(param);
            ad_layout.setOrientation(LinearLayout.VERTICAL);
            ad_layout.setGravity(Gravity.CENTER);
            ad_layout.setBackgroundColor(Color.BLACK);
            ad_layout.setPadding(0, 0, 0, ad_paddingBottom);
            main_layout.addView(ad_layout, 0);
        }
    }

    public void setupWidgets() {
        // Builds the whole screen from the session nickname and the Intent extras. main_layout
        // receives a weighted row holding the page, then the input row.
        final Map<String, String> session = CommonFunc.getSession(this);

        Intent intent = getIntent();

        // 방
        room_id = intent.getStringExtra("room_id");

        // 닉네임
        final String sn_name = CommonFunc.getMapValue(session, "sn_name", "");

        // 메인 뷰 초기화
        main_layout = new LinearLayout(this);
        main_layout.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main_layout.setOrientation(LinearLayout.VERTICAL);

        // input 영역
        final LinearLayout input_layout = new LinearLayout(this);
        input_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        input_layout.setBackgroundResource(R.drawable.chatting_room_input);

        // input 영역 위젯 - input_field
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        final EditText input_field = new EditText(this);
        input_field.setLayoutParams(lp);
        input_field.setTextSize(TypedValue.COMPLEX_UNIT_SP, CommonFunc.font_size(18));

        // input 영역 위젯 - input_submit
        input_submit = new Button(this);
        // 70 dp is converted to pixels by hand; at density 3.0 the button is 210 px wide.
        input_submit.setLayoutParams(new ViewGroup.LayoutParams((int)(70 * dp_scale), ViewGroup.LayoutParams.MATCH_PARENT));
        input_submit.setTextSize(14);
        input_submit.setText(R.string.btn_send);
        input_submit.setPadding(0, 0, 0, 0);

        final Handler resHandler = new Handler();
        // Does anything only if the button is still disabled, so a send that was already restored
        // another way is not refreshed twice.
        final Runnable resRunnable = new Runnable() {
            public void run(){
                if (!input_submit.isEnabled()) {
                    changeSend("default");

                    // 페이지 갱신
                    if (mySnView!=null) {
                        mySnView.loadUrl("javascript:ChattingRoom.new_msg();");
                    }

                    // 채팅 다시 연결
                    if (MainTabActivity.curActivity!=null) {
                        MainTabActivity.curActivity.initConnection();
                    }
                }
            }
        };
        input_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, and blank input does nothing.
                final String text = input_field.getText().toString().trim();
                if (!text.equalsIgnoreCase("")) {
                    // 서비스 활성화
                    MainApplication.isForeground = true;

                    // 지우기
                    resHandler.removeCallbacks(resRunnable);

                    // 새로운 Post
                    SnHttpRequest makeRequest = new SnHttpRequest();
                    makeRequest.mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            // 3초간 응답이 없으면 sending 해제
                            resHandler.postDelayed(resRunnable, 3000);
                        }
                    };

                    // POST 파라메터
                    List<NameValuePair> tmp = new ArrayList<NameValuePair>();
                    tmp.add(new BasicNameValuePair("room_id", room_id));
                    tmp.add(new BasicNameValuePair("sn_name", sn_name));
                    tmp.add(new BasicNameValuePair("msg", text));

                    // POST 요청
                    makeRequest.snRequest(MenuChattingRoom.this, "post", SnConfig.API_URL + SnConfig.URL_INSERT_MSG, tmp);

                    // Clear
                    input_field.setText("");

                    // 센딩 중
                    changeSend("sending");
                }
            }
        });

        input_layout.addView(input_field);
        input_layout.addView(input_submit);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mySnView = new SnView(this);
        mySnView.do_loading = false;
        mySnView.loadWebView();

        // Optional extras default to empty strings, so each of these query pairs has a non-null
        // value; room_id alone is not defaulted.
        String other_user_id = "";
        if (intent.hasExtra("other_user_id")) {
            other_user_id = intent.getStringExtra("other_user_id");
        }
        String code = "";
        if (intent.hasExtra("code")) {
            code = intent.getStringExtra("code");
        }
        String other_sn_name = "";
        if (intent.hasExtra("other_sn_name")) {
            other_sn_name = intent.getStringExtra("other_sn_name");
        }
        String matches = "";
        if (intent.hasExtra("matches")){
            matches = intent.getStringExtra("matches");
        }

        // 메인 불러오기
        List<NameValuePair> tmp = new ArrayList<NameValuePair>();
        tmp.add(new BasicNameValuePair("room_id", room_id));
        tmp.add(new BasicNameValuePair("other_user_id", other_user_id));
        tmp.add(new BasicNameValuePair("code", code));
        tmp.add(new BasicNameValuePair("other_sn_name", other_sn_name));
        tmp.add(new BasicNameValuePair("matches", matches));
        // The query is assigned before loadUrl so it belongs to this first load of the room page.
        mySnView.query = tmp;

        mySnView.loadUrl(SnConfig.FILE_URL + SnConfig.FILE_MENU_CHATTING_ROOM);
        mySnView.setLayoutParams(param);

        // Weight 1 gives this row all the height the wrap-content input row leaves over, which
        // keeps the input at the bottom.
        LinearLayout.LayoutParams rowParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout row = new LinearLayout(this);
        row.setLayoutParams(rowParam);
        row.addView(mySnView);

        mySnView.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);

        main_layout.addView(row); // mySnView
        main_layout.addView(input_layout);
        setContentView(main_layout);
    }

    /**
     * Switches the web view to software rendering. Throwable is caught so a device that rejects
     * the call is simply left as it is.
     */
    @SuppressLint("NewApi")
    private void softLayoutType() {
        try {
            mySnView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable e) {
        }
    }

    // Send 영역 변경
    public void changeSend(String stat) {
        // Only "sending", in any letter case, disables the button; every other value puts it back
        // to the normal send label and enabled.
        if (stat.equalsIgnoreCase("sending")) {
            input_submit.setText(R.string.sending);
            input_submit.setEnabled(false);
        } else {
            input_submit.setText(R.string.btn_send);
            input_submit.setEnabled(true);
        }
    }

    // 메시지 등록 후 새로고침
    public void newMsg() {
        // Unlike onResume, this does not check is_loading before calling into the page.
        if (mySnView!=null) {
            // 페이지 갱신
            mySnView.loadUrl("javascript:ChattingRoom.new_msg();");
        }
    }

    // 메시지 읽었음
    public void readMsg() {
        if (mySnView!=null) {
            // 읽었음 업데이트
            mySnView.loadUrl("javascript:ChattingRoom.read_msg();");
        }
    }

    // On Activity Resume
    @Override
    protected void onResume() {
        super.onResume();

        // Tells the page about resume only once it has finished loading.
        if (mySnView!=null && !mySnView.is_loading) {
            mySnView.loadUrl("javascript:ChattingRoom.onResume();");
        }
    }
    @Override
    protected void onPause() {
        // The page is notified before super.onPause runs.
        if (mySnView!=null && !mySnView.is_loading) {
            mySnView.loadUrl("javascript:ChattingRoom.onPause();");
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // 광고 재개
        if (MainTabActivity.curActivity!=null && MainTabActivity.curActivity.adView!=null) {
            // Resumes the ad paused in onCreate; errors are ignored so teardown continues.
            try {
                MainTabActivity.curActivity.adView.adResume();
            } catch (Exception e) {
                //
            }
        }

        // Detaches the web view from its parent before destroying it, then drops the reference.
        if (mySnView!=null) {
            ViewGroup parent = (ViewGroup) mySnView.getParent();
            if (parent != null) {
                parent.removeView(mySnView);
            }

            mySnView.destroy();
            mySnView = null;
        }

        if (curActivity == this) {
            curActivity = null;
        }

        // Activity Destroy
        super.onDestroy();
    }
}
