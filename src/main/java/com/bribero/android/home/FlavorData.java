/*
 * Holds the user's selections for one option set of a menu item as a set of item ids, accepting
 * only ids the choice contains. A mandatory set keeps at most one selection, while an optional one
 * accumulates.
 */
package com.bribero.android.home;

import com.bribero.android.network.data.RestaurantMenuItemChoice;
import com.bribero.android.network.data.RestaurantMenuItemChoiceItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 一个具体的口味数据, 单个的&多个的都可以处理
 */
public class FlavorData implements Serializable {
	private static final long serialVersionUID = -2753499013559949497L;
	private RestaurantMenuItemChoice flavor;

	public FlavorData(RestaurantMenuItemChoice flavor) {
		this.flavor = flavor;
		selected = new HashSet<String>();
	}

	public boolean isSelected() {
		return !selected.isEmpty();
	}

	/* which one is selected */
	private final Set<String> selected;

	/**
	 * For a mandatory set the clear runs even when deselecting: with {a}, selecting b gives {b},
	 * and then deselecting b leaves {}.
	 */
	public void setSelected(String id, boolean bSelected) {
		if (flavor.getItem(id) != null) {
			if (flavor.isMandatory()) {
				selected.clear();
			}

			if (bSelected) {
				selected.add(id);
			} else {
				selected.remove(id);
			}
		}
	}

	public Set<String> getSelected() {
		return selected;
	}

	public void setChoice(RestaurantMenuItemChoice o) {
		this.flavor = o;
	}

	public RestaurantMenuItemChoice getChoice() {
		return this.flavor;
	}

	public List<RestaurantMenuItemChoiceItem> getItems() {
		return this.flavor.getItems();
	}

	public boolean isMandatory() {
		return flavor.isMandatory();
	}

	/**
	 * Results follow the choice's item order, not the order of selection.
	 */
	public List<RestaurantMenuItemChoiceItem> getSelectedItems() {
		List<RestaurantMenuItemChoiceItem> items = new ArrayList<RestaurantMenuItemChoiceItem>();
		for (RestaurantMenuItemChoiceItem item : getItems()) {
			if (selected.contains(item.getId())) {
				items.add(item);
			}
		}
		return items;
	}

	public boolean isSelected(String id) {
		return selected.contains(id);
	}
}
