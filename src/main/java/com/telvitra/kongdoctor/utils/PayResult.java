/*
 * Splits the raw payment answer on ';' and keeps the braced value of each of the three keys it
 * knows. Parts with other names are ignored, and a null answer leaves all three null.
 */
package com.telvitra.kongdoctor.utils;

/**
 * The Alipay SDK's answer, e.g. "resultStatus={9000};memo={};result={...}", split into its parts.
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String param : rawResult.split(";")) {
			// resultStatus is tested before result because it also starts with "result".
			if (param.startsWith("resultStatus")) {
				resultStatus = getValue(param, "resultStatus");
			} else if (param.startsWith("result")) {
				result = getValue(param, "result");
			} else if (param.startsWith("memo")) {
				memo = getValue(param, "memo");
			}
		}
	}

	private static String getValue(String content, String key) {
		String prefix = key + "={";
		// For "resultStatus={9000}" start is 14 and end is 18, giving "9000".
		int start = content.indexOf(prefix) + prefix.length();
		int end = content.lastIndexOf("}");
		return start <= end ? content.substring(start, end) : "";
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}
}
