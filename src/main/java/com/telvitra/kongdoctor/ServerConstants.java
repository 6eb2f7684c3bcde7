/*
 * Holds the back-end endpoint URLs, each built by appending a path to SERVER_URL when the class is
 * initialised.
 */
package com.telvitra.kongdoctor;

public class ServerConstants {
	// The system property kongdoctor.server_url points the app at another back end.
	public static String SERVER_URL = System.getProperty("kongdoctor.server_url", "https://app.service.example");
	
    /**
     * Every endpoint is concatenated once, during static initialisation; assigning SERVER_URL
     * afterwards leaves these strings on the old base, so a different base has to be set through
     * the system property before this class loads.
     */
    public static String CONFIG_CHECK = SERVER_URL+"/o/config/check/";
    public static String REPORT_DEVICE = SERVER_URL+"/o/report/device/";
    public static String GET_VERIFY_CODE = SERVER_URL+"/o/getphonecode/";
    
    public static String USER_LOGIN = SERVER_URL+"/o/userlogin/";
    public static String USER_LOGINOUT = SERVER_URL+"/o/userlogout/";
    public static String USER_PROFILE_GET = SERVER_URL+"/o/profile/get/";
    public static String USER_PROFILE_UPDATE = SERVER_URL+"/o/profile/update/";
    public static String ACTIVITY_LIST =  SERVER_URL+"/o/activity/list/";
    
	public static String CUSTOMER_SUMMARY = SERVER_URL+"/o/summary/customer/";
	public static String WORKER_SUMMARY = SERVER_URL+"/o/summary/worker/";
	/**
	 * Customer order endpoints for submit, list, detail and action, followed by the two
	 * payment-parameter endpoints.
	 */
	public static String SUBMIT_ORDER = SERVER_URL+"/o/order/customer/submit/";
	public static String ORDER_LIST = SERVER_URL+"/o/order/customer/list/";
	public static String ORDER_DETAIL = SERVER_URL+"/o/order/customer/detail/";
	public static String ORDER_ACTION = SERVER_URL+"/o/order/customer/action/";
    public static String WXPRE_PAY = SERVER_URL+"/o/payment/weixin/get/prepay/parameters/";
    public static String ALIPRE_PAY = SERVER_URL+"/o/payment/alipay/get/parameters/";
	
	/**
	 * Worker-side endpoints: state change, then order list, detail and action, and the revenue
	 * list.
	 */
	public static String WORKER_STATE_CHANGE = SERVER_URL+"/o/state/worker/change/";
	public static String W_ORDER_LIST = SERVER_URL+"/o/order/worker/list/";
	public static String W_ORDER_DETAIL = SERVER_URL+"/o/order/worker/detail/";
	public static String W_ORDER_ACTION = SERVER_URL+"/o/order/worker/action/";
	public static String W_REVENUE_LIST = SERVER_URL+"/o/revenue/worker/list/";
}
