package com.telvitra.kongdoctor.bean;

public class WorkInfo {
	/**
	 * Primitive fields fall back to 0 or false when the keys are absent.
	 */
	public float balance; //余额
	public boolean is_busy; //是否繁忙
	public boolean is_on_work; //是否工作
	public boolean is_valid; //是否合法
	public String number; 
	public float total_earn; //总收入
}
