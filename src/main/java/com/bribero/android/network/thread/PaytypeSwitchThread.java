package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;

public class PaytypeSwitchThread extends Thread {
	String orderId;
	Handler mHandler;
	
	public PaytypeSwitchThread(Handler handler ,String orderId){
		mHandler = handler;
		this.orderId = orderId;
	}
	@Override
	public void run() {

		try {
			String result = DHChinaApp.getInstance().request.paytypeSwitch(orderId);
			Message msg = mHandler.obtainMessage();
			// Success posts 11111 with the result string in obj.
			msg.what = 11111;
			msg.obj =result;
			mHandler.sendMessage(msg);
		}  catch (ApiException e) {
			// Failure posts the API error code as what and the message as obj, as the other request
			// threads do.
			e.printStackTrace();
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
