/*
 * Shows a start screen, then after a short delay sends the user on as a customer. The delayed task
 * reads the isFirstIn flag from the first_pref preferences. It opens FirstStartActivity on a first
 * run and MainActivity otherwise, and both branches set the customer role first and then finish
 * this activity.
 */
package com.telvitra.kongdoctor.customer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.telvitra.kongdoctor.AppConfig;
import com.telvitra.kongdoctor.FirstStartActivity;
import com.telvitra.kongdoctor.MainActivity;

public class CustomerActivity extends Activity {
    private Handler mHandler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        // The task runs on the main thread 400 ms after onCreate, so the layout stays visible that
        // long.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                SharedPreferences preferences = getApplication()
                        .getSharedPreferences("first_pref", MODE_PRIVATE);
                // The default of true means a missing flag routes to FirstStartActivity; this
                // class never writes the flag itself.
                boolean isFirstIn = preferences.getBoolean("isFirstIn", true);
                if(isFirstIn){
                    Intent intent = new Intent(CustomerActivity.this, FirstStartActivity.class);
                    // The role is set before startActivity, so the next screen already sees the
                    // customer type.
                    AppConfig.setRoleType(AppConfig.CUSTOMER_TYPE);
                    startActivity(intent);
                    // 结束当前的activity
                    finish();
                }else{
                    // 跳到主页面
                    Intent intent = new Intent(CustomerActivity.this, MainActivity.class);
                    AppConfig.setRoleType(AppConfig.CUSTOMER_TYPE);
                    startActivity(intent);
                    // finish() removes this screen, so Back from the next one does not return
                    // here.
                    finish();
                }
            }
        },400);
    }
}
