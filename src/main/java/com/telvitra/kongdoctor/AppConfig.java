/*
 * Holds the app's global state in static fields: the user's role, device details, the parsed
 * configuration check result, a category-to-items map built from it, and the user's profile. Both
 * JSON strings are kept in SharedPreferences whose file name is PREF_NAME plus the role, so the
 * customer uses "appconfig1" and the worker "appconfig2". That means setRoleType has to run before
 * any save or init call, or they hit the other role's file. The save methods only store the raw
 * string; the matching init method has to run to parse it with Gson into the static fields that
 * other screens read.
 */
package com.telvitra.kongdoctor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telvitra.kongdoctor.bean.ConfigCheckResult;
import com.telvitra.kongdoctor.bean.Diagnose;
import com.telvitra.kongdoctor.bean.ProfileInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    /**
     * This defaults to CUSTOMER_TYPE, and it picks both the preferences file and what isCustomMode
     * returns.
     */
    private static int Role_Type = 1;
    public static final int CUSTOMER_TYPE = 1;
    public static final int WORKER_TYPE = 2;
    public static final int WORKER_STATE_NO = 0;
    public static final int WORKER_STATE_YES = 1;

    public static String DEVICE_MODE = Build.MODEL;
    /**
     * "2" is the device type code for Android, as the inline comment says.
     */
    public static final String DEVICE_TYPE = "2"; //android=2
    public static String APP_VERSION = "0.0.1";

    public static final String PREF_NAME = "appconfig";
    public static final String KEY_CONFIG_CHECK = "config_check";
    public static final String KEY_PROFILE_INFO = "profile_info";

    public static ProfileInfo profileInfo; //用户信息
    /**
     * Both locks are held while a freshly parsed object replaces the static field.
     */
    public static Object profileLock = new Object();
    public static Object configCheckLock = new Object();
    public static ConfigCheckResult configCheckResult;
    /**
     * This maps each category name to its diagnose items and is rebuilt by initConfigCheckMap.
     * Being a HashMap, its iteration order is not the insertion order, and that iteration order is
     * the order the category list shows.
     */
    public static Map<String, ArrayList<Diagnose.Item>> configCheckMap = new HashMap<String, ArrayList<Diagnose.Item>>();
    /**
     * Built in an instance initializer, this holds two payment labels then a cancel label, and the
     * payment labels sit in the same order as Constants.PayChannel (0 then 1).
     */
    public static ArrayList<String> sPayChannels = new ArrayList<String>(){
        {
            add("微信支付");
            add("支付宝支付");
            add("取消");
        }
    };

    /**
     * commit() writes synchronously; the in-memory configCheckResult is not touched until
     * initConfigCheckResultStr runs.
     */
    public static void  saveConfigCheckResultStr(Context context, String configstr) {
        SharedPreferences mConfigPref = context.getSharedPreferences(PREF_NAME + getRoleType(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mConfigPref.edit();
        editor.putString(KEY_CONFIG_CHECK, configstr);
        editor.commit();
    }

    public static void initConfigCheckResultStr(Context context) {
        SharedPreferences mConfigPref = context.getSharedPreferences(PREF_NAME + getRoleType(), Context.MODE_PRIVATE);
        String configstr = mConfigPref.getString(KEY_CONFIG_CHECK, null);
        // When nothing has been saved, the existing configCheckResult and configCheckMap are kept
        // as they are.
        if (configstr != null) {
            Gson gson = new Gson();
            synchronized (configCheckLock) {
                // The parse and the map rebuild happen under one lock, so the map always matches
                // the result it was built from.
                AppConfig.configCheckResult = gson.fromJson(configstr, ConfigCheckResult.class);
                initConfigCheckMap();
            }
        }
    }

    /**
     * Requires configCheckResult and its diagnosis to be non-null. The map is cleared first so
     * categories missing from a new config disappear, and only categories with non-null lists
     * become keys.
     */
    public static void initConfigCheckMap() {
        AppConfig.configCheckMap.clear();
        if (AppConfig.configCheckResult.diagnosis.材料 != null) {
            AppConfig.configCheckMap.put("材料", AppConfig.configCheckResult.diagnosis.材料);
        }

        if (AppConfig.configCheckResult.diagnosis.清洗保养 != null) {
            AppConfig.configCheckMap.put("清洗保养", AppConfig.configCheckResult.diagnosis.清洗保养);
        }

        if (AppConfig.configCheckResult.diagnosis.空调拆装机 != null) {
            AppConfig.configCheckMap.put("空调拆装机", AppConfig.configCheckResult.diagnosis.空调拆装机);
        }

        if (AppConfig.configCheckResult.diagnosis.服务费 != null) {
            AppConfig.configCheckMap.put("服务费", AppConfig.configCheckResult.diagnosis.服务费);
        }

        if (AppConfig.configCheckResult.diagnosis.备品配件 != null) {
            AppConfig.configCheckMap.put("备品配件", AppConfig.configCheckResult.diagnosis.备品配件);
        }
    }

    /**
     * The profile JSON goes into the same role-specific file as the config under KEY_PROFILE_INFO,
     * and it is parsed only by initProfileInfoStr.
     */
    public static void saveProfileInfoStr(Context context,String profileStr) {
        SharedPreferences mConfigPref = context.getSharedPreferences(PREF_NAME + getRoleType(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mConfigPref.edit();
        editor.putString(KEY_PROFILE_INFO, profileStr);
        editor.commit();
    }

    public static void initProfileInfoStr(Context context) {
        SharedPreferences userProfileStr = context.getSharedPreferences(PREF_NAME + getRoleType(), Context.MODE_PRIVATE);
        String profileStr = userProfileStr.getString(KEY_PROFILE_INFO, null);
        // When no profile string is saved, any profileInfo already in memory is left unchanged.
        if (profileStr != null) {
            Gson gson = new Gson();
            synchronized (profileLock) {
                AppConfig.profileInfo = gson.fromJson(profileStr, ProfileInfo.class);
            }
        }
    }

    /**
     * This only changes which preferences file later save and init calls use; data already loaded
     * stays in place.
     */
    public static void setRoleType(int role) {
        Role_Type = role;
    }

    public static boolean isCustomMode() {
        return Role_Type == CUSTOMER_TYPE;
    }

    public static int getRoleType() {
        return Role_Type;
    }

}
