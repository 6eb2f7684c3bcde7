package com.telvitra.kongdoctor.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telvitra.kongdoctor.Constants;

public class Util {
	/**
	 * The name of a Constants.ServerType, e.g. 4 gives "维修"; unknown types give "".
	 */
	public static String getServerTypeName(int serverType) {
		switch (serverType) {
			case Constants.ServerType.ServiceTypeInstall:
				return "安装";
			case Constants.ServerType.ServiceTypeMoving:
				return "移机";
			case Constants.ServerType.ServiceTypeMaintance:
				return "保养";
			case Constants.ServerType.ServiceTypeRepair:
				return "维修";
			default:
				return "";
		}
	}

	/**
	 * Whether the app with this package name is installed.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
