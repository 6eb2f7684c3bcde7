/*
 * Drives the worker app end to end through Robolectric against the server. Each test makes fresh
 * phone numbers with newPhone and seeds orders in a chosen state with orderInState. It then logs
 * in and launches through launchAs and moves through the fragments that TabHomeFragment or
 * TabMyFragment shows, by clicking or by posting SwitchFragmentEvent on EventBus. Server answers
 * arrive asynchronously, so every check on loaded data goes through waitFor. The one-argument
 * detail(number) reads the order back from the server, apart from the page that detail(main,
 * number) opens.
 */
package com.telvitra.kongdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitra.kongdoctor.fragments.DispatchedOrderFragment;
import com.telvitra.kongdoctor.fragments.FragmentId;
import com.telvitra.kongdoctor.fragments.HomeFragment;
import com.telvitra.kongdoctor.fragments.OrderDetailFragment;
import com.telvitra.kongdoctor.fragments.OrderListFragment;
import com.telvitra.kongdoctor.fragments.TabHomeFragment;
import com.telvitra.kongdoctor.fragments.TabMyFragment;
import com.telvitra.kongdoctor.fragments.WebFragment;
import com.telvitra.kongdoctor.fragments.worker.WorkerSalaryFragment;
import com.telvitra.kongdoctor.events.ViewAction;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.telvitra.kongdoctor.utils.SegmentControl;
import com.telvitra.kongdoctor.worker.WorkerActivity;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.greenrobot.event.EventBus;

/** The worker app (role 2), from its start. */
public class WorkerTest extends AppTestBase {

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when
     * root has no view with that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs the worker in and starts the worker app at its home. */
    private MainActivity launchAs(String worker) {
        asRole(AppConfig.WORKER_TYPE);
        login(worker);
        MainActivity main = launch(WorkerActivity.class);
        // begin_receiving stays empty until the worker summary has been shown, so callers read
        // home values as soon as this returns.
        waitFor("summary", () -> text(main.getWindow().getDecorView(), R.id.begin_receiving).length() > 0);
        return main;
    }

    /** Opens the order's detail once the screen before has its answers: any detail answer fills the page. */
    private View detail(MainActivity main, String number) {
        awaitAnswers();
        // Switching by event needs only the order number, with no list to click through.
        EventBus.getDefault().post(new ViewAction.SwitchFragmentEvent(FragmentId.EOrderDetailFragment, number));
        View view = shown(TabHomeFragment.getInstance()).getView();
        // The state label is empty until the detail answer has filled the page.
        waitFor("detail", () -> text(view, R.id.state).length() > 0);
        return view;
    }

    @Test
    public void theWorkerAppStartsAtItsLoginAndGoesHomeOnceLoggedIn() throws Exception {
        MainActivity main = launch(WorkerActivity.class);
        assertEquals(AppConfig.WORKER_TYPE, AppConfig.getRoleType());
        // Without a login the tab bar is hidden and the decor view shows the login page, whose
        // back button is hidden too.
        assertFalse(main.findViewById(R.id.bt_tab).isShown());
        View login = main.getWindow().getDecorView();
        assertFalse(login.findViewById(R.id.bt_back).isShown());
        String phone = newPhone();
        type(login.findViewById(R.id.et_phonenum), phone);
        click(login.findViewById(R.id.bt_getVerifyCode));
        // smsCode gives the code for this phone once the server has sent it. The code request is
        // asynchronous, hence the wait.
        waitFor("sms", () -> smsCode(phone) != null);
        type(login.findViewById(R.id.et_password), smsCode(phone));
        click(login.findViewById(R.id.cb_agree));
        click(login.findViewById(R.id.bt_login));
        // worker_layout can be missing until home is built, so it is checked for null before
        // isShown.
        waitFor("home", () -> main.findViewById(R.id.worker_layout) != null && main.findViewById(R.id.worker_layout).isShown());
        assertTrue(main.findViewById(R.id.bt_tab).isShown());
        assertFalse(main.findViewById(R.id.customer_layout).isShown());
        assertEquals("我的维修单", text(main.getWindow().getDecorView(), R.id.tv_myorder));

        // Closing the app while the code's countdown still runs: a tick posts a label update
        // within each second, and none may run once the login page is gone.
        Thread.sleep(2000);
        // Registers the base's events subscriber again once the activities are gone, as the last
        // test does after its own destroyActivities.
        destroyActivities();
        EventBus.getDefault().register(events);
    }

