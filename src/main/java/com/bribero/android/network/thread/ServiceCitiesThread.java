/*
 * Fetches the service city list into the app-wide cities store, as a Runnable that the caller runs
 * on a thread of its choice.
 */
package com.bribero.android.network.thread;

import android.os.Handler;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.CityList;
import com.bribero.android.util.Logger;

public class ServiceCitiesThread implements Runnable {

	private Handler mHandler;

	public ServiceCitiesThread(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void run() {
		DHChinaApp app = DHChinaApp.getInstance();
		try {
			CityList cityList = DHChinaApp.getInstance().request.serviceCities();
			// A null or empty list leaves the stored cities and the fetched flag unchanged, so an
			// earlier result is kept.
			if (cityList != null && cityList.size() > 0) {
				DHChinaApp.cities.setCities(cityList.getCities());
				app.setServiceCityed(true);
			}
		} catch (ApiException e) {
			Logger.e("ServiceCitiesThread error : " + e.getMessage());
		}
		// Reached after success and after an ApiException alike, so the in-progress flag is
		// cleared in both cases.
		app.setIsServiceCitying(false);
	}

}
