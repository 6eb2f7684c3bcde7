/* Stand-in for the WeChat SDK's factory (see com.tencent.mm.sdk.openapi.IWXAPI): answers unpaid. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                // Ignores the id and registers nothing, whereas the SDK's registerApp registers
                // the app id with WeChat.
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getApplicationInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(PayReq req) {
                Log.i("WXAPI", "pay request " + req.prepayId + " not sent: no payment here");
                return false;
            }
        };
    }
}
