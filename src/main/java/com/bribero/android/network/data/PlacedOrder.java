/*
 * Keeps the identifiers of a placed order read from JSON, serializable under a fixed version id.
 */
package com.bribero.android.network.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacedOrder implements Serializable {

	private static final long serialVersionUID = 7646189097659254685L;
	private final String orderId;
	private final String orderNumber;
	
	public PlacedOrder(JSONObject jsonObj) throws JSONException {
		// order_id is required and throws JSONException when absent, whereas optString gives ""
		// for a missing order_number.
		orderId = jsonObj.getString("order_id");
		orderNumber = jsonObj.optString("order_number");
	}

	@Override
	public String toString() {
		return "Order [orderId=" + orderId + ", orderNumber=" + orderNumber
				+ "]";
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	
}
