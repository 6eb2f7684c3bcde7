/*
 * Carries a device report of push token, push-enabled flag and location, with a response holding
 * only the JsonResult.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.bean.JsonResult;

public class ReportDevice {

	public static class ReportDeviceReqEvent {
		public String push_token;
		public double loc_latitude;
		public double loc_longitude;
		public boolean push_open;
	}
	public static class ReportDeviceResEvent {
		public JsonResult jsonResult;
	}
	
}
