/*
 * Drives the customer app's screens under Robolectric. A test launches CustomerActivity, taps
 * views, and reads what the tabs show or what the shadows record: loaded WebView URLs, started
 * intents, dialogs and notifications. Pages open inside tab containers, so each check finds the
 * page in front through shown(...) on a tab's instance. onBackPressed pops those pages before it
 * finishes the activity. Profile checks compare the screen with a direct server query, so the UI
 * and the saved data are verified apart from each other.
 */
package com.telvitra.kongdoctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telvitra.kongdoctor.bean.ProfileInfo;
import com.telvitra.kongdoctor.customer.CustomerActivity;
import com.telvitra.kongdoctor.events.Login;
import com.telvitra.kongdoctor.fragments.AppSettingFragment;
import com.telvitra.kongdoctor.fragments.LoginFragment;
import com.telvitra.kongdoctor.fragments.MypageFragment;
import com.telvitra.kongdoctor.fragments.OrderDetailFragment;
import com.telvitra.kongdoctor.fragments.OrderListFragment;
import com.telvitra.kongdoctor.fragments.TabDiscoveryFragment;
import com.telvitra.kongdoctor.fragments.TabHomeFragment;
import com.telvitra.kongdoctor.fragments.TabMyFragment;
import com.telvitra.kongdoctor.fragments.UserProfileFragment;
import com.telvitra.kongdoctor.presenter.LoginManager;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import de.greenrobot.event.EventBus;

/** Discovery, my page, profile, settings, push and the back key. */
public class CustomerAccountTest extends AppTestBase {

