/*
 * Runs the nickname change on its own thread and reports back through the Handler. It posts 11111
 * on success, or the ApiException's code with its message in obj, after logging the error.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

/**
 * Changes the nickname. Success posts 11111 with no payload.
 */
public class ChangeNickNameThread extends Thread {
	Handler mHandler;
	String nickName;

	public ChangeNickNameThread(Handler handler, String nickName){
		mHandler = handler;
		this.nickName = nickName;
	}

	@Override
	public void run() {
		try {
			// The new nickname is sent as given; no trimming or length check is done here.
			DHChinaApp.getInstance().request.changeNickName(nickName);
			Message msg = mHandler.obtainMessage();
			msg.what = 11111;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("ChangeNickNameThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
