/*
 * Background thread that runs the blocking register call away from the caller's thread and reports
 * back through the Handler, so the result arrives on the Handler's thread. On ApiException it logs
 * the error, then posts the exception's code as what and its message as obj; the receiver tells
 * success from failure by what.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

/**
 * Registers the account and logs it in. Success posts 11111 with no payload.
 */
public class AccountRegisterThread extends Thread {
	Handler mHandler;
	String username;
	String nickName;
	String smsCode;
	String pwd;
	String confirmPwd;

	public AccountRegisterThread(Handler handler, String username, String nickName, String smsCode, String pwd, String confirmPwd){
		mHandler = handler;
		this.username = username;
		this.nickName = nickName;
		this.smsCode = smsCode;
		this.pwd = pwd;
		this.confirmPwd = confirmPwd;
	}

	@Override
	public void run() {
		try {
			// The call blocks until the server replies, which is why it runs on this thread.
			DHChinaApp.getInstance().request.accountRegister(username, nickName, smsCode, pwd, confirmPwd);
			Message msg = mHandler.obtainMessage();
			msg.what = 11111;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("AccountRegisterThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
