/*
 * Runs once when the process starts and sets up the shared services the screens rely on. It starts
 * Fresco for image loading, turns on the push agent and keeps its device token in a static field,
 * and registers the WX API. It also starts location monitoring and stops it again in onTerminate.
 */
package com.telvitra.kongdoctor;

import android.app.Application;
import android.util.Log;

import com.telvitra.kongdoctor.utils.LocationUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

public class App extends Application {
    /**
     * This is the index of the tab the main screen is showing, kept static so any screen can read
     * or change it.
     */
    public static int currentTab = 0; //当前主页面展示的tab
    public static PushAgent mPushAgent;
    public static String device_token;
    private static String WX_APP_ID = "YOUR_WX_APP_ID";
    public static IWXAPI mWXAPI;
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);

        mPushAgent = PushAgent.getInstance(this);
        // The callback refreshes device_token once push registration completes.
        mPushAgent.enable(new IUmengRegisterCallback() {
            @Override
            public void onRegistered(String registrationId) {
                device_token = UmengRegistrar.getRegistrationId(getApplicationContext());
                Log.e("App", "device_token registered");
            }
        });
        // The token is also read once synchronously here, and the callback above overwrites it
        // after registration.
        device_token = UmengRegistrar.getRegistrationId(getApplicationContext());
        Log.e("App", "device_token loaded");

        PushAgent.getInstance(this).onAppStart();
        mPushAgent.setDebugMode(false);

        // The API object is created first and then registered with the app id before it is used
        // anywhere.
        mWXAPI = WXAPIFactory.createWXAPI(this, null);
        mWXAPI.registerApp(WX_APP_ID);

        //开启定位
        LocationUtil.getInstance(this).startMonitor();
    }

    //结束
    @Override
    public void onTerminate() {
        super.onTerminate();
        // This stops the location monitor that onCreate started through the same LocationUtil
        // instance.
        LocationUtil.getInstance(this).stopMonitor();
    }
}
