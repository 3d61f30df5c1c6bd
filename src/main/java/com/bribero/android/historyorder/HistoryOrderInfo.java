/*
 * Holds one past order as a serializable value so it can travel between screens in intents. It is
 * built either from locally stored fields, where the basket and coupon arrive as serialized bytes,
 * or from a server JSON object, where nulls become empty strings, false or 0. On the JSON path the
 * basket is rebuilt item by item, with the restaurant and its delivery fee attached. Readers get
 * plain getters; only the reviewed flag, pay status and order type can be changed afterwards, and
 * getOrderType reduces the stored type to "1" or "0".
 */
package com.bribero.android.historyorder;

import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.network.data.City;
import com.bribero.android.network.data.CouponInfo;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.util.CommonUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrderInfo implements Serializable {
    String orderId;
    String orderNumber;
    String address;
    String phone;
    String backupPhone;
    String email;
    String msg;
    String orderTime;
    String preorderTime;
    Basket basket;
    CouponInfo coupon;
    City city;
    boolean reviewed;
    boolean failedOrder;
    String comment;

    int orderStatus;
    String orderStatusMsg;
    boolean isFinished;
    boolean canReview;
    String failedReason;
    
    String payStatus;
    String orderType;

    /**
     * Status codes compared against orderStatus by the list and detail screens to pick the status
     * colour and to decide whether to show the failure reason.
     */
    public static final int ORDER_SUCESSED = 1000;
    public static final int ORDER_FAILED = 1100;

    /**
     * The basket and coupon are restored from bytes by CommonUtil.deserialize and cast, and a null
     * city falls back to City.defaultCity(). Fields that only the JSON form sets, such as
     * orderStatus, payStatus and orderType, keep Java defaults here: 0 and null.
     */
    public HistoryOrderInfo(String _orderId, String _orderNumber, byte[] _basket, byte[] _coupon,
            String _address, String _phone, String _backupPhone, String _email, String _msg, String _orderTime, String _preorderTime, City _city, boolean _reviewed, String _comment) {
        orderId = _orderId;
        orderNumber = _orderNumber;
        address = _address;
        phone = _phone;
        backupPhone = _backupPhone;
        email = _email;
        msg = _msg;
        orderTime = _orderTime;
        preorderTime = _preorderTime;
        basket = (Basket) CommonUtil.deserialize(_basket);
        coupon = (CouponInfo) CommonUtil.deserialize(_coupon);
        city = _city == null ? City.defaultCity() : _city;
        reviewed = _reviewed;
        failedOrder = false;
        comment = _comment;
    }

    /**
     * Every optional key that is missing or JSON null becomes "", false or 0. Only menu_items_data
     * is required: getJSONArray throws JSONException when it is absent.
     */
    public HistoryOrderInfo(JSONObject obj) throws JSONException {
        orderId = obj.isNull("order_id") ? "" : obj.getString("order_id");
        orderNumber = obj.isNull("order_number") ? "" : obj.getString("order_number");
        // Any non-zero is_reviewed counts as reviewed.
        reviewed = obj.isNull("is_reviewed") ? false : obj.getInt("is_reviewed") == 0 ? false : true;
        orderTime = obj.isNull("created_time") ? "" : obj.getString("created_time");
        address = obj.isNull("address_text") ? "" : obj.getString("address_text");
        phone = obj.isNull("customer_phone") ? "" : obj.getString("customer_phone");
        backupPhone = obj.isNull("altphone") ? "" : obj.getString("altphone");
        preorderTime = obj.isNull("preorder_for") ? "" : obj.getString("preorder_for");
        // No city is read from JSON and the field is still null at this point, so the default city
        // is always used.
        city = city == null ? City.defaultCity() : city;
        email = obj.isNull("customer_email") ? "" : obj.getString("customer_email");
        // This flag is inverted: successful == 1 means not failed, any other number means failed,
        // and a missing key means not failed.
        failedOrder = obj.isNull("successful") ? false : obj.getInt("successful") == 1 ? false : true;
        // A missing or empty delivery fee is treated as "0", so the BigDecimal below gets a
        // numeric string in that case.
        final String deliveryFee = (obj.isNull("delivery_fee") || obj.getString("delivery_fee").length() <= 0) ? "0" : obj.getString("delivery_fee");
        msg = "";
        comment = obj.isNull("comment") ? "" : obj.getString("comment");
        final String couponAmount = obj.isNull("coupon_amount") ? "" : obj.getString("coupon_amount");
        // A coupon exists only when coupon_amount is a non-empty string, and it is built from that
        // amount.
        coupon = (couponAmount != null && couponAmount.length() != 0) ? new CouponInfo(couponAmount) : null;

        final JSONObject restaurantObj = obj.isNull("restaurant") ? null : obj.getJSONObject("restaurant");
        final Restaurant restaurant = restaurantObj == null ? null : new Restaurant(restaurantObj);
        // The delivery fee is stored on the restaurant, so an order without a restaurant object
        // carries no fee.
        if (restaurant != null) {
            restaurant.setDeliveryFee(new BigDecimal(deliveryFee));
        }
        
        final JSONArray menuItemsArray = obj.getJSONArray("menu_items_data");
        basket = new Basket();
        // getRestaurant later reads the restaurant back through this basket.
        basket.setRestaurant(restaurant);
        
        for (int i = 0; i < menuItemsArray.length(); i++) {
            // Items are added through addItemForHistoryOrder in array order.
            basket.addItemForHistoryOrder(new BasketItem(menuItemsArray.getJSONObject(i)));
        }

        orderStatus = obj.isNull("order_status") ? 0 : obj.getInt("order_status");
        orderStatusMsg = obj.isNull("order_status_msg") ? "" : obj.getString("order_status_msg");
        // is_finished and can_review are true for any positive value.
        isFinished = obj.isNull("is_finished") ? false : obj.getInt("is_finished") > 0;
        canReview = obj.isNull("can_review") ? false : obj.getInt("can_review") > 0;
        failedReason = obj.isNull("failed_reason") ? "" : obj.getString("failed_reason");
        payStatus = obj.isNull("pay_status") ? "" : obj.getString("pay_status");
        orderType = obj.isNull("order_type") ? "" : obj.getString("order_type");
    }

    /**
     * Delegates to the basket, so it returns whatever restaurant the constructor attached, which
     * may be null.
     */
    public Restaurant getRestaurant() {
        return basket.getRestaurant();
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPreorderTime() {
        return preorderTime;
    }

    public Basket getBasket() {
        return basket;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public boolean isFailed() {
        return failedOrder;
    }

    public String getComment() {
        return comment;
    }

    public String getAddress() {
        return address;
    }

    public CouponInfo getCoupon() {
        return coupon;
    }

    public String getPhone() {
        return phone;
    }

    public String getBackupPhone() {
        return backupPhone;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public String getOrderStatusMsg() {
        return orderStatusMsg;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean canReview() {
        return canReview;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getPayStatus() {
        return payStatus;
    }
    public String getOrderType() {
        // Either the Chinese label literal or "1" maps to "1". Any other value, including empty or
        // null, maps to "0", so callers can use equals on the result without a null check.
        return ("在线支付".equals(orderType) || ("1".equals(orderType)) ) ? "1" : "0";
    }
    public void setPayStatus(String paystatus) {
        payStatus = paystatus;
    }
    public void setOrderType(String ordertype) {
        orderType = ordertype;
    }
}
