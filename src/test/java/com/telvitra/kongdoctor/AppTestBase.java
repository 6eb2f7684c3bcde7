package com.telvitra.kongdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.network.KongDoctorApi;
import com.telvitra.kongdoctor.presenter.LoginManager;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
        EventBus.getDefault().unregister(events);
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            Activity activity = mControllers.get(i).get();
            if (activity != null && !activity.isDestroyed()) {
                mControllers.get(i).pause().stop().destroy();
            }
        }
        idle();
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

    /** A plain POST to the back end, as another party (the payment provider) makes it. */
    protected static String post(String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER.url() + path).openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The payment provider reports the order paid. */
    protected static String providerPays(String number, String fee) throws IOException {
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
