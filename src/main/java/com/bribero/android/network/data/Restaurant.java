/*
 * Models a restaurant listing built either from a protobuf message or from a JSON object, and
 * answers ordering questions such as whether delivery is free or the minimum order is met. Both
 * constructors map absent fields to defaults (empty string, zero, false or null) rather than
 * failing, though for a few fields the two paths choose different defaults. Money values are
 * BigDecimal compared with compareTo, so 5.0 and 5.00 count as equal. Only the delivery fee and
 * the favorite flag change after construction.
 */
package com.bribero.android.network.data;

import com.bribero.android.network.RequestGateWay;
import com.bribero.android.proto.RestaurantInfoProtos;
import com.bribero.android.util.Logger;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant implements Serializable {
	/**
	 * Possible values of status; a missing status is treated as STATUS_ONLINE by both
	 * constructors.
	 */
	public static final int STATUS_CLOSED = 0;
	public static final int STATUS_HOLIDAY = 1;
	public static final int STATUS_BUSY = 2;
	public static final int STATUS_ONLINE = 9;
	
	private static final long serialVersionUID = -4220519390125460007L;
	private final String id;
	private final String subtitle;
	private final String description;
	private String isonlinepay;
	private final String name;
	private final String logo_url;
	private final boolean open;
	private final int status;
	private final BigDecimal min_order_amount;
	/**
	 * Not final because setDeliveryFee can replace it.
	 */
	private BigDecimal delivery_fee;
	/**
	 * Null when no positive threshold was given, in which case only a zero fee makes delivery
	 * free.
	 */
	private final BigDecimal free_delivery_threshold;
	private final int promotions;
	private final int delivery_time_average;
	private final int delivery_time_amplitude;
	private final int ranking;
	private final String main_cuisine;
	/**
	 * Starts empty; getCategories hands out this same list and toString prints its entries.
	 */
	private final List<String> categories = new ArrayList<String>();
	private final List<String> restaurantPhones = new ArrayList<String>();
	private final int distance;
	private final ArrayList<Promotion> promotionList = new ArrayList<Promotion>();
	private boolean isFavorited;
	private final int favoriteCount;

	private final String mTotalStar;
	private final int mOrderCount;
	/**
	 * Set only by the JSON constructor via optString, so it is "" when the key is absent and null
	 * for protobuf-built restaurants.
	 */
	private String min_order_amount_str;

	public Restaurant(RestaurantInfoProtos.Restaurant protos)
			throws ApiException {
		// Every field checks protos for null first, so a null message yields an all-default
		// restaurant instead of a NullPointerException.
		id = protos != null && protos.hasId() ? String.format("%d", protos.getId()) : "";
		name = protos != null && protos.hasName() ? protos.getName() : "";
		
		subtitle = protos != null && protos.hasSubtitle() ? protos.getSubtitle() : "";
		description = protos != null && protos.hasDescription() ? protos.getDescription() : "";
		
		// The logo path is passed through the request gateway's getImageUrl before being stored.
		logo_url = protos != null && protos.hasLogoUrl() ? RequestGateWay.INSTANCE.getImageUrl(protos.getLogoUrl()) : "";
		main_cuisine = protos != null && protos.hasMainCuisine() ? protos.getMainCuisine() : "";
		
		open = protos != null && protos.hasIsOpen() ? protos.getIsOpen() : false;
		status = protos != null && protos.hasOnlineStatus() ? protos.getOnlineStatus() : STATUS_ONLINE;

		min_order_amount = protos != null && protos.hasMinOrderAmount() ? new BigDecimal(protos.getMinOrderAmount()) : BigDecimal.ZERO;
		delivery_fee = protos != null && protos.hasDeliveryFee() ? new BigDecimal(protos.getDeliveryFee()) : BigDecimal.ZERO;
		// A threshold of zero or less is stored as null, the same as having no threshold.
		free_delivery_threshold = protos != null && protos.hasFreeDeliveryThreshold() &&  protos.getFreeDeliveryThreshold() > 0 ? new BigDecimal(protos.getFreeDeliveryThreshold()) : null;

		delivery_time_average = protos != null && protos.hasDeliveryTimeAverage() ? protos.getDeliveryTimeAverage() : 0;
		delivery_time_amplitude = protos != null && protos.hasDeliveryTimeAmplitude() ? protos.getDeliveryTimeAmplitude() : 0;
		ranking = protos != null && protos.hasRanking() ? (int)protos.getRanking() : 0;

		// Formatted with Locale.US so the decimal separator is always '.', which getTotalStar can
		// parse back; 4.5 is stored as "4.500000".
		mTotalStar = protos != null && protos.hasTotalStar() ? String.format(Locale.US, "%f", Float.valueOf(protos.getTotalStar())) : "";
		mOrderCount = protos != null && protos.hasOrderCount() ? protos.getOrderCount() : 0;

		promotions = protos != null && protos.hasPromotions() ? protos.getPromotions() : 0;
		
		isFavorited = protos != null && protos.hasFavorite() ? protos.getFavorite() : false;
		favoriteCount = protos != null && protos.hasFavoriteCount() ? protos.getFavoriteCount() : 0;
		if (protos != null && protos.getPhonesCount() > 0) {
			this.restaurantPhones.addAll(protos.getPhonesList());
		}
		
		distance = protos != null && protos.hasDistance() ? protos.getDistance() : 0;
		
		if (protos != null && protos.getPromotionListCount() > 0) {
			for (RestaurantInfoProtos.Promotion promotion : protos.getPromotionListList()) {
				// Each protobuf promotion goes through the four-argument Promotion constructor,
				// keeping the message order.
				promotionList.add(new Promotion(promotion.getLogoUrl(), promotion.getDescription(), promotion.getName(), promotion.getId()));
			}
		}
	}

	public Restaurant(JSONObject jsonObj) throws JSONException {
		id = jsonObj.isNull("id") ? "" : jsonObj.getString("id");
		name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
		subtitle = jsonObj.isNull("subtitle") ? "" : jsonObj.getString("subtitle");
		// The description comes from the "remark" key.
		description = jsonObj.isNull("remark") ? "" : jsonObj.getString("remark");
		// Kept as the raw string, "0" when absent; only this constructor sets it, so it is null
		// for protobuf-built restaurants.
		isonlinepay = jsonObj.isNull("is_onlinepay") ? "0" : jsonObj.getString("is_onlinepay");
		logo_url = jsonObj.isNull("logo_url") ? "" : RequestGateWay.INSTANCE.getImageUrl(jsonObj.getString("logo_url"));
		// Unlike the protobuf path, a missing is_open counts as open here.
		open = jsonObj.isNull("is_open") ? true : jsonObj.getBoolean("is_open");
		status = jsonObj.isNull("status") ? STATUS_ONLINE : jsonObj.getInt("status");

		if (!jsonObj.isNull("free_delivery_threshold")) {
			BigDecimal v = new BigDecimal(jsonObj.getString("free_delivery_threshold"));
			// The sign test uses floatValue: "0" or "-1" store null, while "15.00" is kept as
			// 15.00.
			free_delivery_threshold = v.floatValue() > 0 ? v : null;
		} else {
			free_delivery_threshold = null; 
		}
		
		// An empty delivery_fee string is treated like a missing one and gives zero. Other
		// non-numeric text makes BigDecimal throw NumberFormatException.
		delivery_fee = !jsonObj.isNull("delivery_fee") && jsonObj.getString("delivery_fee").length() > 0 ? new BigDecimal(jsonObj.getString("delivery_fee")) : BigDecimal.ZERO;
		// There is no empty-string check here, so "" or other non-numeric text throws
		// NumberFormatException.
		min_order_amount = jsonObj.isNull("min_order_amount") ? BigDecimal.ZERO : new BigDecimal(jsonObj.getString("min_order_amount"));
		promotions = jsonObj.isNull("promotions") ? 0 : jsonObj.getInt("promotions");
		delivery_time_average = jsonObj.isNull("delivery_time_average") ? 0 : jsonObj.getInt("delivery_time_average");
		delivery_time_amplitude = jsonObj.isNull("delivery_time_amplitude") ? 0 : jsonObj.getInt("delivery_time_amplitude");
		ranking = jsonObj.isNull("ranking") ? 0 : jsonObj.getInt("ranking");
		
		main_cuisine = jsonObj.isNull("main_cuisine") ? "" : jsonObj.getString("main_cuisine");		

		mTotalStar = jsonObj.isNull("total_star") ? "" : jsonObj.getString("total_star");
		mOrderCount = jsonObj.isNull("order_count") ? 0 : jsonObj.getInt("order_count");
		// Only the integer 1 marks the restaurant as favorited; 0 or any other number gives false.
		isFavorited = jsonObj.isNull("favorite")  ? false : jsonObj.getInt("favorite") == 1 ? true : false;
		favoriteCount = jsonObj.isNull("favorite_count") ? 0 : jsonObj.getInt("favorite_count");
		JSONArray jArray = jsonObj.isNull("phones") ? null : jsonObj
				.getJSONArray("phones");
		if (jArray != null && jArray.length() > 0) {
			for (int i = 0; i < jArray.length(); i++) {
				this.restaurantPhones.add(jArray.getString(i));
			}
		}
		// optInt gives 0 when distance is absent or not a number.
		distance = jsonObj.optInt("distance");

		
		JSONArray list = jsonObj.isNull("promotion_list") ? null : jsonObj
				.getJSONArray("promotion_list");
		if (list != null && list.length() > 0) {
			for (int i = 0; i < list.length(); i++) {

				// Each entry goes through Promotion's JSON constructor, so an entry that is not an
				// object aborts the whole restaurant with a JSONException.
				promotionList.add(new Promotion(list.getJSONObject(i)));
			}
		}

		min_order_amount_str = jsonObj.optString("min_order_amount_str");
	}

	@Override
	public String toString() {
		String str = "restaurantsListItem [subtitle=" + subtitle + ", name="
				+ name + ", min_order_amount=" +  min_order_amount 
				+ ", delivery_fee=" + delivery_fee 
				+ ", free_delivery_threshold=" +  free_delivery_threshold
				+ ", id=" + id + ", logo_url="
				+ logo_url + ", open=" + open + ", categories=[";
		// Appends "name," per category, then drops the final comma; with no categories the list
		// prints as "[]".
		for (final String category : categories) {
			str += category + ",";
		}
		if (!categories.isEmpty()) {
			str = str.substring(0, str.length() - 1);
		}
		str += "]";
		return str + "]";
	}

	public boolean isHasTerminal() {
		Logger.w("data", "has terminal not implemented");
		return false;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDescription() {
		return description;
	}
	
	public String getIsOnlinepay() {
		return isonlinepay;
	}

	public String getName() {
		return name ;
	}

	
	public String getCity() {
		Logger.w("data", "city not implemented");
		return "";
	}

	public String getUrl() {
		Logger.w("data", "url not implemented");
		return "";
	}

	public String getId() {
		return this.id;
	}

	public String getPhone() {
		Logger.w("data", "phone not implemented");
		return "";
	}

	public String getAddress() {
		Logger.w("data", "address not implemented");
		return "";
	}

	public String getLogoUrl() {
		return logo_url;
	}

	public boolean isOpen() {
		return open;
	}

	public int getStatus() {
		return status;
	}

	public boolean isOnline() {
		return STATUS_ONLINE == status; 
	}
	
	public boolean isHoliday() {
		return STATUS_HOLIDAY == status;
	}

	public boolean isBusy() {
		return STATUS_BUSY == status;
	}
	
	public int getDeliveryTimeAverage() {
		return delivery_time_average;
	}

	public int getDeliveryTimeAmplitude() {
		return delivery_time_amplitude;
	}

	public int getRanking() {
		return ranking;
	}

	public String getMainCuisine() {
		return this.main_cuisine;
	}

	public List<String> getCategories() {
		return categories;
	}

	/**
	 * Asks with an order value of zero. Because a stored threshold is always positive, this
	 * reduces to whether the fee is zero.
	 */
	public boolean isDeliveryFree() {
		return isDeliveryFree(BigDecimal.ZERO);
	}

	/**
	 * Free when the fee is zero at any scale, or when a threshold exists and the order value
	 * reaches it. With fee 2.50 and threshold 15, orders of 15 or 20 are free, but 14.99 is not.
	 */
	public boolean isDeliveryFree(BigDecimal orderValue) {
		// without a threshold, delivery is only free when the fee is zero
		return delivery_fee.compareTo(BigDecimal.ZERO) == 0 || (free_delivery_threshold != null && free_delivery_threshold.compareTo(orderValue) <= 0);
	}

	public BigDecimal getDeliveryFee() {
		return delivery_fee;
	}

	public void setDeliveryFee(BigDecimal value) {
		delivery_fee = value;
	}

	public BigDecimal getFreeDeliveryThreshold() {
		return free_delivery_threshold;
	}

	public boolean isMinimumOrder() {
		return isDeliveryFree(BigDecimal.ZERO);
	}

	/**
	 * True when the order value is at least the minimum: with minimum 10, an order of 10 gives
	 * true and 9.99 gives false. A missing minimum is zero, so every non-negative order passes.
	 */
	public boolean isMinimumOrderAmountReached(BigDecimal orderValue) {
		return min_order_amount.compareTo(orderValue) <= 0;
	}
	
	public BigDecimal getMinimumOrderAmount() {
		return min_order_amount;
	}
	
	/**
	 * Uses the promotions count field, not the size of promotionList.
	 */
	public boolean hasPromotions() {
		return promotions > 0;
	}
	
	
	/**
	 * Returns true as soon as any promotion has id -1; an empty list gives false.
	 */
	public boolean isCoupon(){
		if(promotionList==null||promotionList.size()<=0){
			return false;
		}
		else{
			Iterator<Promotion>iterator=promotionList.iterator();
			while(iterator.hasNext()){
				Promotion p=iterator.next();
				if(p.id==-1){
					return true;
				}
			}
			return false;

		}
	}

	
	public boolean isPaymentCash() {
		return true;
	}
	
	public boolean isPaymentCreditCard(){
		return false;
	}
	
	public boolean isPaymentYogiso(){
		return false;
	}

	
	public ReviewState getReviewState() {
		Logger.w("data", "reviewstate not implemented");
		return null;
	}

	/**
	 * Parses the stored text and rounds half up, so "4.500000" gives 5 and "4.4" gives 4. An empty
	 * or non-numeric value raises, is logged and yields 0.
	 */
	public int getTotalStar() {
		try {
			return Math.round(Float.valueOf(mTotalStar));
		} catch (Exception e) {
			Logger.e(e.getMessage());
			return 0;
		}
	}

	public int getOrderCount() {
		return mOrderCount;
	}
	
	public void setFavorite(boolean isFavorited) {
		this.isFavorited = isFavorited;
	}

	public boolean isFavorite() {
		return isFavorited;
	}
	
	public int getFavoriteCount() {
		return favoriteCount;
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter this restaurant;
	 * getPromotionList and getCategories behave the same way.
	 */
	public List<String> getRestaurantPhones() {
		return this.restaurantPhones;
	}

	public int getDistance() {
		return distance;
	}

	public ArrayList<Promotion> getPromotionList() {
		return promotionList;
	}
	
	public String getMinOrderStr() {
		return this.min_order_amount_str;
	}
}
