/*
 * Immutable review entry read from one JSON item of a restaurant's review list. Every field falls
 * back to 0 or "", so any item can be shown without null checks.
 */
package com.bribero.android.network.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One review in a restaurant's review list. Comment and restaurant feedback are "" when absent.
 */
public class RestaurantsCommentsItem {

	private final int rating;
	private final String nickname;
	private final String comment;
	private final String createdAt;
	private final String restaurantFeedback;
	private final String restaurantFeedbackTime;

	/**
	 * Reads "total_star", "nick_name", "review_text", "created_at", "restaurant_feedback" and
	 * "restaurant_feedback_time"; all optional.
	 */
	public RestaurantsCommentsItem(JSONObject jsonObj) throws JSONException {
		// getInt throws JSONException when "total_star" holds a value that cannot be read as a
		// number, and that aborts this item.
		rating = jsonObj.isNull("total_star") ? 0 : jsonObj.getInt("total_star");
		nickname = jsonObj.isNull("nick_name") ? "" : jsonObj.getString("nick_name");
		comment = jsonObj.isNull("review_text") ? "" : jsonObj.getString("review_text");
		createdAt = jsonObj.isNull("created_at") ? "" : jsonObj.getString("created_at");
		restaurantFeedback = jsonObj.isNull("restaurant_feedback") ? "" : jsonObj.getString("restaurant_feedback");
		restaurantFeedbackTime = jsonObj.isNull("restaurant_feedback_time") ? "" : jsonObj.getString("restaurant_feedback_time");
	}

	public int getRating() {
		return rating;
	}

	public String getNickname() {
		return nickname;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Returns the "created_at" text as sent; no date parsing happens here.
	 */
	public String getCreated_at() {
		return createdAt;
	}

	public String getRestaurantFeedback() {
		return restaurantFeedback;
	}

	public String getRestaurantFeedbackTime() {
		return restaurantFeedbackTime;
	}

	/**
	 * True when the review has text.
	 */
	public boolean haveContent() {
		// Because of the trim, a review made only of spaces or newlines counts as empty. comment
		// is never null, because the constructor always assigns a string.
		return comment.trim().length() > 0;
	}
}
