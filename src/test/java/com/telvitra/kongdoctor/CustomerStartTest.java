/*
 * Checks where the customer launcher leads after its splash. On a fresh start it shows a
 * three-page intro, and the gotoApp button on the last page stores isFirstIn=false in first_pref
 * and opens MainActivity with its four appointment buttons. Once that flag is false, the splash
 * goes straight to MainActivity with the customer role set. Both tests go through afterSplash.
 */
package com.telvitra.kongdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telvitra.kongdoctor.customer.CustomerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

public class CustomerStartTest extends AppTestBase {

    private Activity afterSplash() {
        Activity splash = start(CustomerActivity.class, new Intent());
        // Runs 400 ms of main-looper time so the splash's delayed step happens. If the splash has
        // not finished by then, the assertion fails here, before any next activity is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(splash.isFinishing());
        return startNext(splash);
    }

    @Test
    public void firstStartShowsTheIntroWhoseLastPageOpensHome() {
        Activity intro = afterSplash();
        assertTrue(intro instanceof FirstStartActivity);
        AutoScrollViewPager pager = intro.findViewById(R.id.firststart_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idle();
        View gotoApp = null;
        // The pager also keeps neighbouring pages as child views, so the button is picked by
        // visibility. If several are visible, the last one wins; if none is, click gets null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.gotoApp);
            if (button.getVisibility() == View.VISIBLE) {
                gotoApp = button;
            }
        }
        click(gotoApp);
        // The default is true, so this passes only if the click really stored false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
                .getBoolean("isFirstIn", true));
        Activity main = startNext(intro);
        assertTrue(main instanceof MainActivity);
        for (int id : new int[] {R.id.bt_appoint1, R.id.bt_appoint2, R.id.bt_appoint3, R.id.bt_appoint4}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertTrue(texts(main.getWindow().getDecorView()).contains("我的预约单"));
    }

    @Test
    public void laterStartsGoStraightToMain() {
        // commit() writes before it returns, so the flag is in place before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstIn", false).commit();
        assertTrue(afterSplash() instanceof MainActivity);
        assertEquals(AppConfig.CUSTOMER_TYPE, AppConfig.getRoleType());
    }
}
