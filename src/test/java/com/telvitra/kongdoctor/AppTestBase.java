package com.telvitra.kongdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lidroid.xutils.HttpUtils;
import com.telvitra.kongdoctor.bean.LoginInfo;
import com.telvitra.kongdoctor.bean.OrderItem;
import com.telvitra.kongdoctor.events.EOrder;
import com.telvitra.kongdoctor.events.Home;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.events.Review;
import com.telvitra.kongdoctor.network.KongDoctorApi;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.telvitra.kongdoctor.presenter.OrderPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/**
 * Runs the app under Robolectric against the back-end stand-in on loopback, one server for the
 * whole run; each test uses its own phone numbers. Activities a test starts are destroyed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final BackendServer SERVER = startServer();
    private static int sPhone = 1000;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    protected final Events events = new Events();

    /** Records every event the app posts on its bus. */
    public static class Events {
        private final List<Object> mSeen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(Object event) {
            mSeen.add(event);
        }

        /** Waits for the next event of this type and takes it. */
        public <T> T next(Class<T> type) {
            waitFor(type.getSimpleName(), () -> mSeen.stream().anyMatch(type::isInstance));
            Object event = mSeen.stream().filter(type::isInstance).findFirst().get();
            mSeen.remove(event);
            return type.cast(event);
        }
    }

    private static BackendServer startServer() {
        try {
            BackendServer server = BackendServer.start(0);
            System.setProperty("kongdoctor.server_url", server.url());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone number no other test has used. */
    protected static String newPhone() {
        return "1380000" + (++sPhone);
    }

    @Before
    public void resetProcessState() {
        AppConfig.setRoleType(AppConfig.CUSTOMER_TYPE);
        AppConfig.profileInfo = null;
        AppConfig.configCheckResult = null;
        LoginManager.getInstance().initLoginManger(RuntimeEnvironment.getApplication());
        LoginManager.getInstance().setLoginInfo(null);
        EventBus.getDefault().register(events);
    }

    @After
    public void destroyActivities() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            Activity activity = mControllers.get(i).get();
            if (activity != null && !activity.isDestroyed()) {
                mControllers.get(i).pause().stop().destroy();
            }
        }
        // A worker's MainActivity goes off duty as it closes: its answer comes back here rather
        // than in the next test.
        awaitAnswers();
        EventBus.getDefault().unregister(events);
    }

    /** Lets every request the app has in flight come back and be handled. */
    protected static void awaitAnswers() {
        ThreadPoolExecutor requests;
        try {
            Field executor = HttpUtils.class.getDeclaredField("EXECUTOR");
            executor.setAccessible(true);
            requests = (ThreadPoolExecutor) executor.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BooleanSupplier quiet = () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
        waitFor("the answers in flight", () -> {
            boolean before = quiet.getAsBoolean();
            idle();
            return before && quiet.getAsBoolean();
        });
    }

    /** Builds an activity that the test drives through its lifecycle and that is destroyed after. */
    protected <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        mControllers.add(controller);
        return controller;
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = build(cls, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the app from its launcher, past the splash (and the intro), up to MainActivity. */
    protected MainActivity launch(Class<? extends Activity> launcher) {
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstIn", false).commit();
        Activity splash = start(launcher, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        MainActivity main = (MainActivity) startNext(splash);
        waitFor("the catalogue", () -> AppConfig.configCheckResult != null);
        return main;
    }

    /** The page a tab shows now. */
    protected static Fragment shown(Fragment tab) {
        idle();
        return tab.getChildFragmentManager().findFragmentById(R.id.id_tab_content);
    }

    /** Starts the activity that the given one asked for last. */
    protected Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a picker from the form, taps its row and hands the answer back, as the picker app does. */
    protected Activity pick(MainActivity main, View opener, int row) {
        click(opener);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity picker = startNext(main);
        ListView list = picker.findViewById(R.id.select_listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return picker;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, as HTTP answers come back. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void click(View view) {
        assertTrue("not clickable: " + view, view.isEnabled() && view.getVisibility() == View.VISIBLE);
        view.performClick();
        idle();
    }

    /** Types into a field as a person does: it takes the focus, then the text. */
    protected static void type(EditText field, String text) {
        field.requestFocus();
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        field.setText(text);
    }

    /** The code the server texted to this phone last. */
    protected static String smsCode(String phone) {
        String code = null;
        for (String sms : SERVER.smsOutbox()) {
            if (sms.contains(phone)) {
                code = sms.substring(sms.length() - 6);
            }
        }
        return code;
    }

    /** Acts as the app of this role: its role and the login stored for it. */
    protected static void asRole(int role) {
        AppConfig.setRoleType(role);
        LoginManager.getInstance().initLoginManger(RuntimeEnvironment.getApplication());
    }

    /** Logs in through the app's own requests, as the login screen does. */
    protected void login(String phone) {
        KongDoctorApi.getInstance();
        EventBus.getDefault().post(new Login.GetVerifyCodeReqEvent(phone));
        assertEquals(0, events.next(Login.GetPhoneCodeResEvent.class).jsonResult.result);
        EventBus.getDefault().post(new Login.DoLoginEvent(phone, smsCode(phone)));
        assertEquals(0, events.next(Login.LoginStateEvent.class).jsonResult.result);
        assertTrue(LoginManager.getInstance().isLogin());
    }

    protected final OrderPresenter orders = new OrderPresenter();

    /** The order as the server holds it, asked directly with the app's login. */
    protected OrderItem detail(String number) {
        String who = AppConfig.isCustomMode() ? "customer" : "worker";
        LoginInfo login = LoginManager.getInstance().getLoginInfo();
        String answer = post("/o/order/" + who + "/detail/", "number=" + number + "&phone=" + login.phone
                + "&access_token=" + login.access_token + "&role_type=" + AppConfig.getRoleType());
        return new Gson().fromJson(new Gson().fromJson(answer, JsonObject.class).get("data"), OrderItem.class);
    }

    protected EOrder.EOrderActionResEvent act(String number, int action, String payload) {
        EventBus.getDefault().post(new EOrder.EOrderActionReqEvent(number, action, payload));
        return events.next(EOrder.EOrderActionResEvent.class);
    }

    /** Submits a repair order as the logged-in customer and returns its number. */
    protected String submit() {
        orders.submitOrder(4, "格力", "B01", "挂机 1匹", "M01", "上海路1号", "", "漏水", "I02", 31.2, 121.5);
        assertEquals(0, events.next(EOrder.EStateEvent.class).jsonResult.result);
        return latestOrder().number;
    }

    /** The logged-in customer's newest order, through the app's own order list request. */
    protected OrderItem latestOrder() {
        EventBus.getDefault().post(new EOrder.EOrderList());
        return events.next(EOrder.EOrderListRespEvent.class).orders.get(0);
    }

    protected void onDuty(boolean on) {
        EventBus.getDefault().post(new Home.WorkerStateChangeReqEvent(on ? 1 : 0));
        assertEquals(0, events.next(Home.WorkerStateChangeResEvent.class).jsonResult.result);
    }

    protected String orderInState(String customer, int state) {
        return orderInState(customer, newPhone(), state);
    }

    /**
     * An order of this customer brought to the state through the server by the worker, who is
     * off duty again at the end; the customer is logged in afterwards.
     */
    protected String orderInState(String customer, String worker, int state) {
        asRole(AppConfig.WORKER_TYPE);
        login(worker);
        onDuty(true);
        asRole(AppConfig.CUSTOMER_TYPE);
        login(customer);
        String number = submit();
        asRole(AppConfig.WORKER_TYPE);
        if (state >= 4) {
            act(number, 4, null);
        }
        if (state >= 5) {
            act(number, 6, "[{\"code\":\"D11\",\"title\":\"小保养\",\"fee\":80.0,\"desc\":\"滤网清洗\"}]");
        }
        if (state >= 6) {
            providerPays(number, "80.0");
        }
        if (state >= 8) {
            act(number, 9, null);
        }
        onDuty(false);
        asRole(AppConfig.CUSTOMER_TYPE);
        if (state >= 9) {
            EventBus.getDefault().post(new Review.ESubmitReview(number, 4, "上门及时"));
            events.next(Review.ESubReviewResp.class);
        }
        return number;
    }

    /** A plain POST to the back end, as another party (the payment provider) makes it. */
    protected static String post(String path, String form) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER.url() + path).openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the step while one of the app's server calls (a ServerConstants field) fails on the network. */
    protected static void whileFailing(String call, Runnable step) {
        try {
            Field field = ServerConstants.class.getField(call);
            Object url = field.get(null);
            field.set(null, SERVER.url() + "/media/none");
            try {
                step.run();
            } finally {
                field.set(null, url);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payment provider reports the order paid. */
    protected static String providerPays(String number, String fee) {
        return post("/pay/notify/", "out_trade_no=" + number + "&total_fee=" + fee + "&sign="
                + BackendServer.notifySign(number, fee));
    }

    /** The message of the dialog shown last, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The texts of the visible views under root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
