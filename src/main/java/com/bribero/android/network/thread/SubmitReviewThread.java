/*
 * Submits a ReviewSubmitInfo to the server on a background thread and reports the result to a
 * Handler. On success it sends what 11111 with no payload. An ApiException is logged and sent with
 * its code as what and its message as obj.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.ReviewSubmitInfo;
import com.bribero.android.util.Logger;

public class SubmitReviewThread extends Thread {

	Handler mHandler;

	ReviewSubmitInfo mReviewInfo;
	public SubmitReviewThread(Handler handler, ReviewSubmitInfo reviewInfo){
		mHandler = handler;
		mReviewInfo = reviewInfo;
	}
	
	@Override
	public void run() {
		try {
			DHChinaApp.getInstance().request.submitReview(mReviewInfo);
			Message msg = mHandler.obtainMessage();
			msg.what = 11111;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("SubmitEvaluteThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}

}
