/*
 * Shows single-choice pickers for profile and search options and reports the chosen entry through
 * mHandler. dialogOpen selects a list by integer code. The locally built codes fill items and
 * selectMemberList at once from SnConfig and call printDialog. Codes 2 and 3 clear both, request
 * the list from the server and show a progress dialog; resHandlerCountry or resHandlerCity then
 * parses the reply and calls printDialog. items and selectMemberList must stay index-aligned,
 * because the tapped position is looked up in selectMemberList. Callers set the public fields
 * before calling dialogOpen, since the preselection and the callback read them.
 */
package com.quasarel.snchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class InfoSelect {

    /**
     * Receives one Message per selection; when it is null, a tap only closes the picker.
     */
    public Handler mHandler;
    /**
     * Echoed back in the result and compared with "opt_gender", "opt_age" and "opt_birth" to
     * decide extra handling.
     */
    public String id;
    /**
     * "SnView" makes the result a JavaScript call string and any other value a SelectMember;
     * "SigninOption" also adds an alert for codes 0 and 5.
     */
    public String type;
    /**
     * value is the current choice used to preselect a row; value2 is only read alongside it when
     * the picker is shown.
     */
    public String value, value2;
    /**
     * Passed to the SnConfig list builders, and used as the label of the leading "0" entry in the
     * city list.
     */
    public String zero_name;
    /**
     * Sent as the country_code request argument for the city lookup, so it must be set before
     * dialogOpen(3).
     */
    public String country_code;
    private AlertDialog.Builder builder;
    /**
     * Labels shown in the picker; label i belongs to selectMemberList entry i.
     */
    private CharSequence[] items = new CharSequence[] {};

    /**
     * Shown while a country or city request is pending, and cancelled by the matching response
     * handler.
     */
    private ProgressDialog dialog;
    private Activity context;

    public InfoSelect(Activity context){

        this.context = context;

        // One builder is reused for every dialogOpen call; each printDialog call replaces its
        // items, listener and cancel button before creating a new dialog.
        builder = new AlertDialog.Builder(this.context);
        // With these empty defaults only an entry whose value is empty can match in printDialog;
        // otherwise row 0 is preselected.
        value = "";
        value2 = "";
        zero_name = "";

        dialog = new ProgressDialog(context);

    }

    /**
     * Codes 0 to 8 and 11 each build one picker, and any other code does nothing. For codes 2 and
     * 3 the picker appears only after the server reply reaches its handler.
     */
    public void dialogOpen(int intent){

        if(intent == 0){
            // 성별 선택

            ArrayList<String> list = SnConfig.opt_gender_list_name(context, zero_name);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.select_gender));
            selectMemberList = SnConfig.opt_gender_list(context, zero_name);
            printDialog();

            // With type "SigninOption" an explanatory alert is shown after the picker opens; it
            // has only an OK button, and back or an outside touch cannot dismiss it.
            if ("SigninOption".equalsIgnoreCase(type)) {
                alertDialog(context.getString(R.string.alert_gender));
            }

        } else if(intent == 1){
            // 연령대 선택
            ArrayList<String> list = SnConfig.opt_age_list_name(context, zero_name);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.select_age));
            selectMemberList = SnConfig.opt_age_list(context, zero_name);
            printDialog();

        } else if(intent == 2){
            // 국가 선택

            items = null;
            selectMemberList = new ArrayList<SelectMember>();

            SnHttpRequest httpRequest = new SnHttpRequest();
            httpRequest.mHandler = resHandlerCountry;
            List<NameValuePair> inputArgs = new ArrayList<NameValuePair>();

            String url = SnConfig.API_URL + SnConfig.URL_GET_COUNTRY;
            // The reply is delivered to resHandlerCountry, which builds and shows the picker.
            httpRequest.snRequest(context, "get", url, inputArgs);

            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.loading));
            dialog.show();

            // The title is set now and kept by the shared builder until the handler calls
            // printDialog.
            builder.setTitle(context.getString(R.string.select_country));

        } else if(intent == 3){
            // 지역 선택

            items = null;
            selectMemberList = new ArrayList<SelectMember>();


            SnHttpRequest httpRequest = new SnHttpRequest();
            httpRequest.mHandler = resHandlerCity;
            List<NameValuePair> inputArgs = new ArrayList<NameValuePair>();
            inputArgs.add(new BasicNameValuePair("country_code", country_code));
            String url = SnConfig.API_URL + SnConfig.URL_GET_CITY;
            // The reply goes to resHandlerCity, which puts the zero entry ahead of the server's
            // regions.
            httpRequest.snRequest(context, "get", url, inputArgs);

            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.loading));
            dialog.show();

            builder.setTitle(context.getString(R.string.select_region));
        }

        if(intent == 4){
            // 메시지 수신설정

            ArrayList<String> list = SnConfig.msg_open_list_name(context);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.select_is_open));
            selectMemberList = SnConfig.msg_open_list(context);
            printDialog();

        } else if(intent == 5){
            // 생년월일 선택

            ArrayList<String> list = SnConfig.opt_birth_list_name(context, zero_name, 0, 0);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.select_birth));
            selectMemberList = SnConfig.opt_birth_list(context, zero_name, 0, 0);
            printDialog();

            if ("SigninOption".equalsIgnoreCase(type)) {
                alertDialog(context.getString(R.string.alert_birth));
            }

        } else if (intent == 6) {
            // 나이대 선택 (저장된 최소/최대 나이 적용)

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored limits are strings and default to "0".
            String force_search_age_min = prefs.getString("force_search_age_min", "0");
            String force_search_age_max = prefs.getString("force_search_age_max", "0");
            int min = 0;
            int max = 0;

            // If the first parse fails, both limits stay 0; if only the second fails, max stays 0.
            // Either way the next line turns a 0 max into 90, e.g. stored "20" and "abc" give min
            // 20 and max 90.
            try {
                min = Integer.parseInt(force_search_age_min);
                max = Integer.parseInt(force_search_age_max);
            } catch (Exception e) {
            }
            if (max == 0) max = 90; // no forced maximum (0), as the age range checks read it

            // The name and value builders get the same arguments, so items and selectMemberList
            // describe the same rows.
            ArrayList<String> list = SnConfig.opt_age2_list_name(context, zero_name, min, max);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.select_age));
            selectMemberList = SnConfig.opt_age2_list(context, zero_name, min, max);
            printDialog();

        } else if (intent == 7) {
            // 관심사 선택

            ArrayList<String> list = SnConfig.opt_interest_list_name(context);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.select_interest_option));
            selectMemberList = SnConfig.opt_interest_list(context);
            printDialog();

        } else if (intent == 8) {
            // 프로필 노출 선택

            ArrayList<String> list = SnConfig.people_view_mode_list_name(context);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.people_view_mode));
            selectMemberList = SnConfig.people_view_mode_list(context);
            printDialog();

        } else if (intent == 11) {
            // 글씨 크기 선택

            ArrayList<String> list = SnConfig.font_size_list_name(context);
            items = list.toArray(new CharSequence[list.size()]);
            builder.setTitle(context.getString(R.string.config_font_size));
            selectMemberList = SnConfig.font_size_list(context);
            printDialog();

        }

    }

    private void alertDialog(final String msg) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.cancel();
                            dialog.dismiss();
                        } catch (Exception e) {}
                    }
                })
                .setCancelable(false);

        try {
            alert.create().show();
        } catch (Exception e) {}

    }

    /**
     * Preselects the first entry whose value equals value, ignoring case, or row 0 when none does;
     * e.g. value "2" matching the third entry selects position 2. A tap reports the entry at the
     * same position in selectMemberList and then closes the picker.
     */
    private final void printDialog(){

        int current_position = 0;
        for (int i = 0; i < selectMemberList.size(); i++) {
            SelectMember sm = selectMemberList.get(i);
            if (sm.value.equalsIgnoreCase(value)) {
                current_position = i;
                break;
            }
        }

        builder.setSingleChoiceItems(items, current_position,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which) {

                        SelectMember r_member = selectMemberList.get(which);
                        // The one-argument URLEncoder.encode uses the platform default charset.
                        // Spaces become '+' and quotes and non-ASCII characters become %XX, so the
                        // name is placed inside the quoted script argument in encoded form.
                        String r_value_name = URLEncoder.encode(r_member.valueName);

                        if(mHandler != null){

                            Message msg = mHandler.obtainMessage();

                            // callback field name(type) //
                            if(type.equalsIgnoreCase("SnView")){


                                String jsdata = "javascript:Profile.info_callback(\"" + id + "\""
                                        + ", \"select\", \"" + r_member.value + "\", \"" + r_value_name + "\");";
                                msg.obj = jsdata;

                                // Gender and age picks are also saved to the default preferences
                                // as user_gender and user_age; an empty value leaves the stored
                                // one unchanged.
                                if ("opt_gender".equalsIgnoreCase(id) || "opt_age".equalsIgnoreCase(id)) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    if ("opt_gender".equalsIgnoreCase(id) && !"".equalsIgnoreCase(r_member.value)) {
                                        editor.putString("user_gender", r_member.value);
                                    }
                                    if ("opt_age".equalsIgnoreCase(id) && !"".equalsIgnoreCase(r_member.value)) {
                                        editor.putString("user_age", r_member.value);
                                    }
                                    // commit writes synchronously, before the message is sent.
                                    editor.commit();
                                }

                            } else {

                                msg.obj = new SelectMember(id, r_member.value, r_member.valueName);
                            }

                            mHandler.sendMessage(msg);
                        }

                        // Any exception while closing is swallowed, so the callback always
                        // finishes.
                        try {
                            dialog.cancel();
                            dialog.dismiss();
                        }catch (Exception e){}
                    }
                });

        // Cancel only closes the picker and sends nothing to mHandler.
        builder.setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    dialog.cancel();
                    dialog.dismiss();
                }catch (Exception e){}
            }
        });
        // Any exception from creating or showing the dialog is swallowed, so in that case the
        // picker silently does not appear.
        try {
            builder.create().show();

            if(("0".equalsIgnoreCase(value) || "".equalsIgnoreCase(value)) && "opt_birth".equalsIgnoreCase(id) && ("1".equalsIgnoreCase(value2) || "0".equalsIgnoreCase(value2) || "".equalsIgnoreCase(value2))){
                selectMemberList.size();
            }

        }catch (Exception e){}

    }

    /**
     * Entries behind the picker rows. It is replaced on every dialogOpen call, and for codes 2 and
     * 3 the response handlers fill it in place.
     */
    private ArrayList<SelectMember> selectMemberList;

    /**
     * The no-argument Handler constructor binds this to the looper of the thread that constructs
     * InfoSelect. It expects msg.obj to be a JSON array of [value, name] pairs; e.g.
     * [["a","Alpha"],["b","Beta"]] yields rows Alpha and Beta with values a and b.
     */
    private Handler resHandlerCountry = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                // The progress dialog is closed first, whatever the reply contains.
                dialog.cancel();
            }catch (Exception e){}

            // An unparsable reply leaves this empty array, so an empty picker is shown.
            JSONArray jarr = new JSONArray();
            try {
                jarr = new JSONArray(msg.obj.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < jarr.length(); i++) {
                // An inner array with fewer than two elements throws before either list is
                // appended, so the entry is skipped and both lists keep the same length.
                try {
                    JSONArray jval = (JSONArray) jarr.get(i);
                    String val = jval.getString(0);
                    String val_name = jval.getString(1);

                    list.add(val_name);
                    selectMemberList.add(new SelectMember(val, val_name));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            items = list.toArray(new CharSequence[list.size()]);

            printDialog();
        }
    };

    /**
     * Parses the reply the same way as resHandlerCountry, but the picker always starts with a row
     * labelled zero_name whose value is "0", so server regions begin at position 1.
     */
    private Handler resHandlerCity = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try{
                dialog.cancel();
            }catch (Exception e){}

            ArrayList<String> list = new ArrayList<String>();
            list.add(zero_name);
            // This leading entry sits at index 0 in both lists, so it is preselected when value is
            // "0" or when value matches no row.
            selectMemberList.add(new SelectMember("0", zero_name));

            JSONArray jarr = new JSONArray();
            try {
                jarr = new JSONArray(msg.obj.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < jarr.length(); i++) {
                try {
                    JSONArray jval = (JSONArray) jarr.get(i);
                    String val = jval.getString(0);
                    String val_name = jval.getString(1);

                    list.add(val_name);
                    selectMemberList.add(new SelectMember(val, val_name));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            items = list.toArray(new CharSequence[list.size()]);

            printDialog();
        }
    };



}
