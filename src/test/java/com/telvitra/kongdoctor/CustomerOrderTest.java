/*
 * Exercises the customer's booking form, order list and order detail screens against server orders
 * that helpers such as submit, act and orderInState prepare. A test launches CustomerActivity,
 * then either fills the form through pick and type or opens a detail page and drives its action
 * view, whose label follows the order state. Outcomes are checked on screen through dialog
 * messages and shown pages, and on the server through detail(number).
 */
package com.telvitra.kongdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.customer.CustomerActivity;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.fragments.HomeFragment;
import com.telvitra.kongdoctor.fragments.OrderDetailFragment;
import com.telvitra.kongdoctor.fragments.OrderListFragment;
import com.telvitra.kongdoctor.fragments.TabHomeFragment;
import com.telvitra.kongdoctor.fragments.WebFragment;
import com.telvitra.kongdoctor.fragments.customer.SubmitOrderFragment;
import com.telvitra.kongdoctor.utils.LocationUtil;
import com.telvitra.kongdoctor.utils.SegmentControl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

/** Booking, my orders and the order detail, from the customer app's start. */
public class CustomerOrderTest extends AppTestBase {

    /**
     * Taps a booking button on home and returns the form's view. It fails unless the page shown is
     * a SubmitOrderFragment.
     */
    private View bookingForm(MainActivity main, int button) {
        click(main.findViewById(button));
        Fragment form = shown(TabHomeFragment.getInstance());
        assertTrue(form instanceof SubmitOrderFragment);
        return form.getView();
    }

    /**
     * The repair form shows the issue picker but no destination field. Submitting checks brand,
     * model and issue in that order, with one message for each.
     */
    @Test
    public void aRepairIsBookedOnceBrandModelAndIssueArePicked() {
        login(newPhone());
        MainActivity main = launch(CustomerActivity.class);
        View form = bookingForm(main, R.id.bt_appoint4);
        assertTrue(form.findViewById(R.id.airissue_type_layout).isShown());
        assertFalse(form.findViewById(R.id.to_addr_layout).isShown());

        click(form.findViewById(R.id.bt_submitOrder));
        assertEquals("请选择空调品牌！", dialogMessage());
        // pick returns the list activity. Its first row reads 格力, while index 1, 美的, is the one
        // chosen.
        Activity brands = pick(main, form.findViewById(R.id.kongtiao_brand_layout), 1);
        assertEquals("格力", texts(((ListView) brands.findViewById(R.id.select_listview)).getChildAt(0)).get(0));
        assertEquals("美的", ((TextView) form.findViewById(R.id.air_brand)).getText().toString());
        click(form.findViewById(R.id.bt_submitOrder));
        assertEquals("请选择空调机型！", dialogMessage());
        pick(main, form.findViewById(R.id.kongtiao_model_layout), 2);
        click(form.findViewById(R.id.bt_submitOrder));
        assertEquals("请选择空调故障类型！", dialogMessage());
        pick(main, form.findViewById(R.id.airissue_type_layout), 1);
        type(form.findViewById(R.id.ed_addr), "上海市长宁路1号");
        click(form.findViewById(R.id.bt_submitOrder));

        waitFor("success", () -> "预约成功！".equals(dialogMessage()));
        assertTrue(shown(TabHomeFragment.getInstance()) instanceof HomeFragment);
        // The saved order carries each picked value, the typed address, and service_type 4 for
        // this button.
        OrderItem order = latestOrder();
        assertEquals("美的", order.air_brand);
        assertEquals("柜机 2匹", order.air_model);
        assertEquals("漏水", order.issue_desc);
        assertEquals(4, order.service_type);
        assertEquals("上海市长宁路1号", order.address);
    }

