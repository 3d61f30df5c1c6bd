/*
 * Fetches an order's review on its own thread and posts the result to the Handler. The caller
 * chooses the success code, so one Handler can tell this reply apart from others; a failure posts
 * the ApiException's code and message instead.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.ReviewInfo;
import com.bribero.android.util.Logger;

/**
 * Loads the review of an order. Success posts the caller's code with the ReviewInfo in obj.
 */
public class CheckCommentThread extends Thread {
	Handler mHandler;
	String orderId;
	int what;

	public CheckCommentThread(Handler handler, String orderId, int what){
		mHandler = handler;
		this.orderId = orderId;
		this.what = what;
	}

	@Override
	public void run() {
		try {
			ReviewInfo reviewInfo = DHChinaApp.getInstance().request.getReview(orderId);
			Message msg = mHandler.obtainMessage();
			msg.what = what;
			// The receiver must cast obj according to what: a ReviewInfo under the caller's code,
			// a String under a failure code.
			msg.obj = reviewInfo;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("CheckCommentThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
