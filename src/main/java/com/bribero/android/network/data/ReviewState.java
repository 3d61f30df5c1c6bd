package com.bribero.android.network.data;

/**
 * Review state of a restaurant. Restaurant.getReviewState() has no source for it yet and returns
 * null.
 */
public class ReviewState {
}
