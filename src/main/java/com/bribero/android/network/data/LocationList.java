/*
 * Parses the location search reply into Location objects. Each item's city code is resolved
 * against the app's city cache, and the default city is used when the code is missing or unknown.
 */
package com.bribero.android.network.data;

import com.bribero.android.DHChinaApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service locations near a point. An empty list means the point is outside the service area.
 */
public class LocationList {

	private final List<Location> locations = new ArrayList<Location>();

	/**
	 * Reads the "locations" array of {location_id, label, distance, restaurant_num, city}; city is
	 * a city code.
	 */
	public LocationList(JSONObject jsonObj) throws JSONException {
		final JSONArray jArray = jsonObj.optJSONArray("locations");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				final JSONObject obj = jArray.getJSONObject(i);
				final String label = obj.isNull("label") ? "" : obj.getString("label");
				final String code = obj.isNull("city") ? null : obj.getString("city");
				// Example: code "sh" finds the cached city when the cache holds it. An empty cache
				// or an unknown code gives null, which the next check turns into the default city.
				City city = code == null ? null : DHChinaApp.getCityByCode(code);
				if (city == null) {
					city = City.defaultCity();
				}
				locations.add(new Location(obj, label, city));
			}
		}
	}

	public List<Location> getLocationList() {
		return locations;
	}

	@Override
	public String toString() {
		return "LocationList [locations=" + locations + "]";
	}
}
