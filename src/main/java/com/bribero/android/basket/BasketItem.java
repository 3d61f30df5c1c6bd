/*
 * A cart line built in one of two ways. From a RestaurantMenuItem with chosen FlavorData, its
 * name, price and flavor text are computed from the menu item. From a JSONObject, they are fixed
 * values read from the JSON. The fromJsonObject flag picks the source in getItemPrice, getName and
 * getSelectedFlavorString. The equality helpers compare the menu item and the selected choice
 * items, with or without the top-category flag.
 */
package com.bribero.android.basket;

import com.bribero.android.home.FlavorData;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.data.RestaurantMenuItemChoice;
import com.bribero.android.network.data.RestaurantMenuItemChoiceItem;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BasketItem implements Serializable {

	private static final long serialVersionUID = 6034724827761653253L;
	private RestaurantMenuItem menuItem;
	private List<FlavorData> flavors = new ArrayList<FlavorData>();
	/**
	 * Starts at 1 for menu-built items; the JSON constructor sets 0 when the key is missing or
	 * null.
	 */
	private int quantity = 1;

	/**
	 * When true, menuItem stays null unless setItem supplies one, so addFlavor, the equality
	 * helpers and hashCode need a menu-built item.
	 */
	private boolean fromJsonObject = false;

	private String flavorReadableStr;
	/**
	 * Unit price from the JSON, returned as-is by getItemPrice; zero when the key is missing or
	 * null.
	 */
	private BigDecimal singlePrice;
	private BigDecimal fullPrice;
	private String itemName;
	
	String unit;

	public BasketItem(RestaurantMenuItem menuItem) {
		this.menuItem = menuItem;
		unit = menuItem.getUnit();
	}
	
	public BasketItem(JSONObject jsonObj) throws JSONException {
		fromJsonObject = true;
		quantity = !jsonObj.isNull("quantity") ? jsonObj.getInt("quantity") : 0;
		flavorReadableStr = jsonObj.isNull("ingredient_name") ? "" : jsonObj
				.getString("ingredient_name");
		singlePrice = jsonObj.isNull("single_price") ? BigDecimal.ZERO
				: new BigDecimal(jsonObj.getString("single_price"));
		fullPrice = jsonObj.isNull("full_price") ? BigDecimal.ZERO
				: new BigDecimal(jsonObj.getString("full_price"));
		itemName = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
		// optString gives an empty string when "food_unit" is absent.
		unit = jsonObj.optString("food_unit");
	}

	public RestaurantMenuItem getItem() {
		return menuItem;
	}

	public void setItem(RestaurantMenuItem menuItem) {
		this.menuItem = menuItem;
	}

	/**
	 * The flavor is kept only if its choice id matches one of the menu item's option sets;
	 * otherwise it is ignored.
	 */
	public void addFlavor(FlavorData flavor) {
		for (RestaurantMenuItemChoice choice : this.menuItem.getOptionSets()) {
			if (choice.getId().equals(flavor.getChoice().getId())) {
				flavors.add(flavor);
				break;
			}
		}
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * For a menu-built item, the price is the base price plus each selected choice item's price: a
	 * base of 10 with choices of 2 and 1.5 gives 13.5. A JSON item returns singlePrice.
	 */
	public BigDecimal getItemPrice() {
		BigDecimal price;
		if (fromJsonObject) {
			price = singlePrice;
		}else {
			price = menuItem.getPrice();
			for(FlavorData flav: flavors){
				for(RestaurantMenuItemChoiceItem item: flav.getSelectedItems()){
					price = price.add(item.getPrice());
				}
			}
		}
		return price;
	}

	public BigDecimal getTotalPrice() {
		// For example, a unit price of 13.5 with quantity 3 gives 40.5, and quantity 0 gives 0.
		return getItemPrice().multiply(new BigDecimal(quantity));
	}

	public List<FlavorData> getFlavors() {
		return flavors;
	}

	public List<RestaurantMenuItemChoiceItem> getSelectedFlavors() {
		// Flattens the selected items in flavor order, and that order matters to the List equality
		// used below.
		List<RestaurantMenuItemChoiceItem> list = new LinkedList<RestaurantMenuItemChoiceItem>();
		for (FlavorData flavor : flavors) {
			list.addAll(flavor.getSelectedItems());
		}
		return list;
	}

	public String getName() {
		return fromJsonObject ? itemName : menuItem.getName();
	}

	public String getSelectedFlavorString() {
		if (fromJsonObject == false) {
			StringBuilder flavor = new StringBuilder();
			// Joins the selected names with "/", e.g. "A/B". The list is rebuilt on each pass of
			// the loop.
			for (int i = 0; i < getSelectedFlavors().size(); i++) {
				String str = (i == 0 ? "" : "/")
						+ getSelectedFlavors().get(i).getName();
				flavor.append(str);
			}
			return flavor.toString();
		}else {
			return flavorReadableStr;
		}
	}
	
	/**
	 * Equal when the menu items are equal and the selected choice lists are equal in order.
	 * Quantity and the top-category flag are ignored.
	 */
	public boolean equalsIgnoreTopCategory(Object obj) {
		boolean result = false;
		if (obj == this) {
			result = true;
		} else if (obj instanceof BasketItem) {
			BasketItem o = (BasketItem) obj;
			if (menuItem.equals(o.menuItem)) {
				List<RestaurantMenuItemChoiceItem> items1 = this.getSelectedFlavors();
				List<RestaurantMenuItemChoiceItem> items2 = o.getSelectedFlavors();
				result = items1.equals(items2);
			}
		}
		
		return result;
	}
	
	/**
	 * Adds the requirement that both menu items report the same isTopCategory value.
	 */
	public boolean equalsWithTopCategory(Object obj) {
		if(equalsIgnoreTopCategory(obj)) {
			BasketItem o = (BasketItem) obj;
			if(o.getItem().isTopCategory() == this.getItem().isTopCategory()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Depends only on the menu item. equals is not overridden, so collections still match
		// BasketItems by identity.
		return this.menuItem.hashCode() * 17;
	}
	
	public String getUnit() {
		return unit;
	}

}
