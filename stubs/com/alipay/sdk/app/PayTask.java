/*
 * Stand-in for the Alipay SDK (com.alipay.sdk), a billing service that can't be had here: pay
 * answers unpaid every time, in the SDK's result format.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={支付未完成};result={}";
    }
}
