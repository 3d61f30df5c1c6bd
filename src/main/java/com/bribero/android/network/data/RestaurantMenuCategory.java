/*
 * Represents one section of a menu, built from a protobuf section or a JSON object. It holds its
 * items in order along with an id, a description and a recommended flag. Both constructors can
 * append the item count to the display name, so "Drinks" with 3 items becomes "Drinks(3)". A
 * description of "none", in any letter case, is stored as null.
 */
package com.bribero.android.network.data;

import com.bribero.android.proto.RestaurantInfoProtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMenuCategory implements Serializable {

    private static final long serialVersionUID = 4379392777235831149L;

    /**
     * The id that marks the top category; RestaurantMenu.getTopCategory looks for it.
     */
    private static final String TOP_CATEGORY = "0";

    private String name;
    private final String id;
    private final String description;
    private final List<RestaurantMenuItem> items;
    private final boolean recommended;

    public RestaurantMenuCategory(RestaurantInfoProtos.MenuSection protos) throws ApiException {
        int count = 0;
        items = new ArrayList<RestaurantMenuItem>();

        count = (protos != null) ? protos.getItemsCount() : 0;
        for (int j = 0; j < count; j++) {
            RestaurantInfoProtos.MenuItem item = protos.getItems(j);
            items.add(new RestaurantMenuItem(item));
        }

        // Numeric ids become decimal strings, so id 0 becomes "0" and matches TOP_CATEGORY; a
        // missing id gives "", which never matches.
        id = (protos != null) ? protos.hasId() ? String.format("%d", protos.getId()) : "" : "";
        name =  (protos != null) ? protos.hasName() ? protos.getName() : "" : "";
        if (name != null) {
            // The count is appended even when there are no items, giving for example "Drinks(0)".
            name += "(" + count + ")";
        }
        // A missing description is "" on this path, not null as on the JSON path.
        String description = ((protos != null) ? protos.hasDescription() ? protos.getDescription() : "" : "");
        this.description = (description == null ? null : description.equalsIgnoreCase("none") ? null : description);
        recommended = (protos != null) ? protos.hasRecommended() ? protos.getRecommended() : false : false;
    }

    public RestaurantMenuCategory(JSONObject jsonObj, int menuSection) throws JSONException {
        this.items = new ArrayList<RestaurantMenuItem>();
        // Both name and id are required: getString throws JSONException if either key is missing.
        this.name = jsonObj.getString("name");
        this.id = jsonObj.getString("id");

        String description = null;
        if (!jsonObj.isNull("description")) {
            description = jsonObj.getString("description");
        }
        this.description = (description == null ? null : (description.equalsIgnoreCase("none") ? null
                : description));
        JSONArray array = null;
        if (!jsonObj.isNull("menu_items")) {
            array = jsonObj.getJSONArray("menu_items");
            for (int i = 0; i < array.length(); i++) {
                // Items receive the name before the count suffix is added below, so their menu tag
                // is the bare name.
                this.items.add(new RestaurantMenuItem(array.getJSONObject(i), menuSection, this.name));
            }
            // This runs only when menu_items is present, so a JSON category without items keeps
            // its plain name, unlike on the proto path.
            this.name += "(" + getItemCount() + ")";
        }
        // optBoolean gives false when the key is missing.
        this.recommended = jsonObj.optBoolean("recommended");
    }

    @Override
    public String toString() {
        return "RestaurantMenuCategory [name=" + name + ", id=" + id + ", description="
                + description + ", items=" + items + "]";
    }

    public boolean isTopCategory() {
        return id.equals(TOP_CATEGORY);
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public List<RestaurantMenuItem> getItems() {
        return this.items;
    }

    public int getItemCount() {
        return this.items.size();
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isRecommended() {
        return recommended;
    }
}
