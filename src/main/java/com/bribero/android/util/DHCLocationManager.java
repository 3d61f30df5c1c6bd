/*
 * Process-wide singleton that asks the location proxy for a fix and reports it to a Handler. A fix
 * arrives as a message with what 1987 carrying a Bundle of latitude, longitude, address and city,
 * and a timeout sends what 1989. requestLocationUpdates registers this object as listener and
 * posts itself as the timeout Runnable. onLocationChanged feeds sendResult, which caches the
 * bundle and calls stopLocation to unregister, destroy the proxy and cancel the timer.
 * getLocationData answers from the cached bundle when one exists and otherwise starts a new
 * request, and the proxy is recreated lazily after stopLocation nulls it.
 */
package com.bribero.android.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.bribero.android.DHChinaApp;

public class DHCLocationManager implements AMapLocationListener, Runnable {

	private Context mContext;
	private LocationManagerProxy mAMapLocManager = null;
	private Handler mHandler;
	private Bundle mLocationData;
	/**
	 * Milliseconds the posted run() waits after a request before reporting a timeout.
	 */
	private int TIME_OUT = 15000;
	private AMapLocation aMapLocation;

	private static DHCLocationManager INSTANCE = null;

	/**
	 * Only the first caller's context is kept; later getInstance calls ignore the context they
	 * pass.
	 */
	private DHCLocationManager(Context context) {
		if (mAMapLocManager == null) {
			mAMapLocManager = LocationManagerProxy.getInstance(context);
			mContext = context;
		}
	}

	public static DHCLocationManager getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new DHCLocationManager(context);
		}
		return INSTANCE;
	}

	public void requestLocationUpdates(Handler handler) {
		mHandler = handler;
		if (mAMapLocManager == null) {
			mAMapLocManager = LocationManagerProxy.getInstance(mContext);
		}
		// Asks for "lbs" updates with a 1000 ms minimum interval and a 10 metre minimum distance,
		// with this object as the listener.
		mAMapLocManager.requestLocationUpdates("lbs", 1000, 10, this);
		if (mHandler != null) {
			mHandler.postDelayed(this, TIME_OUT);
		} else {
			// Without a handler no timeout is armed, and the cached fix is cleared so
			// getLocationData cannot answer from an older fix.
			mLocationData = null;
		}
		
		Logger.i("Request location updates.");
	}

	/**
	 * Get location data.
	 * 
	 * @param handler
	 * @return true: location available, false: location is still not ready.
	 */
	public boolean getLocationData(Handler handler) {
		// Returns true only when the cached bundle was sent at once; false means the answer comes
		// later as 1987 or 1989.
		boolean ok = false;
		if (mLocationData != null) { // 위치정보가 이미 존재하였다면
			// 결과가 곧 전송되게 된다.
			Message msg = handler.obtainMessage();
			msg.setData(mLocationData);
			msg.what = 1987;
			handler.sendMessage(msg);
			ok = true;
		} else { // 위치정보가 아직 기록되지 않았다면
			// 콜백함수를 추가하도록 한다.
			if (mHandler == null) {
				mHandler = handler;
			}
			// Cancels any pending timeout before requestLocationUpdates posts a new one, so only
			// one timer runs.
			mHandler.removeCallbacks(this);
			requestLocationUpdates(handler);
		}
		return ok;
	}

	public boolean getLastKnownLocation() {
		if (mAMapLocManager == null) {
			mAMapLocManager = LocationManagerProxy.getInstance(mContext);
		}
		String[] myProviders = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		AMapLocation loc;
		// GPS is tried before network; the first non-null fix is sent and ends the updates.
		for (int i = 0; i < myProviders.length; i++) {
			loc = mAMapLocManager.getLastKnownLocation(myProviders[i]);
			if (loc != null) {
				Logger.i("get last known location : Lat=" + loc.getLatitude() + ", Lon=" + loc.getLongitude());
				sendResult(loc);
				stopLocation();
				return true;
			}
		}
		return false;
	}

	/**
	 * The android.location callbacks are left empty; fixes arrive only through the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		sendResult(location);
	}

	private void sendResult(AMapLocation location) {
		Logger.print("sendResult:" + location);
		Double geoLat;
		Double geoLng;
		if (location != null) { // position updated
			// The message is built for the current handler, but it is sent only if that handler is
			// non-null.
			Message msg = Message.obtain(mHandler);
			geoLat = location.getLatitude();
			geoLng = location.getLongitude();
			Bundle locBundle = location.getExtras();

			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", geoLat);
			bundle.putDouble("longitude", geoLng);
			// The address comes from the extra "desc", or is empty when there are no extras. The
			// city falls back to DHChinaApp's current city name when it is missing or empty.
			bundle.putCharSequence("address", locBundle == null ? "" : locBundle.getString("desc"));
			String city = locBundle == null ? null : locBundle.getString("city");
			bundle.putString("city", city != null && city.length() > 0 ? city : DHChinaApp.getCurrentCity().getName());

			// Caching the bundle lets later getLocationData calls answer without a new request.
			mLocationData = bundle;
			msg.setData(bundle);
			msg.what = 1987;
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
			stopLocation();
			
			Logger.i("Get location successed.");
		}
	}

	/**
	 * Runs only if stopLocation has not cancelled it first, that is, when no fix arrived within
	 * TIME_OUT after the request.
	 */
	@Override
	public void run() {
		// location request timed out
		if (aMapLocation == null) {
			stopLocation();
		}
		Message msg = mHandler.obtainMessage();
		msg.what = 1989;
		mHandler.sendMessage(msg);
		
		Logger.i("Get location timeout.");
	}

	public void stopLocation() {
		// 避免重复的调用
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(this);
			// The proxy is destroyed and then nulled below, so the next request obtains a new
			// instance through getInstance.
			mAMapLocManager.destory();
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(this);
		}
		mAMapLocManager = null;
	}

}
