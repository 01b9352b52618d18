/*
 * Supplies the app's settings and the option lists for its pickers. All fields are public static
 * and not final, so any code can reassign them at runtime. Each option group comes as a pair of
 * methods: one builds SelectMember entries that pair a stored code with a localized label, and the
 * other builds only the labels in the same order. The *_value_name methods turn a stored code back
 * into its label by rebuilding the matching list and scanning it. Every call reads labels fresh
 * from the Context's resources, so each returned list is newly built.
 */
package com.quasarel.snchat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Has only static members and holds no per-instance state, so callers use the class directly and
 * never construct it.
 */
public class SnConfig {


    public static String AD_UNIT_ID_VIDEO = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";               // 광고 아이디
    public static String AD_FB_ROOM = "YOUR_FB_PLACEMENT_ID";                                       // 페이스북 광고 룸
    public static int AD_BOARD = 10;                                                                // 광고 삽입 게시물 번호
    /**
     * The agent type is kept as a string, not an int, so it is compared and sent as text.
     */
    public static String AGENT_TYPE = "11";                                                         // 11(snchat 독립형)
    public static String DEV_EMAIL = "developer@mail.example";                                      // 개발자 메일 주소
    public static String SENDER_ID = "YOUR_SENDER_ID";                                              // 푸시알림 아이디
    /****************************************************************
     *
     *  파일 URL(로컬)
     *
     ****************************************************************
     */
    public static String FILE_URL = "file:///android_asset";
    /****************************************************************
     *
     *  서버 환경
     *
     ****************************************************************
     */
    public static String API_DOMAIN = "api1.chatservice.example";
    /**
     * Built by concatenation once, when the class is initialised. Assigning a new API_DOMAIN later
     * does not change API_URL, which keeps the old host until it is reassigned too.
     */
    public static String API_URL = "https://" + API_DOMAIN;                                       // 실서버
    public static String IMG_URL = "http://img1.chatservice.example";                               // 이미지서버
    /**
     * Copies IMG_URL's value at class initialisation rather than linking to it, so changing
     * IMG_URL afterwards leaves THUMB_URL on the previous value.
     */
    public static String THUMB_URL = IMG_URL;
    /**
     * Holds a bare host with no scheme or port, unlike API_URL. The port is kept separately in
     * MSG_PORT.
     */
    public static String MSG_URL = "msg1.chatservice.example";                                      //메세지 서버
    public static int MSG_PORT = 9711;                                                              //메세지 서버 포트
    /**
     * These colours are packed ARGB ints. The leading FF byte gives full opacity, and the
     * remaining bytes set the grey.
     */
    public static int DEFAULT_BACKGRUOUND_COLOR = 0xFFF0F0F0;
    public static int DARK_BACKGRUOUND_COLOR = 0xFFDDDDDD;
    public static String INTERSTITIAL_AD = "1";                                                     //전면인터비젼 광고 1:ON 0:OFF


    public static String TERMS_KO_URL = "https://www.chatservice.example/index.php/ko/terms-ko";
    public static String PRIVACY_KO_URL = "https://www.chatservice.example/index.php/ko/privacy-ko";
    public static String PRIVACY_NOTICE_URL = "https://www.chatservice.example/index.php/ko/privacy-notice";
    public static String TERMS_EN_URL = "https://www.chatservice.example/index.php/terms-en";
    public static String PRIVACY_EN_URL = "https://www.chatservice.example/index.php/privacy-en";
    public static String TERMS_JA_URL = "https://www.chatservice.example/index.php/ko/terms-ja";
    public static String PRIVACY_JA_URL = "https://www.chatservice.example/index.php/ko/privacy-ja";

    public static int LAST_CHECK_TIME = 700;                                                        //한 화면에서 다음 화면으로 넘어가기 버튼을 두 번 클릭했을때. 체킹시간(0.7초 이하 두 번 클릭시 한 번으로 처리)


