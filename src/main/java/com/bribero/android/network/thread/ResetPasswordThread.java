/*
 * Sends a password reset for a mobile number, with the new password and its confirmation, as a
 * blocking request off the UI thread. On success it posts an empty message with what 11111. An
 * ApiException is logged and posted with its code as what and its message as obj.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

public class ResetPasswordThread extends Thread {
	String mobile;
	String pwd;
	String confirmPwd;
	Handler mHandler;
	
	public ResetPasswordThread(Handler handler ,String mobile, String pwd,String confirmPwd){
		this.pwd = pwd;
		this.confirmPwd = confirmPwd;
		mHandler = handler;
		this.mobile = mobile;
	}
	@Override
	public void run() {
		try {
			DHChinaApp.getInstance().request.resetPassword(mobile, pwd, confirmPwd);
			Message msg = mHandler.obtainMessage();
			msg.what = 11111;
			mHandler.sendMessage(msg);
		} catch (ApiException e) {
			Logger.e("ResetPasswordThread error : " + e.getMessage());
			if ( mHandler != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	}
}
