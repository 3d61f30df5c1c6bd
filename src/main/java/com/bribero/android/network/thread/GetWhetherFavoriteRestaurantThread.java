/*
 * Runs one blocking favourite lookup off the caller's thread and hands the boolean answer back
 * through the caller's Handler, so the answer is read on that handler's looper thread.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

/**
 * Asks whether the restaurant is a favourite. Success posts 11111 with arg1 1 (favourite) or 0.
 * A failure is only logged: the receivers' error branch is the menu-load error dialog.
 */
public class GetWhetherFavoriteRestaurantThread extends Thread {
	Handler mHandler;
	String restaurantId;

	public GetWhetherFavoriteRestaurantThread(Handler handler, String restaurantId){
		mHandler = handler;
		this.restaurantId = restaurantId;
	}

	@Override
	public void run() {
		try {
			// This call blocks on the network, so the thread must be started with start(); calling
			// run() directly would block the caller.
			boolean result = DHChinaApp.getInstance().request.isFavorite(restaurantId);
			// obtainMessage takes a pooled Message that already targets mHandler, so sendMessage
			// delivers it to that handler's looper.
			Message msg = mHandler.obtainMessage();
			msg.what = 11111;
			msg.arg1 = (result)? 1: 0;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("GetWhetherFavoriteRestaurantThread error : " + e.getMessage());
		}
	}
}
