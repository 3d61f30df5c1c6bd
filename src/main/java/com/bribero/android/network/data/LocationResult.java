/*
 * Immutable street-search hit read from one JSON item; only the label is optional.
 */
package com.bribero.android.network.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One hit of the street search: a label and its coordinates.
 */
public class LocationResult {

	private final String label;
	private final double latitude;
	private final double longitude;

	/**
	 * Reads "label", "lat" and "lng".
	 */
	LocationResult(JSONObject jsonObj) throws JSONException {
		label = jsonObj.isNull("label") ? "" : jsonObj.getString("label");
		// "lat" and "lng" are required. A missing or non-numeric value throws JSONException, which
		// stops parsing of the whole result list.
		latitude = jsonObj.getDouble("lat");
		longitude = jsonObj.getDouble("lng");
	}

	public String getLabel() {
		return label;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return "LocationResult [label=" + label + ", lat=" + latitude + ", lng=" + longitude + "]";
	}
}
