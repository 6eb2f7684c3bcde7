/*
 * Walks one launcher the way a person would, pausing at each screen to print its texts and write a
 * PNG of it. Native graphics mode is what lets root.draw paint real pixels into the bitmap. The
 * path matches CustomerStartTest: splash, then the intro only on a first start, then home after a
 * fixed wait.
 */
package com.telvitra.kongdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telvitra.kongdoctor.customer.CustomerActivity;
import com.telvitra.kongdoctor.worker.WorkerActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

/**
 * The README's start command: boots the real App and the launcher (-Dapp=customer or worker)
 * under Robolectric against the back-end stand-in, lets the splash run, prints what each screen
 * shows and saves it as target/<app>-<screen>.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String app = System.getProperty("app", "customer");
        // Any value other than worker, including a misspelt one, starts the customer launcher.
        Class<? extends Activity> launcher = app.equals("worker") ? WorkerActivity.class : CustomerActivity.class;
        Activity splash = start(launcher, new Intent());
        show(splash, app + "-splash");
        // 400 ms of looper time lets the splash move on, as in CustomerStartTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Activity screen = startNext(splash);
        if (screen instanceof FirstStartActivity) {
            show(screen, app + "-intro");
            AutoScrollViewPager pager = screen.findViewById(R.id.firststart_viewpager);
            pager.setCurrentItem(2);
            idle();
            // Unlike CustomerStartTest, this clicks each visible gotoApp button at once and never
            // checks that one was found.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View button = pager.getChildAt(i).findViewById(R.id.gotoApp);
                if (button.getVisibility() == View.VISIBLE) {
                    click(button);
                }
            }
            screen = startNext(screen);
        }
        // The condition turns true only after 1.5 s of wall-clock time, so this is a plain pause
        // that lets the home screen's requests answer before the capture.
        long end = System.currentTimeMillis() + 1500;
        waitFor("the server's answers", () -> System.currentTimeMillis() > end);
        show(screen, app + "-home");
    }

    private void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows: " + texts(root));
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/" + name + ".png");
    }
}
