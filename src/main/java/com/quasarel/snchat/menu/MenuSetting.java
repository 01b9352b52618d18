/*
 * Builds the settings screen as one list of typed rows and keeps it in sync with the default
 * SharedPreferences, the device's notification state and a server reply. onCreate reads
 * preferences and calls set_adapter, which fills the row list and installs the click listener.
 * onResume rechecks notification permission, rebuilds the rows only when that result changed, then
 * asks the server for values that may overwrite two rows. Clicks dispatch on the row key: they
 * open a picker whose callback saves and redraws, toggle a switch, open system or app screens,
 * start an email, or run a two-step account deletion that clears stored preferences.
 */
package com.quasarel.snchat.menu;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.quasarel.snchat.CommonActivity;
import com.quasarel.snchat.CommonFunc;
import com.quasarel.snchat.InfoSelect;
import com.quasarel.snchat.MainApplication;
import com.quasarel.snchat.MainTabActivity;
import com.quasarel.snchat.R;
import com.quasarel.snchat.SelectMember;
import com.quasarel.snchat.SnConfig;
import com.quasarel.snchat.SnHttpRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs inside a parent activity, so back presses go to getParent() instead of the default
 * handling.
 */
public class MenuSetting extends CommonActivity {
    /**
     * Rows in display order, rebuilt by each set_adapter call. Click handling uses the clicked
     * position as an index here, so this list and the adapter must stay the same object.
     */
    private ArrayList<MenuSettingValue> list;
    /**
     * Adapter over list; callers change row fields in place and call notifyDataSetChanged on it
     * rather than rebuilding.
     */
    private MenuSettingAdapter items;

    /**
     * Starts true, so the first set_adapter in onCreate lays out the per-type push switches before
     * the real device state is read in onResume.
     */
    private boolean enable_noti = true;

