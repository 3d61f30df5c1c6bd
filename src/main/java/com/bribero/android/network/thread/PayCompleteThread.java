/*
 * Reports a finished payment for an order to the server on a background thread and passes the
 * outcome to a Handler. The four strings from the constructor go to paymentComplete in the same
 * order. On success, the string the server returns travels as obj with what 11111.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;

public class PayCompleteThread extends Thread {
	String orderId;
	String paymentType;
	String tradeStatus;
	String orderState;
	Handler mHandler;
	
	public PayCompleteThread(Handler handler ,String orderid,String paymentType,String tradeStatus,String orderState){
		mHandler = handler;
		this.orderState=orderState;
		this.paymentType = paymentType;
		this.tradeStatus = tradeStatus;
		this.orderId = orderid;
	}
	
	@Override
	public void run() {
		try {
			String result = DHChinaApp.getInstance().request.paymentComplete(orderId,paymentType,tradeStatus,orderState);
			
			// The message is handled on the thread of the Handler's Looper, so the receiver can
			// update views there.
			Message msg = mHandler.obtainMessage();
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