    /**
     * Switches to the my tab and returns the page currently shown in its container.
     */
    private Fragment myTab(MainActivity main) {
        click(main.findViewById(R.id.mypage));
        return shown(TabMyFragment.getInstance());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the names on the server through the app's own update event and waits for the answer, so
     * a screen launched afterwards can load them.
     */
    private void setProfile(String first, String last) {
        ProfileInfo info = new ProfileInfo();
        info.first_name = first;
        info.last_name = last;
        EventBus.getDefault().post(new Login.ProfileUpdateReqEvent(info, false));
        events.next(Login.ProfileUpdateResEvent.class);
    }

    /**
     * The news list loads from /n/news/list/all/1/ on the server when the tab is first shown, and
     * the refresh button reloads that WebView exactly once.
     */
    @Test
    public void discoveryShowsTheNewsListAndRefreshReloadsIt() {
        MainActivity main = launch(CustomerActivity.class);
        click(main.findViewById(R.id.discovery));
        View page = shown(TabDiscoveryFragment.getInstance()).getView();
        WebView web = page.findViewById(R.id.webview);
        assertEquals(SERVER.url() + "/n/news/list/all/1/", shadowOf(web).getLastLoadedUrl());
        click(page.findViewById(R.id.refresh));
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    /**
     * The names are set before launch and reach the screen asynchronously, hence waitFor.
     * Afterwards AppConfig.profileInfo holds the same first name.
     */
    @Test
    public void myTabShowsTheProfileAndOpensItsLinks() {
        String phone = newPhone();
        login(phone);
        setProfile("李", "雷");
        MainActivity main = launch(CustomerActivity.class);
        View page = myTab(main).getView();
        waitFor("the server's profile", () -> text(page, R.id.tv_username).equals("李雷"));
        assertEquals(phone, text(page, R.id.tv_phone));
        assertEquals("李", AppConfig.profileInfo.first_name);
        assertFalse(page.findViewById(R.id.tv_study).isShown());

        // links and pages are parallel arrays. Each link must open the page at the same index, and
        // back must return to MypageFragment before the next link is tried.
        int[] links = {R.id.tv_myorder, R.id.tv_myprofile, R.id.tv_setting};
        Class<?>[] pages = {OrderListFragment.class, UserProfileFragment.class, AppSettingFragment.class};
        for (int i = 0; i < links.length; i++) {
            click(shown(TabMyFragment.getInstance()).getView().findViewById(links[i]));
            assertTrue(pages[i].isInstance(shown(TabMyFragment.getInstance())));
            main.onBackPressed();
            assertTrue(shown(TabMyFragment.getInstance()) instanceof MypageFragment);
        }
    }

    /**
     * Edits the first name through its text dialog, the gender through its list dialog, and the
     * avatar through the gallery and crop round trip. Each change is checked both on the server
     * and on the screen.
     */
    @Test
    public void theProfileSavesNamesGenderAndTheCroppedAvatar() throws Exception {
        String phone = newPhone();
        login(phone);
        MainActivity main = launch(CustomerActivity.class);
        click(myTab(main).getView().findViewById(R.id.tv_myprofile));
        View page = shown(TabMyFragment.getInstance()).getView();

        click(page.findViewById(R.id.layout_firstname));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("张");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the update reach the server before the server is queried directly.
        awaitAnswers();
        assertEquals("张", serverProfile().first_name);
        assertEquals("张", text(page, R.id.tv_firstname));
        click(page.findViewById(R.id.layout_gender));
        // Item 1 of the gender list shows 女 and saves as gender 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        awaitAnswers();
        assertEquals(1, serverProfile().gender);
        assertEquals("女", text(page, R.id.tv_gender));

        // The picked picture sits in the app cache, so its path can be matched against the crop
        // request.
        File picked = new File(main.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        click(page.findViewById(R.id.layout_usericon));
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Returning the gallery pick must start a crop of that same file.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(picked.getPath(), crop.getData().getPath());
        // The crop output goes where EXTRA_OUTPUT says. The test plays the crop by writing five
        // bytes there itself.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        byte[] image = {(byte) 0xff, (byte) 0xd8, 9, 8, 7};
        try {
            cropped.getParentFile().mkdirs();
            Files.write(cropped.toPath(), image);
            // The crop wrote its file and, as crops often do, returns no intent.
            shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
            // The upload runs after the crop result, so the server's avatar field is polled until
            // it is no longer empty.
            waitFor("avatar", () -> !serverProfile().avatar.isEmpty());
        } finally {
            // The output file is deleted whether or not the upload arrived; the server copy is
            // fetched by URL below.
            cropped.delete();
        }
        try (InputStream in = new URL(serverProfile().avatar).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    /**
     * Asks the server directly with the logged-in phone and token as role_type 1, and decodes only
     * the data member of the answer into a ProfileInfo. The checks therefore see saved values, not
     * what the app holds in memory.
     */
    private ProfileInfo serverProfile() {
        String answer = post("/o/profile/get/", "phone=" + LoginManager.getInstance().getLoginInfo().phone
                + "&access_token=" + LoginManager.getInstance().getLoginInfo().access_token + "&role_type=1");
        return new Gson().fromJson(new Gson().fromJson(answer, com.google.gson.JsonObject.class).get("data"),
                ProfileInfo.class);
    }

    /**
     * The version label reads V0.0.1. Logging out swaps the my tab to the login page with no back
     * button, and back then leaves the activity.
     */
    @Test
    public void settingsShowTheVersionAndLogoutLeavesTheLoginPage() {
        login(newPhone());
        MainActivity main = launch(CustomerActivity.class);
        click(myTab(main).getView().findViewById(R.id.tv_setting));
        View settings = shown(TabMyFragment.getInstance()).getView();
        assertEquals("V0.0.1", text(settings, R.id.version));
        click(settings.findViewById(R.id.bt_loginout));
        // Logout completes asynchronously, so the login state and the page are each awaited.
        waitFor("logged out", () -> !LoginManager.getInstance().isLogin());
        waitFor("login page", () -> shown(TabMyFragment.getInstance()) instanceof LoginFragment);
        assertFalse(shown(TabMyFragment.getInstance()).getView().findViewById(R.id.bt_back).isShown());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * A push broadcast with an order number in its extra becomes a single notification titled by
     * the push. Opening that notification shows the order's detail on the my tab.
     */
    @Test
    public void aPushBecomesANotificationThatOpensItsOrder() throws Exception {
        String customer = newPhone();
        login(customer);
        String number = submit();
        MainActivity main = launch(CustomerActivity.class);
        // title, text and ticker feed the notification, and extra.number names the order to open.
        main.sendBroadcast(new Intent(PushAgent.ACTION_RECEIVE).putExtra(PushAgent.EXTRA_BODY,
                "{\"title\":\"订单更新\",\"text\":\"师傅已接单\",\"ticker\":\"订单更新\",\"builder_id\":1,"
                        + "\"after_open\":\"go_custom\",\"extra\":{\"number\":\"" + number + "\"}}"));
        idle();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("订单更新", notification.extras.getString(Notification.EXTRA_TITLE));

        notification.contentIntent.send();
        // Sending the content intent posts work to the main looper. 400 ms of simulated time lets
        // it switch tabs and open the page.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Fragment detail = shown(TabMyFragment.getInstance());
        assertTrue(detail instanceof OrderDetailFragment);
        assertEquals(number, ((OrderDetailFragment) detail).mOrderNumber);
        assertTrue(((android.widget.RadioButton) main.findViewById(R.id.mypage)).isChecked());
    }

    /**
     * The rank page opened on home stays on the home tab's stack across a tab switch. The first
     * back pops it to HomeFragment without finishing, and the second back leaves.
     */
    @Test
    public void backPopsTheTabsOwnPagesThenLeaves() {
        MainActivity main = launch(CustomerActivity.class);
        click(main.findViewById(R.id.bt_rank));
        click(main.findViewById(R.id.mypage));
        click(main.findViewById(R.id.home));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(shown(TabHomeFragment.getInstance()) instanceof com.telvitra.kongdoctor.fragments.HomeFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