    @Test
    public void homeStartsAndStopsTakingOrders() throws Exception {
        String worker = newPhone();
        MainActivity main = launchAs(worker);
        View home = main.getWindow().getDecorView();
        // A new worker has no balance, shown with one decimal, and is off duty.
        assertEquals("0.0", text(home, R.id.tv_curMoney_amount));
        assertEquals("未接单", text(home, R.id.begin_receiving));
        Button receive = main.findViewById(R.id.bt_begin_receive);
        // performClick runs the listener without giving the looper a turn, so the button is caught
        // disabled while the start request is pending.
        receive.performClick();
        assertFalse(receive.isEnabled());
        waitFor("on duty", () -> receive.isEnabled() && "停止接单".equals(receive.getText().toString()));
        assertEquals("接单中", text(home, R.id.begin_receiving));

        click(receive);
        // Cancelling the stop dialog, as the back key would, must leave the worker on duty with
        // the button enabled again.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue("the back key leaves the stop dialog", receive.isEnabled());
        click(receive);
        assertEquals("确定停止接单？", dialogMessage());
        confirm();
        waitFor("off duty", () -> receive.isEnabled() && "开始接单".equals(receive.getText().toString()));
        assertEquals("未接单", text(home, R.id.begin_receiving));

        // Logging out through the server, outside the app, invalidates the app's token, so the
        // next start request fails. The app must then show the failure and give the button back.
        post("/o/userlogout/", "phone=" + worker + "&role_type=2&access_token="
                + LoginManager.getInstance().getLoginInfo().access_token);
        click(receive);
        waitFor("failure", () -> "开始接单请求失败！".equals(dialogMessage()));
        assertTrue(receive.isEnabled());
    }

