/*
 * Fetches the user's orders on its own thread, filtered by keyword and the not-reviewed flag, and
 * posts the UserOrderList to the Handler under the caller's code. A failure posts the
 * ApiException's code as what and its message as obj, so the receiver must check what before
 * casting obj.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.UserOrderList;
import com.bribero.android.util.Logger;

/**
 * Loads the user's orders (page and page size 0 = all). Success posts the caller's code with the
 * UserOrderList in obj.
 */
public class GetUserOrderListThread extends Thread {
	Handler mHandler;
	int what;
	String keyword;
	boolean notReviewed;
	int page;
	int pageSize;

	public GetUserOrderListThread(Handler handler, int what, String keyword, boolean notReviewed, int page, int pageSize){
		mHandler = handler;
		this.what = what;
		this.keyword = keyword;
		this.notReviewed = notReviewed;
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public void run() {
		try {
			// All four filters go to the request unchanged; no default is applied here for a null
			// keyword.
			UserOrderList list = DHChinaApp.getInstance().request.getUserOrderList(keyword, notReviewed, page, pageSize);
			Message msg = mHandler.obtainMessage();
			msg.what = what;
			msg.obj = list;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("GetUserOrderListThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
