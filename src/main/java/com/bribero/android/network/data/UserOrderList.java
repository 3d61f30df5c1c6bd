/*
 * Parses one page of the order-list reply into HistoryOrderInfo objects plus the server's total
 * count.
 */
package com.bribero.android.network.data;

import com.bribero.android.historyorder.HistoryOrderInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the user's orders and the total number of orders for the same query.
 */
public class UserOrderList {

	private final List<HistoryOrderInfo> userOrders = new ArrayList<HistoryOrderInfo>();
	private final int totalCount;

	/**
	 * Reads the "orders" array (history orders) and "total_count".
	 */
	public UserOrderList(JSONObject jsonObj) throws JSONException {
		final JSONArray jArray = jsonObj.optJSONArray("orders");
		if (jArray != null) {
			for (int i = 0; i < jArray.length(); i++) {
				userOrders.add(new HistoryOrderInfo(jArray.getJSONObject(i)));
			}
		}
		// The orders are read first, so a missing "total_count" can fall back to the number of
		// orders read. Example: 5 orders with no count gives 5, while 5 orders with "total_count"
		// 23 gives 23.
		totalCount = jsonObj.isNull("total_count") ? userOrders.size() : jsonObj.getInt("total_count");
	}

	public int getTotalCount() {
		return totalCount;
	}

	public List<HistoryOrderInfo> getUserOrders() {
		return userOrders;
	}

	@Override
	public String toString() {
		return "UserOrderList [orders=" + userOrders.size() + ", totalCount=" + totalCount + "]";
	}
}
