/*
 * Represents one option set of a menu item, built from a protobuf option or a JSON object. It
 * holds an id, a name, a mandatory flag and the selectable options in order. Every option it
 * builds keeps a reference back to this set, and option equality depends on that reference. The
 * description and a total price string can be changed through setters; no constructor sets the
 * total price, and the JSON constructor leaves the description null.
 */
package com.bribero.android.network.data;

import com.bribero.android.proto.RestaurantInfoProtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMenuItemChoice implements Serializable {
    private static final long serialVersionUID = 3725307671383628518L;
    private final String id;
    private final boolean mandatory;
    private final String name;
    private final List<RestaurantMenuItemChoiceItem> items;
    /**
     * Set from the proto, or later through setDesc; null for JSON-built sets until then.
     */
    private String description;
    /**
     * null until setTotalPrice is called.
     */
    private String totalPrice;

    public RestaurantMenuItemChoice(RestaurantInfoProtos.Option protos) throws ApiException {
        int count = 0;
        this.items = new ArrayList<RestaurantMenuItemChoiceItem>();

        count = (protos != null) ? protos.getItemsCount() : 0;
        for (int i = 0; i < count; i++) {
            RestaurantInfoProtos.OptionItem item = protos.getItems(i);
            // this is handed to each option before id, name and the other fields are assigned, so
            // an option constructor must not read them.
            this.items.add(new RestaurantMenuItemChoiceItem(item, this));
        }

        this.id = (protos != null) ? (protos.hasId() ? String.format("%d", protos.getId()) : "") : "";
        this.name = (protos != null) ? (protos.hasName() ? protos.getName() : "") : "";
        this.description = (protos != null) ? (protos.hasDescription() ? protos.getDescription() : "") : "";
        this.mandatory = (protos != null) ? (protos.hasMandatory() ? protos.getMandatory() : false) : false;
    }

    public RestaurantMenuItemChoice(final JSONObject jsonObj) throws JSONException {
        this.items = new ArrayList<RestaurantMenuItemChoiceItem>();
        // A missing or null mandatory flag makes the set optional.
        this.mandatory = jsonObj.isNull("mandatory") ? false : jsonObj.getBoolean("mandatory");
        this.id = jsonObj.isNull("id") ? "" :jsonObj.getString("id");
        this.name = jsonObj.isNull("name") ? "" :jsonObj.getString("name");
        JSONArray opts = jsonObj.isNull("options") ? null : jsonObj.getJSONArray("options");
        if (opts != null) {
            for (int i = 0; i < opts.length(); i++) {
                this.items.add(new RestaurantMenuItemChoiceItem(opts.getJSONObject(i), this));
            }
        }
    }

    @Override
    public String toString() {
        return "RestaurantMenuItemChoice [id=" + id + ", mandatory=" + mandatory + ", name=" + name
                + ", items=" + items + "]";
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
    public void setDesc(String desc) {
        this.description = desc;
    }
    
    public String getDesc() {
        return description;
    }

    public void setTotalPrice(String price) {
        this.totalPrice = price;
    }
    
    public String getTotalPrice() {
        return totalPrice;
    }
    
    public List<RestaurantMenuItemChoiceItem> getItems() {
        return this.items;
    }

    /**
     * A linear search that returns the first option with a matching id. It returns null when
     * nothing matches, including when itemId is null.
     */
    public RestaurantMenuItemChoiceItem getItem(String itemId) {
        for (RestaurantMenuItemChoiceItem item : items) {
            if (item.getId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RestaurantMenuItemChoice)) {
            return false;
        }
        RestaurantMenuItemChoice o = (RestaurantMenuItemChoice) obj;
        // Equality goes by id alone, matching hashCode below.
        return this.id.equals(o.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode() * 29;
    }
}
