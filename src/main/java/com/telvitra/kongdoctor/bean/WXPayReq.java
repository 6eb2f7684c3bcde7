/*
 * Holds the fields of a WeChat Pay app payment request, plus order_info.
 */
package com.telvitra.kongdoctor.bean;

import com.google.gson.annotations.SerializedName;

public class WXPayReq {
    public String appid;
    public String noncestr;
    /**
     * "package" is a Java keyword, so the JSON key "package" is mapped onto apppackage.
     */
    @SerializedName("package")
    public String apppackage;
    public String partnerid;
    public String prepayid;
    public String sign;
    public String timestamp;
    public String order_info;

}
