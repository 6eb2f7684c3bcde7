/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), a billing service that can't be had here: the
 * members the app calls. It pays nothing: WeChat counts as installed only when the package
 * com.tencent.mm is, and a pay request is never handed on, so no order is ever paid through it.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(PayReq req);
}
