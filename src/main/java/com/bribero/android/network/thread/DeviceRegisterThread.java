/*
 * Collects the Wi-Fi MAC address and the Android id, then sends them in one device-register call,
 * all on its own thread with no callback.
 */
package com.bribero.android.network.thread;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.DeviceToken;
import com.bribero.android.util.Logger;

/**
 * Registers this device with the server. Fire-and-forget: failures are only logged.
 */
public class DeviceRegisterThread extends Thread {

	public DeviceRegisterThread(){
	}

	@Override
	public void run() {
		Context context = DHChinaApp.getContext();
		String macAddress = "";
		// Kept in its own try so that a missing Wi-Fi service or connection info still lets
		// registration run, with macAddress left as "" when an exception is thrown.
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			macAddress = wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Logger.e("DeviceRegisterThread mac address : " + e.getMessage());
		}
		try {
			DHChinaApp.getInstance().request.deviceRegister(macAddress, DeviceToken.getAndroidId(context));
		} catch (ApiException e) {
			Logger.e("DeviceRegisterThread error : " + e.getMessage());
		}
	}
}
