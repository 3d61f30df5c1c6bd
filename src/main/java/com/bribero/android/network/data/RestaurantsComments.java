/*
 * Parses a reviews response. Each entry of the required "reviews" array becomes a
 * RestaurantsCommentsItem, and review_count is read separately as the total.
 */
package com.bribero.android.network.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantsComments {
    private List<RestaurantsCommentsItem> items = new ArrayList<RestaurantsCommentsItem>();
    private int totalCount;


	public RestaurantsComments(JSONObject jsonObj) throws JSONException {
	    JSONArray arr;
        arr = jsonObj.getJSONArray("reviews");
        if (arr != null) {
            int count = arr.length();
            for (int i = 0; i < count; i ++) {
                this.items.add(new RestaurantsCommentsItem(arr.getJSONObject(i)));
            }
        }

        // The total comes from the response, not from items.size(), so the two can differ. getInt
        // throws JSONException when the key is missing.
        this.totalCount = jsonObj.getInt("review_count");
    }

    public List<RestaurantsCommentsItem> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }

}
