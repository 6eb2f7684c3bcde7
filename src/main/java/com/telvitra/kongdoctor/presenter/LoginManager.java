/*
 * Holds the signed-in user's phone and access token in memory and mirrors them to
 * SharedPreferences through a single process-wide instance. initLoginManger must run first: it
 * opens a preferences file for the current role and restores a saved login, and setLoginInfo
 * writes through that file. isLogin reports true only while a token is held.
 */
package com.telvitra.kongdoctor.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.bean.LoginInfo;

public class LoginManager {
    private static final String PREF_NAME = "LoginPref";
    private static final String PREF_KEY_TOKEN = "access_token";
    private static final String PREF_KEY_PHONE = "login_phone";
    private static final LoginManager instance = new LoginManager();

    private LoginManager()
    {

    }

    public static LoginManager getInstance()
    {
        return instance;
    }

    private SharedPreferences mLoginPref;
    private LoginInfo mLoginInfo;
    public void initLoginManger(Context context)
    {
        // The role is appended to the file name, so each role keeps a separate saved login.
        mLoginPref = context.getSharedPreferences(PREF_NAME + AppConfig.getRoleType(), Context.MODE_PRIVATE);
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.access_token = mLoginPref.getString(PREF_KEY_TOKEN,null);
        loginInfo.phone = mLoginPref.getString(PREF_KEY_PHONE, null);
        // A saved phone without a token is not restored, so isLogin stays false.
        if(loginInfo.access_token != null)
        {
            setLoginInfo(loginInfo);
        }
    }

    public void setLoginInfo(LoginInfo info)
    {
        mLoginInfo = info;
        SharedPreferences.Editor editor = mLoginPref.edit();
        // Null logs out: both keys are removed rather than stored as null.
        if(null != info)
        {
            editor.putString(PREF_KEY_PHONE, info.phone);
            editor.putString(PREF_KEY_TOKEN, info.access_token);
        } else
        {
            editor.remove(PREF_KEY_PHONE);
            editor.remove(PREF_KEY_TOKEN);
        }
        // commit writes synchronously before returning.
        editor.commit();
    }

    public LoginInfo getLoginInfo()
    {
        return mLoginInfo;
    }

    public boolean isLogin()
    {
        if(null != mLoginInfo && mLoginInfo.access_token != null)
        {
            return true;
        }
        return false;
    }
}
