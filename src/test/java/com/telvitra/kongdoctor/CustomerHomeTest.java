/*
 * Exercises the customer home tab and the login page: the activity carousel and open-order badge,
 * pull-to-refresh with a success and a forced failure, and the buttons that open server pages in a
 * WebFragment. It also covers the phone-and-code login, which continues into the booking the user
 * had tapped. pull and loadedUrl are shared with CustomerOrderTest, which uses them on its own
 * lists and pages.
 */
package com.telvitra.kongdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvitra.kongdoctor.customer.CustomerActivity;
import com.telvitra.kongdoctor.events.Home;
import com.telvitra.kongdoctor.fragments.HomeFragment;
import com.telvitra.kongdoctor.fragments.LoginFragment;
import com.telvitra.kongdoctor.fragments.TabHomeFragment;
import com.telvitra.kongdoctor.fragments.WebFragment;
import com.telvitra.kongdoctor.fragments.customer.SubmitOrderFragment;
import com.telvitra.kongdoctor.presenter.LoginManager;

import org.junit.Test;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

/** Home and login, from the customer app's start. */
public class CustomerHomeTest extends AppTestBase {

    /**
     * Fakes a pull-down on one pointer: down at y 10, moves to 150 and then 400, then up, with
     * events 50 ms apart, for a 390 px drag. The events go straight to view, so callers pass the
     * container that handles the refresh.
     */
    static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /**
     * The URL last loaded by the webview inside the given page, as recorded by its Robolectric
     * shadow.
     */
    static String loadedUrl(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * One submitted order makes the badge read 1, and the carousel must show two activities.
     */
    @Test
    public void homeShowsTheActivitiesAndTheOpenOrderBadgeAndRefreshesOnPull() throws Exception {
        login(newPhone());
        submit();
        MainActivity main = launch(CustomerActivity.class);
        AutoScrollViewPager carousel = main.findViewById(R.id.activity_viewpager);
        waitFor("activities", () -> carousel.getAdapter() != null && carousel.getAdapter().getCount() == 2);
        TextView badge = main.findViewById(R.id.tab_ordercount);
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // Takes the activity response from the launch, so the next read belongs to the pull.
        events.next(Home.GetActivityListResEvent.class);
        View scroll = main.findViewById(R.id.xscroll_view);
        pull(scroll);
        assertEquals(0, events.next(Home.GetActivityListResEvent.class).jsonResult.result);
        // While the list endpoint fails, the pull's answer carries result 1, and the refresh
        // header must still close afterwards.
        whileFailing("ACTIVITY_LIST", () -> {
            pull(scroll);
            assertEquals(1, events.next(Home.GetActivityListResEvent.class).jsonResult.result);
        });
        assertFalse("the refresh header goes", ((ViewGroup) ((ViewGroup) scroll).getChildAt(0)).getChildAt(0).isShown());

        // Idling first lets the carousel lay out its pages before its first child is clicked.
        idle();
        carousel.getChildAt(0).findViewById(R.id.activity_draweeView).performClick();
        Fragment page = shown(TabHomeFragment.getInstance());
        assertTrue(page instanceof WebFragment);
        assertTrue(loadedUrl(page).startsWith(SERVER.url() + "/n/page/"));
    }

    /**
     * The three arrays are parallel: each button must load its path from the server under its
     * title, and the page's back button must return to HomeFragment.
     */
    @Test
    public void rankKnowledgeAndHotOpenTheirPagesAndBackReturnsHome() {
        MainActivity main = launch(CustomerActivity.class);
        int[] buttons = {R.id.bt_rank, R.id.bt_news, R.id.bt_hots};
        String[] paths = {"/n/page/ranking/", "/n/page/customerknown/", "/n/page/hot/"};
        String[] titles = {"排行榜", "空调小常识", "今日热门"};
        for (int i = 0; i < buttons.length; i++) {
            click(main.findViewById(buttons[i]));
            Fragment page = shown(TabHomeFragment.getInstance());
            assertEquals(SERVER.url() + paths[i], loadedUrl(page));
            assertEquals(titles[i], ((TextView) page.getView().findViewById(R.id.tv_title)).getText().toString());
            click(page.getView().findViewById(R.id.bt_back));
            assertTrue(shown(TabHomeFragment.getInstance()) instanceof HomeFragment);
        }
    }

    @Test
    public void loginChecksThePhoneCountsDownAndMovesOnToTheBooking() throws Exception {
        MainActivity main = launch(CustomerActivity.class);
        click(main.findViewById(R.id.bt_appoint2));
        Fragment login = shown(TabHomeFragment.getInstance());
        assertTrue(login instanceof LoginFragment);
        View view = login.getView();
        Button getCode = view.findViewById(R.id.bt_getVerifyCode);
        EditText phone = view.findViewById(R.id.et_phonenum);

        // An empty phone gives 请输入手机号！, and the ten digits 2380000999 give 手机号码不正确！.
        click(getCode);
        assertEquals("请输入手机号！", dialogMessage());
        type(phone, "2380000999");
        click(getCode);
        assertEquals("手机号码不正确！", dialogMessage());

        // A valid number disables the code button. After 1.1 s of real sleep the label must read
        // 获取验证码(59).
        String number = newPhone();
        type(phone, number);
        click(getCode);
        assertFalse(getCode.isEnabled());
        waitFor("sms", () -> smsCode(number) != null);
        Thread.sleep(1100);
        waitFor("countdown", () -> getCode.getText().toString().equals("获取验证码(59)"));

        // Login stays disabled until the terms checkbox is ticked.
        Button loginButton = view.findViewById(R.id.bt_login);
        assertFalse(loginButton.isEnabled());
        click(view.findViewById(R.id.cb_agree));
        assertTrue(loginButton.isEnabled());

        EditText code = view.findViewById(R.id.et_password);
        type(code, smsCode(number));
        click(loginButton);
        waitFor("login", () -> LoginManager.getInstance().isLogin());
        // A successful login moves on to the booking form for the button tapped first,
        // bt_appoint2.
        waitFor("booking", () -> shown(TabHomeFragment.getInstance()) instanceof SubmitOrderFragment);

        // The form is the one for the move tapped before the login, and so is the order.
        View form = shown(TabHomeFragment.getInstance()).getView();
        assertTrue(form.findViewById(R.id.to_addr_layout).isShown());
        pick(main, form.findViewById(R.id.kongtiao_brand_layout), 0);
        pick(main, form.findViewById(R.id.kongtiao_model_layout), 0);
        type(form.findViewById(R.id.ed_to_addr), "上海市长宁路2号");
        click(form.findViewById(R.id.bt_submitOrder));
        waitFor("success", () -> "预约成功！".equals(dialogMessage()));
        assertEquals(2, latestOrder().service_type);
    }

    @Test
    public void aWrongCodeShowsTheLoginFailureAndTheTermsOpen() {
        MainActivity main = launch(CustomerActivity.class);
        click(main.findViewById(R.id.bt_appoint1));
        View view = shown(TabHomeFragment.getInstance()).getView();
        String number = newPhone();
        type(view.findViewById(R.id.et_phonenum), number);
        click(view.findViewById(R.id.bt_getVerifyCode));
        waitFor("sms", () -> smsCode(number) != null);
        EditText code = view.findViewById(R.id.et_password);
        // Same wrong-code choice as in BackEndTest: 222222 if the texted code is 111111, otherwise
        // 111111.
        type(code, smsCode(number).equals("111111") ? "222222" : "111111");
        click(view.findViewById(R.id.cb_agree));
        click(view.findViewById(R.id.bt_login));
        // The refusal shows as the dialog message 验证码错误, and the user stays logged out.
        waitFor("failure", () -> "验证码错误".equals(dialogMessage()));
        assertFalse(LoginManager.getInstance().isLogin());

        // The terms link opens /n/page/privacy/1/ in the home tab.
        click(view.findViewById(R.id.tv_link));
        assertEquals(SERVER.url() + "/n/page/privacy/1/", loadedUrl(shown(TabHomeFragment.getInstance())));
    }
}
