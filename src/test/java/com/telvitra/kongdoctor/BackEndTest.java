/*
 * Drives the app's network layer with no screen in front: requests go out as events posted on the
 * default EventBus, or through a presenter, and each test reads the matching response event from
 * the shared events queue. The tests then check result codes, messages and the state the server
 * reports for an order. asRole and login switch identity, so one test can play worker and customer
 * in turn against the same server data. Helpers such as submit, act, detail and providerPays move
 * an order between states. Tests that put workers on duty take them off again, because an order
 * submitted while a worker is on duty is dispatched (state 3) instead of staying in state 1.
 */
package com.telvitra.kongdoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.bean.ProfileInfo;
import com.telvitra.kongdoctor.events.ConfigCheck;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.Home;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.ReportDevice;
import com.telvitra.kongdoctor.events.Revenue;
import com.telvitra.kongdoctor.events.Review;
import com.telvitra.kongdoctor.network.KongDoctorApi;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.telvitra.kongdoctor.presenter.ReviewPresenter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The app's own requests (KongDoctorApi, presenters) against the back-end stand-in. */
public class BackEndTest extends AppTestBase {
    /**
     * Starts the app twice. The first start must report the device, fetch the catalogue and write
     * it to the appconfig1 preferences. The second start, with the in-memory copies wiped, must
     * still end up with the catalogue.
     */
    @Test
    public void startUpReportsTheDeviceAndCachesTheCatalogueForTheNextStart() {
        start(MainActivity.class, new Intent());
        // Result 0 marks success throughout these tests; 1 marks a refusal or a failure.
        assertEquals(0, events.next(ReportDevice.ReportDeviceResEvent.class).jsonResult.result);
        assertEquals(0, events.next(ConfigCheck.ConfigCheckResEvent.class).jsonResult.result);
        assertEquals("格力", AppConfig.configCheckResult.air_brand.get(0).title);
        // The catalogue is stored under KEY_CONFIG_CHECK, and only its presence is checked here.
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("appconfig1", Context.MODE_PRIVATE)
                .getString(AppConfig.KEY_CONFIG_CHECK, null));

