/*
 * Wraps one menu item and creates a FlavorData for each of its option sets, in order. A position
 * cursor over that list marks the flavor currently being edited.
 */
package com.bribero.android.home;

import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.data.RestaurantMenuItemChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * 登记口味业务相关代码&数据, 这里一次只能有一个菜品被关注
 */
public class FlavorManager {

	private int position = 0;

	private final ArrayList<FlavorData> flavorList = new ArrayList<FlavorData>();

	private final RestaurantMenuItem menuItem;

	public FlavorManager(RestaurantMenuItem menuItem) {
		position = 0;
		this.menuItem = menuItem;

		List<RestaurantMenuItemChoice> flavors = menuItem.getOptionSets();

		for (RestaurantMenuItemChoice choice : flavors) {
			flavorList.add(new FlavorData(choice));
		}
	}

	public int getCount() {
		return flavorList.size();
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public ArrayList<FlavorData> getFlavorList() {
		return flavorList;
	}

	public FlavorData getFlavorData(int position) {
		// Returns null for out-of-range positions. getCurrentFlavorData has no such check: it
		// assumes setPosition got a valid index and throws otherwise, even at position 0 when
		// there are no option sets.
		return (position >= 0 && position < flavorList.size()) ? flavorList.get(position) : null;
	}

	public FlavorData getCurrentFlavorData() {
		return flavorList.get(position);
	}

	public RestaurantMenuItem getMenuItem() {
		return menuItem;
	}
}
