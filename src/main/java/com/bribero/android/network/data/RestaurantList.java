/*
 * Collects Restaurant objects, converted one by one from either a protobuf message or a JSON
 * object, together with a not-reviewed count. The list is filled only in the constructors, and
 * getRestaurants hands it out directly.
 */
package com.bribero.android.network.data;

import com.bribero.android.proto.RestaurantInfoProtos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RestaurantList {

	private final List<Restaurant> restaurants = new ArrayList<Restaurant>();
	private int unReviewedCount;

	public RestaurantList(RestaurantInfoProtos.RestaurantList protos)
			throws ApiException {
		// A null message leaves the list empty and the count at 0.
		if (protos != null) {
			final int count = protos.getRestaurantsCount();
			for (int i = 0; i < count; i++) {
				restaurants.add(new Restaurant(protos.getRestaurants(i)));
			}
			this.unReviewedCount = protos.getNotReviewedCount();
		}
		
	}

	public RestaurantList(JSONObject jsonObj) throws JSONException {
		// A missing or non-array "restaurants" key yields an empty list, but one malformed entry
		// makes the whole constructor throw.
		final JSONArray jArray = jsonObj.optJSONArray("restaurants");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				restaurants.add(new Restaurant(jArray.getJSONObject(i)));
			}
		}
		// A null or absent not_reviewed_count gives 0 rather than an exception.
		unReviewedCount = jsonObj.isNull("not_reviewed_count") ? 0 : jsonObj.getInt("not_reviewed_count");
	}

	@Override
	public String toString() {
		String str = "RestaurantList [restaurants=" + restaurants + "]";
		return str;
	}

	public List<Restaurant> getRestaurants() {
		return restaurants;
	}

	public int getUnreviewedCount() {
		return unReviewedCount;
	}
}