    @Test
    public void countsOpenTheUnconfirmedListAndTheRepairingOrder() throws Exception {
        String worker = newPhone();
        String customer = newPhone();
        // This worker has two orders in state 3 and one in state 4, so the unconfirmed count shows
        // (2) and the repairing count (1).
        String first = orderInState(customer, worker, 3);
        String second = orderInState(customer, worker, 3);
        String working = orderInState(customer, worker, 4);
        MainActivity main = launchAs(worker);
        View home = main.getWindow().getDecorView();
        waitFor("counts", () -> "(2)".equals(text(home, R.id.unconfirm_order_num)));
        assertEquals("(1)", text(home, R.id.repairing_order_num));

        // With one repairing order, its button opens that order's detail directly, and back
        // returns to the home.
        click(main.findViewById(R.id.repairing_order));
        Fragment detail = shown(TabHomeFragment.getInstance());
        assertEquals(working, ((OrderDetailFragment) detail).mOrderNumber);
        main.onBackPressed();
        idle();

        click(main.findViewById(R.id.unconfirm_order));
        Fragment page = shown(TabHomeFragment.getInstance());
        assertTrue(page instanceof DispatchedOrderFragment);
        ListView list = page.getView().findViewById(R.id.lv_myorderlist);
        // The list has three rows for two orders. Position 0 is a leading row, so position 2 below
        // is the second order and position 1 would be the first.
        waitFor("list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        CustomerHomeTest.pull(list);
        // After a pull to refresh the count is still 3, so refreshing replaces the rows rather
        // than adding more.
        waitFor("refreshed", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 2, 1);
        assertEquals(second, ((OrderDetailFragment) shown(TabHomeFragment.getInstance())).mOrderNumber);
    }

    /** Picks an item through the two pickers: category, then item, each answering its caller. */
    private void addItem(MainActivity main, View detail, String category, int item) {
        click(detail.findViewById(R.id.btn_add_diagnosis));
        // The request intent is kept before startNext, because receiveResult finds the waiting
        // request by that intent.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity categories = startNext(main);
        ListView list = categories.findViewById(R.id.select_listview);
        int row = 0;
        // Rows are matched on their first text. Nothing bounds row, so the category must be in the
        // list.
        while (!texts(list.getAdapter().getView(row, null, list)).get(0).equals(category)) {
            row++;
        }
        list.performItemClick(null, row, row);
        Intent itemRequest = shadowOf(categories).peekNextStartedActivityForResult().intent;
        Activity items = startNext(categories);
        ListView itemList = items.findViewById(R.id.select_listview);
        itemList.performItemClick(null, item, item);
        // Results are passed by hand from the innermost screen out: items answers categories,
        // which must then finish, and categories answers main.
        shadowOf(categories).receiveResult(itemRequest, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
        idle();
        assertTrue(categories.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        idle();
    }

    @Test
    public void anOrderIsAcceptedPricedWithItemsAndStarted() throws Exception {
        String worker = newPhone();
        String number = orderInState(newPhone(), worker, 3);
        MainActivity main = launchAs(worker);
        View view = detail(main, number);
        assertEquals("待接单", text(view, R.id.state));
        assertTrue(view.findViewById(R.id.accept_action).isShown());
        click(view.findViewById(R.id.accept_order));
        Button action = view.findViewById(R.id.action);
        waitFor("accepted", () -> action.isShown() && "开始施工".equals(action.getText().toString()));

        click(action);
        assertEquals("请添加服务项目！", dialogMessage());
        addItem(main, view, "清洗保养", 1);
        addItem(main, view, "材料", 0);
        // Rows keep the order items were added. 清洗保养 item 1 plus 材料 item 0 make 295.5; deleting
        // row 0 leaves 60.00, so the first item cost 235.50.
        assertEquals("295.5元", text(view, R.id.total));
        ViewGroupRows rows = new ViewGroupRows(view);
        click(rows.delete(0));
        assertEquals("60.00", text(view, R.id.total));
        addItem(main, view, "服务费", 0);
        // The rows now hold the 60.00 material and the new service fee. Removing row 0 leaves
        // 30.00, so the service fee costs 30.00 and the older row was the one deleted.
        click(rows.delete(0));
        assertEquals("the row's own item goes", "30.00", text(view, R.id.total));
        addItem(main, view, "材料", 0);
        // The page is refreshed before the next deletions, and the two rows then present, 30.00
        // and 60.00, must still delete down to 0.00.
        CustomerHomeTest.pull(view.findViewById(R.id.scrollView));
        awaitAnswers();
        click(rows.delete(0));
        click(rows.delete(0));
        assertEquals("0.00", text(view, R.id.total));
        addItem(main, view, "服务费", 0);
        click(action);
        // Starting with only the 30.00 service fee left must move the server's order to state 5
        // with that total.
        waitFor("started", () -> detail(number).state == 5);
        assertEquals(30.0f, detail(number).total_fee, 0.001);
    }

    /** The delete buttons of the item rows on the detail page. */
    private static class ViewGroupRows {
        private final android.view.ViewGroup rows;

        ViewGroupRows(View detail) {
            // Item rows are children of stub_diagnosis in the order shown, so indexes shift after
            // each delete; deleting row 0 twice clears two rows.
            rows = detail.findViewById(R.id.stub_diagnosis);
        }

        View delete(int row) {
            return rows.getChildAt(row).findViewById(R.id.delete);
        }
    }

    @Test
    public void anIgnoredOrderLeavesTheWorker() throws Exception {
        String worker = newPhone();
        String number = orderInState(newPhone(), worker, 3);
        MainActivity main = launchAs(worker);
        View view = detail(main, number);
        // Ignoring asks for confirmation and then returns to the home fragment.
        click(view.findViewById(R.id.ignore_order));
        assertEquals("确认不接此单？", dialogMessage());
        confirm();
        assertTrue(shown(TabHomeFragment.getInstance()) instanceof HomeFragment);
        // Once the order is turned down, the server stops giving it to this worker, so
        // detail(number) becomes null.
        waitFor("back to dispatch", () -> detail(number) == null);
    }

    @Test
    public void aPaidOrderIsFinishedAndItsReviewShown() throws Exception {
        String worker = newPhone();
        String paid = orderInState(newPhone(), worker, 6);
        String reviewed = orderInState(newPhone(), worker, 9);
        MainActivity main = launchAs(worker);
        View view = detail(main, paid);
        Button action = view.findViewById(R.id.action);
        // A state-6 order offers finishing the work, and once finished its state label reads 工作完成.
        assertEquals("完成施工", action.getText().toString());
        click(action);
        waitFor("finished", () -> "工作完成".equals(text(view, R.id.state)));
        main.onBackPressed();
        idle();

        // A state-9 order's action opens its review read-only: the text is filled in and the
        // submit button is hidden.
        View done = detail(main, reviewed);
        Button show = done.findViewById(R.id.action);
        assertEquals("查看评价", show.getText().toString());
        click(show);
        Activity review = startNext(main);
        assertEquals("上门及时", ((EditText) review.findViewById(R.id.et_review)).getText().toString());
        assertFalse(review.findViewById(R.id.btn_submit).isShown());
    }

    @Test
    public void myMoneyShowsBalanceTotalWithdrawnAndTheEarnedOrders() throws Exception {
        String worker = newPhone();
        // Only the state-8 order has earned anything. Balance and total both show its 80.0 with
        // nothing withdrawn, and the state-4 order stays out of the list.
        String earned = orderInState(newPhone(), worker, 8);
        orderInState(newPhone(), worker, 4);
        MainActivity main = launchAs(worker);
        click(main.findViewById(R.id.bt_mymoney));
        Fragment page = shown(TabHomeFragment.getInstance());
        assertTrue(page instanceof WorkerSalaryFragment);
        View view = page.getView();
        waitFor("revenue", () -> "80.0".equals(text(view, R.id.tv_curMoney_amount)));
        assertEquals("80.0", text(view, R.id.tv_curMoney_total_amount));
        assertEquals("0.0", text(view, R.id.tv_curMoney_withdraw_amount));
        // The list is read as soon as the amounts show, without a wait of its own.
        ListView orders = view.findViewById(R.id.orders_list);
        assertEquals(1, orders.getAdapter().getCount());
        orders.performItemClick(null, 0, 0);
        assertEquals(earned, ((OrderDetailFragment) shown(TabHomeFragment.getInstance())).mOrderNumber);
    }

    @Test
    public void myRepairListSplitsOpenAndClosedOrders() throws Exception {
        String worker = newPhone();
        orderInState(newPhone(), worker, 4);
        String closed = orderInState(newPhone(), worker, 8);
        MainActivity main = launchAs(worker);
        click(main.findViewById(R.id.bt_myorder));
        Fragment page = shown(TabHomeFragment.getInstance());
        assertTrue(page instanceof OrderListFragment);
        assertEquals("我的维修单", text(page.getView(), R.id.tv_title));
        ListView list = page.getView().findViewById(R.id.lv_myorderlist);
        waitFor("orders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The second segment lists the closed order. In its row's texts, index 1 is the state
        // label and index 2 the number.
        click(((SegmentControl) page.getView().findViewById(R.id.segment_control)).getChildAt(1));
        List<String> row = texts(list.getAdapter().getView(1, null, list));
        assertEquals(closed, row.get(2));
        assertEquals("工作完成", row.get(1));
    }

    @Test
    public void aPushShowsTheDialogWhoseViewOpensTheOrder() throws Exception {
        String worker = newPhone();
        String number = orderInState(newPhone(), worker, 3);
        MainActivity main = launchAs(worker);
        // The broadcast carries the push action and a JSON body whose extra.number names the
        // order. Its text becomes the dialog's message, and the positive button opens that order.
        main.sendBroadcast(new Intent(PushAgent.ACTION_RECEIVE).putExtra(PushAgent.EXTRA_BODY,
                "{\"title\":\"新订单\",\"text\":\"您有新的订单\",\"builder_id\":1,\"extra\":{\"number\":\"" + number + "\"}}"));
        idle();
        assertEquals("您有新的订单", dialogMessage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("查看", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm();
        assertEquals(number, ((OrderDetailFragment) shown(TabHomeFragment.getInstance())).mOrderNumber);
    }

    @Test
    public void theStudyLinkOpensAndClosingTheAppGoesOffDuty() throws Exception {
        String worker = newPhone();
        MainActivity main = launchAs(worker);
        // The worker is put on duty first, so that going off duty when the app closes can be seen.
        onDuty(true);
        click(main.findViewById(R.id.mypage));
        View page = shown(TabMyFragment.getInstance()).getView();
        click(page.findViewById(R.id.tv_study));
        Fragment study = shown(TabMyFragment.getInstance());
        assertTrue(study instanceof WebFragment);
        // The study link loads the server's /n/page/workerknown/ page into a WebFragment.
        assertEquals(SERVER.url() + "/n/page/workerknown/", CustomerHomeTest.loadedUrl(study));

        // The token is read before the activities are destroyed so the server can still be asked
        // afterwards, and its summary must come to show is_on_work false.
        String token = LoginManager.getInstance().getLoginInfo().access_token;
        destroyActivities();
        waitFor("off duty", () -> post("/o/summary/worker/", "phone=" + worker + "&role_type=2&access_token=" + token)
                .contains("\"is_on_work\":false"));
        EventBus.getDefault().register(events);
    }
}