    /**
     * The server paths from here on carry no scheme or host and begin with a slash, so each must
     * be joined to a base address before it is requested.
     */
    public static String JOIN_EMAIL = "/www/account/join.php";
    public static String URL_REMOTE_COUNTRY = "/www/menu_common/remote_country.php";
    public static String URL_CNT_CHECK = "/common/cnt_check.php";
    public static String URL_INSERT_MSG = "/msg/send_msg.php";
    public static String URL_JOIN_APP = "/account/join_app.php";
    public static String URL_SET_DEVICE = "/account/set_device.php";
    public static String URL_UPDATE_IS_ALLOW = "/like/update_is_allow.php";
    public static String URL_UPDATE_OPT = "/like/update_opt.php";
    public static String URL_SAVE_LIKE = "/like/save_like.php";
    public static String URL_GET_COUNTRY = "/like/get_country.php";
    public static String URL_GET_COUNTRY_LOCAL = "/like/get_country_local.php";
    public static String URL_GET_CITY = "/like/get_city.php";
    public static String URL_LIKE_WORD_LIST = "/like/like_list.php";
    public static String URL_RECHARGE_STAR = "/like/recharge_star.php";
    public static String URL_SIGNIN_MSG = "/account/signin_msg.php";
    public static String URL_DELETE_USER = "/profile/delete_user.php";
    public static String URL_UPDATE_THUMB = "/www/menu_profile/my_thumb.php";
    public static String URL_UPDATE_NOTI = "/www/menu_setting/update_noti.php";
    public static String URL_SETTING_LOAD = "/www/menu_setting/load_setting.php";
    public static String URL_SETTING_SET_PAID = "/account/set_paid.php";
    public static String URL_PHONE_AUTH = "/www/menu_setting/phone_auth.php";
    public static String URL_NOTI_CHECK = "/www/menu_common/noti_check.php";
    public static String URL_EVENT_STAR = "/account/event_star.php";
    public static String URL_APP_URL = "/account/app_url.php";
    public static String URL_BUY_STAR = "/account/buy_star.php";
    public static String URL_LOG_PAID = "/account/log_paid.php";
    public static String URL_LOAD_FIRST = "/www/menu_setting/load_first.php";
    public static String URL_IMG_UPLOAD = "/exe/sn_upload.php";
    public static String URL_IMG_VIEW       = "/exe/sn_view.php";
    /**
     * Unlike URL_IMG_VIEW, this path already carries its query string and ends at "code=", so the
     * caller appends the image code directly.
     */
    public static String URL_IMG_VIEW_M     = "/exe/sn_view.php?size=m&code=";
    public static String URL_SET_CUR_PAGE   = "/www/menu_common/set_cur_page.php";
    public static String URL_MENU_CHATTING = "/www/menu_chatting/list.php";
    public static String URL_MENU_CHATTING_ROOM = "/www/menu_chatting/room.php";
    public static String URL_MENU_FRIENDS = "/www/menu_friends/list.php";
    public static String URL_MENU_PEOPLE = "/www/menu_people/list.php";
    public static String URL_MENU_PROFILE = "/www/menu_profile/my.php";
    public static String URL_MENU_PROFILE_USER = "/www/menu_profile/user.php";
    public static String URL_MENU_SETTING = "/www/menu_setting/setting.php";
    public static String URL_MENU_TALK = "/www/menu_talk/list.php";
    /**
     * The sign-in entry points are relative paths like the ones above and need the same base
     * address.
     */
    public static String SIGN_EMAIL = "/www/account/login.php";
    public static String SIGN_FACEBOOK = "/auth/facebook_authorize.php";
    public static String SIGN_TWITTER = "/auth/twitter_authorize.php";
    public static String SIGN_ME2DAY = "/auth/me2day_authorize.php";

    /**
     * Uses the market: scheme rather than a web address, so it opens the store listing for this
     * package id.
     */
    public static String URL_THIS_APP = "market://details?id=com.quasarel.snchat";
    public static String TEMP_CAMERA = "temp_camera_snchat.jpg";
    public static String TEMP_CROP = "temp_crop_snchat.jpg";

