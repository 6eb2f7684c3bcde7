package com.telvitra.kongdoctor.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * Keeps the latest location fix of the location client, from startMonitor until stopMonitor.
 */
public class LocationUtil {
	private static final double EARTH_RADIUS = 6378137.0; // metres

	private static LocationUtil sInstance;
	private final Context mContext;
	private final LocationClient mLocationClient;
	private BDLocation mLocation;

	private LocationUtil(Context context) {
		mContext = context;
		mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					mLocation = location;
				}
			}
		});
	}

	/**
	 * One monitor per application.
	 */
	public static synchronized LocationUtil getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new LocationUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	public void startMonitor() {
		mLocationClient.start();
	}

	public void stopMonitor() {
		mLocationClient.stop();
	}

	/**
	 * The latest fix, or null before the first one.
	 */
	public BDLocation getLocation() {
		return mLocation;
	}

	/**
	 * Great-circle distance in metres between two points given in degrees.
	 */
	public static double Distance(double long1, double lat1, double long2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(long1) - Math.toRadians(long2);
		double sa = Math.sin(a / 2);
		double sb = Math.sin(b / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(sa * sa + Math.cos(radLat1) * Math.cos(radLat2) * sb * sb));
	}
}
