/*
 * Reads two device identifiers from a Context: the Android ID setting and the telephony device ID.
 * Each is null when the context is null, and getDeviceId also returns null, with a printed stack
 * trace, when the telephony lookup throws.
 */
package com.bribero.android.util;

import android.content.Context;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

public class DeviceToken {
	public static String getAndroidId(Context act){
		return act == null ? null : Secure.getString(act.getContentResolver(), Secure.ANDROID_ID);
	}
	
	public static String getDeviceId(Context act) {
		String uuid = null;
		if (act != null) {
			try {
				TelephonyManager TelephonyMgr = (TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE);
				uuid = TelephonyMgr.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uuid;
	}
}
