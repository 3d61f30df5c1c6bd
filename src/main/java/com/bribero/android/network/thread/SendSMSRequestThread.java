/*
 * Requests an SMS for the given username and type on a background thread, then notifies the
 * Handler. On success it sends what 11112 with no payload. An ApiException is logged and forwarded
 * with its code as what and its message as obj.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

public class SendSMSRequestThread extends Thread{
	Handler mHandler;
	String username;
	String type;
	public SendSMSRequestThread(Handler handler, String username, String type){
		this.username = username;
		this.type = type;
		mHandler = handler;
	}

	@Override
	public void run() {
		try {
			DHChinaApp.getInstance().request.smsRequest(username, type);
			Message msg = mHandler.obtainMessage();
			msg.what = 11112;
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
