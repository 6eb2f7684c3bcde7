package com.telvitra.kongdoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.telvitra.kongdoctor.AppConfig;

import java.util.UUID;

public class DeviceUtil {
	private static final String PREF_NAME = "device";
	private static final String KEY_UDID = "udid";
	private static String sUniqDeviceId;

	/**
	 * The id this install reports as udid: made once, kept in prefs, then cached in memory.
	 */
	public static synchronized String getCachedUniqDeviceId(Context context) {
		if (sUniqDeviceId == null) {
			SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			sUniqDeviceId = pref.getString(KEY_UDID, null);
			if (sUniqDeviceId == null) {
				sUniqDeviceId = UUID.randomUUID().toString();
				pref.edit().putString(KEY_UDID, sUniqDeviceId).commit();
			}
		}
		return sUniqDeviceId;
	}

	/**
	 * The cached id, or null until getCachedUniqDeviceId(Context) has run.
	 */
	public static String getCachedUniqDeviceId() {
		return sUniqDeviceId;
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return AppConfig.APP_VERSION;
		}
	}
}
