/*
 * Holds the service-city list, filled from a JSON reply or replaced through setCities, and
 * resolves free-form names to a City. The lookup makes two passes, so an exact match always wins
 * over a prefix match.
 */
package com.bribero.android.network.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service cities. DHChinaApp keeps one instance as its city cache, so it also has an empty
 * state.
 */
public class CityList {

	/**
	 * Starts empty, so size() is 0 and lookups return null until cities are set.
	 */
	private List<City> cities = new ArrayList<City>();

	public CityList() {
	}

	/**
	 * Reads the "cities" array; a missing array gives an empty list.
	 */
	public CityList(JSONObject jsonObj) throws JSONException {
		final JSONArray jArray = jsonObj.optJSONArray("cities");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				cities.add(new City(jArray.getJSONObject(i)));
			}
		}
	}

	public int size() {
		return cities.size();
	}

	public List<City> getCities() {
		return cities;
	}

	/**
	 * The list is replaced as a whole, so a reader on another thread sees either the old or the
	 * new list.
	 */
	public void setCities(List<City> cities) {
		// Copies the argument, so later changes to the caller's list do not reach this cache.
		this.cities = new ArrayList<City>(cities);
	}

	/**
	 * Finds a city by its Chinese or English name. A name with a suffix (such as "上海市") matches
	 * the city it starts with. Returns null when nothing matches.
	 */
	public City getCityByName(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		for (City city : cities) {
			// Example: "shanghai" matches an English name "Shanghai", because the English name is
			// compared case-insensitively.
			if (name.equals(city.getName()) || name.equalsIgnoreCase(city.getNameEn())) {
				return city;
			}
		}
		// Runs only when no exact match was found. Entries with an empty name are skipped, because
		// every string starts with "" and would match anything.
		for (City city : cities) {
			if (city.getName() != null && city.getName().length() > 0 && name.startsWith(city.getName())) {
				return city;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "CityList [cities=" + cities + "]";
	}
}
