/*
 * Requests a token on its own thread by logging in with empty credentials and reports through the
 * Handler. Unlike the other threads, it collapses a failure to two codes and sends the message in
 * the Message's Bundle, not in obj.
 */
package com.bribero.android.network.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

/**
 * Gets a guest token (a login with empty user name and password stores it). Success posts the
 * caller's code. A network error posts 1984; any other error posts 999 with the text under "MSG".
 */
public class GetTokenThread extends Thread {
	Handler mHandler;
	int what;

	public GetTokenThread(Handler handler, int what){
		mHandler = handler;
		this.what = what;
	}

	@Override
	public void run() {
		try {
			DHChinaApp.getInstance().request.accountLogin("", "");
			Message msg = mHandler.obtainMessage();
			msg.what = what;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("GetTokenThread error : " + e.getMessage());
			if ( mHandler != null){
				Bundle data = new Bundle();
				data.putString("MSG", e.getMessage());
				Message msg = mHandler.obtainMessage();
				msg.setData(data);
				// Example: an ApiException with code -1002 posts 1984, while -1000 or a server
				// code posts 999.
				msg.what = e.getCode() == -1002 ? 1984 : 999;
				mHandler.sendMessage(msg);
			}
		}
	}
}
