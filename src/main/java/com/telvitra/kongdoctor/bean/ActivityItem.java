/*
 * Holds the public fields that describe one activity entry, and has no behaviour of its own.
 */
package com.telvitra.kongdoctor.bean;

public class ActivityItem {
	public String activity_id;
	public String title;
	public Long input_time;
	public String link;
	public int role_type;
	public String screenshot;
	public String desc;
}
