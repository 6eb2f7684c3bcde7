/*
 * Holds event payloads for the home screens. There are empty request markers for the customer
 * summary, the worker summary and the activity list, and responses that pair a JsonResult with the
 * returned orders or activities. A worker state change request carries an int state, and its
 * response also has a state field.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.bean.ActivityItem;
import com.telvitra.kongdoctor.bean.JsonResult;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.bean.WorkInfo;

import java.util.ArrayList;

public class Home {
	/**
	 * Same orders list as in CustomerSummaryResEvent, without the JsonResult.
	 */
	public static class CustomerSummaryOrders {
		public ArrayList<OrderItem> orders;
	}
	public static class CustomerSummaryResEvent {
		public JsonResult jsonResult;
		public ArrayList<OrderItem> orders;
	}
	
	public static class CustomerSummaryReqEvent {
		
	}
	
	public static class WorkerSummaryReqEvent {
		
	}
	
	/**
	 * The worker summary splits orders into dispatched and working lists, next to the worker's
	 * info.
	 */
	public static class WorkerSummaryOrders {
		public WorkInfo worker_info;
		public ArrayList<OrderItem> dispatched_orders;
		public ArrayList<OrderItem> working_orders;
	}
	
	public static class WorkerSummaryResEvent {
		public JsonResult jsonResult;
		public WorkerSummaryOrders workerSummaryOrders;
	}
	
	public static class WorkerStateChangeReqEvent {
		public WorkerStateChangeReqEvent(int state) {
			workerState = state;
		}
		public int workerState;
	}
	
	public static class WorkerStateChangeResEvent {
		public JsonResult jsonResult;
		public int workerState;
	}
	
	public static class GetActivityListReqEvent {
	}
	
	public static class GetActivityListResEvent {
		public JsonResult jsonResult;
		public ArrayList<ActivityItem> activityList;
	}
}
