/*
 * Public-field holder for a person's gender, phone, names, business name and avatar.
 */
package com.telvitra.kongdoctor.bean;

public class ProfileInfo {
	public int gender;
	public String phone;
	public String first_name;
	public String last_name;
	public String bus_name;
	public String avatar;

}
