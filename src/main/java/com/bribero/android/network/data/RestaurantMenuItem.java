/*
 * Represents a single menu item with its option sets, built from a protobuf item or from one of
 * two JSON constructors. The three-argument JSON form also records the category the item came
 * from, by position and by bare name. Each option set becomes a RestaurantMenuItemChoice, which in
 * turn builds its selectable options. Defaults differ by source: a missing price is
 * BigDecimal.ZERO from the proto but null from JSON, and unit is set only from JSON. Equality and
 * hashing go by id alone, so the same id in two categories gives equal objects.
 */
package com.bribero.android.network.data;

import com.bribero.android.proto.RestaurantInfoProtos;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMenuItem implements Serializable {
    private static final long serialVersionUID = 1871306795651249919L;
    
    private final String id;
    private final String name;
    private final String description;
    private final BigDecimal price;
    private final String logoUrl;
    private final int orderCount;
    private final Restaurant restaurant;
    private final List<RestaurantMenuItemChoice> optionSets;
    /**
     * No constructor sets this; it stays false until setIsTopCategory is called.
     */
    private boolean isTopCategory = false;
    /**
     * Set only by the JSON constructors, which store "" when the key is missing; it is null for
     * proto items.
     */
    private String unit;
    
    /**
     * Name of the menu category this item belongs to
     */
    private String menuTag;
    /**
     * Left at 0, with menuTag left null, by the proto and two-argument JSON constructors. A value
     * of 0 on its own therefore does not prove the item came from the first category.
     */
    private int menuSection; // Index of the menu category

    /**
     * A null message gives an item with empty strings, a zero price, a zero order count and no
     * options.
     */
    public RestaurantMenuItem(RestaurantInfoProtos.MenuItem protos) throws ApiException {
        int count = 0;
        this.optionSets = new ArrayList<RestaurantMenuItemChoice>();
        
        count = (protos != null) ? protos.getOptionsCount() : 0;
        for (int i = 0; i < count; i++) {
            RestaurantInfoProtos.Option opt = protos.getOptions(i);
            this.optionSets.add(new RestaurantMenuItemChoice(opt));
        }
        
        this.id = (protos != null) ? (protos.hasId() ? String.format("%d", protos.getId()) : "") : "";
        this.name = (protos != null) ? (protos.hasName() ? protos.getName() : "") : "" ;
        this.description = (protos != null) ? (protos.hasDescription() ? protos.getDescription() : "") : "";
        this.price = (protos != null) ? (protos.hasPrice() ? new BigDecimal(protos.getPrice()) : BigDecimal.ZERO) : BigDecimal.ZERO;
        this.logoUrl = (protos != null) ? (protos.hasLogoUrl() ? protos.getLogoUrl() : "") : "";
        this.orderCount = (protos != null) ? (protos.hasOrderCount() ? protos.getOrderCount() : 0) : 0;
        // The proto path never carries a restaurant.
        this.restaurant = null;
    }

    /**
     * Builds an item without category information, leaving menuSection at 0 and menuTag null. The
     * three-argument constructor repeats these parsing steps, so any change here must be made
     * there too.
     */
    public RestaurantMenuItem(final JSONObject jsonObj) throws JSONException {
        this.optionSets = new ArrayList<RestaurantMenuItemChoice>();
        this.id = jsonObj.isNull("id") ? "" : jsonObj.getString("id");
        this.name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
        // null when the key is absent or JSON null. Missing id and name become "" instead.
        this.description = jsonObj.isNull("description") ? null : jsonObj.getString("description");
        // Price is read as a string and parsed exactly, so "12.50" keeps scale 2. A value that is
        // not a decimal number makes BigDecimal throw NumberFormatException.
        this.price = jsonObj.isNull("price") ? null : new BigDecimal(jsonObj.getString("price"));
        
        JSONArray optionSets = jsonObj.isNull("option_sets") ? null : jsonObj.getJSONArray("option_sets");
        if (optionSets != null) {
            for (int i = 0; i < optionSets.length(); i++) {
                this.optionSets.add(new RestaurantMenuItemChoice(optionSets.getJSONObject(i)));
            }
        }
        
        // optString and optInt turn a missing logo_url or order_count into "" and 0.
        this.logoUrl = jsonObj.optString("logo_url");
        this.orderCount = jsonObj.optInt("order_count");
        this.restaurant = jsonObj.isNull("restaurant") ? null : new Restaurant(jsonObj.getJSONObject("restaurant"));
        this.unit = jsonObj.optString("unit");
    }
    
   /**
    * Does the same parsing as the constructor above, plus the category position and name supplied
    * by RestaurantMenuCategory.
    */
   public RestaurantMenuItem(final JSONObject jsonObj, int menuSection, String menuTag) throws JSONException {
        this.optionSets = new ArrayList<RestaurantMenuItemChoice>();
        this.id = jsonObj.isNull("id") ? "" : jsonObj.getString("id");
        this.name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
        this.description = jsonObj.isNull("description") ? null : jsonObj.getString("description");
        this.price = jsonObj.isNull("price") ? null : new BigDecimal(jsonObj.getString("price"));

        JSONArray optionSets = jsonObj.isNull("option_sets") ? null : jsonObj.getJSONArray("option_sets");
        if (optionSets != null) {
            for (int i = 0; i < optionSets.length(); i++) {
                this.optionSets.add(new RestaurantMenuItemChoice(optionSets.getJSONObject(i)));
            }
        }

        this.logoUrl = jsonObj.optString("logo_url");
        this.orderCount = jsonObj.optInt("order_count");
        this.restaurant = jsonObj.isNull("restaurant") ? null : new Restaurant(jsonObj.getJSONObject("restaurant"));
        this.unit = jsonObj.optString("unit");
        
        this.menuSection = menuSection;
        this.menuTag = menuTag;
    }

    @Override
    public String toString() {
        return "RestaurantMenuItem [description=" + description + ", name=" + name + ", price="
                + price + ", id=" + id + ", items=" + optionSets + "]";
    }

    public boolean isTopCategory() {
        return isTopCategory;
    }

    public void setIsTopCategory(boolean isTopCategory) {
        this.isTopCategory = isTopCategory;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getId() {
        return this.id;
    }

    public List<RestaurantMenuItemChoice> getOptionSets() {
        return this.optionSets;
    }

    public boolean isOptionSets() {
        // True when at least one option set exists.
        return (this.optionSets.size() != 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RestaurantMenuItem)) {
            return false;
        }
        RestaurantMenuItem o = (RestaurantMenuItem) obj;
        // Compares ids only, so two items that both lack an id (both "") are equal whatever their
        // other fields hold.
        return this.id.equals(o.id);
    }

    @Override
    public int hashCode() {
        // Uses only the id, which keeps it consistent with equals.
        return this.id.hashCode() * 19;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }
    
    public String getUnit() {
        return this.unit;
    }
    
    public String getMenuTag() {
        return menuTag;
    }
    
    public int getMenuSection() {
        return menuSection;
    }
}
