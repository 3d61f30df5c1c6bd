/*
 * Serializable delivery location, built either from known parts or from a server JSON item whose
 * id comes from the JSON while the caller supplies the label and city. The shared constructor
 * replaces a null city with the default, so getCity and toString can rely on it.
 */
package com.bribero.android.network.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery location known to the server. The label is what the user sees; the city is never
 * null.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = -6502368434081457302L;
	private final String locationId;
	private final String label;
	private final City city;
	/**
	 * Metres from the searched point; negative when unknown.
	 */
	private int distance = -1;
	/**
	 * Read from "restaurant_num"; 0 when that key is absent or when the object is built without
	 * JSON.
	 */
	private int restaurantNum;

	public Location(String locationId, String label, City city) {
		this.locationId = locationId;
		this.label = label;
		this.city = city == null ? City.defaultCity() : city;
	}

	/**
	 * "location_id" is required. "distance" and "restaurant_num" are read when present (items of
	 * /location/position).
	 */
	public Location(JSONObject jsonObj, String label, City city) throws JSONException {
		// Delegating first applies the null-city default. A missing "location_id" throws
		// JSONException before any other field is read.
		this(jsonObj.getString("location_id"), label, city);
		distance = jsonObj.isNull("distance") ? -1 : jsonObj.getInt("distance");
		restaurantNum = jsonObj.isNull("restaurant_num") ? 0 : jsonObj.getInt("restaurant_num");
	}

	public String getLocationId() {
		return locationId;
	}

	public String getLabel() {
		return label;
	}

	public City getCity() {
		return city;
	}

	public int getDistance() {
		return distance;
	}

	public int getRestaurantNum() {
		return restaurantNum;
	}

	@Override
	public String toString() {
		return "Location [locationId=" + locationId + ", label=" + label + ", city=" + city.getCode() + "]";
	}
}
