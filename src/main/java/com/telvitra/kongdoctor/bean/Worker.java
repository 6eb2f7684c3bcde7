/*
 * Public-field holder for a worker's avatar, business name and phone.
 */
package com.telvitra.kongdoctor.bean;

public class Worker {
	public String avatar;
	public String bus_name;
	public String phone;
}
