/*
 * Immutable holder of one review submission, with every value kept as the String the caller
 * passed. Nothing is parsed, checked or defaulted here, so a null or malformed value passes
 * through unchanged to whatever sends it.
 */
package com.bribero.android.network.data;

/**
 * A review to submit. Stars are integer strings; "0" means not rated.
 */
public class ReviewSubmitInfo {

	private final String orderId;
	private final String totalStar;
	private final String tasteStar;
	private final String serviceStar;
	private final String speedStar;
	private final String reviewContent;
	/**
	 * Passed through untouched like the other fields; its format is whatever the caller supplies.
	 */
	private final String deliveryTime;

	public ReviewSubmitInfo(String orderId, String totalStar, String tasteStar, String serviceStar,
			String speedStar, String reviewContent, String deliveryTime) {
		this.orderId = orderId;
		this.totalStar = totalStar;
		this.tasteStar = tasteStar;
		this.serviceStar = serviceStar;
		this.speedStar = speedStar;
		this.reviewContent = reviewContent;
		this.deliveryTime = deliveryTime;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getTotalStar() {
		return totalStar;
	}

	public String getTasteStar() {
		return tasteStar;
	}

	public String getServiceStar() {
		return serviceStar;
	}

	public String getSpeedStar() {
		return speedStar;
	}

	public String getReviewContent() {
		return reviewContent;
	}

	public String getDeliveryTime() {
		return deliveryTime;
	}
}
