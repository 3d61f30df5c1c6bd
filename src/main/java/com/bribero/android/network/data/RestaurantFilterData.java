/*
 * Holds one filter entry's display data, a text label with left and right icon ids; nothing
 * changes these after construction.
 */
package com.bribero.android.network.data;

public class RestaurantFilterData {

	private int leftIconResId;
	private String text;
	private int rightIconResId;

	public RestaurantFilterData(int leftIconResId, String text,
			int rightIconResId) {
		this.leftIconResId = leftIconResId;
		this.text = text;
		this.rightIconResId = rightIconResId;
	}

	public int getLeftIcon() {
		return leftIconResId;
	}

	public String getText() {
		return text;
	}

	public int getRightIcon() {
		return rightIconResId;
	}

}
