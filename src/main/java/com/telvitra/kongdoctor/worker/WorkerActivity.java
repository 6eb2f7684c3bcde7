/*
 * Shows the splash layout, then after 400 ms sets the worker role and opens MainActivity. It
 * finishes itself so back does not return to the splash.
 */
package com.telvitra.kongdoctor.worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.MainActivity;
import com.telvitra.kongdoctor.customer.R;

/**
 * The worker app's start: the splash, then MainActivity in worker mode (role 2).
 */
public class WorkerActivity extends Activity {
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The role is set before MainActivity is started so that it opens in worker mode.
                AppConfig.setRoleType(AppConfig.WORKER_TYPE);
                startActivity(new Intent(WorkerActivity.this, MainActivity.class));
                finish();
            }
        }, 400);
    }
}