        // Wipes both in-memory copies, so the counts below must come from what create() rebuilds.
        AppConfig.configCheckResult = null;
        AppConfig.configCheckMap.clear();
        build(MainActivity.class, new Intent()).create();
        // Four air models and five catalogue entries, counted from the catalogue saved by the
        // first start.
        assertEquals(4, AppConfig.configCheckResult.air_model.size());
        assertEquals(5, AppConfig.configCheckMap.size());
    }

    /**
     * Posts the login events straight to the bus, so the whole sign-in runs without a screen.
     */
    @Test
    public void loginTakesTheTextedCodeAndRefusesAnyOther() {
        String phone = newPhone();
        // Called only for its side effect before the first post; the returned instance is not
        // kept.
        KongDoctorApi.getInstance();
        EventBus.getDefault().post(new Login.GetVerifyCodeReqEvent(phone));
        events.next(Login.GetPhoneCodeResEvent.class);
        // smsCode reads the code the server texted to that phone, which must be six digits.
        String code = smsCode(phone);
        assertTrue(code.matches("\\d{6}"));

        // Picks a code that cannot match: 000001 if the texted code is 000000, otherwise 000000.
        EventBus.getDefault().post(new Login.DoLoginEvent(phone, code.equals("000000") ? "000001" : "000000"));
        Login.LoginStateEvent refused = events.next(Login.LoginStateEvent.class);
        // A wrong code gets result 1 with 验证码错误 and leaves LoginManager logged out.
        assertEquals(1, refused.jsonResult.result);
        assertEquals("验证码错误", refused.jsonResult.msg);
        assertFalse(LoginManager.getInstance().isLogin());

        // The real code logs in and stores that phone in LoginManager's login info.
        EventBus.getDefault().post(new Login.DoLoginEvent(phone, code));
        assertEquals(0, events.next(Login.LoginStateEvent.class).jsonResult.result);
        assertEquals(phone, LoginManager.getInstance().getLoginInfo().phone);

        // After logout, a profile request is refused with 请先登录.
        EventBus.getDefault().post(new Login.DoLoginOutReqEvent());
        assertEquals(0, events.next(Login.LoginOutResEvent.class).jsonResult.result);
        EventBus.getDefault().post(new Login.ProfileGetReqEvent());
        assertEquals("请先登录", events.next(Login.ProfileGetResEvent.class).jsonResult.msg);
    }

    /**
     * Walks one order from submit to review: dispatch to the worker on duty, two worker actions,
     * payment through the provider's callback, a final worker action that pays out, and the
     * customer's review.
     */
    @Test
    public void anOrderGoesFromSubmitToReviewAndPaysTheWorker() throws Exception {
        String worker = newPhone();
        asRole(AppConfig.WORKER_TYPE);
        login(worker);
        // The worker goes on duty before the customer submits, so the new order arrives dispatched
        // in state 3 instead of 1.
        onDuty(true);

        asRole(AppConfig.CUSTOMER_TYPE);
        login(newPhone());
        String number = submit();
        assertEquals(3, detail(number).state);

        asRole(AppConfig.WORKER_TYPE);
        EventBus.getDefault().post(new Home.WorkerSummaryReqEvent());
        Home.WorkerSummaryOrders summary = events.next(Home.WorkerSummaryResEvent.class).workerSummaryOrders;
        // The new order heads the worker's dispatched list.
        assertEquals(number, summary.dispatched_orders.get(0).number);
        // act(number, action, items) returns the server's action answer; action 4 moves this order
        // to state 4.
        assertEquals(4, act(number, 4, null).mActionRes.state);
        // Two quoted items, 80.0 + 120.5, so the total fee becomes 200.5 once action 6 has moved
        // the order to state 5.
        String items = "[{\"code\":\"D11\",\"title\":\"小保养\",\"fee\":80.0},{\"code\":\"D42\",\"title\":\"加氟\",\"fee\":120.5}]";
        assertEquals(5, act(number, 6, items).mActionRes.state);
        assertEquals(200.5f, detail(number).total_fee, 0.001);

        asRole(AppConfig.CUSTOMER_TYPE);
        // Requests an Alipay prepay for the full 200.5, and the order_info string must carry the
        // order number as out_trade_no.
        orders.pay(number, "200.5", "格力", Constants.PayChannel.ALIPAY);
        EOrder.EPayRespEvent prepay = events.next(EOrder.EPayRespEvent.class);
        assertTrue(prepay.mWXPayReq.order_info.contains("out_trade_no=\"" + number + "\""));
        // The prepay alone changes nothing. The order stays in state 5 until providerPays sends
        // the provider's notification, which the server answers with success and which moves the
        // order to state 6.
        assertEquals(5, detail(number).state);
        assertEquals("success", providerPays(number, "200.5"));
        assertEquals(6, detail(number).state);

        asRole(AppConfig.WORKER_TYPE);
        // Action 9 takes the order to state 8 and credits the worker. For this fresh worker,
        // balance and total earnings both become 200.5, and the order tops the revenue list.
        assertEquals(8, act(number, 9, null).mActionRes.state);
        EventBus.getDefault().post(new Revenue.RevenueListReqEvent());
        Revenue.RevenueInfo revenue = events.next(Revenue.RevenueListResEvent.class).revenueInfo;
        assertEquals(200.5f, revenue.worker_info.balance, 0.001);
        assertEquals(200.5f, revenue.worker_info.total_earn, 0.001);
        assertEquals(number, revenue.orders.get(0).number);
        // Off duty again, so orders submitted later aren't dispatched to this worker.
        onDuty(false);

        asRole(AppConfig.CUSTOMER_TYPE);
        // The review moves the order to state 9. The detail then shows the review's content and
        // the phone of the worker who did the job.
        new ReviewPresenter().submitReview(number, 5, "上门及时");
        assertEquals(0, events.next(Review.ESubReviewResp.class).jsonResult.result);
        OrderItem reviewed = detail(number);
        assertEquals(9, reviewed.state);
        assertEquals("上门及时", reviewed.review.content);
        assertEquals(worker, reviewed.worker_profile.phone);
    }

    /**
     * A fresh order sits in state 1, where a review and a payment are both refused and the
     * provider's notification is answered with fail. Action 2 moves it to state 10 once, and
     * repeating it is refused with 当前订单状态不能进行此操作.
     */
    @Test
    public void actionsTheStateDoesNotAllowAreRefused() throws Exception {
        login(newPhone());
        String number = submit();
        assertEquals(1, detail(number).state);

        EventBus.getDefault().post(new Review.ESubmitReview(number, 5, "好"));
        assertEquals(1, events.next(Review.ESubReviewResp.class).jsonResult.result);
        // Paying 0.0 over WeChat Pay for an order with no quote is refused with result 1.
        orders.pay(number, "0.0", "格力", Constants.PayChannel.WXPAY);
        assertEquals(1, events.next(EOrder.EPayRespEvent.class).jsonResult.result);
        assertEquals("fail", providerPays(number, "0.0"));
        assertEquals(10, act(number, 2, null).mActionRes.state);
        EOrder.EOrderActionResEvent again = act(number, 2, null);
        assertEquals(1, again.jsonResult.result);
        assertEquals("当前订单状态不能进行此操作", again.jsonResult.msg);
    }

    /**
     * Two workers are on duty. Whichever gets the order ignores it with action 5, and the server
     * hands the order to the other worker, back in state 3.
     */
    @Test
    public void anIgnoredOrderGoesToTheNextWorkerOnDuty() throws Exception {
        String first = newPhone();
        String second = newPhone();
        asRole(AppConfig.WORKER_TYPE);
        // The dispatch may pick either worker, so the test reads the taker from the detail instead
        // of assuming one.
        login(second);
        onDuty(true);
        login(first);
        onDuty(true);

        asRole(AppConfig.CUSTOMER_TYPE);
        login(newPhone());
        String number = submit();
        String taker = detail(number).worker_profile.phone;

        asRole(AppConfig.WORKER_TYPE);
        login(taker);
        act(number, 5, null);
        asRole(AppConfig.CUSTOMER_TYPE);
        OrderItem redispatched = detail(number);
        assertEquals(3, redispatched.state);
        // Whichever of the two did not take the order first.
        String other = taker.equals(first) ? second : first;
        assertEquals(other, redispatched.worker_profile.phone);

        // The session still belongs to taker, which may be first or second, so each worker is
        // switched off duty under its own login.
        asRole(AppConfig.WORKER_TYPE);
        onDuty(false);
        login(other);
        onDuty(false);
    }

    /**
     * Each of the four requests is posted while whileFailing makes its named endpoint fail, and
     * each must still come back as its own response event carrying result 1.
     */
    @Test
    public void aFailedCallAnswersItsOwnRequestAsAFailure() {
        String customer = newPhone();
        login(customer);
        String number = submit();
        whileFailing("ORDER_LIST", () -> EventBus.getDefault().post(new EOrder.EOrderList()));
        assertEquals(1, events.next(EOrder.EOrderListRespEvent.class).jsonResult.result);
        whileFailing("ORDER_DETAIL", () -> EventBus.getDefault().post(new EOrder.EOrderDetail(number)));
        assertEquals(1, events.next(EOrder.EOrderDetailRespEvent.class).jsonResult.result);
        whileFailing("CUSTOMER_SUMMARY", () -> EventBus.getDefault().post(new Home.CustomerSummaryReqEvent()));
        assertEquals(1, events.next(Home.CustomerSummaryResEvent.class).jsonResult.result);
        asRole(AppConfig.WORKER_TYPE);
        login(newPhone());
        whileFailing("WORKER_SUMMARY", () -> EventBus.getDefault().post(new Home.WorkerSummaryReqEvent()));
        assertEquals(1, events.next(Home.WorkerSummaryResEvent.class).jsonResult.result);

        // Logs the customer out directly on the server with the app's own token, while the app
        // still holds that login. Its next list request then gets 请先登录.
        asRole(AppConfig.CUSTOMER_TYPE);
        post("/o/userlogout/", "phone=" + customer + "&role_type=1&access_token="
                + LoginManager.getInstance().getLoginInfo().access_token);
        EventBus.getDefault().post(new EOrder.EOrderList());
        EOrder.EOrderListRespEvent expired = events.next(EOrder.EOrderListRespEvent.class);
        assertEquals(1, expired.jsonResult.result);
        assertEquals("请先登录", expired.jsonResult.msg);
    }

    /**
     * The customer's list holds both orders, but the summary holds only the open one. A second
     * customer's list holds just that customer's single order.
     */
    @Test
    public void summaryAndListsHoldOnlyTheCustomersOwnOrders() {
        String customer = newPhone();
        login(customer);
        String open = submit();
        String cancelled = submit();
        // Action 2 cancels the order: it stays in the list but leaves the summary.
        act(cancelled, 2, null);
        login(newPhone());
        submit();
        EventBus.getDefault().post(new EOrder.EOrderList());
        assertEquals(1, events.next(EOrder.EOrderListRespEvent.class).orders.size());

        login(customer);
        EventBus.getDefault().post(new Home.CustomerSummaryReqEvent());
        List<OrderItem> summary = events.next(Home.CustomerSummaryResEvent.class).orders;
        assertEquals(1, summary.size());
        assertEquals(open, summary.get(0).number);
        EventBus.getDefault().post(new EOrder.EOrderList());
        assertEquals(2, events.next(EOrder.EOrderListRespEvent.class).orders.size());
    }

    /**
     * Uploads a small file as the avatar and reads it back through the URL the server returns for
     * it.
     */
    @Test
    public void profileUpdateUploadsTheAvatarThatThenLoadsFromItsUrl() throws Exception {
        login(newPhone());
        File picture = File.createTempFile("avatar", ".jpg");
        // Seven bytes that must come back unchanged from the avatar URL.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Files.write(picture.toPath(), bytes);
        ProfileInfo info = new ProfileInfo();
        info.first_name = "王";
        info.last_name = "小明";
        info.gender = 1;
        info.avatar = picture.getPath();
        // The true flag goes with a local avatar path here; setProfile in CustomerAccountTest
        // sends false with names only.
        EventBus.getDefault().post(new Login.ProfileUpdateReqEvent(info, true));
        assertEquals(0, events.next(Login.ProfileUpdateResEvent.class).jsonResult.result);

        EventBus.getDefault().post(new Login.ProfileGetReqEvent());
        ProfileInfo saved = events.next(Login.ProfileGetResEvent.class).profileInfo;
        // The server joins first and last name: 王 + 小明 gives bus_name 王小明.
        assertEquals("王小明", saved.bus_name);
        assertEquals(1, saved.gender);
        // The avatar URL itself is the failure message, and it must point at the test server.
        assertTrue(saved.avatar, saved.avatar.startsWith(SERVER.url()));
        try (InputStream in = new URL(saved.avatar).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
