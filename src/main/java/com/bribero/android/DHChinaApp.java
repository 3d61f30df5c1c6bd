/*
 * Application singleton that holds app-wide state: the request gateway, this package's version,
 * the latest service info and version reported by ServiceInfoThread, the service city list and the
 * current city. getInstance and getContext work only after onCreate has run. The current city is
 * read lazily from Settings and written back there. The foreground and background methods measure
 * how long the app was away, to decide when the service info is fetched again.
 */
package com.bribero.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.data.City;
import com.bribero.android.network.data.CityList;
import com.bribero.android.network.data.ServiceInfo;
import com.bribero.android.network.thread.ServiceInfoThread;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;

/**
 * The application: app-wide state shared by the screens and the request threads.
 */
public class DHChinaApp extends Application {

	/**
	 * Set in onCreate; static callers get null before then.
	 */
	private static DHChinaApp mInstance;

	public RequestGateWay request;

	/** versionName of this package, e.g. "1.0". */
	public static String appVersion;

	/** Latest version named by the last service info reply; null until then. */
	public static volatile String recentVersion;

	/** Last service info reply; null until ServiceInfoThread sets it. */
	public static volatile ServiceInfo serviceInfo;

	/** Service cities; empty until ServiceCitiesThread fills it. */
	public static CityList cities = new CityList();

	/**
	 * Cache of the city kept in Settings; it is guarded by the class lock through the synchronized
	 * getter and setter.
	 */
	private static City mCurrentCity;

	/**
	 * Flags for the service city load. They are volatile so that request threads and the UI thread
	 * see each other's writes.
	 */
	private volatile boolean mServiceCityed = false;
	private volatile boolean mServiceCitying = false;

	/**
	 * 0 means the app is in the foreground or has never gone to the background.
	 */
	private long mBackgroundTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		try {
			// If the lookup fails, the version is set to empty rather than left null.
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("DHChinaApp", e.getMessage(), e);
			appVersion = "";
		}

		request = RequestGateWay.INSTANCE;

		// Records the start time through Settings on every process start.
		Settings.setAPP_STARTTIME(this);
	}

	public static DHChinaApp getInstance() {
		return mInstance;
	}

	public static Context getContext() {
		return mInstance.getApplicationContext();
	}

	/**
	 * The city last set, else the stored one, else the default city. Never null.
	 */
	public static synchronized City getCurrentCity() {
		if (mCurrentCity == null) {
			mCurrentCity = Settings.getCity(getContext());
		}
		if (mCurrentCity == null) {
			// The default city is returned without being cached, so a city stored later still
			// takes over on the next call.
			return City.defaultCity();
		}
		return mCurrentCity;
	}

	/**
	 * Stores the city as current and default city. A null city is ignored.
	 */
	public static synchronized void setCurrentCity(City city) {
		if (city == null) {
			return;
		}
		mCurrentCity = city;
		Settings.setCity(getContext(), city);
		Settings.setDEFAULT_CITY(getContext(), city.getCode());
	}

	/**
	 * The service city with this code. Before the cities are loaded, the current city or the
	 * default city stands in when its code matches; otherwise a city carrying only the code is
	 * returned. Never null.
	 */
	public static City getCityByCode(String code) {
		// A linear scan. cities stays empty until it is loaded, so until then the fallbacks below
		// apply.
		for (City city : cities.getCities()) {
			if (city.getCode() != null && city.getCode().equals(code)) {
				return city;
			}
		}
		City current = getCurrentCity();
		// A null or empty code also yields the current city.
		if (code == null || code.length() == 0 || code.equals(current.getCode())) {
			return current;
		}
		if (code.equals(City.defaultCity().getCode())) {
			return City.defaultCity();
		}
		// A new City with the code in its last three constructor arguments. It is not added to
		// cities, so every call builds a fresh one.
		return new City("", code, code, code);
	}

	public boolean isServiceCityed() {
		return mServiceCityed;
	}

	public void setServiceCityed(boolean serviceCityed) {
		mServiceCityed = serviceCityed;
	}

	public boolean isServiceCitying() {
		return mServiceCitying;
	}

	public void setIsServiceCitying(boolean serviceCitying) {
		mServiceCitying = serviceCitying;
	}

	/**
	 * Back in the foreground after more than five minutes: the service info is requested again,
	 * and the handler gets message 15 (or 1984 on a network error) as on first start.
	 */
	public void enterForeground(Handler handler) {
		// Example: backgrounded at time t and resumed at t + 6 minutes, the info is refreshed;
		// resumed at t + 4 minutes, it is not. A time of 0, meaning never backgrounded, never
		// triggers a refresh.
		if (mBackgroundTime > 0 && System.currentTimeMillis() - mBackgroundTime > Settings.FIVE_MIN
				&& handler != null) {
			new ServiceInfoThread(handler).start();
		}
		// Reset even when no refresh ran, so the next check measures from the next
		// enterBackground.
		mBackgroundTime = 0;
	}

	public void enterBackground() {
		mBackgroundTime = System.currentTimeMillis();
	}
}