    /**
     * The move form refuses to submit without the destination address, even with brand and model
     * picked.
     */
    @Test
    public void aMoveNeedsItsDestination() {
        login(newPhone());
        MainActivity main = launch(CustomerActivity.class);
        View form = bookingForm(main, R.id.bt_appoint2);
        assertTrue(form.findViewById(R.id.to_addr_layout).isShown());
        pick(main, form.findViewById(R.id.kongtiao_brand_layout), 0);
        pick(main, form.findViewById(R.id.kongtiao_model_layout), 0);
        click(form.findViewById(R.id.bt_submitOrder));
        assertEquals("请输入移机目的地址！", dialogMessage());
    }

    /**
     * Creates one open and one cancelled order. The processing segment shows the open one at
     * position 1 and the closed segment shows the cancelled one there, marked 已结单; text index 2 of
     * a row holds the order number.
     */
    @Test
    public void myOrdersSplitIntoProcessingAndClosedAndOpenTheDetail() throws Exception {
        String customer = newPhone();
        login(customer);
        String open = submit();
        String cancelled = submit();
        act(cancelled, 2, null);
        MainActivity main = launch(CustomerActivity.class);
        click(main.findViewById(R.id.bt_myorder));
        Fragment page = shown(TabHomeFragment.getInstance());
        assertTrue(page instanceof OrderListFragment);
        ListView list = page.getView().findViewById(R.id.lv_myorderlist);
        waitFor("orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(open, texts(list.getAdapter().getView(1, null, list)).get(2));

        SegmentControl segments = page.getView().findViewById(R.id.segment_control);
        click(segments.getChildAt(1));
        assertEquals(cancelled, texts(list.getAdapter().getView(1, null, list)).get(2));
        assertEquals("已结单", texts(list.getAdapter().getView(1, null, list)).get(1));

        // A pull reloads the list. Its response is consumed before the click, so the tap lands
        // after the reload has been answered.
        CustomerHomeTest.pull(list);
        events.next(EOrder.EOrderListRespEvent.class);
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Fragment detail = shown(TabHomeFragment.getInstance());
        assertTrue(detail instanceof OrderDetailFragment);
        assertEquals(cancelled, ((OrderDetailFragment) detail).mOrderNumber);
    }

    /**
     * Opens the detail directly through a SwitchFragmentEvent and waits until the state label has
     * text, which means the detail has loaded.
     */
    private View openDetail(MainActivity main, String number) {
        EventBus.getDefault().post(new com.telvitra.kongdoctor.events.ViewAction.SwitchFragmentEvent(
                com.telvitra.kongdoctor.fragments.FragmentId.EOrderDetailFragment, number));
        Fragment detail = shown(TabHomeFragment.getInstance());
        View view = detail.getView();
        waitFor("detail", () -> ((TextView) view.findViewById(R.id.state)).getText().length() > 0);
        return view;
    }

    /**
     * A state-3 order reads 已派单 and offers 取消订单. After the confirm dialog, the server has the
     * order in state 10.
     */
    @Test
    public void anOpenOrderIsCancelledAfterConfirming() throws Exception {
        String customer = newPhone();
        String number = orderInState(customer, 3);
        MainActivity main = launch(CustomerActivity.class);
        View detail = openDetail(main, number);
        assertEquals("已派单", ((TextView) detail.findViewById(R.id.state)).getText().toString());
        TextView action = detail.findViewById(R.id.action);
        assertEquals("取消订单", action.getText().toString());
        click(action);
        confirm();
        assertEquals(0, events.next(EOrder.EOrderActionResEvent.class).jsonResult.result);
        assertEquals(10, detail(number).state);
    }

    /**
     * The state-5 order shows a total of 80.00. Channel 0 is WeChat and channel 1 is Alipay, and
     * each reports that it is not installed.
     */
    @Test
    public void payingOffersTheChannelsAndTheSdkAnswersUnpaid() throws Exception {
        String customer = newPhone();
        String number = orderInState(customer, 5);
        MainActivity main = launch(CustomerActivity.class);
        View detail = openDetail(main, number);
        assertEquals("80.00", ((TextView) detail.findViewById(R.id.total)).getText().toString());
        TextView action = detail.findViewById(R.id.action);
        assertEquals("支付", action.getText().toString());

        click(action);
        choosePayChannel(main, 0);
        assertEquals("您尚未安装微信，请下载微信！", dialogMessage());
        click(action);
        choosePayChannel(main, 1);
        assertEquals("您尚未安装支付宝，请下载支付宝！", dialogMessage());

        // Installing a package under Alipay's package name gets past that check. The prepay then
        // succeeds, the SDK's answer is 支付失败!, and the order stays in state 5.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
        click(action);
        choosePayChannel(main, 1);
        assertEquals(0, events.next(EOrder.EPayRespEvent.class).jsonResult.result);
        waitFor("the SDK's answer", () -> "支付失败!".equals(dialogMessage()));
        assertEquals(5, detail(number).state);
    }

    /**
     * The pay channels are a DialogPlus list in the window's decor view. Idling before the click
     * lets its rows lay out, and idling after runs the click's handlers.
     */
    private void choosePayChannel(MainActivity main, int position) {
        ListView channels = main.getWindow().getDecorView().findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        idle();
        channels.performItemClick(channels.getChildAt(position), position, position);
        idle();
    }

    /**
     * A state-8 order offers 评价. An empty review is refused, and a written one moves the order to
     * state 9. The label then becomes 查看评价, which opens the same screen read-only.
     */
    @Test
    public void aFinishedOrderIsReviewedAndTheReviewShownAfterwards() throws Exception {
        String customer = newPhone();
        String number = orderInState(customer, 8);
        MainActivity main = launch(CustomerActivity.class);
        View detail = openDetail(main, number);
        TextView action = detail.findViewById(R.id.action);
        assertEquals("评价", action.getText().toString());
        click(action);
        Activity review = startNext(main);
        click(review.findViewById(R.id.btn_submit));
        assertEquals("评价内容不能为空！", dialogMessage());
        type(review.findViewById(R.id.et_review), "师傅很专业");
        click(review.findViewById(R.id.btn_submit));
        waitFor("review sent", review::isFinishing);
        assertEquals(9, detail(number).state);

        waitFor("reviewed", () -> "查看评价".equals(action.getText().toString()));
        click(action);
        Activity shown = startNext(main);
        assertFalse(shown.findViewById(R.id.btn_submit).isShown());
        EditText text = shown.findViewById(R.id.et_review);
        assertFalse(text.isEnabled());
        assertEquals("师傅很专业", text.getText().toString());
    }

    /**
     * A state-4 order, with the device placed at 31.21, 121.5. The detail shows the distance, and
     * a failed refresh keeps the page and shows the error. The call icon dials the worker's phone,
     * and the location row opens a route from that position.
     */
    @Test
    public void theWorkerCanBeCalledAndTheRouteOpens() throws Exception {
        String customer = newPhone();
        String number = orderInState(customer, 4);
        OrderItem order = detail(number);
        // The permission is granted and monitoring started before the simulated location arrives,
        // so the detail has a position to measure from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch(CustomerActivity.class);
        LocationUtil.getInstance(main).startMonitor();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.21);
        here.setLongitude(121.5);
        shadowOf((LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();

        View detail = openDetail(main, number);
        assertEquals("1.11公里", ((TextView) detail.findViewById(R.id.tv_location)).getText().toString());
        // A failed pull-refresh of the detail must show the server's error text in a dialog, not
        // leave the page.
        whileFailing("ORDER_DETAIL", () -> CustomerHomeTest.pull(detail.findViewById(R.id.scrollView)));
        awaitAnswers();
        assertEquals("a failed refresh says why and keeps the page", "404 Not Found", dialogMessage());
        click(detail.findViewById(R.id.iv_call_phone));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + order.worker_profile.phone, call.getDataString());

        click(detail.findViewById(R.id.layout_location));
        Fragment route = shown(TabHomeFragment.getInstance());
        assertTrue(route instanceof WebFragment);
        assertTrue(CustomerHomeTest.loadedUrl(route).startsWith("http://api.map.baidu.com/direction?origin=latlng:31.21,121.5"));
    }
}
