package com.telvitra.kongdoctor.bean;

/**
 * The server's answer to every call: result 0 is success, msg says why it failed, data carries
 * the payload.
 */
public class JsonResult<T> {
	public int result;
	public String msg;
	public T data;

	public JsonResult() {
	}

	public JsonResult(int result, String msg) {
		this.result = result;
		this.msg = msg;
	}
}
