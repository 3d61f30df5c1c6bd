/*
 * Loads service info into the app's static serviceInfo, copies its available version into
 * recentVersion, and then sends what 15 to the Handler.
 */
package com.bribero.android.network.thread;

import android.os.Handler;
import android.os.Message;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.Logger;

public class ServiceInfoThread extends Thread  {
	Handler mHandler;
	public ServiceInfoThread(Handler handler){
		mHandler = handler;
	}

	@Override
	public void run() {
		try {
			DHChinaApp.serviceInfo = DHChinaApp.getInstance().request.serviceInfo();
			DHChinaApp.recentVersion = DHChinaApp.serviceInfo.getAvailable_version();
			mHandler.sendEmptyMessage(15);
		} catch (ApiException e) {
			Logger.e("ServiceInfoThread error : " + e.getMessage());
			// Only error code -1002 is reported, as what 1984. Any other ApiException is only
			// logged.
			if (e.getCode() == -1002){
				Message msg = mHandler.obtainMessage();
				msg.what = 1984;
				mHandler.sendMessage(msg);
			} 
		}
	}
}
