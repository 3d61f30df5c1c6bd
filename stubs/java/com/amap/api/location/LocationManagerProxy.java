// Stand-in for the AMap location SDK's com.amap.api.location.LocationManagerProxy: hands every
// call on to Android's LocationManager (GPS and network providers), so the device location comes
// from the framework (under Robolectric: ShadowLocationManager). Fixes are wrapped into AMapLocation
// and, as the SDK does, given their address text: the map services' reverse geocoding
//   GET <maps.url>/maps/api/geocode/json?latlng=<lat>,<lng>&sensor=true
// (the call the app's own reverse geocoding makes; maps.url is a system property, default: the map
// host the app names) names it, and the first result's formatted_address becomes "desc" of the extras.
package com.amap.api.location;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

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
					describe(new AMapLocation(location), listener, this);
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
		// Unlike the SDK, where "lbs" asks for AMap's own network positioning, framework GPS fixes
		// also reach the listener here.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (providers.contains(p)) {
				mLocationManager.requestLocationUpdates(p, minTime, minDistance, wrapper);
			}
		}
	}

	/**
	 * Looks up the fix's address off the calling thread, then hands the fix to the listener on the
	 * caller's looper, with the address as "desc" (without one where the lookup fails), unless the
	 * listener has been removed meanwhile.
	 */
	private void describe(final AMapLocation fix, final AMapLocationListener listener, final LocationListener wrapper) {
		final Handler handler = new Handler(Looper.myLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					Bundle extras = fix.getExtras() == null ? new Bundle() : fix.getExtras();
					extras.putString("desc", address(fix));
					fix.setExtras(extras);
				} catch (Exception e) {
					// no address: the fix goes on without "desc"
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mListeners.get(listener) == wrapper) {
							listener.onLocationChanged(fix);
						}
					}
				});
			}
		}.start();
	}

	private static String address(Location fix) throws Exception {
		URL url = new URL(System.getProperty("maps.url", "http://maps.google.com") + "/maps/api/geocode/json?latlng="
				+ fix.getLatitude() + "," + fix.getLongitude() + "&sensor=true");
		try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
			JSONObject json = new JSONObject(in.useDelimiter("\\A").next());
			return json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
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
