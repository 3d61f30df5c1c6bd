/*
 * Represents one selectable option inside an option set: an id, a name, a description, a price and
 * a reference to the RestaurantMenuItemChoice that owns it. Missing fields default to empty
 * strings and a zero price in both the proto and JSON constructors.
 */
package com.bribero.android.network.data;

import com.bribero.android.proto.RestaurantInfoProtos;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMenuItemChoiceItem implements Serializable {
    private static final long serialVersionUID = -3153382640333900979L;
    private final BigDecimal price;
    private final String description;
    private final String id;
    private final String name;
    /**
     * The owning option set, passed in by its constructor; equals depends on it.
     */
    private final RestaurantMenuItemChoice choice;

    @Override
    public String toString() {
        return "RestaurantMenuItemChoiceItem [id=" + id + ", name=" + name + ", description="
                + description + ", price=" + price + "]";
    }

    public RestaurantMenuItemChoiceItem(RestaurantInfoProtos.OptionItem protos, RestaurantMenuItemChoice choice) throws ApiException {
        this.choice = choice;
        this.id = (protos != null) ? (protos.hasId() ? String.format("%d", protos.getId()) : "") : "";
        this.name = (protos != null) ? (protos.hasName() ? protos.getName() : "") : "";
        this.description = (protos != null) ? (protos.hasDescription() ? protos.getDescription() : "") : "";
        this.price = (protos != null) ? (protos.hasPrice() ? new BigDecimal(protos.getPrice()) : BigDecimal.ZERO) : BigDecimal.ZERO;
    }

    public RestaurantMenuItemChoiceItem(JSONObject jsonObj, RestaurantMenuItemChoice choice) throws JSONException {
        this.choice = choice;
        // Price is parsed from its string form, so "1.50" stays 1.50. An unparsable value throws
        // NumberFormatException.
        this.price = jsonObj.isNull("price") ? BigDecimal.ZERO : new BigDecimal(jsonObj.getString("price"));
        this.description = jsonObj.isNull("description") ? "" : jsonObj.getString("description");
        this.id = jsonObj.isNull("id") ? "" : jsonObj.getString("id");
        this.name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
    }

    public RestaurantMenuItemChoice getChoice() {
        return this.choice;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RestaurantMenuItemChoiceItem)) {
            return false;
        }
        RestaurantMenuItemChoiceItem o = (RestaurantMenuItemChoiceItem) obj;
        // Two options are equal only when both their own ids and their owning sets' ids match. So
        // option "1" in set "5" differs from option "1" in set "6".
        return this.choice.equals(o.getChoice()) && this.id.equals(o.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone. Equal options always share an id, so this stays consistent with
        // equals, though options from different sets can collide.
        return this.id.hashCode() * 23;
    }
}
