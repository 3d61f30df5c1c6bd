/*
 * Parses the service settings reply into an immutable object. The two lists are filled once in the
 * constructor and returned directly by their getters. Cuisine and Promotion items are each built
 * from one array element, so a malformed element throws and no ServiceInfo is produced.
 */
package com.bribero.android.network.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service-wide settings: latest app version and its download URL, the holiday flag, and the
 * cuisines and promotions of the restaurant filters.
 */
public class ServiceInfo {

	private final String available_version;
	private final String download_url;
	private final int holiday;
	private final List<Cuisine> cuisines = new ArrayList<Cuisine>();
	private final List<Promotion> promotions = new ArrayList<Promotion>();

	/**
	 * Reads "available_version", "download_url", "holiday" (0/1), "cuisines" and "promotions"; all
	 * optional.
	 */
	public ServiceInfo(JSONObject jsonObj) throws JSONException {
		available_version = jsonObj.isNull("available_version") ? "" : jsonObj.getString("available_version");
		download_url = jsonObj.isNull("download_url") ? "" : jsonObj.getString("download_url");
		// "holiday" defaults to 0 when absent. getInt accepts any integer, so values other than 0
		// and 1 pass through unchanged.
		holiday = jsonObj.isNull("holiday") ? 0 : jsonObj.getInt("holiday");

		JSONArray jArray = jsonObj.optJSONArray("cuisines");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				cuisines.add(new Cuisine(jArray.getJSONObject(i)));
			}
		}
		// The same local variable is reused for the second array. A missing "promotions" array
		// leaves that list empty and does not affect the cuisines.
		jArray = jsonObj.optJSONArray("promotions");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				promotions.add(new Promotion(jArray.getJSONObject(i)));
			}
		}
	}

	public String getAvailable_version() {
		return available_version;
	}

	public String getDownload_url() {
		return download_url;
	}

	public int getHoliday() {
		return holiday;
	}

	public List<Cuisine> getCuisines() {
		return cuisines;
	}

	public List<Promotion> getPromotions() {
		return promotions;
	}

	@Override
	public String toString() {
		return "ServiceInfo [available_version=" + available_version + ", download_url=" + download_url
				+ ", holiday=" + holiday + ", cuisines=" + cuisines.size() + ", promotions=" + promotions.size() + "]";
	}
}