    /**
     * Default shared preferences: the source of every row value and the place each change is
     * written back to.
     */
    private SharedPreferences preferences = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while CommonActivity.onCreate
        // runs.
        this.active_check = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_setting);

        // Passes the settings tab key to the main tab activity, but only when one is currently
        // registered.
        if (MainTabActivity.curActivity != null) {
            MainTabActivity.curActivity.changeSelect("tab_setting");
        }

        // Scrollbar hidden and a one-pixel colored divider drawn between rows.
        ListView listview = (ListView) findViewById(R.id.setting_listview);
        listview.setVerticalScrollBarEnabled(false);
        listview.setDivider(new ColorDrawable(0xFFCCDDFF));
        listview.setDividerHeight(1);

        // Must be assigned before set_adapter, which reads every row value from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Built here so list and items are never null by the time onResume triggers the server
        // request and its handler.
        set_adapter();
    }

    protected void onResume() {
        super.onResume();

        // The push section has a different set of rows depending on enable_noti, so the list is
        // rebuilt only when the value actually flipped. Example: the user turns app notifications
        // off in system settings and returns; true becomes false and a single allow_main_noti row
        // replaces the switches.
        boolean before_enable_noti = this.enable_noti;

        this.load_device_noti();

        if (before_enable_noti != this.enable_noti) {
            set_adapter();
        }

        // Runs on every resume, so server-side values are refreshed each time the screen comes
        // back into view.
        this.request_data();
    }

    private void load_device_noti() {
        // Reset first; below API 24 no check is made and notifications count as enabled.
        enable_noti = true;

        // On API 26+ any one of three conditions disables the push rows: notifications blocked for
        // the whole app, no channel with id "main_noti", or that channel set to IMPORTANCE_NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = nm.getNotificationChannel("main_noti");
            if (nm.areNotificationsEnabled() == false || channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                enable_noti = false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and 25 have no channels, so only the app-wide switch is checked.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.areNotificationsEnabled() == false) {
                enable_noti = false;
            }
        }
    }

    /**
     * @return MenuSettingValue
     */
    private MenuSettingValue getOptionPlusType(String find_key) {
        // Fallback returned when no row matches: it belongs to no list, so callers can set its
        // fields without a null check and nothing visible changes.
        MenuSettingValue value = new MenuSettingValue("", "", "", "", "");

        // Linear, case-insensitive search on the row key; the first match wins, and it is the live
        // row object, so writing to it updates what the adapter shows.
        for (MenuSettingValue item : list) {
            if (item.key.equalsIgnoreCase(find_key)) {
                value = item;
                break;
            }
        }

        return value;
    }

    /**
     * 목록 요청
     */
    private void request_data() {
        // 사용자 언어, 현재 접속국가
        String ipcountry = Locale.getDefault().getCountry();
        // The location parameter comes from the default locale's country code, not from any
        // network lookup; lang comes from the app_lang string resource.
        String lang = getString(R.string.app_lang);

        // 요청
        SnHttpRequest request = new SnHttpRequest();
        // The reply is delivered to request_complete on the handler's thread.
        request.mHandler = request_complete;

        List<NameValuePair> http_get = new ArrayList<NameValuePair>();
        http_get.add(new BasicNameValuePair("location", ipcountry));
        http_get.add(new BasicNameValuePair("lang", lang));
        http_get.add(new BasicNameValuePair("app_type", "android"));
        http_get.add(new BasicNameValuePair("app_ver", CommonFunc.getVersion(this)));
        // Sends location, language, platform and app version as GET parameters.
        request.snRequest(this, "get", SnConfig.API_URL + SnConfig.URL_APP_URL, http_get);
    }

    /**
     * 목록 요청 결과 수신
     */
    private Handler request_complete = new Handler() {
        // Reads the reply as a query string: it is appended to API_URL + "/?" and parsed with Uri,
        // so the body must be form-encoded key=value pairs. A reply without is_allow changes
        // nothing.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Defaults; result stays empty unless is_allow is found, and that skips the update
            // block.
            String result = "";
            String is_allow = "1";
            String quasarel_apps = "[]";

            Uri uri = Uri.parse(SnConfig.API_URL + "/?" + msg.obj.toString());
            if (uri.getQueryParameter("is_allow") != null) {
                result = "1";
                // is_allow is URL-decoded once more after Uri's own decoding; quasarel_apps is
                // used as Uri returns it.
                is_allow = URLDecoder.decode(uri.getQueryParameter("is_allow"));
                quasarel_apps = uri.getQueryParameter("quasarel_apps");
            }

            if (result.equalsIgnoreCase("1")) {
                // 변경된 내용을 확인한다.
                MenuSettingValue fresh_allow = getOptionPlusType("config_search_allow");
                MenuSettingValue fresh_quasarel_apps = getOptionPlusType("quasarel_apps");
                // Writes happen only when one of the two values differs, ignoring case. Example:
                // stored config_search_allow "1" and reply is_allow=0 makes both keys be saved and
                // the switch redraw as off.
                if (is_allow.equalsIgnoreCase(fresh_allow.value) == false || quasarel_apps.equalsIgnoreCase(fresh_quasarel_apps.value) == false) {
                    // Both keys are always written together, even when only one changed.
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putString("config_search_allow", is_allow);
                    ed.putString("quasarel_apps", quasarel_apps);
                    ed.commit();

                    // Updates the rows in place so the screen reflects the server without
                    // rebuilding the list.
                    fresh_allow.value = is_allow;
                    fresh_quasarel_apps.value = quasarel_apps;
                    items.notifyDataSetChanged();
                }
            }
        }
    };

    // email 보내기
    private void send_mail(String[] email, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; recipients,
        // subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/html");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // With no mail app installed startActivity throws, and a short toast is shown instead of a
        // crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.setting_email_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds every row from preferences, replaces the adapter and reinstalls the click listener.
     * Each preference has a default, so the first launch shows "total" labels and code values such
     * as "0" or "1".
     */
    private void set_adapter() {
        final String interest = preferences.getString("search_interest", "1"); // 고민
        final String interest_name = preferences.getString("search_interest_name", getString(R.string.case_total));
        final String gender = preferences.getString("search_gender", "0"); // 성별
        final String gender_name = preferences.getString("search_gender_name", getString(R.string.case_total));
        final String age_min = preferences.getString("search_age_min", "0"); // 연령
        final String age_min_name = preferences.getString("search_age_min_name", getString(R.string.case_total));
        final String age_max = preferences.getString("search_age_max", "0"); // 연령
        final String age_max_name = preferences.getString("search_age_max_name", getString(R.string.case_total));
        final String location = preferences.getString("search_location", getString(R.string.default_search_location)); // 지역
        final String location_name = preferences.getString("search_location_name", getString(R.string.default_search_location_name));
        final String city = preferences.getString("search_city", "0"); // 지역
        final String city_name = preferences.getString("search_city_name", getString(R.string.case_total));
        final String people_view_mode = preferences.getString("people_view_mode", "1");
        final String people_view_mode_name = preferences.getString("people_view_mode_name", getString(R.string.people_view_mode_total));
        final String config_allow = preferences.getString("config_search_allow", "1");
        final String config_noti_matching = preferences.getString("allow_noti_matching", "1");
        final String config_noti_chatting = preferences.getString("allow_noti_chatting", "1");
        final String config_noti_reply_from_talk = preferences.getString("allow_noti_reply_from_talk", "1");
        final String font_size = preferences.getString("font_size", "100");
        final String font_size_name = preferences.getString("font_size_name", getString(R.string.font_size_100));

        // The raw apps string from preferences; the server reply may overwrite it later.
        final String quasarel_apps = preferences.getString("quasarel_apps", "[]");

        // Current time in whole seconds, compared below with a fixed cutoff value.
        long curtime = System.currentTimeMillis() / 1000L;

        // A fresh list each call; the click listener reads this field at click time, so it always
        // indexes the current rows.
        list = new ArrayList<>();
        // Constructor arguments are row type, key, value, title and second title; the adapter lays
        // out each row by its type, and title rows carry no key.
        list.add(new MenuSettingValue("title", "", "", getString(R.string.setting_search_title), ""));
        list.add(new MenuSettingValue("text", "search_interest", interest, getString(R.string.select_interest_option), interest_name));
        list.add(new MenuSettingValue("text", "search_gender", gender, getString(R.string.case_title_gender), gender_name));
        list.add(new MenuSettingValue("text", "search_age_min", age_min, getString(R.string.case_title_age_min), age_min_name));
        list.add(new MenuSettingValue("text", "search_age_max", age_max, getString(R.string.case_title_age_max), age_max_name));
        list.add(new MenuSettingValue("text", "search_location", location, getString(R.string.case_title_country), location_name));
        list.add(new MenuSettingValue("text", "search_city", city, getString(R.string.case_title_region), city_name));

        // The view-mode section is added only for the ko language resource and only while the
        // current second count is below the cutoff; the same test guards the talk-reply switch
        // below.
        if ("ko".equalsIgnoreCase(getString(R.string.app_lang)) && curtime < 1609459200L) {
            list.add(new MenuSettingValue("title", "", "", getString(R.string.view_mode), "")); // 보기방식
            list.add(new MenuSettingValue("text", "people_view_mode", people_view_mode, getString(R.string.people_view_mode), people_view_mode_name)); // 보기방식
        }

        // The search-visibility switch is paired with a desc row that explains it.
        list.add(new MenuSettingValue("title", "", "", getString(R.string.setting_allow_title), ""));
        list.add(new MenuSettingValue("switch", "config_search_allow", config_allow, getString(R.string.config_search_allow), ""));
        list.add(new MenuSettingValue("desc", "config_search_allow_desc", "", getString(R.string.config_search_allow_desc), ""));
        list.add(new MenuSettingValue("title", "", "", getString(R.string.config_title_push)));

        // 기기 푸시 설정이 켜져 있는지 확인한다.
        if (enable_noti == true) {
            // Per-type push switches appear only while device notifications are enabled; otherwise
            // one allow_main_noti row with value "0" stands in for them.
            list.add(new MenuSettingValue("switch", "allow_noti_matching", config_noti_matching, getString(R.string.setting_noti_matching)));
            list.add(new MenuSettingValue("switch", "allow_noti_chatting", config_noti_chatting, getString(R.string.setting_noti_chatting)));
            if ("ko".equalsIgnoreCase(getString(R.string.app_lang)) && curtime < 1609459200L) {
                list.add(new MenuSettingValue("switch", "allow_noti_reply_from_talk", config_noti_reply_from_talk, getString(R.string.setting_noti_reply_from_talk)));
            }
        } else {
            // This row is not a saved preference; clicking it opens system notification settings,
            // and the state is read again in onResume.
            list.add(new MenuSettingValue("switch", "allow_main_noti", "0", getString(R.string.config_title_push)));
        }

        // The four-argument rows leave the second title out.
        list.add(new MenuSettingValue("title", "", "", getString(R.string.config_title_display)));
        list.add(new MenuSettingValue("text", "font_size", font_size, getString(R.string.config_font_size), font_size_name));
        list.add(new MenuSettingValue("title", "", "", getString(R.string.config_title_buy)));
        list.add(new MenuSettingValue("text", "paid_item", "", getString(R.string.config_buy_star)));
        list.add(new MenuSettingValue("title", "", "", getString(R.string.config_title_ask)));
        list.add(new MenuSettingValue("text", "ask", "", getString(R.string.config_bug)));

        // The privacy report row is shown only for the ko language resource, and the age_auth row
        // only for ja.
        if ("ko".equalsIgnoreCase(getString(R.string.app_lang))) { // 한국만 나타나게 한다.
            list.add(new MenuSettingValue("text", "privacy_report", "", getString(R.string.setting_privacy_report)));
        }

        if ("ja".equalsIgnoreCase(getString(R.string.app_lang))) { // 일본만 나타나게 한다.
            list.add(new MenuSettingValue("text", "age_auth", "", getString(R.string.age_auth_title))); // 나잇수 인증
        }

        if ("ko".equalsIgnoreCase(getString(R.string.app_lang)) == true || "ja".equalsIgnoreCase(getString(R.string.app_lang)) == true) { // 한국, 일본만 나타나게 한다.
            list.add(new MenuSettingValue("text", "about", "", getString(R.string.config_about)));
        }
        if ("ko".equalsIgnoreCase(getString(R.string.app_lang))) { // 한국만 나타나게 한다.
            list.add(new MenuSettingValue("text", "privacy_notice", "", getString(R.string.config_privacy_notice)));
        }
        list.add(new MenuSettingValue("title", "", "", "Apps"));
        // The apps row holds the raw quasarel_apps string, "[]" by default, which the server reply
        // replaces.
        list.add(new MenuSettingValue("apps", "quasarel_apps", quasarel_apps, ""));
        // Account deletion has its own row type; the space row at the end carries no key.
        list.add(new MenuSettingValue("member_out", "member_out", "", getString(R.string.config_delete_account)));
        list.add(new MenuSettingValue("space", "", "", ""));

        // simple_list_item_1 is passed as the base layout resource.
        items = new MenuSettingAdapter(this, android.R.layout.simple_list_item_1, list);

        ListView listview = (ListView) findViewById(R.id.setting_listview);
        listview.setAdapter(items);
        // Each click tests the row key against several independent if blocks; keys are distinct,
        // so at most one action runs, and title, desc and space rows do nothing.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                // position maps straight to list because the list has no header views.
                MenuSettingValue item = list.get(position);

                // 선택 창을 살펴본다.
                InfoSelect select = new InfoSelect(MenuSetting.this);

                // A new picker is built per click; -1 means the row opens no picker. The numeric
                // codes are passed unchanged to InfoSelect.dialogOpen.
                int dialog_open_type = -1;
                if (item.key.equalsIgnoreCase("search_interest") == true) {
                    dialog_open_type = 7;
                } else if (item.key.equalsIgnoreCase("search_gender") == true) {
                    dialog_open_type = 0;
                } else if (item.key.equalsIgnoreCase("search_age_min") == true || item.key.equalsIgnoreCase("search_age_max") == true) {
                    dialog_open_type = 6;
                } else if (item.key.equalsIgnoreCase("search_location") == true) {
                    dialog_open_type = 2;
                } else if (item.key.equalsIgnoreCase("search_city") == true) {
                    // The city picker needs the saved country code, so its choices follow the
                    // current search_location.
                    select.country_code = preferences.getString("search_location", getString(R.string.default_search_location));
                    dialog_open_type = 3;
                } else if (item.key.equalsIgnoreCase("people_view_mode") == true) {
                    dialog_open_type = 8;
                } else if (item.key.equalsIgnoreCase("font_size") == true) {
                    dialog_open_type = 11;
                }

                // Picker setup: zero_name is the label for value "0", and id and value seed it
                // with the row's key and current value.
                select.type = "MenuSetting";
                select.zero_name = getString(R.string.case_total);
                select.id = item.key;
                select.value = item.value;
                // The callback must be set before dialogOpen below, since a choice is reported
                // through it.
                select.mHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        // The reply holds the chosen id, value and display name.
                        SelectMember obj = (SelectMember) msg.obj;

                        // 지역 변경에 따른 도시를 초기화한다.
                        boolean modify_city = false;
                        // Compares against the saved country before the new one is written, so the
                        // city is reset only when the country actually changed.
                        String current_location = preferences.getString("search_location", getString(R.string.default_search_location));
                        if (obj.id.equalsIgnoreCase("search_location") == true
                                && obj.value.equalsIgnoreCase(current_location) == false) {
                            // The city row is reset on screen here and in preferences with the
                            // save below.
                            MenuSettingValue fresh = getOptionPlusType("search_city");
                            fresh.value = "0";
                            fresh.title2 = getString(R.string.case_total);
                            modify_city = true;
                        }

                        // 설정된 나이 범위가 제대로 설정되었는지 확인한다.
                        String selected_age_min = preferences.getString("search_age_min", "0");
                        // Only the bound being edited is replaced by the new choice; the other
                        // comes from preferences.
                        String selected_age_max = preferences.getString("search_age_max", "0");
                        if (obj.id.equalsIgnoreCase("search_age_min") == true) {
                            selected_age_min = obj.value;
                        } else if (obj.id.equalsIgnoreCase("search_age_max") == true) {
                            selected_age_max = obj.value;
                        }
                        // A value of 0 for the maximum means no upper bound and counts as 90 for
                        // this check.
                        int age_min = Integer.parseInt(selected_age_min), age_max = Integer.parseInt(selected_age_max);
                        if (age_max == 0) {
                            age_max = 90;
                        }
                        // Example: saved minimum 30 and a new maximum of 25 gives 30 > 25, so an
                        // alert shows and the return below leaves preferences and rows unchanged.
                        // A minimum of 40 with maximum 0 compares 40 against 90 and passes.
                        if (age_min > age_max) {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(MenuSetting.this);
                            alertDlg.setTitle("");
                            alertDlg.setMessage(getString(R.string.setting_error_age_range));
                            alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    } catch (Exception exc) {
                                    }
                                }
                            });
                            alertDlg.setCancelable(true);
                            alertDlg.create().show();
                            return;
                        }

                        // Both the code value and its display name are saved; set_adapter reads
                        // the _name key as the row's second title.
                        SharedPreferences.Editor ed = preferences.edit();
                        ed.putString(obj.id, obj.value);
                        ed.putString(obj.id + "_name", obj.valueName);
                        // Writes the city reset decided above in the same commit as the new
                        // country.
                        if (modify_city == true) { // 나라가 변경된 경우에는 city에 대한 정보를 지운다.
                            ed.putString("search_city", "0");
                            ed.putString("search_city_name", getString(R.string.case_total));
                        }
                        ed.commit();

                        // A font change updates the application-wide size and flags three tabs to
                        // reload, but only when the main tab activity is registered.
                        if (obj.id.equalsIgnoreCase("font_size") == true) {
                            if (MainTabActivity.curActivity != null) {
                                MainApplication.font_size = obj.value;
                                MainTabActivity.curActivity.reload_tab_search = true;
                                MainTabActivity.curActivity.reload_tab_chatting = true;
                                MainTabActivity.curActivity.reload_tab_profile = true;
                            }
                        }

                        // 토크 탭이 다시 읽히도록 한다.
                        if (obj.id.equalsIgnoreCase("allow_noti_friends_talk") == false && MenuTalk.curActivity != null) {
                            // Every saved choice flags the talk screen to refresh, unless the id
                            // equals allow_noti_friends_talk.
                            MenuTalk.curActivity.mustRefresh = true;
                        }

                        // 화면을 갱신한다.
                        MenuSettingValue fresh = getOptionPlusType(obj.id);
                        // Redraws the edited row in place from the picker result.
                        fresh.value = obj.value;


                        fresh.title2 = obj.valueName;
                        items.notifyDataSetChanged();
                    }
                };

                // Rows with no picker skip this and fall through to the checks below.
                if (dialog_open_type != -1) {
                    select.dialogOpen(dialog_open_type); // 설정 창 열기
                }

                // 스위치 항목인 경우 처리
                if (item.key.equalsIgnoreCase("config_search_allow") == true
                        || item.key.equalsIgnoreCase("allow_noti_matching") == true
                        || item.key.equalsIgnoreCase("allow_noti_chatting") == true
                        || item.key.equalsIgnoreCase("allow_noti_reply_from_talk") == true
                ) {
                    // The cast requires the adapter to build switch rows as CheckedTextView.
                    CheckedTextView chk = (CheckedTextView) v;
                    // Toggling first and then reading the checked state gives the new value; "1"
                    // is on and "0" is off.
                    chk.toggle();

                    String result;
                    if (chk.isChecked()) {
                        result = "1";
                    } else {
                        result = "0";
                    }

                    // Stores the new switch value under the row key that set_adapter reads.
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putString(item.key, result);
                    ed.commit();

                    // Keeps the row's value in step with the view so a rebind does not show the
                    // old state.
                    MenuSettingValue fresh = getOptionPlusType(item.key);
                    fresh.value = result;
                    items.notifyDataSetChanged();

                    // Only search visibility is also sent to the server; the notification switches
                    // stay local to preferences.
                    if (item.key.equalsIgnoreCase("config_search_allow") == true) {
                        // The update request needs a handler, and its reply is ignored.
                        Handler nullHandler = new Handler() {
                            public void handleMessage(Message msg) {
                                // do nothing
                            }
                        };

                        // 요청
                        SnHttpRequest request = new SnHttpRequest();
                        request.mHandler = nullHandler;

                        List<NameValuePair> http_get = new ArrayList<NameValuePair>();
                        // Sends the same "1" or "0" just saved locally.
                        http_get.add(new BasicNameValuePair("is_allow", result));
                        request.snRequest(MenuSetting.this, "get", SnConfig.API_URL + SnConfig.URL_UPDATE_IS_ALLOW, http_get);
                    }
                }

                // 메시지 알림 설정
                if (item.key.equalsIgnoreCase("allow_main_noti") == true) {
                    // Opens system notification settings for this app; after the user returns,
                    // onResume reads the state again and the push rows change if it did.
                    Intent in = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        in.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        in.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // API 21 to 25 pass the package and uid under the literal extra names
                        // "app_package" and "app_uid".
                        in.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        in.putExtra("app_package", getPackageName());
                        in.putExtra("app_uid", getApplicationInfo().uid);
                    } else {
                        // Below API 21 the app's details page is opened instead.
                        in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.setData(Uri.parse("package:" + getPackageName()));
                    }
                    startActivity(in);
                }

                // 별 구매하기
                if (item.key.equalsIgnoreCase("paid_item") == true) {
                    // Star purchase, age verification and terms each open a separate activity with
                    // no extras.
                    Intent in = new Intent(MenuSetting.this, MenuSettingPurchase.class);
                    startActivity(in);
                }

                // 나잇수 인증
                if (item.key.equalsIgnoreCase("age_auth") == true) {
                    Intent in = new Intent(MenuSetting.this, MenuSettingAgeAuth.class);
                    startActivity(in);
                }

                // 문의하기
                if (item.key.equalsIgnoreCase("ask") == true) {
                    // 보낼 이메일 주소,제목,내용 지정하기
                    String[] email = {"help@support.example"};
                    // The email subject string also closes the body, which is mostly blank lines
                    // left for the user's message.
                    String subject = getString(R.string.setting_email_subject);
                    String sn_name = preferences.getString("sn_name", "");
                    String user_id = preferences.getString("user_id", "");
                    // Device brand, model and OS release go in the body so the message describes
                    // the sender's device.
                    String device_info = Build.BRAND + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE;
                    String app_version = "";
                    // If the package lookup fails, the version stays empty and the mail is still
                    // sent.
                    try {
                        app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Body layout: nickname with user id in parentheses, then app version and
                    // device info, each prefixed by its label.
                    String body = String.format("\n\n\n%s : %s (%s)\n%s : %s\n%s : %s\n\n%s\n", getString(R.string.profile_nickname), sn_name, user_id, getString(R.string.setting_email_app_version), app_version, getString(R.string.setting_email_device_info), device_info, getString(R.string.setting_email_subject));
                    send_mail(email, subject, body);
                }

                // 개인정보 침해 신고
                if (item.key.equalsIgnoreCase("privacy_report") == true) {
                    // 보낼 이메일 주소,제목,내용 지정하기
                    final String[] email = {"help@support.example"};
                    // The privacy report subject joins the app name and the report label.
                    final String subject = String.format("%s - %s", getString(R.string.app_name), getString(R.string.setting_privacy_report));
                    String sn_name = preferences.getString("sn_name", "");
                    String user_id = preferences.getString("user_id", "");
                    // The body template resource takes nickname, user id and subject, in that
                    // order.
                    String body = String.format(getString(R.string.setting_privacy_report_body), sn_name, user_id, subject);
                    send_mail(email, subject, body);
                }

                // 약관
                if (item.key.equalsIgnoreCase("about") == true) {
                    Intent in = new Intent(MenuSetting.this, MenuSettingAbout.class);
                    startActivity(in);
                }

                // 개인정보 처리방침
                if (item.key.equalsIgnoreCase("privacy_notice") == true) {
                    // Opens the privacy notice URL in whatever app handles ACTION_VIEW.
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(SnConfig.PRIVACY_NOTICE_URL));
                    startActivity(in);
                }

                // 회원 탈퇴
                if (item.key.equalsIgnoreCase("member_out") == true) {
                    // Deletion takes two OK presses: the first dialog explains, the second
                    // confirms, and only the second sends the request.
                    final String msg_title = getString(R.string.setting_member_out_title);
                    final String msg_desc = getString(R.string.setting_member_out_desc);
                    final String msg_confirm = getString(R.string.setting_member_out_confirm);

                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(MenuSetting.this);
                    alertDlg.setTitle(msg_title);
                    alertDlg.setMessage(msg_desc);
                    alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The second dialog is built and shown before the first is dismissed.
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(MenuSetting.this);
                            alertDlg.setTitle(msg_title);
                            alertDlg.setMessage(msg_confirm);
                            alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 회원 탈퇴 설정
                                    Handler delHandler = new Handler() {
                                        // Only a reply of exactly "1", ignoring case, counts as
                                        // success; any other reply leaves the account data and the
                                        // screen as they are.
                                        public void handleMessage(Message msg) {
                                            if (msg.obj.toString().equalsIgnoreCase("1") == true) { // 삭제 성공
                                                // 폰에 저장된 계정 정보를 모두 지운다.
                                                SharedPreferences.Editor ed = preferences.edit();
                                                // Clears every key in the default preferences, not
                                                // only the account fields.
                                                ed.clear();
                                                ed.commit();

                                                AlertDialog.Builder alertDlg = new AlertDialog.Builder(MenuSetting.this);
                                                alertDlg.setTitle("");
                                                alertDlg.setMessage(R.string.setting_member_out_complete);
                                                alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            dialog.cancel();
                                                            dialog.dismiss();
                                                        } catch (Exception exc) {
                                                        }
                                                        // Closing the completion dialog finishes the main
                                                        // tab activity.
                                                        MainTabActivity.curActivity.finish();
                                                    }
                                                });
                                                alertDlg.setCancelable(true);
                                                alertDlg.create().show();
                                            }
                                        }
                                    };

                                    // 요청
                                    SnHttpRequest delRequest = new SnHttpRequest();
                                    // The delete request carries no parameters of its own.
                                    delRequest.mHandler = delHandler;

                                    List<NameValuePair> delHttpGet = new ArrayList<NameValuePair>();
                                    // The request is started before the confirm dialog is
                                    // dismissed; the result arrives later through delHandler.
                                    delRequest.snRequest(MenuSetting.this, "get", SnConfig.API_URL + SnConfig.URL_DELETE_USER, delHttpGet);

                                    // The dialog is closed without waiting for the reply.
                                    try {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    } catch (Exception exc) {
                                    }
                                }
                            });
                            alertDlg.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.cancel();
                                        dialog.dismiss();
                                    } catch (Exception exc) {
                                    }
                                }
                            });
                            // The outer dialog is dismissed only after the confirmation dialog is
                            // already showing.
                            alertDlg.create().show();

                            try {
                                dialog.cancel();
                                dialog.dismiss();
                            } catch (Exception exc) {
                            }

                        }
                    });
                    // Cancel in either step just closes that dialog.
                    alertDlg.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                dialog.cancel();
                                dialog.dismiss();
                            } catch (Exception exc) {
                            }
                        }
                    });
                    alertDlg.create().show();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only calls through to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    public void onBackPressed() {
        // Back is handed to the parent activity that hosts this screen.
        getParent().onBackPressed();
    }

    /**
     * Only calls through to the superclass.
     */
    protected void onDestroy() {
        super.onDestroy();
    }
}
