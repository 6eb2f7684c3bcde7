/*
 * Holds an unused Context field and a loadCache method with an empty body.
 */
package com.telvitra.kongdoctor.utils;

import android.content.Context;

public class CacheManager {
	private Context mContext;

	public CacheManager() {
		
	}
	
	public void loadCache(Context ctx){
		
	}
}
