/*
 * Fetches one page of a restaurant's reviews on its own thread and posts it to the Handler under
 * the caller's code. A failure posts the ApiException's code with its message in obj. Type, page
 * and page size go to the request unchanged.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.RestaurantsComments;
import com.bribero.android.util.Logger;

/**
 * Loads one page of a restaurant's reviews (type 0 = all, 1 = with text). Success posts the
 * caller's code with the RestaurantsComments in obj.
 */
public class GetRestaurantCommentsListThread extends Thread {
	Handler mHandler;
	int what;
	int type;
	String restaurantId;
	int page;
	int pageSize;

	public GetRestaurantCommentsListThread(Handler handler, int what, int type, String restaurantId, int page, int pageSize){
		mHandler = handler;
		this.what = what;
		this.type = type;
		this.restaurantId = restaurantId;
		this.page = page;
		this.pageSize = pageSize;
	}

	@Override
	public void run() {
		try {
			// The argument order differs from the constructor's: id, type, page, page size.
			// Swapping type and page would still compile, since both are int.
			RestaurantsComments comments = DHChinaApp.getInstance().request.getRestaurantReviews(restaurantId, type, page, pageSize);
			Message msg = mHandler.obtainMessage();
			msg.what = what;
			msg.obj = comments;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("GetRestaurantCommentsListThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
