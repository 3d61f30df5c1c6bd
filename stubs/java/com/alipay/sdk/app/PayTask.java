// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask: no payment is made. pay() answers
// "not paid" (resultStatus 6001, cancelled by the user) unless a test has called setPaid(true),
// after which it answers "paid" (resultStatus 9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean sPaid = false;

	/** For tests only: make pay() answer paid (true) or not paid (false, the default). */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public PayTask(Activity activity) {
	}

	/**
	 * payInfo is ignored here; the SDK hands this order string to Alipay.
	 */
	public String pay(String payInfo) {
		if (sPaid) {
			return "resultStatus={9000};memo={};result={success=\"true\"}";
		}
		return "resultStatus={6001};memo={user cancelled};result={}";
	}

	public String getVersion() {
		return "stub";
	}
}
