/*
 * Turns the street-search reply into a list of LocationResult, one per array item, in reply order.
 */
package com.bribero.android.network.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the street search. A missing "results" array gives an empty list.
 */
public class LocationResultList {

	private final List<LocationResult> locations = new ArrayList<LocationResult>();

	public LocationResultList(JSONObject jsonObj) throws JSONException {
		final JSONArray jArray = jsonObj.optJSONArray("results");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				// A single bad item throws out of the constructor, so no partial list is ever
				// returned to the caller.
				locations.add(new LocationResult(jArray.getJSONObject(i)));
			}
		}
	}

	public List<LocationResult> getLocations() {
		return locations;
	}

	@Override
	public String toString() {
		return "LocationResultList [locations=" + locations + "]";
	}
}
