/*
 * Holds one restaurant's order lines, plus bookkeeping for the lines changed or dropped when a
 * fresh menu is applied and for the pairs made when the basket screen merges lines across
 * top-category flags. Prices are the sum of the lines, plus the restaurant's delivery fee and
 * thresholds. mergeTopCategoryItem and divideTopCategoryItem must be called as a pair around the
 * basket screen, since the pair list only matches the merged list. Quantity changes are made on
 * the shared BasketItem objects, so every list holding a line sees them.
 */
package com.bribero.android.basket;

import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuCategory;
import com.bribero.android.network.data.RestaurantMenuItem;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The order lines of one restaurant. BasketManager keeps one per restaurant id and persists the
 * whole map by serialization, so every field must stay Serializable.
 */
public class Basket implements Serializable {

	/**
	 * A fixed value lets baskets saved earlier still deserialize; changing it makes every saved
	 * basket unreadable.
	 */
	private static final long serialVersionUID = -2747315384870437511L;

	private List<BasketItem> items = new ArrayList<BasketItem>();
	private Restaurant restaurant;
	/**
	 * Only stored and returned here; Basket itself never reads it.
	 */
	private LinkedHashMap<String, String[]> preorderTimes;
	/**
	 * addItem sets it to the time of the last addition; no other change updates it.
	 */
	private long saveTime;

	/**
	 * Never filled in this class: updateBasket only clears it.
	 */
	private List<BasketItem> soldoutItems = new ArrayList<BasketItem>();
	private List<BasketItem> removedItems = new ArrayList<BasketItem>();
	private List<BasketItem> changedItems = new ArrayList<BasketItem>();

	/**
	 * Pairs {shown line, absorbed line} made by mergeTopCategoryItem. The absorbed line keeps its
	 * own quantity untouched while merged, so divideTopCategoryItem can split again.
	 */
	private List<BasketItem[]> mergedItems = new ArrayList<BasketItem[]>();

	public Basket() {
	}

	/**
	 * The live list. Lines are never removed from it in place by removeItem, so callers may call
	 * removeItem while iterating it.
	 */
	public List<BasketItem> getItems() {
		return items;
	}

	/**
	 * A line with the same dish, the same selected flavors and the same top-category flag gets the
	 * quantity added; otherwise the item becomes a new line.
	 */
	public void addItem(BasketItem item) {
		boolean merged = false;
		for (BasketItem i : items) {
			if (i.equalsWithTopCategory(item)) {
				// Quantities add up: adding 2 and then 3 of the same dish and flavors gives one
				// line of 5.
				i.setQuantity(i.getQuantity() + item.getQuantity());
				merged = true;
				break;
			}
		}
		if (!merged) {
			items.add(item);
		}
		// Also updated when the item was merged into an existing line.
		saveTime = System.currentTimeMillis();
	}

	/**
	 * Plain append: items built from JSON have no menu item to compare.
	 */
	public void addItemForHistoryOrder(BasketItem item) {
		// No merging and no saveTime update, so repeats of the same dish stay as separate lines.
		items.add(item);
	}

	/**
	 * One less of this line; the line goes at 0. The list is replaced rather than changed, because
	 * the reduce buttons call this inside a loop over getItems().
	 */
	public void removeItem(BasketItem item) {
		// Works on the given line object, so a line that is not in items still has its quantity
		// lowered.
		item.setQuantity(item.getQuantity() - 1);
		if (item.getQuantity() <= 0) {
			List<BasketItem> list = new ArrayList<BasketItem>(items);
			// BasketItem has no equals, so this removes exactly this line.
			list.remove(item);
			items = list;
		}
	}

	public void deleteItem(BasketItem item) {
		// Removes the line whatever its quantity and changes items in place, so unlike removeItem
		// it must not be called while iterating getItems.
		items.remove(item);
	}

	/**
	 * Also forgets the restaurant, so the restaurant list shows no badge for an emptied basket.
	 */
	public void clearItems() {
		// soldoutItems and removedItems are left as they are; the next updateBasket replaces them.
		items.clear();
		mergedItems.clear();
		changedItems.clear();
		restaurant = null;
	}

	public int getItemQuantity() {
		int quantity = 0;
		for (BasketItem item : items) {
			// The sum over all lines: lines of 2 and 3 give 5.
			quantity += item.getQuantity();
		}
		return quantity;
	}

	public BigDecimal getItemsPrice() {
		BigDecimal price = BigDecimal.ZERO;
		for (BasketItem item : items) {
			// The lines' totals are summed; an empty basket costs BigDecimal.ZERO.
			price = price.add(item.getTotalPrice());
		}
		return price;
	}

	/**
	 * 0 without a restaurant or when the items reach the free-delivery threshold.
	 */
	public BigDecimal getCalculatedDeliveryFee() {
		// Whether the items reach the threshold is decided by restaurant.isDeliveryFree with the
		// current items price.
		if (restaurant == null || restaurant.isDeliveryFree(getItemsPrice())) {
			return BigDecimal.ZERO;
		}
		return restaurant.getDeliveryFee();
	}

	/**
	 * Items plus the calculated delivery fee; callers subtract a coupon themselves.
	 */
	public BigDecimal getTotalPrice() {
		return getItemsPrice().add(getCalculatedDeliveryFee());
	}

	/**
	 * Amount still missing to the minimum order (positive while short), null without a restaurant.
	 */
	public BigDecimal getMinimunOrderPriceDiff() {
		if (restaurant == null || restaurant.getMinimumOrderAmount() == null) {
			return null;
		}
		// Example: a minimum of 20 with items of 15.50 gives 4.50; items of 25 give -5, which
		// means the minimum is met.
		return restaurant.getMinimumOrderAmount().subtract(getItemsPrice());
	}

