/*
 * Pairs an empty revenue list request with a response holding the JsonResult and a RevenueInfo
 * that groups worker info with its order list.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.bean.JsonResult;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.bean.WorkInfo;

import java.util.ArrayList;

public class Revenue {
	public static class RevenueInfo {
		public WorkInfo worker_info;
		public ArrayList<OrderItem> orders;
	}
	
	public static class RevenueListResEvent {
		public JsonResult jsonResult;
		public RevenueInfo revenueInfo;
	}
	
	public static class RevenueListReqEvent {
		
	}
}
