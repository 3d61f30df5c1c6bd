// Stand-in for the AMap location SDK's com.amap.api.location.LocationManagerProxy: hands every
// call on to Android's LocationManager (GPS and network providers), so the device location comes
// from the framework (under Robolectric: ShadowLocationManager). Fixes are wrapped into AMapLocation.
package com.amap.api.location;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationManagerProxy {

	private static LocationManagerProxy sInstance;

	private final LocationManager mLocationManager;
	private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocationManagerProxy(context);
		}
		return sInstance;
	}

	/**
	 * Any provider name (the app passes "lbs") listens to both the GPS and the network provider of
	 * the framework, on the calling thread's looper.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener wrapper = mListeners.get(listener);
		if (wrapper == null) {
			wrapper = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(new AMapLocation(location));
				}

				@Override
				public void onProviderDisabled(String provider) {
					listener.onProviderDisabled(provider);
				}

				@Override
				public void onProviderEnabled(String provider) {
					listener.onProviderEnabled(provider);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					listener.onStatusChanged(provider, status, extras);
				}
			};
			mListeners.put(listener, wrapper);
		}
		List<String> providers = mLocationManager.getAllProviders();
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (providers.contains(p)) {
				mLocationManager.requestLocationUpdates(p, minTime, minDistance, wrapper);
			}
		}
	}

	/** The framework's last known fix of that provider, or null. */
	public AMapLocation getLastKnownLocation(String provider) {
		Location location = mLocationManager.getLastKnownLocation(provider);
		return location == null ? null : new AMapLocation(location);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener wrapper = mListeners.remove(listener);
		if (wrapper != null) {
			mLocationManager.removeUpdates(wrapper);
		}
	}

	/** Drops every listener; the next getInstance makes a new proxy. */
	public void destory() {
		for (LocationListener wrapper : mListeners.values()) {
			mLocationManager.removeUpdates(wrapper);
		}
		mListeners.clear();
		synchronized (LocationManagerProxy.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}
