/*
 * Public-field holder for a customer's avatar, business name and phone.
 */
package com.telvitra.kongdoctor.bean;

public class Customer {
	public String avatar;
	public String bus_name;
	public String phone;
}
