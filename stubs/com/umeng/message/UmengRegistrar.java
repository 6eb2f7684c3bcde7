/* Stand-in for Umeng's UmengRegistrar (see com.umeng.message.PushAgent): the device's push id. */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {
    private static final String PREF_NAME = "umeng_push";
    private static final String KEY_ID = "registration_id";

    /** The stored id, or "" before registration. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }

    static String register(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = pref.getString(KEY_ID, null);
        if (id == null) {
            // A random id made and kept on the device, not a device token from Umeng's servers as
            // the real client gets.
            id = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
