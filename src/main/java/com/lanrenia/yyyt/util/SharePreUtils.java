/*
 * Persists the user's profile, login number and password, two check flags, and the last
 * prescription and herb list in the private SharedPreferences file "info", reached through
 * MyApplication's instance. Each method opens the file afresh and writes with apply(), so the
 * write reaches disk later but a following read in the same process already sees it. Booleans are
 * stored as 1 or 0 ints and objects as JSON through ParseUtils. Clearing writes empty strings
 * rather than removing keys, which matters because getters fall back to their defaults only for
 * absent keys.
 */
package com.lanrenia.yyyt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrenia.yyyt.MyApplication;
import com.lanrenia.yyyt.bean.SavedHerbInfo;
import com.lanrenia.yyyt.bean.SavedPresOrder;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.request.ParseUtils;

import java.util.List;

/**
 * 本地保存用户、登录及处方信息的帮助类
 */
public class SharePreUtils {

    /**
     * Every method reads and writes this one file, so all keys below share it and must stay
     * distinct.
     */
    private static final String FILE_NAME = "info";

    private static final String USER_ID = "user_id";
    private static final String USER_TEL = "user_tel";
    private static final String USER_TYPE = "user_type";
    private static final String USER_STATE = "user_state";
    private static final String USER_DOC_STATE = "user_doc_state";
    private static final String USER_MONEY = "user_money";
    private static final String USER_DEF_SERVICE = "user_def_service";
    private static final String USER_NAME = "user_name";

    private static final String LOGIN_NUM = "login_num";
    private static final String LOGIN_PASS = "login_pass";

    private static final String LAST_HERB_INFO = "last_herbs";
    private static final String LAST_PRES_INFO = "last_pres";

    private static final String HAS_CHECK_VERSION = "check_version_state";
    private static final String HAS_CHECK_USER = "check_user_info";

    /**
     * Writes 1 for true and 0 for false; the matching getter compares against 1, so an unset flag
     * reads as false.
     */
    public static void changeVersionCheckState(boolean isChecked) {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(HAS_CHECK_VERSION, isChecked ? 1 : 0).apply();
    }

    public static boolean getVersionCheckState() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return 1 == sp.getInt(HAS_CHECK_VERSION, 0);
    }

    public static void changeUserCheckState(boolean isChecked) {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(HAS_CHECK_USER, isChecked ? 1 : 0).apply();
    }

    public static boolean getUserCheckState() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return 1 == sp.getInt(HAS_CHECK_USER, 0);
    }

    /**
     * A null info writes nothing. Card state goes to USER_STATE and getState to USER_DOC_STATE,
     * the pair isUserNotAuthAccess reads. The login number and password are kept separately by
     * saveLoginInfo.
     */
    public static void saveUserInfo(UserInfo info) {
        if (info != null) {
            SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            sp.edit()
                    .putString(USER_ID, info.getUid()).putString(USER_TEL, info.getTel())
                    .putString(USER_NAME, info.getName()).putString(USER_TYPE, info.getType())
                    .putString(USER_STATE, info.getCardstate()).putString(USER_DOC_STATE, info.getState())
                    .putString(USER_MONEY, info.getMoney()).putString(USER_DEF_SERVICE, info.getClinic_fee())
                    .apply();
        }
    }

    /**
     * Overwrites the profile keys and the password with empty strings but keeps the login number.
     * Since the keys then exist, defaults no longer apply: getUserType returns "", isUserDoctor
     * false, getUserMoney "" rather than "0", and isUserNotAuth false.
     */
    public static void clearUserInfo() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit()
                .putString(USER_ID, "").putString(USER_TYPE, "").putString(USER_NAME, "")
                .putString(USER_TEL, "").putString(USER_STATE, "")
                .putString(USER_DOC_STATE, "").putString(USER_MONEY, "")
                .putString(USER_DEF_SERVICE, "").putString(LOGIN_PASS, "")
                .apply();
    }

    public static void saveLoginInfo(String tel, String pass) {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit()
                .putString(LOGIN_NUM, tel).putString(LOGIN_PASS, pass)
                .apply();
    }

    /**
     * Both login getters return "" until saveLoginInfo runs; clearUserInfo empties the password
     * but leaves the number.
     */
    public static String getLoginNum() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(LOGIN_NUM, "");
    }

    public static String getLoginPass() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(LOGIN_PASS, "");
    }

    public static String getUserId() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(USER_ID, "");
    }

    public static String getUserName() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(USER_NAME, "");
    }

    /**
     * Defaults to "2", the value isUserDoctor tests, so a user never saved counts as a doctor.
     */
    public static String getUserType() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(USER_TYPE, "2");
    }

    public static String getUserTel() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(USER_TEL, "");
    }

    public static String getUserMoney() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(USER_MONEY, "0");
    }

    /**
     * Returns the clinic fee stored by saveUserInfo, or "" if none was saved.
     */
    public static String getUserDefService() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(USER_DEF_SERVICE, "");
    }

    /**
     * True for type "2" or when no type was ever stored; the empty type left by clearUserInfo
     * gives false.
     */
    public static boolean isUserDoctor() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return "2".equals(sp.getString(USER_TYPE, "2"));
    }

    /**
     * True when the doctor state is "0" or was never stored.
     */
    public static boolean isUserNotAuth() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return "0".equals(sp.getString(USER_DOC_STATE, "0"));
    }

    /**
     * Returns false only when the doctor state is "2" and the card state is "1". Anything else,
     * including missing values that default to "0" and "-1", returns true.
     */
    public static boolean isUserNotAuthAccess() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return !"2".equals(sp.getString(USER_DOC_STATE, "0"))
                || !"1".equals(sp.getString(USER_STATE, "-1"));
    }

    /**
     * Stores the order as a JSON string, which getLastPresInfo turns back into an object with
     * ParseUtils.
     */
    public static void saveLastPresInfo(SavedPresOrder info) {
        String presJson = ParseUtils.toJsonString(info);
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(LAST_PRES_INFO, presJson).apply();
    }

    /**
     * Returns null when nothing was saved or after clearLastPresInfo, since both leave an absent
     * or empty string.
     */
    public static SavedPresOrder getLastPresInfo() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String presJson = sp.getString(LAST_PRES_INFO, "");

        return TextUtils.isEmpty(presJson) ? null : ParseUtils.parseObject(presJson, SavedPresOrder.class);
    }

    public static void clearLastPresInfo() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(LAST_PRES_INFO, "").apply();
    }

    /**
     * Stores the list as a JSON array string, read back by getLastHerbInfo through
     * ParseUtils.parseArray.
     */
    public static void saveLastHerbInfo(List<SavedHerbInfo> info) {
        String herbJson = ParseUtils.toJsonString(info);
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(LAST_HERB_INFO, herbJson).apply();
    }

    /**
     * Null when the key is absent or was emptied by clearLastHerbInfo; otherwise the parsed list.
     */
    public static List<SavedHerbInfo> getLastHerbInfo() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String herbJson = sp.getString(LAST_HERB_INFO, "");

        return TextUtils.isEmpty(herbJson) ? null : ParseUtils.parseArray(herbJson, SavedHerbInfo.class);
    }

    public static void clearLastHerbInfo() {
        SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(LAST_HERB_INFO, "").apply();
    }

}
