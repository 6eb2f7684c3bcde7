/*
 * Turns request events from the EventBus into POST calls to the server and posts the parsed
 * replies back on the bus as response events. A single instance registers itself on the default
 * bus when it is built. Each @Subscribe handler then fills RequestParams from its event and hands
 * them to doRequest, which adds the device and session fields and sends asynchronously. The
 * callback parses the body with Gson into a JsonResult, copies its data onto a matching response
 * event and posts it. On a network failure, a JsonResult carrying ErrorCode.FAIL and the library's
 * message is posted.
 */
package com.telvitra.kongdoctor.network;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.Constants;
import com.telvitra.kongdoctor.ErrorCode;
import com.telvitra.kongdoctor.ServerConstants;
import com.telvitra.kongdoctor.bean.ActivityItem;
import com.telvitra.kongdoctor.bean.ConfigCheckResult;
import com.telvitra.kongdoctor.bean.JsonResult;
import com.telvitra.kongdoctor.bean.LoginInfo;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.bean.ProfileInfo;
import com.telvitra.kongdoctor.bean.WXPayReq;
import com.telvitra.kongdoctor.events.ConfigCheck;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.Home;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.ReportDevice;
import com.telvitra.kongdoctor.events.Revenue;
import com.telvitra.kongdoctor.events.Review;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.telvitra.kongdoctor.utils.DeviceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class KongDoctorApi
{
    public static final String API_VERSION = "0.1";


    /**
     * Shared Gson used by most callbacks; the remaining handlers build a local Gson each time,
     * which gives the same parsing because no custom adapters are set anywhere here.
     */
    private final Gson sGson = new Gson();
    
    /**
     * Holds the one instance created by getInstance; null until the first call.
     */
    private static KongDoctorApi sInstance = null;

    /**
     * Creates the instance on the first call, and that constructor registers it on the bus, so
     * until this runs no request event reaches the server. Use this rather than the public
     * constructor: every instance on the default bus answers every request event, so a second
     * instance would send each request twice.
     */
    public static KongDoctorApi getInstance()
    {
        if (null == sInstance) {
            synchronized (KongDoctorApi.class) {
                sInstance = new KongDoctorApi();
            }
        }
        return sInstance;
    }

    public KongDoctorApi()
    {
        EventBus.getDefault().register(this);
    }
    
    /**
     * Tells apart replies with real data from replies where the data field is missing or blank.
     * For example, {"result":0,"data":""} gives false, while {"result":0,"data":[]} gives true
     * because the array's text "[]" is not blank.
     */
    public boolean checkDataNotEmpty(ResponseInfo<String> responseInfo) {
        try {
            // Malformed or absent body text throws here; the catch below turns that into false
            // instead of crashing the callback.
            JSONObject jsonObject = new JSONObject(responseInfo.result);
            //判断是否空
            String dataStr = jsonObject.optString("data");
            // optString yields an empty string for a missing key, so a missing field and an
            // all-space field are both treated as no data.
            if (dataStr == null || dataStr.trim().length() == 0)
                return false;
            else
                return true;
        }
        catch (Exception e) {
        }
        // Reached only when parsing threw, so unreadable replies count as empty.
        return false;
    }

    /**
     * Shared send path for every handler: the caller fills its own fields, and this adds the
     * common ones and starts the POST. The reply arrives later through callBack, and the returned
     * HttpUtils is not used by any caller in this class.
     */
    public HttpUtils doRequest(String url, RequestParams requestParams, RequestCallBack<String> callBack)
    {
        // Appended after the caller's fields; if a caller already put udid or phone in, the body
        // carries both entries rather than one replacing the other.
        requestParams.addBodyParameter("udid", DeviceUtil.getCachedUniqDeviceId());
        // phone and access_token are sent only once LoginManager holds login info, so requests
        // made before login, such as asking for a verify code, go out without them.
        if (LoginManager.getInstance().getLoginInfo() != null) {
            requestParams.addBodyParameter("phone", LoginManager.getInstance().getLoginInfo().phone);
            requestParams.addBodyParameter("access_token", LoginManager.getInstance().getLoginInfo().access_token);
        }
        // The role is sent with every request, so the same endpoint can tell which kind of user is
        // calling.
        requestParams.addBodyParameter("role_type", (AppConfig.getRoleType()) + "");

        // A new HttpUtils per request means no connection settings or state are shared between
        // calls.
        HttpUtils xutils = new HttpUtils();
        xutils.send(HttpRequest.HttpMethod.POST, url, requestParams, callBack);

        return xutils;
    }
    
    /**
     * Asks the server to send a verify code to the given phone. The reply carries only a result
     * and message, posted as GetPhoneCodeResEvent.
     */
    @Subscribe
    public void onEvent(Login.GetVerifyCodeReqEvent event) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("phone", event.mPhone);
        
        doRequest(ServerConstants.GET_VERIFY_CODE, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Login.GetPhoneCodeResEvent stateEvent = new Login.GetPhoneCodeResEvent();
                final Gson gson = new Gson();
                
                JsonResult jsonResult = gson.fromJson(responseInfo.result, JsonResult.class);
                stateEvent.jsonResult = jsonResult;
                
                EventBus.getDefault().post(stateEvent);
            }

            // Each handler posts the same response type on failure as on success, so subscribers
            // watch one event type and tell the outcome apart by jsonResult.result.
            @Override
            public void onFailure(HttpException e, String s)
            {
                Login.GetPhoneCodeResEvent stateEvent = new Login.GetPhoneCodeResEvent();
                // FAIL together with the library's message lets the UI show a network error the
                // same way as a server refusal.
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);
                EventBus.getDefault().post(stateEvent);
            }
        });
    }

    /**
     * Logs in with a phone number and the verify code from GetVerifyCodeReqEvent; userName carries
     * the phone and userPass carries the code sent as phone_code.
     */
    @Subscribe
    public void onEvent(Login.DoLoginEvent event)
    {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("phone", event.userName);
        requestParams.addBodyParameter("phone_code", event.userPass);

        doRequest(ServerConstants.USER_LOGIN, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Login.LoginStateEvent stateEvent = new Login.LoginStateEvent();
                final Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type JsonResult<LoginInfo>,
                // so Gson builds a LoginInfo for data instead of a plain map.
                Type type = new TypeToken<JsonResult<LoginInfo>>()
                {
                }.getType();
                JsonResult<LoginInfo> jsonResult = gson.fromJson(responseInfo.result, type);
                stateEvent.jsonResult = jsonResult;
                // Keeps the phone number the user typed on the stored login info, so later
                // requests can send it from doRequest. This is set before setLoginInfo, and
                // setLoginInfo runs before the event is posted. Subscribers to LoginStateEvent
                // therefore already see the new login state. A refused login carries no data and
                // leaves the stored login as it was.
                stateEvent.loginInfo = jsonResult.data;

                // Both checks are needed: a successful result with no data still must not
                // overwrite the stored login.
                if (jsonResult.result == ErrorCode.SUCESS && stateEvent.loginInfo != null) {
                    //保存登录时使用的手机号
                    stateEvent.loginInfo.phone = event.userName;

                    LoginManager.getInstance().setLoginInfo(stateEvent.loginInfo);
                }

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Login.LoginStateEvent stateEvent = new Login.LoginStateEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);
                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    /**
     * Fetches the activity list; no fields beyond the common ones from doRequest are sent.
     */
    @Subscribe
    public void onEvent(Home.GetActivityListReqEvent event) {
        RequestParams requestParams = new RequestParams();

        doRequest(ServerConstants.ACTIVITY_LIST, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Home.GetActivityListResEvent resEvent = new Home.GetActivityListResEvent();
                final Gson gson = new Gson();
                Type type = new TypeToken<JsonResult<ArrayList<ActivityItem>>>(){}.getType();
                JsonResult<ArrayList<ActivityItem>> jsonResult = gson.fromJson(responseInfo.result, type);
                resEvent.jsonResult = jsonResult;
                // The list is copied from data as parsed, with no blank check, unlike the order
                // list handler.
                resEvent.activityList = jsonResult.data;

                EventBus.getDefault().post(resEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Home.GetActivityListResEvent resEvent = new Home.GetActivityListResEvent();
                resEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);
                EventBus.getDefault().post(resEvent);
            }
        });
    }
    
    /**
     * Submits a new service order built from the fields of the event.
     */
    @Subscribe
    public void onEvent(EOrder.ESubmitOrder event) {

        RequestParams requestParams = new RequestParams();
        // All values go as strings in the form body, so numbers are converted here and below.
        requestParams.addBodyParameter("service_type", Integer.toString(event.mServiceType));
        requestParams.addBodyParameter("air_brand",event.mAirBrand);
        requestParams.addBodyParameter("air_brand_code",event.mAirBrandCode);
        requestParams.addBodyParameter("air_model",event.mAirModel);
        requestParams.addBodyParameter("air_model_code",event.mAirModelCode);
        requestParams.addBodyParameter("address",event.mAddress);
        requestParams.addBodyParameter("address_to",event.mAddressTo);
        requestParams.addBodyParameter("issue_desc",event.mIssueDesc);
        requestParams.addBodyParameter("issue_desc_code",event.mIssueDescCode);
        // Concatenating with "" writes the coordinate in Java's default double format, for example
        // 31.2 becomes "31.2".
        requestParams.addBodyParameter("loc_latitude",""+event.mLocLatitude);
        requestParams.addBodyParameter("loc_longitude",""+event.mLocLongitude);

        doRequest(ServerConstants.SUBMIT_ORDER, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                EOrder.EStateEvent stateEvent = new EOrder.EStateEvent();

                JsonResult jsonResult = sGson.fromJson(responseInfo.result, JsonResult.class);
                stateEvent.jsonResult = jsonResult;
                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                EOrder.EStateEvent stateEvent = new EOrder.EStateEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }

    /**
     * Loads the order list; which endpoint is used depends on the app mode, so the same event
     * serves both kinds of user.
     */
    @Subscribe
    public void onEvent(EOrder.EOrderList event) {
        RequestParams requestParams = new RequestParams();

        // Custom mode uses ORDER_LIST; any other mode uses W_ORDER_LIST.
        String url = AppConfig.isCustomMode()? ServerConstants.ORDER_LIST: ServerConstants.W_ORDER_LIST;

        doRequest(url, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                EOrder.EOrderListRespEvent respEvent = new EOrder.EOrderListRespEvent();
                // When data is blank, subscribers still get a list: an empty one. They never get
                // null orders on this path.
                if (checkDataNotEmpty(responseInfo)) {
                    // Reached only when data is present, so jsonResult.data is the parsed list.
                    Type type = new TypeToken<JsonResult<ArrayList<OrderItem>>>()
                    {
                    }.getType();
                    JsonResult<ArrayList<OrderItem>> jsonResult = sGson.fromJson(responseInfo.result, type);
                    respEvent.jsonResult = jsonResult;
                    respEvent.orders = jsonResult.data;
                }
                else {
                    // The server's own result and message stand, so code 0 means "request
                    // succeeded, nothing returned" and an error stays an error.
                    respEvent.jsonResult = sGson.fromJson(responseInfo.result, JsonResult.class);
                    respEvent.orders = new ArrayList<>();
                }

                EventBus.getDefault().post(respEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                EOrder.EOrderListRespEvent respEvent = new EOrder.EOrderListRespEvent();
                respEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);
                
                EventBus.getDefault().post(respEvent);
            }
        });
    }

    /**
     * Loads one order by its number, again choosing the endpoint by app mode.
     */
    @Subscribe
    public void onEvent(EOrder.EOrderDetail event)
    {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("number", event.mNumber);
        String url = AppConfig.isCustomMode() ? ServerConstants.ORDER_DETAIL : ServerConstants.W_ORDER_DETAIL;

        doRequest(url, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                EOrder.EOrderDetailRespEvent respEvent = new EOrder.EOrderDetailRespEvent();
                Type type = new TypeToken<JsonResult<OrderItem>>()
                {
                }.getType();
                JsonResult<OrderItem> jsonResult = sGson.fromJson(responseInfo.result, type);
                respEvent.jsonResult = jsonResult;
                respEvent.orderItem = jsonResult.data;

                EventBus.getDefault().post(respEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                EOrder.EOrderDetailRespEvent respEvent = new EOrder.EOrderDetailRespEvent();
                respEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(respEvent);
            }
        });
    }
    
    /**
     * Asks the server for configuration check data and posts it as ConfigCheckResEvent.
     */
    @Subscribe
    public void onEvent(ConfigCheck.ConfigCheckReqEvent event) {
        RequestParams requestParams = new RequestParams();

        doRequest(ServerConstants.CONFIG_CHECK, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                ConfigCheck.ConfigCheckResEvent respEvent = new ConfigCheck.ConfigCheckResEvent();
                Type type = new TypeToken<JsonResult<ConfigCheckResult>>() {
                }.getType();
                JsonResult<ConfigCheckResult> jsonResult = sGson.fromJson(responseInfo.result, type);
                respEvent.jsonResult = jsonResult;
                respEvent.configCheckResult = jsonResult.data;

                EventBus.getDefault().post(respEvent);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ConfigCheck.ConfigCheckResEvent stateEvent = new ConfigCheck.ConfigCheckResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    /**
     * Sends the requested work state to the server.
     */
    @Subscribe
    public void onEvent(Home.WorkerStateChangeReqEvent event) {
        RequestParams requestParams = new RequestParams();
        // workerState is sent as its string form under is_on_work.
        requestParams.addBodyParameter("is_on_work", "" + event.workerState);

        doRequest(ServerConstants.WORKER_STATE_CHANGE, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Home.WorkerStateChangeResEvent stateEvent = new Home.WorkerStateChangeResEvent();
                final Gson gson = new Gson();
                
                // The requested state is copied onto the reply in both callbacks, so subscribers
                // know which state the answer belongs to without keeping their own copy.
                stateEvent.workerState = event.workerState;
                JsonResult jsonResult = gson.fromJson(responseInfo.result, JsonResult.class);
                stateEvent.jsonResult = jsonResult;

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Home.WorkerStateChangeResEvent stateEvent = new Home.WorkerStateChangeResEvent();
                stateEvent.workerState = event.workerState; // 进行本地操作
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    

    /**
     * Reports this device, login flag, push settings, location and app version to the server.
     */
    @Subscribe
    public void onEvent(ReportDevice.ReportDeviceReqEvent event) {
        RequestParams requestParams = new RequestParams();
        //是否已登录
        if (LoginManager.getInstance().isLogin())
            requestParams.addBodyParameter("is_login", "1");
        else
            requestParams.addBodyParameter("is_login", "0");
        
        //设备信息
        requestParams.addBodyParameter("udid", DeviceUtil.getCachedUniqDeviceId());
        requestParams.addBodyParameter("device_type", "2");
        requestParams.addBodyParameter("device_mode", AppConfig.DEVICE_MODE);
        requestParams.addBodyParameter("push_token", event.push_token);
        // Booleans are sent as "1" or "0", the same form used for is_login above.
        requestParams.addBodyParameter("push_open", event.push_open?"1":"0");
        requestParams.addBodyParameter("loc_latitude", event.loc_latitude+"");
        requestParams.addBodyParameter("loc_longitude", event.loc_longitude+"");
        requestParams.addBodyParameter("version", AppConfig.APP_VERSION);

        // doRequest appends udid once more and adds the session fields when logged in.
        doRequest(ServerConstants.REPORT_DEVICE, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                ReportDevice.ReportDeviceResEvent stateEvent = new ReportDevice.ReportDeviceResEvent();
                final Gson gson = new Gson();

                JsonResult jsonResult = gson.fromJson(responseInfo.result, JsonResult.class);
                stateEvent.jsonResult = jsonResult;

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                ReportDevice.ReportDeviceResEvent stateEvent = new ReportDevice.ReportDeviceResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    /**
     * Sends an action on an order, such as a step by a worker or a customer.
     */
    @Subscribe
    public void onEvent(EOrder.EOrderActionReqEvent event) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("number", event.mNumber);
        requestParams.addBodyParameter("action", ""+event.mAction);
        // A diagnosis is sent only with Worker_Estimate; for that action a non-null mPayload must
        // be a String, or the cast throws before any request is made.
        if (event.mAction == Constants.OrderAction.Worker_Estimate && event.mPayload != null) {
            requestParams.addBodyParameter("diagnosis", (String)event.mPayload);
        }
        
        // Default is the worker endpoint; custom mode switches to ORDER_ACTION.
        String url = ServerConstants.W_ORDER_ACTION;
        if (AppConfig.isCustomMode())
            url = ServerConstants.ORDER_ACTION;

        doRequest(url, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                EOrder.EOrderActionResEvent stateEvent = new EOrder.EOrderActionResEvent();
                Type type = new TypeToken<JsonResult<EOrder.EOrderActionResEvent.ActionRes>>()
                {
                }.getType();
                JsonResult<EOrder.EOrderActionResEvent.ActionRes> jsonResult = sGson.fromJson(responseInfo.result, type);
                stateEvent.jsonResult = jsonResult;
                stateEvent.mActionRes = jsonResult.data;

                // Posted after any HTTP success, whatever the server's result code, so listeners
                // to EStateChangedEvent refresh even when the action was refused.
                EventBus.getDefault().post(stateEvent);
                // On failure no EStateChangedEvent is posted, so order views refresh only after
                // the server has answered.
                EventBus.getDefault().post(new EOrder.EStateChangedEvent());
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                EOrder.EOrderActionResEvent stateEvent = new EOrder.EOrderActionResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    /**
     * Asks the server to prepare a payment for an order through the chosen channel.
     */
    @Subscribe
    public void onEvent(EOrder.EPayEvent event) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("out_trade_no", event.mOut_Trade_No);
        requestParams.addBodyParameter("body", event.mBody);
        requestParams.addBodyParameter("total_fee", event.mTotal_Fee);

        // Any channel other than ALIPAY falls to the else branch and uses WXPRE_PAY.
        String url = ServerConstants.ALIPRE_PAY;
        // Only the ALIPAY request carries subject.
        if (event.mPayChannel == Constants.PayChannel.ALIPAY) { //ali
            requestParams.addBodyParameter("subject", event.mSubject);
            url = ServerConstants.ALIPRE_PAY;
        }
        else  //wx
            url = ServerConstants.WXPRE_PAY;

        doRequest(url, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                EOrder.EPayRespEvent stateEvent = new EOrder.EPayRespEvent();
                // Both channels parse data as WXPayReq, so mWXPayReq is filled from whatever
                // fields match that class.
                Type type = new TypeToken<JsonResult<WXPayReq>>()
                {
                }.getType();
                JsonResult<WXPayReq> jsonResult = sGson.fromJson(responseInfo.result, type);
                stateEvent.jsonResult = jsonResult;
                stateEvent.mWXPayReq = jsonResult.data;

                //更新订单列表
                EventBus.getDefault().post(stateEvent);
                // Posted after the pay response so order lists reload with the new state.
                EventBus.getDefault().post(new EOrder.EStateChangedEvent());
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                EOrder.EPayRespEvent stateEvent = new EOrder.EPayRespEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    
    /**
     * Submits a rating and review text for an order through the order action endpoint.
     */
    @Subscribe
    public void onEvent(Review.ESubmitReview event) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("number", event.mOrderNumber);
        // The action value is fixed here rather than taken from the event.
        requestParams.addBodyParameter("action", "10");
        requestParams.addBodyParameter("rate", ""+event.mRating);    
        requestParams.addBodyParameter("content", event.mReview);
        
        // Always ORDER_ACTION, whatever mode the app is in, unlike EOrderActionReqEvent.
        String url = ServerConstants.ORDER_ACTION;
        
        doRequest(url, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Review.ESubReviewResp stateEvent = new Review.ESubReviewResp();
                // Only the result wrapper is stored on ESubReviewResp; data is parsed but not
                // read.
                Type type = new TypeToken<JsonResult<WXPayReq>>()
                {
                }.getType();
                JsonResult<WXPayReq> jsonResult = sGson.fromJson(responseInfo.result, type);
                stateEvent.jsonResult = jsonResult;

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Review.ESubReviewResp stateEvent = new Review.ESubReviewResp();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    /**
     * Loads the worker summary; the existing blank-data branch keeps workerSummaryOrders non-null
     * on success.
     */
    @Subscribe
    public void onEvent(Home.WorkerSummaryReqEvent event) {
        RequestParams requestParams = new RequestParams();

        doRequest(ServerConstants.WORKER_SUMMARY, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Home.WorkerSummaryResEvent stateEvent = new Home.WorkerSummaryResEvent();
                // On HTTP failure workerSummaryOrders is left unset, so subscribers see it only on
                // success.
                if (checkDataNotEmpty(responseInfo)) {
                    Type type = new TypeToken<JsonResult<Home.WorkerSummaryOrders>>()
                    {
                    }.getType();
                    JsonResult<Home.WorkerSummaryOrders> jsonResult = sGson.fromJson(responseInfo.result, type);
                    stateEvent.workerSummaryOrders = jsonResult.data;
                    stateEvent.jsonResult = jsonResult;
                }
                else {
                    // With no data, this posts an empty WorkerSummaryOrders and the server's
                    // result, so subscribers always get an object on success.
                    stateEvent.workerSummaryOrders = new Home.WorkerSummaryOrders();
                    stateEvent.jsonResult = sGson.fromJson(responseInfo.result, JsonResult.class);
                }

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Home.WorkerSummaryResEvent stateEvent = new Home.WorkerSummaryResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }

    /**
     * Loads the customer summary and posts only the orders part of the data.
     */
    @Subscribe
    public void onEvent(Home.CustomerSummaryReqEvent event) {
        RequestParams requestParams = new RequestParams();

        doRequest(ServerConstants.CUSTOMER_SUMMARY, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Home.CustomerSummaryResEvent stateEvent = new Home.CustomerSummaryResEvent();

                // Unlike the worker summary, the no-data branch below sets orders to null, so
                // subscribers must check for null here.
                if (checkDataNotEmpty(responseInfo)) {
                    Type type = new TypeToken<JsonResult<Home.CustomerSummaryOrders>>()
                    {
                    }.getType();
                    JsonResult<Home.CustomerSummaryOrders> jsonResult = sGson.fromJson(responseInfo.result, type);
                    // Only the nested orders field is passed on; any other fields of
                    // CustomerSummaryOrders are dropped.
                    stateEvent.orders = jsonResult.data.orders;
                    stateEvent.jsonResult = jsonResult;
                }
                else {
                    stateEvent.orders = null;
                    stateEvent.jsonResult = sGson.fromJson(responseInfo.result, JsonResult.class);
                }

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Home.CustomerSummaryResEvent stateEvent = new Home.CustomerSummaryResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    /**
     * Loads the worker revenue list; the blank-data branch keeps revenueInfo non-null on success.
     */
    @Subscribe
    public void onEvent(Revenue.RevenueListReqEvent event) {
        RequestParams requestParams = new RequestParams();
        
        doRequest(ServerConstants.W_REVENUE_LIST, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Revenue.RevenueListResEvent stateEvent = new Revenue.RevenueListResEvent();

                if (checkDataNotEmpty(responseInfo)) {
                    Type type = new TypeToken<JsonResult<Revenue.RevenueInfo>>()
                    {
                    }.getType();
                    JsonResult<Revenue.RevenueInfo> jsonResult = sGson.fromJson(responseInfo.result, type);
                    stateEvent.revenueInfo = jsonResult.data;
                    stateEvent.jsonResult = jsonResult;
                }
                else {
                    // With no data, this posts an empty RevenueInfo and the server's result
                    // instead of null.
                    stateEvent.revenueInfo = new Revenue.RevenueInfo();
                    stateEvent.jsonResult = sGson.fromJson(responseInfo.result, JsonResult.class);
                }

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Revenue.RevenueListResEvent stateEvent = new Revenue.RevenueListResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
    
    /**
     * Asks the server to end the session. This handler does not touch LoginManager; it only posts
     * the server's result.
     */
    @Subscribe
    public void onEvent(Login.DoLoginOutReqEvent event) {
        RequestParams requestParams = new RequestParams();

        doRequest(ServerConstants.USER_LOGINOUT, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Login.LoginOutResEvent stateEvent = new Login.LoginOutResEvent();

                // Parsed as a raw JsonResult because only result and message matter for logout.
                stateEvent.jsonResult = sGson.fromJson(responseInfo.result, JsonResult.class);

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Login.LoginOutResEvent stateEvent = new Login.LoginOutResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }

    /**
     * Loads the user's profile and posts it with the result.
     */
    @Subscribe
    public void onEvent(Login.ProfileGetReqEvent event)
    {
        RequestParams requestParams = new RequestParams();

        doRequest(ServerConstants.USER_PROFILE_GET, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Login.ProfileGetResEvent stateEvent = new Login.ProfileGetResEvent();
                Type type = new TypeToken<JsonResult<ProfileInfo>>()
                {
                }.getType();

                JsonResult<ProfileInfo> jsonResult = sGson.fromJson(responseInfo.result, type);
                // data may be absent when the server refuses, so profileInfo can be null even on
                // HTTP success.
                stateEvent.profileInfo = jsonResult.data;
                stateEvent.jsonResult = jsonResult;

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Login.ProfileGetResEvent stateEvent = new Login.ProfileGetResEvent();

                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }

    
    /**
     * Sends the edited name and gender, plus the avatar image when it has changed.
     */
    @Subscribe
    public void onEvent(Login.ProfileUpdateReqEvent event) {
        RequestParams requestParams = new RequestParams();

        requestParams.addBodyParameter("first_name",event.profileInfo.first_name);
        requestParams.addBodyParameter("last_name",event.profileInfo.last_name);
        // gender is sent as its string form.
        requestParams.addBodyParameter("gender",""+event.profileInfo.gender);
        // avatar holds a local file path here; the file is uploaded only when the event marks it
        // changed and the path is not empty, so an unchanged avatar is never resent.
        if (event.hasAvatarChanged && event.profileInfo.avatar != null && event.profileInfo.avatar.length() > 0)
            requestParams.addBodyParameter("upload_file",new File(event.profileInfo.avatar));

        doRequest(ServerConstants.USER_PROFILE_UPDATE, requestParams, new RequestCallBack<String>()
        {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo)
            {
                Login.ProfileUpdateResEvent stateEvent = new Login.ProfileUpdateResEvent();

                stateEvent.jsonResult = sGson.fromJson(responseInfo.result, JsonResult.class);

                EventBus.getDefault().post(stateEvent);
            }

            @Override
            public void onFailure(HttpException e, String s)
            {
                Login.ProfileUpdateResEvent stateEvent = new Login.ProfileUpdateResEvent();
                stateEvent.jsonResult = new JsonResult<>(ErrorCode.FAIL, s);

                EventBus.getDefault().post(stateEvent);
            }
        });
    }
}
