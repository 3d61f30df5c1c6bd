/*
 * Asks the server, off the UI thread, whether a username is registered, and posts the answer to
 * the caller's Handler. On success it sends what 11113 with arg1 set to 1 for registered and 0
 * otherwise. An ApiException is logged and sent with its code as what and its message as obj.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

public class IsUserRegisterThread extends Thread{
	Handler mHandler;
	String username;
	
	public IsUserRegisterThread( Handler handler, String username){
		this.username = username;
		mHandler = handler;
	}

	@Override
	public void run() {
		try {
			boolean result  = DHChinaApp.getInstance().request.userIsRegistered(username);
			Message msg = mHandler.obtainMessage();
			msg.what = 11113;
			msg.arg1 = (result)? 1: 0;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("SendSMSRequestThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
