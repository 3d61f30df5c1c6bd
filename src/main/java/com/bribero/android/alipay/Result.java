/*
 * Parses only the resultStatus field out of a raw payment result string; every other field is
 * ignored.
 */
package com.bribero.android.alipay;

/**
 * Result string of PayTask.pay(), e.g. resultStatus={9000};memo={...};result={...}.
 * resultStatus: 9000 paid, 8000 being processed, 6002 network error, anything else failed.
 */
public class Result {

	private String mResultStatus;

	public Result(String rawResult) {
		mResultStatus = getValue(rawResult, "resultStatus");
	}

	public String getResultStatus() {
		return mResultStatus;
	}

	private static String getValue(String content, String key) {
		if (content == null) {
			return null;
		}
		// Example: in resultStatus={9000};memo={} the value runs from after "resultStatus={" to
		// the next "}", giving 9000. A missing key or closing brace gives null.
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = content.indexOf("}", start);
		if (end < 0) {
			return null;
		}
		return content.substring(start, end);
	}
}
