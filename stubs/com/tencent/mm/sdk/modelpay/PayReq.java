/* Stand-in for the WeChat SDK's pay request (see com.tencent.mm.sdk.openapi.IWXAPI). */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
