/*
 * Lets the user pick interest words, shown two per row, either during sign-in or when editing a
 * profile. onCreate builds the layout and then asks the server for the word list; request_complete
 * parses the reply into rows of the list it shares with SelectLikeAdapter. Pressing the button
 * counts the selections, and when the count is between 1 and 30, click_ok joins the chosen codes
 * and words into comma strings. In signin mode it sends the codes to the server and save_complete
 * opens SigninFirstPlus. In profile mode it returns them to the caller as extras.
 */
package com.quasarel.snchat.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SelectLike extends CommonActivity {
    public static Activity curActivity;

    // intent param
    private String mode; // signin or profile
    /**
     * Read as comma-separated codes: request_complete pre-selects every button whose code appears
     * in it. A missing extra becomes the empty string.
     */
    private String value; // profile 에서 넘어오는  items value string

    // layout components
    private ListView mainList;
    private SelectLikeAdapter items;
    /**
     * The same ArrayList object is given to SelectLikeAdapter, so rows added here and flags set by
     * the adapter are seen on both sides. Its first entry is the description row.
     */
    private ArrayList<SelectLikeValue> list;

    private Button btn_next;

    // data
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        curActivity = this;

        setupWidgets();

        loadList();
    }

    private void setupWidgets() {
        // define
        dialog = new ProgressDialog(this);

        // get intent
        Intent intent = getIntent();
        // mode must be non-null, since the button label code and click_ok call equalsIgnoreCase on
        // it.
        mode = intent.getStringExtra("mode");
        if(intent.getStringExtra("value")!=null) value = intent.getStringExtra("value");
        else value = "";

        // 스케일 값 구하기
        DisplayMetrics dm = getResources().getDisplayMetrics() ;

        // Converts dp to pixels with rounding: at density 2.0, 50 dp gives (int) 100.5 = 100 px
        // and 15 dp gives (int) 30.5 = 30 px.
        int valueInPixels_l = (int) ((50) * dm.density + 0.5f) ;
        int valueInPixels_v_15 = (int) ((15) * dm.density + 0.5f) ;

        // main
        LinearLayout main = new LinearLayout(this);
        main.setBackgroundColor(SnConfig.DEFAULT_BACKGRUOUND_COLOR);
        main.setOrientation(LinearLayout.VERTICAL);

        // item desc
        list = new ArrayList<SelectLikeValue>();
        // The description row sits at index 0 with empty codes and both flags false, so it never
        // adds to the selection count.
        list.add(new SelectLikeValue("desc", getString(R.string.select_interest_cur), "", "", false, "", "", false));
        items = new SelectLikeAdapter(this,
                android.R.layout.simple_list_item_1,
                list);

        mainList = new ListView(this);
        mainList.setDividerHeight(0);
        mainList.setAdapter(items);
        // Weight 1 lets the list take the height left after the button bar, which keeps the bar at
        // the bottom.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        mainList.setLayoutParams(llp);

        main.addView(mainList);

        // button
        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(0, valueInPixels_v_15, 0, valueInPixels_v_15);
        bar.setGravity(Gravity.CENTER);

        btn_next = new Button(this);
        if(mode.equalsIgnoreCase("signin")) btn_next.setText(R.string.btn_next);
        else if(mode.equalsIgnoreCase("profile")) btn_next.setText(R.string.btn_save);
        ViewGroup.LayoutParams btn_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        btn_next.setLayoutParams(btn_params);
        btn_next.setPadding(valueInPixels_l, 0, valueInPixels_l, 0);
        bar.addView(btn_next);

        main.addView(bar);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts both slots of every row; the description row adds nothing.
                int cnt = 0;
                int n = list.size();
                for(int i=0;i<n;i++) {
                    if(list.get(i).selected1) cnt++;
                    if(list.get(i).selected2) cnt++;
                }

                String title = "";
                String error = "";
                boolean has_error = false;

                // The accepted range is 1 to 30 inclusive: 0 selections shows the minimum message,
                // 31 shows the maximum one, and anything in between goes on to click_ok.
                if(cnt<=0) {
                    title = getString(R.string.selected_min);
                    error = getString(R.string.selected_min_desc);
                    has_error = true;
                }
                else if(cnt>30) {
                    title = getString(R.string.selected_max);
                    error = getString(R.string.selected_max_desc);
                    has_error = true;
                }

                if(has_error) {
                    new AlertDialog.Builder(SelectLike.this)
                            .setTitle(title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(true)
                            .create()
                            .show();
                }
                else {
                    click_ok();
                }
            }
        });
        // end button

        setContentView(main);
    }

    /**
     * Walks the rows in order, slot 1 before slot 2. The separator is chosen from likes alone, so
     * both strings get commas in the same places: codes a and b with words x and y give likes
     * "a,b" and words "x,y".
     */
    private void click_ok() {
        String likes = "", words = "";
        int n = list.size();
        for(int i=0;i<n;i++) {
            SelectLikeValue curdata = list.get(i);
            if(curdata.selected1) {
                String t = (likes.equalsIgnoreCase(""))?"":",";
                likes += t + curdata.value1;
                words += t + curdata.valueName1;
            }
            if(curdata.selected2) {
                String t = (likes.equalsIgnoreCase(""))?"":",";
                likes += t + curdata.value2;
                words += t + curdata.valueName2;
            }
        }

        if(mode.equalsIgnoreCase("signin")) { // signin
            // select like 선택시 default location, lang 정보 취득
            String location = Locale.getDefault().getCountry();
            String lang = getString(R.string.app_lang);

            SnHttpRequest request = new SnHttpRequest();
            // The server reply goes to save_complete, which closes the loading dialog shown below.
            request.mHandler = save_complete;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("location", location));
            nameValuePairs.add(new BasicNameValuePair("lang", lang));
            nameValuePairs.add(new BasicNameValuePair("likes", "[" + likes + "]"));
            request.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_SAVE_LIKE, nameValuePairs);

            dialog.setTitle("");
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
        }
        else if(mode.equalsIgnoreCase("profile")) { // profile
            // return data
            Intent result = getIntent();
            result.putExtra("like_code", likes);
            result.putExtra("like_word", words);
            setResult(RESULT_OK, result);

            // close
            manualFinish();
        }
    }

    /**
     * Any reply closes the loading dialog and opens SigninFirstPlus; the content of msg is not read.
     */
    private Handler save_complete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                dialog.cancel();
                dialog.dismiss();
            }
            catch (Exception e) {};

            // next step
            Intent intent = new Intent(SelectLike.this, SigninFirstPlus.class);
            startActivity(intent);
        }
    };

    /**
     * Requests the word list for the device country and the app language. The reply goes to
     * request_complete, which also closes the dialog shown here.
     */
    private void loadList() {
        // select like 선택시 default location, lang 정보 취득
        String location = Locale.getDefault().getCountry();
        String lang = getString(R.string.app_lang);

        SnHttpRequest request = new SnHttpRequest();
        request.mHandler = request_complete;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("location", location));
        nameValuePairs.add(new BasicNameValuePair("lang", lang));
        request.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_LIKE_WORD_LIST, nameValuePairs);

        // show loading
        dialog.setTitle("");
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
    }

    private Handler request_complete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // cancel loading
            try {
                dialog.cancel();
                dialog.dismiss();
            }
            catch (Exception e) {};

            // Starts empty, so a reply that fails to parse leaves n at 0 and adds no rows. msg.obj
            // must be non-null for toString.
            JSONArray arr = new JSONArray();
            try {
                arr = new JSONArray(msg.obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int n = arr.length();

            String text1, code1, text2, code2;
            // Commas on both ends let indexOf match whole codes only: value "3,12" gives ",3,12,",
            // which contains ",12," but not ",1,".
            String chks = "," + value + ",";
            boolean check1, check2;
            // Each row takes two words, from elements i and i+1: with n = 5 the rows use (0,1),
            // (2,3) and (4, empty second slot).
            for(int i=0;i<n;i+=2) {
                try {
                    text1 = code1 = text2 = code2 = "";
                    if(i<n) {
                        // Each element must be a JSON array with the code at index 0 and the
                        // display text at index 1.
                        code1 = arr.getJSONArray(i).getString(0);
                        text1 = arr.getJSONArray(i).getString(1);
                    }
                    if(i+1<n) {
                        code2 = arr.getJSONArray(i+1).getString(0);
                        text2 = arr.getJSONArray(i+1).getString(1);
                    }

                    check1 = check2 = false;
                    // The empty-code test matters when value is empty: chks is then ",,", which
                    // contains "," + "" + ",", so an empty slot would otherwise count as selected.
                    if(chks.indexOf("," + code1 + ",") > -1 && !code1.equalsIgnoreCase("")) check1 = true;
                    if(chks.indexOf("," + code2 + ",") > -1 && !code2.equalsIgnoreCase("")) check2 = true;

                    list.add(new SelectLikeValue("btn", "", code1, text1, check1, code2, text2, check2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            items.notifyDataSetChanged();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