	/**
	 * Amount still missing to free delivery, null when the restaurant has no threshold.
	 */
	public BigDecimal getFreeDeliveryThresholdDiff() {
		if (restaurant == null || restaurant.getFreeDeliveryThreshold() == null) {
			return null;
		}
		// Same sign rule as getMinimunOrderPriceDiff: zero or less means the threshold is reached.
		return restaurant.getFreeDeliveryThreshold().subtract(getItemsPrice());
	}

	public Restaurant getRestaurant() {
		return restaurant;
	}

	public void setRestaurant(Restaurant restaurant) {
		this.restaurant = restaurant;
	}

	public String getRestaurantName() {
		return restaurant == null ? null : restaurant.getName();
	}

	public LinkedHashMap<String, String[]> getPreorderTimes() {
		return preorderTimes;
	}

	public void setPreorderTimes(LinkedHashMap<String, String[]> preorderTimes) {
		this.preorderTimes = preorderTimes;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}

	/**
	 * Reconciles the lines with a freshly loaded menu. A dish no longer on the menu leaves the
	 * basket and is listed in getRemovedItems; a dish whose name or price changed takes the fresh
	 * menu item and is listed in getChangedItems until cleanChangedItem. The menu carries no
	 * sold-out state, so getSoldoutItems stays empty.
	 */
	public void updateBasket(RestaurantMenu menu) {
		soldoutItems.clear();
		removedItems.clear();
		List<BasketItem> list = new ArrayList<BasketItem>();
		// Each line is matched to the fresh menu by dish id. A newly built list replaces items at
		// the end, so dropped lines leave without any in-place removal.
		for (BasketItem line : items) {
			RestaurantMenuItem old = line.getItem();
			RestaurantMenuItem fresh = null;
			// Prefer the dish from a category with the line's top-category flag.
			for (RestaurantMenuCategory category : menu.getCategories()) {
				for (RestaurantMenuItem menuItem : category.getItems()) {
					// The first match is taken, then replaced by any match whose category flag
					// equals the line's; among several such matches the last one wins.
					if (menuItem.getId().equals(old.getId())
							&& (fresh == null || category.isTopCategory() == old.isTopCategory())) {
						fresh = menuItem;
					}
				}
			}
			if (fresh == null) {
				removedItems.add(line);
				// A dropped line is not added to the new list.
				continue;
			}
			// Prices compare by value, so 10 and 10.00 are equal; a change to either the name or
			// the price counts.
			if (!fresh.getName().equals(old.getName()) || !samePrice(fresh.getPrice(), old.getPrice())) {
				line.setItem(fresh);
				// A line changed over several loads is listed only once. The list is cleared only
				// by cleanChangedItem or clearItems.
				if (!changedItems.contains(line)) {
					changedItems.add(line);
				}
			}
			list.add(line);
		}
		items = list;
	}

	private static boolean samePrice(BigDecimal a, BigDecimal b) {
		// Two nulls count as equal; a single null does not.
		return a == null ? b == null : b != null && a.compareTo(b) == 0;
	}

	public List<BasketItem> getSoldoutItems() {
		return soldoutItems;
	}

	public List<BasketItem> getRemovedItems() {
		return removedItems;
	}

	public List<BasketItem> getChangedItems() {
		return changedItems;
	}

	public void cleanChangedItem() {
		changedItems.clear();
	}

	/**
	 * Joins lines that differ only in the top-category flag into the first of them, for the basket
	 * screen. The absorbed lines are remembered for divideTopCategoryItem.
	 */
	public void mergeTopCategoryItem() {
		// items.size() is read on each pass because lines are removed from items during the loop.
		for (int i = 0; i < items.size(); i++) {
			BasketItem shown = items.get(i);
			// Walking j downwards keeps the indices still to visit valid after items.remove(j).
			for (int j = items.size() - 1; j > i; j--) {
				BasketItem other = items.get(j);
				if (shown.equalsIgnoreTopCategory(other)) {
					shown.setQuantity(shown.getQuantity() + other.getQuantity());
					// The absorbed line's own quantity is left untouched; only the shown line
					// grows.
					mergedItems.add(new BasketItem[] { shown, other });
					items.remove(j);
				}
			}
		}
	}

	/**
	 * Splits merged lines again. Each absorbed line gets back its own quantity, but no more than
	 * the merged line now holds; the shown line keeps the rest, so quantity added on the basket
	 * screen goes to the shown line and quantity taken away comes off it first. A line at 0 is
	 * dropped, and a merged line deleted on the basket screen drops its absorbed lines too.
	 */
	public void divideTopCategoryItem() {
		for (BasketItem[] pair : mergedItems) {
			// A shown line deleted on the basket screen is not found. Its absorbed line is never
			// put back, so it drops out.
			int index = items.indexOf(pair[0]);
			if (index < 0) {
				continue;
			}
			BasketItem shown = pair[0];
			BasketItem absorbed = pair[1];
			// Example: shown 2 and absorbed 3 merge to 5. Lowered to 4, the absorbed line gets
			// min(3, 4) = 3 and shown keeps 1. Lowered to 2, absorbed gets 2 and shown 0, so shown
			// is removed.
			int quantity = Math.min(absorbed.getQuantity(), shown.getQuantity());
			shown.setQuantity(shown.getQuantity() - quantity);
			absorbed.setQuantity(quantity);
			if (quantity > 0) {
				// The absorbed line goes right after the shown line, before the shown line may be
				// removed at index.
				items.add(index + 1, absorbed);
			}
			if (shown.getQuantity() <= 0) {
				// Removing at index after inserting at index + 1 leaves the absorbed line in the
				// shown line's old place.
				items.remove(index);
			}
		}
		// Cleared so that a later merge starts with an empty pair list.
		mergedItems.clear();
	}

}
