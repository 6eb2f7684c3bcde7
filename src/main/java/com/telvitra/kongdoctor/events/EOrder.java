/*
 * Groups the order-related event payloads as nested static classes with public fields: requests to
 * submit, pay for, act on, view or list orders, and responses that pair a JsonResult with the
 * returned data. Request classes mostly take their values through constructors, while response
 * classes are created empty and filled field by field. EStateChangedEvent carries only an int
 * state, and DispatchedOrderFragment reacts to it by reloading its order list.
 */
package com.telvitra.kongdoctor.events;

import com.telvitra.kongdoctor.bean.JsonResult;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.bean.WXPayReq;

import java.util.ArrayList;

public class EOrder {

	public static class EPayRespEvent {
		public JsonResult jsonResult;
		public WXPayReq mWXPayReq;
	}
	
	public static class ENewOrderEvent {
	}
	
	public static class EStateChangedEvent {
		public int state;
	}
	
	public static class EPayEvent {
		/**
		 * The fee arrives and stays a String, so any numeric parsing or formatting is left to the
		 * sender and the receiver.
		 */
		public EPayEvent(String out_trade_no, String body, String total_fee, String subject, int payChannel) {
			mOut_Trade_No = out_trade_no;
			mBody = body;
			mTotal_Fee = total_fee;
			mSubject = subject;
			mPayChannel = payChannel;
		}
		public String mSubject;
		public String mOut_Trade_No;
		public String mBody;
		public String mTotal_Fee;
		public int mPayChannel;
	}
	
	public static class EOrderActionResEvent {
		/**
		 * The order number with the state it holds after the action.
		 */
		public static class ActionRes {
			public String number;
			public int state;
		}
		public JsonResult jsonResult;
		public ActionRes mActionRes;
	}
	

	public static class EOrderActionReqEvent {
		/**
		 * Leaves mPayload null; use the three-argument form when the action needs extra data.
		 */
		public EOrderActionReqEvent(String number, int action) {
			mNumber = number;
			mAction = action;
		}
		public EOrderActionReqEvent(String number, int action, Object payload) {
			mNumber = number;
			mAction = action;
			mPayload = payload;
		}
		public String mNumber;
		public int mAction;
		/**
		 * Untyped, so a receiver must know from mAction what to cast it to, and must allow for
		 * null from the two-argument constructor.
		 */
		public Object mPayload;
	}
	
	public static class EStateEvent {
		public JsonResult jsonResult;
	}
	
	public static class EOrderDetailRespEvent {
		public JsonResult jsonResult;
		public OrderItem orderItem;
	}

	public static class EOrderDetail {
		public EOrderDetail(String number) {
			mNumber = number;
		}
		public String mNumber;
	}

	public static class ESubmitOrder {

		/**
		 * Address comes before address_to in the parameter list; passing them the other way round
		 * silently swaps the two fields.
		 */
		public ESubmitOrder(int service_type, String air_brand,String air_brand_code, String air_model, String air_model_code,
				String address, String address_to, String issue_desc, String issue_desc_code, double loc_latitude, double loc_longitude) {
			mServiceType = service_type;
			mAirBrand = air_brand;
			mAirBrandCode = air_brand_code;
			mAirModel = air_model;
			mAirModelCode = air_model_code;
			mAddressTo = address_to;
			mAddress = address;
			mIssueDesc = issue_desc;
			mIssueDescCode = issue_desc_code;
			mLocLatitude = loc_latitude;
			mLocLongitude = loc_longitude;
		}
		public int mServiceType;
		public String mAirBrand;
		public String mAirBrandCode;
		public String mAirModel;
		public String mAirModelCode;
		public String mAddressTo;	 // to address
		public String mAddress;		// address
		public String mIssueDesc;
		public String mIssueDescCode;
		public double mLocLatitude;
		public double mLocLongitude;
	}
	public static class EOrderListRespEvent {
		public JsonResult jsonResult;
		public ArrayList<OrderItem> orders;
	}
	public static class EOrderList {

	}

}
