/*
 * Immutable review of a single order, read from one JSON reply that uses the keys of a restaurant
 * review item plus the taste, service and speed sub-ratings. A missing star becomes 0 and a
 * missing text becomes "", so callers can show any field without null checks.
 */
package com.bribero.android.network.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The review of one order. Sub-ratings are 0 when not given; texts are "" when absent.
 */
public class ReviewInfo {

	private final int totalStar;
	private final int tasteStar;
	private final int serviceStar;
	private final int speedStar;
	private final String reviewContent;
	private final String reviewTime;
	private final String restaurantFeedback;
	private final String restaurantFeedbackTime;

	/**
	 * Reads "total_star", "taste_star", "service_star", "speed_star", "review_text", "created_at",
	 * "restaurant_feedback" and "restaurant_feedback_time"; all optional.
	 */
	public ReviewInfo(JSONObject jsonObj) throws JSONException {
		// isNull covers both a missing key and a JSON null. A star value that cannot be read as an
		// int makes getInt throw JSONException, and that aborts the whole object.
		totalStar = jsonObj.isNull("total_star") ? 0 : jsonObj.getInt("total_star");
		tasteStar = jsonObj.isNull("taste_star") ? 0 : jsonObj.getInt("taste_star");
		serviceStar = jsonObj.isNull("service_star") ? 0 : jsonObj.getInt("service_star");
		speedStar = jsonObj.isNull("speed_star") ? 0 : jsonObj.getInt("speed_star");
		reviewContent = jsonObj.isNull("review_text") ? "" : jsonObj.getString("review_text");
		// The "created_at" text is kept as a raw string; no date parsing is done.
		reviewTime = jsonObj.isNull("created_at") ? "" : jsonObj.getString("created_at");
		restaurantFeedback = jsonObj.isNull("restaurant_feedback") ? "" : jsonObj.getString("restaurant_feedback");
		restaurantFeedbackTime = jsonObj.isNull("restaurant_feedback_time") ? "" : jsonObj.getString("restaurant_feedback_time");
	}

	public int getTotalStar() {
		return totalStar;
	}

	public int getTasteStar() {
		return tasteStar;
	}

	public int getServiceStar() {
		return serviceStar;
	}

	public int getSpeedStar() {
		return speedStar;
	}

	public String getReviewContent() {
		return reviewContent;
	}

	public String getReviewTime() {
		return reviewTime;
	}

	public String getRestaurantFeedback() {
		return restaurantFeedback;
	}

	public String getRestaurantFeedbackTime() {
		return restaurantFeedbackTime;
	}

	@Override
	public String toString() {
		// The restaurant feedback fields are left out of this text.
		return "ReviewInfo [totalStar=" + totalStar + ", tasteStar=" + tasteStar + ", serviceStar=" + serviceStar
				+ ", speedStar=" + speedStar + ", reviewContent=" + reviewContent + ", reviewTime=" + reviewTime + "]";
	}
}