    /****************************************************************
     *
     *  각 메뉴 파일
     *
     ****************************************************************
     */
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_14 = "/www/menu_setting/first_agree_14.html";
    /**
     * These asset paths begin with a slash and FILE_URL ends without one, so plain concatenation
     * of the two yields a single separator.
     */
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_EN = "/www/menu_setting/first_agree_en.html";
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_KO = "/www/menu_setting/first_agree_ko.html";
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_JA = "/www/menu_setting/first_agree_ja.html";
    public static String FILE_MENU_SIGNIN_FIRST_AGREE_DETAIL = "/www/menu_setting/first_agree_detail.html";
    public static String FILE_MENU_SIGNIN_AUTH = "/www/menu_setting/auth_agree.html";
    public static String FILE_MENU_TALK = "/www/menu_talk/list.html";
    public static String FILE_MENU_PEOPLE = "/www/menu_people/list.html";
    public static String FILE_MENU_FRIENDS = "/www/menu_friends/list.html";
    public static String FILE_MENU_CHATTING = "/www/menu_chatting/list.html";
    public static String FILE_MENU_CHATTING_ROOM = "/www/menu_chatting/room.html";
    public static String FILE_TALK_WRITE = "/www/menu_talk/write.html";
    public static String FILE_MENU_TALK_DETAIL          = "/www/menu_talk/detail.html";
    public static String FILE_MENU_TALK_REPLY_GROUP     = "/www/menu_talk/reply_group.html";
    public static String FILE_MENU_TALK_LIKE            = "/www/menu_talk/like.html";
    public static String FILE_PROFILE_MY                = "/www/menu_profile/my.html";
    public static String FILE_PROFILE_USER              = "/www/menu_profile/user.html";
    public static String FILE_MENU_SEARCH               = "/www/menu_search/index.html";
    public static String FILE_MENU_SEARCH_LIST          = "/www/menu_search/list.html";
    public static String FILE_PROFILE_AGE_AUTH          = "/www/menu_profile/age_auth.html";
    public static String FILE_VIEW_PHOTO                = "/www/menu_profile/view_photo.html";
    public static String FILE_VIEW_PHOTOS               = "/www/menu_profile/view_photos.html";
    /****************************************************************
     *
     *  사용자 성별
     *
     ****************************************************************
     */
    public static ArrayList<SelectMember> opt_gender_list(Context context, String sNameInit) {
        // Code "0" carries the caller's placeholder label, for example "Select" or "Any". Codes
        // "1" and "2" carry the localized male and female labels, so a stored gender is always one
        // of these three strings.
        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("0", sNameInit));
        rtn.add(new SelectMember("1", context.getResources().getString(R.string.case_gender_male)));
        rtn.add(new SelectMember("2", context.getResources().getString(R.string.case_gender_female)));
        return rtn;
    }

    /**
     * Returns the same three labels in the same order as opt_gender_list, so position i names the
     * same option in both lists. Reordering one list without the other breaks that pairing.
     */
    public static ArrayList<String> opt_gender_list_name(Context context, String sNameInit) {
        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(sNameInit);
        rtn.add(context.getResources().getString(R.string.case_gender_male));
        rtn.add(context.getResources().getString(R.string.case_gender_female));
        return rtn;
    }
    /**
     * Maps a stored gender code back to its label. For example, "2" returns the female label and
     * "0" returns sNameInit. A code with no match, such as "3", returns an empty string, and a
     * null val throws NullPointerException at the first comparison.
     */
    public static String opt_gender_value_name(Context context, String val, String sNameInit){
        String rtnName = "";
        // Returns "0" directly without building the list, which gives the same label the list's
        // first entry would give.
        if(val.equalsIgnoreCase("0")) return sNameInit;
        ArrayList<SelectMember> kndList = SnConfig.opt_gender_list(context, sNameInit);
        for (SelectMember kndInfo : kndList)
        {
            // The loop does not break, so if two entries shared a code the later one would win.
            // With the distinct codes used here, at most one entry matches.
            if (kndInfo.value.equalsIgnoreCase(val))
            {
                rtnName = kndInfo.valueName;
            }
        }
        return rtnName;
    }

    /**
     * Has no placeholder entry. Code "0" is the private label and "1" the public label, so index 0
     * here is a real choice, unlike the gender and age lists.
     */
    public static ArrayList<SelectMember> msg_open_list(Context context) {
        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("0", context.getResources().getString(R.string.case_private)));
        rtn.add(new SelectMember("1", context.getResources().getString(R.string.case_public)));
        return rtn;
    }
    /**
     * Gives the labels in the same order as msg_open_list: private first, then public.
     */
    public static ArrayList<String> msg_open_list_name(Context context) {
        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(context.getResources().getString(R.string.case_private));
        rtn.add(context.getResources().getString(R.string.case_public));
        return rtn;
    }

    /****************************************************************
     *
     *  사용자 나이(상대)
     *
     ****************************************************************
     */
    public static ArrayList<SelectMember> opt_age_list(Context context, String sNameInit) {
        // The codes are not decade starts. Each decade has early, middle and late entries coded
        // 11/15/19, 21/25/29 and 31/35/39, followed by single entries coded 40 and 50. That makes
        // 12 entries with the placeholder.
        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("0", sNameInit));
        rtn.add(new SelectMember("11", context.getResources().getString(R.string.case_age_10e)));
        rtn.add(new SelectMember("15", context.getResources().getString(R.string.case_age_10m)));
        rtn.add(new SelectMember("19", context.getResources().getString(R.string.case_age_10l)));

        rtn.add(new SelectMember("21", context.getResources().getString(R.string.case_age_20e)));
        rtn.add(new SelectMember("25", context.getResources().getString(R.string.case_age_20m)));
        rtn.add(new SelectMember("29", context.getResources().getString(R.string.case_age_20l)));

        rtn.add(new SelectMember("31", context.getResources().getString(R.string.case_age_30e)));
        rtn.add(new SelectMember("35", context.getResources().getString(R.string.case_age_30m)));
        rtn.add(new SelectMember("39", context.getResources().getString(R.string.case_age_30l)));

        // From 40 on, this list uses one code per decade. That differs from opt_age2_list, which
        // uses 41/45/49 and 51/55/59, so a code from one list may not exist in the other.
        rtn.add(new SelectMember("40", context.getResources().getString(R.string.case_age_40)));
        rtn.add(new SelectMember("50", context.getResources().getString(R.string.case_age_50)));
        return rtn;
    }
    /**
     * Lists the 12 labels in the same order as opt_age_list, so an index into one list selects the
     * same age band in the other.
     */
    public static ArrayList<String> opt_age_list_name(Context context, String sNameInit) {
        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(sNameInit);
        rtn.add(context.getResources().getString(R.string.case_age_10e));
        rtn.add(context.getResources().getString(R.string.case_age_10m));
        rtn.add(context.getResources().getString(R.string.case_age_10l));

        rtn.add(context.getResources().getString(R.string.case_age_20e));
        rtn.add(context.getResources().getString(R.string.case_age_20m));
        rtn.add(context.getResources().getString(R.string.case_age_20l));

        rtn.add(context.getResources().getString(R.string.case_age_30e));
        rtn.add(context.getResources().getString(R.string.case_age_30m));
        rtn.add(context.getResources().getString(R.string.case_age_30l));

        rtn.add(context.getResources().getString(R.string.case_age_40));
        rtn.add(context.getResources().getString(R.string.case_age_50));
        return rtn;
    }
    /**
     * There is no placeholder entry. The codes start at "1", so index 0 maps to code "1" and index
     * 1 maps to code "2".
     */
    public static ArrayList<SelectMember> people_view_mode_list(Context context) {
        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("1", context.getResources().getString(R.string.people_view_mode_total)));
        rtn.add(new SelectMember("2", context.getResources().getString(R.string.people_view_mode_people)));
        return rtn;
    }
    /**
     * Gives the labels in the same order as people_view_mode_list.
     */
    public static ArrayList<String> people_view_mode_list_name(Context context) {
        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(context.getResources().getString(R.string.people_view_mode_total));
        rtn.add(context.getResources().getString(R.string.people_view_mode_people));
        return rtn;
    }
    /**
     * Looks codes up only in opt_age_list. So "40" returns the single forties label, while a code
     * such as "41" or "45", which only opt_age2_list produces, returns an empty string.
     */
    public static String opt_age_value_name(Context context, String val, String sNameInit){
        String rtnName = "";
        if(val.equalsIgnoreCase("0")) return sNameInit;
        ArrayList<SelectMember> kndList = SnConfig.opt_age_list(context, sNameInit);
        for (SelectMember kndInfo : kndList)
        {
            if (kndInfo.value.equalsIgnoreCase(val))
            {
                rtnName = kndInfo.valueName;
            }
        }
        return rtnName;
    }
    /****************************************************************
     *
     *  사용자 나이(범위 지정)
     *
     ****************************************************************
     */
    public static ArrayList<SelectMember> opt_age2_list(Context context, String sNameInit, int nMinAge, int nMaxAge) {
        // Always starts with the "0" placeholder, then adds each band whose code lies in the range
        // nMinAge to nMaxAge, inclusive. For example, min 20 and max 35 keeps 21, 25, 29, 31 and
        // 35, giving 6 entries. If min is greater than max, only the placeholder remains.
        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("0", sNameInit));

        // The test is against each band's code, not its span. So nMinAge 12 drops the whole
        // early-teens band coded 11, even though that band may cover age 12.
        if(nMinAge <= 11 && nMaxAge >= 11) rtn.add(new SelectMember("11", context.getResources().getString(R.string.case_age_10e)));
        if(nMinAge <= 15 && nMaxAge >= 15) rtn.add(new SelectMember("15", context.getResources().getString(R.string.case_age_10m)));
        if(nMinAge <= 19 && nMaxAge >= 19) rtn.add(new SelectMember("19", context.getResources().getString(R.string.case_age_10l)));
        if(nMinAge <= 21 && nMaxAge >= 21) rtn.add(new SelectMember("21", context.getResources().getString(R.string.case_age_20e)));
        if(nMinAge <= 25 && nMaxAge >= 25) rtn.add(new SelectMember("25", context.getResources().getString(R.string.case_age_20m)));
        if(nMinAge <= 29 && nMaxAge >= 29) rtn.add(new SelectMember("29", context.getResources().getString(R.string.case_age_20l)));
        if(nMinAge <= 31 && nMaxAge >= 31) rtn.add(new SelectMember("31", context.getResources().getString(R.string.case_age_30e)));
        if(nMinAge <= 35 && nMaxAge >= 35) rtn.add(new SelectMember("35", context.getResources().getString(R.string.case_age_30m)));
        if(nMinAge <= 39 && nMaxAge >= 39) rtn.add(new SelectMember("39", context.getResources().getString(R.string.case_age_30l)));
        if(nMinAge <= 41 && nMaxAge >= 41) rtn.add(new SelectMember("41", context.getResources().getString(R.string.case_age_40e)));
        if(nMinAge <= 45 && nMaxAge >= 45) rtn.add(new SelectMember("45", context.getResources().getString(R.string.case_age_40m)));
        if(nMinAge <= 49 && nMaxAge >= 49) rtn.add(new SelectMember("49", context.getResources().getString(R.string.case_age_40l)));
        if(nMinAge <= 51 && nMaxAge >= 51) rtn.add(new SelectMember("51", context.getResources().getString(R.string.case_age_50e)));
        if(nMinAge <= 55 && nMaxAge >= 55) rtn.add(new SelectMember("55", context.getResources().getString(R.string.case_age_50m)));
        if(nMinAge <= 59 && nMaxAge >= 59) rtn.add(new SelectMember("59", context.getResources().getString(R.string.case_age_50l)));
        if(nMinAge <= 61 && nMaxAge >= 61) rtn.add(new SelectMember("61", context.getResources().getString(R.string.case_age_60e)));
        if(nMinAge <= 65 && nMaxAge >= 65) rtn.add(new SelectMember("65", context.getResources().getString(R.string.case_age_60m)));
        if(nMinAge <= 69 && nMaxAge >= 69) rtn.add(new SelectMember("69", context.getResources().getString(R.string.case_age_60l)));
        // Code 70 is the last band, with one entry for the seventies, so any nMaxAge of 70 or more
        // keeps every band up to here.
        if(nMinAge <= 70 && nMaxAge >= 70) rtn.add(new SelectMember("70", context.getResources().getString(R.string.case_age_70)));

        return rtn;
    }
    /**
     * Applies the same inclusive code tests as opt_age2_list in the same order, so the labels stay
     * aligned with that list for equal arguments.
     */
    public static ArrayList<String> opt_age2_list_name(Context context, String sNameInit, int nMinAge, int nMaxAge) {
        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(sNameInit);
        if(nMinAge <= 11 && nMaxAge >= 11) rtn.add(context.getResources().getString(R.string.case_age_10e));
        if(nMinAge <= 15 && nMaxAge >= 15) rtn.add(context.getResources().getString(R.string.case_age_10m));
        if(nMinAge <= 19 && nMaxAge >= 19) rtn.add(context.getResources().getString(R.string.case_age_10l));
        if(nMinAge <= 21 && nMaxAge >= 21) rtn.add(context.getResources().getString(R.string.case_age_20e));
        if(nMinAge <= 25 && nMaxAge >= 25) rtn.add(context.getResources().getString(R.string.case_age_20m));
        if(nMinAge <= 29 && nMaxAge >= 29) rtn.add(context.getResources().getString(R.string.case_age_20l));
        if(nMinAge <= 31 && nMaxAge >= 31) rtn.add(context.getResources().getString(R.string.case_age_30e));
        if(nMinAge <= 35 && nMaxAge >= 35) rtn.add(context.getResources().getString(R.string.case_age_30m));
        if(nMinAge <= 39 && nMaxAge >= 39) rtn.add(context.getResources().getString(R.string.case_age_30l));
        if(nMinAge <= 41 && nMaxAge >= 41) rtn.add(context.getResources().getString(R.string.case_age_40e));
        if(nMinAge <= 45 && nMaxAge >= 45) rtn.add(context.getResources().getString(R.string.case_age_40m));
        if(nMinAge <= 49 && nMaxAge >= 49) rtn.add(context.getResources().getString(R.string.case_age_40l));
        if(nMinAge <= 51 && nMaxAge >= 51) rtn.add(context.getResources().getString(R.string.case_age_50e));
        if(nMinAge <= 55 && nMaxAge >= 55) rtn.add(context.getResources().getString(R.string.case_age_50m));
        if(nMinAge <= 59 && nMaxAge >= 59) rtn.add(context.getResources().getString(R.string.case_age_50l));
        if(nMinAge <= 61 && nMaxAge >= 61) rtn.add(context.getResources().getString(R.string.case_age_60e));
        if(nMinAge <= 65 && nMaxAge >= 65) rtn.add(context.getResources().getString(R.string.case_age_60m));
        if(nMinAge <= 69 && nMaxAge >= 69) rtn.add(context.getResources().getString(R.string.case_age_60l));
        if(nMinAge <= 70 && nMaxAge >= 70) rtn.add(context.getResources().getString(R.string.case_age_70));
        return rtn;
    }
    /**
     * Rebuilds opt_age2_list over the range 11 to 70, which includes every code that list can
     * produce, so the lookup does not depend on the range the picker was shown with.
     */
    public static String opt_age2_value_name(Context context, String val, String sNameInit){
        String rtnName = "";
        if(val.equalsIgnoreCase("0")) return sNameInit;
        // Passing 11 and 70 makes every "<=" and ">=" test true, so all 19 bands are present for
        // the lookup.
        ArrayList<SelectMember> kndList = SnConfig.opt_age2_list(context, sNameInit, 11, 70);
        for (SelectMember kndInfo : kndList)
        {
            if (kndInfo.value.equalsIgnoreCase(val))
            {
                rtnName = kndInfo.valueName;
            }
        }
        return rtnName;
    }
    /****************************************************************
     *
     *  생년월일
     *
     ****************************************************************
     */
    public static ArrayList<SelectMember> opt_birth_list(Context context, String sNameInit, int sMinYear, int sMaxYear) {
        // The year window defaults to between 120 and 18 years before the current year. With
        // current year Y, that is Y-18 down to Y-120: 103 years plus the placeholder, or 104
        // entries.
        int    nCurYear = Calendar.getInstance().get(Calendar.YEAR);
        int    maxYear = nCurYear - 18;
        int    minYear = nCurYear - 120;
        // 0이면 제한 없음
        if (sMaxYear != 0 && sMaxYear < maxYear) maxYear = sMaxYear;
        if (sMinYear != 0 && minYear < sMinYear) minYear = sMinYear;
        // If the limits cross, the window shrinks to the single year maxYear. For example,
        // sMinYear Y-20 and sMaxYear Y-30 give maxYear Y-30 and minYear Y-20, which then becomes
        // Y-30, so the list is the placeholder plus Y-30.
        if (maxYear < minYear) minYear = maxYear;

        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("0", sNameInit));
        // Years are listed newest first, so the entry after the placeholder is the youngest
        // allowed birth year.
        for(int i = maxYear; i >= minYear; i--) {
            // The code and the label are the same year text, so the stored value is the four-digit
            // year itself.
            rtn.add(new SelectMember(""+i, ""+i));
        }
        return rtn;
    }
    /**
     * Repeats the window arithmetic of opt_birth_list and reads the clock again. The two lists
     * line up as long as both calls fall in the same calendar year and get the same limits.
     */
    public static ArrayList<String> opt_birth_list_name(Context context, String sNameInit, int sMinYear, int sMaxYear) {
        int    nCurYear = Calendar.getInstance().get(Calendar.YEAR);
        int    maxYear = nCurYear - 18;
        int    minYear = nCurYear - 120;
        // 0이면 제한 없음
        if (sMaxYear != 0 && sMaxYear < maxYear) maxYear = sMaxYear;
        if (sMinYear != 0 && minYear < sMinYear) minYear = sMinYear;
        if (maxYear < minYear) minYear = maxYear;

        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(sNameInit);
        for(int i = maxYear; i >= minYear; i--) {
            rtn.add(""+i);
        }
        return rtn;
    }
    /****************************************************************
     *
     *  관심사 옵션
     *
     ****************************************************************
     */
    public static ArrayList<String> opt_interest_list_name(Context context) {
        // There is no placeholder. The first label is the "total" option and the second limits
        // results to the chosen interests, matching the order of opt_interest_list.
        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(context.getResources().getString(R.string.case_total));
        rtn.add(context.getResources().getString(R.string.select_interest_option_only));
        return rtn;
    }
    /**
     * The codes start at "1", so a list index i corresponds to code i+1.
     */
    public static ArrayList<SelectMember> opt_interest_list(Context context) {
        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("1", context.getResources().getString(R.string.case_total)));
        rtn.add(new SelectMember("2", context.getResources().getString(R.string.select_interest_option_only)));
        return rtn;
    }
    /****************************************************************
     *
     *  글꼴 크기 옵션
     *
     ****************************************************************
     */
    public static ArrayList<String> font_size_list_name(Context context) {
        // Lists the 12 size labels in the same order as font_size_list, so the position chosen in
        // this list gives the percentage code at the same position there.
        ArrayList<String> rtn = new ArrayList<String>();
        rtn.add(context.getResources().getString(R.string.font_size_60));
        rtn.add(context.getResources().getString(R.string.font_size_70));
        rtn.add(context.getResources().getString(R.string.font_size_80));
        rtn.add(context.getResources().getString(R.string.font_size_90));
        rtn.add(context.getResources().getString(R.string.font_size_100));
        rtn.add(context.getResources().getString(R.string.font_size_110));
        rtn.add(context.getResources().getString(R.string.font_size_120));
        rtn.add(context.getResources().getString(R.string.font_size_130));
        rtn.add(context.getResources().getString(R.string.font_size_140));
        rtn.add(context.getResources().getString(R.string.font_size_150));
        // The steps are 10 apart up to 150, then jump to 170 and 200. Any new size must be
        // inserted at the same position in both lists.
        rtn.add(context.getResources().getString(R.string.font_size_170));
        rtn.add(context.getResources().getString(R.string.font_size_200));
        return rtn;
    }
    public static ArrayList<SelectMember> font_size_list(Context context) {
        // Each code is the size as a percentage in text form. For example, "100" is the middle
        // entry at index 4, and callers parse it if they need a number.
        ArrayList<SelectMember> rtn = new ArrayList<SelectMember>();
        rtn.add(new SelectMember("60", context.getResources().getString(R.string.font_size_60)));
        rtn.add(new SelectMember("70", context.getResources().getString(R.string.font_size_70)));
        rtn.add(new SelectMember("80", context.getResources().getString(R.string.font_size_80)));
        rtn.add(new SelectMember("90", context.getResources().getString(R.string.font_size_90)));
        rtn.add(new SelectMember("100", context.getResources().getString(R.string.font_size_100)));
        rtn.add(new SelectMember("110", context.getResources().getString(R.string.font_size_110)));
        rtn.add(new SelectMember("120", context.getResources().getString(R.string.font_size_120)));
        rtn.add(new SelectMember("130", context.getResources().getString(R.string.font_size_130)));
        rtn.add(new SelectMember("140", context.getResources().getString(R.string.font_size_140)));
        rtn.add(new SelectMember("150", context.getResources().getString(R.string.font_size_150)));
        rtn.add(new SelectMember("170", context.getResources().getString(R.string.font_size_170)));
        rtn.add(new SelectMember("200", context.getResources().getString(R.string.font_size_200)));
        return rtn;
    }
}
