/*
 * Sends the SMS confirmation on its own thread and reports through the Handler. It posts 11111 on
 * success, or the ApiException's code with its message in obj. The type string is passed through
 * unchanged, so the caller picks which confirmation flow runs.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

/**
 * Confirms an SMS code of the given type ("password" also logs in). Success posts 11111.
 */
public class ComfirmSMSThread extends Thread {
	Handler mHandler;
	String username;
	String smsCode;
	String type;

	public ComfirmSMSThread(Handler handler, String username, String smsCode, String type){
		mHandler = handler;
		this.username = username;
		this.smsCode = smsCode;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			DHChinaApp.getInstance().request.smsConfirm(username, smsCode, type);
			Message msg = mHandler.obtainMessage();
			msg.what = 11111;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("ComfirmSMSThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
