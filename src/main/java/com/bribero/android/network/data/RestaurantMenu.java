/*
 * Holds a restaurant's menu, parsed from either a protobuf message or a JSON response. It keeps a
 * list of categories, one display string of opening hours, preorder dates with their time slots,
 * rating averages, a review count and an optional restaurant record. Each constructor walks its
 * source once and builds the categories in order; each category then builds its items, and each
 * item builds its option sets and their options. Missing ratings, review count and restaurant fall
 * back to 0 or null in both paths, but the JSON path requires the menu, open_hours and
 * preorder_times arrays. Ratings are stored as doubles and rounded only when they are read.
 */
package com.bribero.android.network.data;

import com.bribero.android.proto.RestaurantInfoProtos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMenu implements Serializable {
    private static final long serialVersionUID = 7741140077665824776L;
    /**
     * Kept in source order. getCategories hands out this same list, so any edit made through it
     * changes the menu.
     */
    private final List<RestaurantMenuCategory> categories;
    /**
     * A single display string covering every opening period; the two constructors show an empty
     * period list differently.
     */
    private final String mOpenHours;
    /**
     * Maps each preorder date to its offered times, in source order. It is null, not empty, when
     * no dates were sent.
     */
    private final LinkedHashMap<String, String[]> mPreorderTimes;
    private int mReviewCount;
    private double mTotalStar;
    private double mTasteStar;
    private double mServiceStar;
    private double mSpeedStar;
    final Restaurant mRestaurant;

    /**
     * A null message yields an empty menu: no categories, an empty open-hours string, a null
     * preorder map, zero ratings and no restaurant.
     */
    public RestaurantMenu(RestaurantInfoProtos.Menu protos) throws ApiException {
        int count = 0;
        this.categories = new ArrayList<RestaurantMenuCategory>();

        count = (protos != null) ? protos.getMenusCount() : 0;
        for(int i = 0; i < count; i++) {
            RestaurantInfoProtos.MenuSection section = protos.getMenus(i);
            this.categories.add(new RestaurantMenuCategory(section));
        }

        count = (protos != null) ? protos.getOpenHoursCount() : 0;
        // The placeholder is overwritten by the first period, so proto data gives either "" when
        // there are no periods or the joined periods. For example, 11:00-14:00 and 17:00-22:00
        // give "11:00-14:00  17:00-22:00", with two spaces between periods.
        String openTime = (count > 0) ? "-- --" : "";
        for (int i = 0; i < count; i ++) {
            RestaurantInfoProtos.OpenHour hr = protos.getOpenHours(i);
            if (i == 0) {
                openTime = hr.getOpen() + "-" + hr.getClose();
            } else {
                openTime += "  " + hr.getOpen() + "-" + hr.getClose();
            }
        }
        this.mOpenHours = openTime;

        count = (protos != null) ? protos.getPreorderTimesCount() : 0;
        // The map is created only when there is at least one date, so the put below always has a
        // map when the loop runs.
        LinkedHashMap<String, String[]> preorderTime = (count > 0) ? new LinkedHashMap<String, String[]>() : null;
        for (int i = 0; i < count; i ++) {
            RestaurantInfoProtos.PreOrderTime date = protos.getPreorderTimes(i);
            String[] times = new String[date.getTimesCount()];
            for (int j = 0; j < date.getTimesCount(); j++) {
                times[j] = date.getTimes(j);
            }
            // A repeated date replaces the earlier times but keeps its first position, because
            // LinkedHashMap order goes by first insertion.
            preorderTime.put(date.getDate(), times);
        }
        this.mPreorderTimes = preorderTime;
        
        // Each value falls back to 0, or to null for the restaurant, both when the message is null
        // and when the field is unset.
        this.mReviewCount = (protos != null) ? protos.hasReviewCount() ? protos.getReviewCount() : 0 : 0;
        this.mTotalStar = (protos != null) ? protos.hasTotalStar() ? protos.getTotalStar() : 0 : 0;
        this.mTasteStar = (protos != null) ? protos.hasTasteStar() ? protos.getTasteStar() : 0 : 0;
        this.mServiceStar = (protos != null) ? protos.hasServiceStar() ? protos.getServiceStar() : 0 : 0;
        this.mSpeedStar = (protos != null) ? protos.hasSpeedStar() ? protos.getSpeedStar() : 0 : 0;
        this.mRestaurant = (protos != null) ? protos.hasRestaurant() ? new Restaurant(protos.getRestaurant()) : null : null;

    }

    /**
     * Unlike the proto path, "menu", "open_hours" and "preorder_times" are required here:
     * getJSONArray throws JSONException when a key is missing or is not an array.
     */
    public RestaurantMenu(JSONObject jsonObj) throws JSONException {
        JSONArray arr = null;
        this.categories = new ArrayList<RestaurantMenuCategory>();
        arr = jsonObj.getJSONArray("menu");
        if (arr != null) {
            int count = arr.length();
            for (int i = 0; i < count; i ++) {
                // The array index is passed down as the section number, so each item can report
                // the position of the category it came from.
                this.categories.add(new RestaurantMenuCategory(arr.getJSONObject(i), i));
            }
        }

        arr = jsonObj.getJSONArray("open_hours");
        List<JSONObject> openHoursJSONObject = new ArrayList<JSONObject>();
        if (arr != null) {
            int count = arr.length();
            for (int i = 0; i < count; i ++) {
                openHoursJSONObject.add(arr.getJSONObject(i));
            }
        }
        // An empty open_hours array gives "-- --" here, whereas an empty proto list gives "".
        this.mOpenHours = convertOpenHours(openHoursJSONObject);
        
        arr = jsonObj.getJSONArray("preorder_times");
        List<JSONObject> preorderTimeJSONObject = new ArrayList<JSONObject>();
        if (arr != null) {
            int count = arr.length();
            for (int i = 0; i < count; i ++) {
                preorderTimeJSONObject.add(arr.getJSONObject(i));
            }
        }
        this.mPreorderTimes = convertPreorderTimes(preorderTimeJSONObject);

        this.mTotalStar = (jsonObj.isNull("total_star") ? 0 : jsonObj.getDouble("total_star"));
        // The three sub-ratings also count an empty string as 0; total_star is checked only for a
        // missing or null key.
        this.mTasteStar = (jsonObj.isNull("taste_star") || jsonObj.getString("taste_star").length() <= 0) ? 0 : jsonObj.getDouble("taste_star");
        this.mServiceStar = (jsonObj.isNull("service_star") || jsonObj.getString("service_star").length() <= 0) ? 0 : jsonObj.getDouble("service_star");
        this.mSpeedStar = (jsonObj.isNull("speed_star") || jsonObj.getString("speed_star").length() <= 0) ? 0 : jsonObj.getDouble("speed_star");

        // A missing review_count gives 0 and a missing restaurant gives null, as on the proto
        // path.
        this.mReviewCount = jsonObj.isNull("review_count") ? 0 : jsonObj.getInt("review_count");
        this.mRestaurant  = jsonObj.isNull("restaurant") ? null : new Restaurant(jsonObj.getJSONObject("restaurant"));
    }

    @Override
    public String toString() {
        return "RestaurantMenu [categories=" + categories + "]";
    }

    public boolean isTopItems() {
        // True when some category has the id "0".
        return getTopCategory() != null;
    }

    public RestaurantMenuCategory getTopCategory() {
        // Returns the first match, so if several categories carry id "0" only the earliest counts;
        // returns null when none does.
        for (RestaurantMenuCategory cat : categories) {
            if (cat.isTopCategory()) {
                return cat;
            }
        }
        return null;
    }

    public List<RestaurantMenuCategory> getCategories() {
        return this.categories;
    }

    public int getCategoriesCount() {
        return this.categories.size();
    }
    
    /**
     * Joins each entry's time_open and time_closed as "open-close", with two spaces between
     * entries. An entry that lacks either key is logged and skipped rather than failing the whole
     * menu; an empty list gives "-- --".
     */
    private String convertOpenHours (List<JSONObject> data) {
        String openTime = ""; 
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject j = data.get(i);
                try {
                    if (i == 0) {
                        openTime = j.getString("time_open") + "-" + j.getString("time_closed");
                    } else {
                        openTime += "  " +  j.getString("time_open") + "-" + j.getString("time_closed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } 
        } else {
            openTime = "-- --";
        }

        return openTime;
    }
    
    /**
     * Builds a date-to-times map from each entry's preorder_date and available_times. A bad entry
     * is logged and skipped, so a list whose entries all fail gives an empty map, while an empty
     * list gives null.
     */
    private LinkedHashMap<String, String[]> convertPreorderTimes (List<JSONObject> data) {
        LinkedHashMap<String, String[]>  preorderTime = new LinkedHashMap<String, String[]>();
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject j = data.get(i);
                try {
                    JSONArray array = j.getJSONArray("available_times");
                    String[] times = new String[array.length()];
                    for (int k = 0; k < array.length(); k++) {
                        times[k] = array.getString(k);
                    }
                    preorderTime.put(j.getString("preorder_date"), times);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } 
        } else {
            preorderTime = null;
        }

        return preorderTime;
    }

    public String getOpenHours() {
        return mOpenHours;
    }

    public LinkedHashMap<String, String[]> getPreorderTimes() {
        return mPreorderTimes;
    }

    public int getTotalStar() {
        // Rounds half up to a whole star: 3.5 gives 4, 3.49 gives 3, and a missing rating gives 0.
        return (int) Math.round(mTotalStar);
    }

    public int getTasteStar() {
        return (int) Math.round(mTasteStar);
    }

    public int getServiceStar() {
        return (int) Math.round(mServiceStar);
    }

    public int getSpeedStar() {
        return (int) Math.round(mSpeedStar);
    }

    public int getReviewCount() {
        return Math.round(mReviewCount);
    }

    public Restaurant getRestaurant() {
        return mRestaurant;
    }
    
    public List<RestaurantMenuItem> getMenuItemList() {
        // Flattens the items into a new list, category by category. The item objects themselves
        // are shared, and an item listed in several categories appears once per category.
        List<RestaurantMenuItem> itemList = new ArrayList<RestaurantMenuItem>();
        for (RestaurantMenuCategory c : categories) {
            itemList.addAll(c.getItems());
        }
        return itemList;
    }

}
