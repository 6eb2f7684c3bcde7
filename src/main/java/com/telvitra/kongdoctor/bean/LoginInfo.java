/*
 * Holds the login access token; phone is transient, so serialization leaves it out.
 */
package com.telvitra.kongdoctor.bean;

public class LoginInfo {
    public transient String phone;
	public String access_token;
}
