/*
 * Tracks whether any of the app's BaseActivity screens is visible, using one static count of
 * started activities. Subclasses get a callback when the count rises from 0 to 1 (foreground) and
 * when it falls back to 0 (background).
 */
package com.telvitra.kongdoctor;

import android.support.v4.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * This counter is shared by every subclass and counts only activities that extend this class.
     */
    private static long startedActivityCount = 0;

    abstract protected void applicationDidEnterBackground();
    abstract protected void applicationDidEnterForeground();

    @Override
    protected void onStart() {
        super.onStart();

        startedActivityCount++;
        // Going from screen A to screen B calls B's onStart (count 2) before A's onStop (count 1),
        // so switching screens never fires either callback.
        if (1 == startedActivityCount) {
            applicationDidEnterForeground();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        startedActivityCount--;
        if (0 == startedActivityCount) {
            applicationDidEnterBackground();
        }
    };
}
