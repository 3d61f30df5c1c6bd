/*
 * Lists the calls the app makes to its takeout service: service and city info, restaurant and dish
 * listings, menus, locations, coupons, orders and payment, accounts and SMS verification, reviews,
 * favourites and push tokens. Callers reach it through the shared INSTANCE rather than building an
 * implementation. Every network-facing method reports failure as ApiException, while the URL and
 * terms helpers do not declare it. Orders go through orderCreate, whose returned id is then passed
 * to orderPlace, or in one step through orderSubmit.
 */
package com.bribero.android.network;

import android.content.Context;

import com.bribero.android.basket.Basket;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.CityList;
import com.bribero.android.network.data.CouponInfo;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.LocationList;
import com.bribero.android.network.data.LocationResult;
import com.bribero.android.network.data.OrderDetails;
import com.bribero.android.network.data.Pagenated;
import com.bribero.android.network.data.PlacedOrder;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.data.RestaurantsComments;
import com.bribero.android.network.data.ReviewInfo;
import com.bribero.android.network.data.ReviewSubmitInfo;
import com.bribero.android.network.data.ServiceInfo;
import com.bribero.android.network.data.UserOrderList;

import java.util.List;

public interface RequestGateWay
{
    /**
     * Created once when the interface is first used, so every caller shares one
     * RequestGateWayDeliveryHero; switching to RequestGateWayEmulation means changing this
     * initializer.
     */
    public static final RequestGateWay INSTANCE = new RequestGateWayDeliveryHero();

    ServiceInfo serviceInfo() throws ApiException;

    CityList serviceCities() throws ApiException;

    /**
     * Unpaged listing; the emulation answers it by calling the paged form with a null page and
     * returning only the data.
     */
    List<Restaurant> restaurantList(String locationId, String query, String category) throws ApiException;

    /**
     * Void methods such as this one signal failure only by throwing ApiException; a normal return
     * means the call succeeded.
     */
    void accountLogin(String mobile, String password) throws ApiException;

    /**
     * Paged form. The page parameter is boxed, so null may be passed. The emulation treats null as
     * a request for a list without paging data.
     */
    Pagenated<List<Restaurant>> restaurantList(String locationId, String query, String category, Integer page, int pageSize) throws ApiException;

    void accountLogout() throws ApiException;

    void deviceRegister(String macAddress, String deviceId) throws ApiException;

    /**
     * Builds a full image URL from a relative address without a network call, which is why no
     * ApiException is declared.
     */
    String getImageUrl(String imageAddress);

    String getFAQUrl();

    /**
     * Takes a Context alongside the Throwable; the emulation declares no ApiException on its
     * version and does nothing.
     */
    void reportError(Context context, Throwable e) throws ApiException;

    RestaurantMenu restaurantsMenu(String locationId, String restaurantId) throws ApiException;

    /**
     * Takes a numeric id while restaurantsMenu, setFavorite and isFavorite take the restaurant id
     * as a String.
     */
    Restaurant restaurant(int restaurantId) throws ApiException;

    /**
     * The emulation rejects a coupon code shorter than three characters with ApiException code 5
     * before reading any data.
     */
    CouponInfo couponCheck(String phone, String email, String couponCode) throws ApiException;

    Location locationCreate(double latitude, double longitude, String label) throws ApiException;

    List<LocationResult> locationSearch(String street, String number, String xstreet) throws ApiException;

    /**
     * Returns the order id string that orderPlace expects as its first argument.
     */
    String orderCreate(Basket basket, Location location) throws ApiException;

    PlacedOrder orderPlace(String orderId, OrderDetails order_details) throws ApiException;

    /**
     * Answered as a boolean; the emulation returns true for any non-empty mobile number.
     */
    boolean userIsRegistered(String mobile) throws ApiException;

    boolean userIsPasswordValid(String mobile, String password) throws ApiException;

    void userResendPassword(String mobile) throws ApiException;

    void submitReview(ReviewSubmitInfo submitInfo) throws ApiException;

    ReviewInfo getReview(String orderId) throws ApiException;

    /**
     * Paging is described by page and pageSize together. An implementation decides which
     * of these it honours.
     */
    RestaurantsComments getRestaurantReviews(String restaurantId, int type, int page, int pageSize) throws ApiException;

    void smsRequest(String username, String type) throws ApiException;

    void smsConfirm(String username, String verifyCode, String type) throws ApiException;

    void accountRegister(String username, String nickName, String verifyCode, String password, String confirmPassword) throws ApiException;

    void resetPassword(String mobile, String password, String confirmPassword) throws ApiException;

    void changePassword(String oldPassword, String newPassword, String confirmPassword) throws ApiException;
    
    void changeNickName(String nickName) throws ApiException;

    /**
     * The notReviewed flag and query narrow the user's orders; page and pageSize select one slice
     * of the result.
     */
    UserOrderList getUserOrderList(String query, boolean notReviewed, int page, int pageSize) throws ApiException;

    void pushRegister(String token) throws ApiException;

    void pushUnregister(String token) throws ApiException;

    String getRegisterTerms();

    boolean restaurantFeedback(String username, String subject, String feedback, String version) throws ApiException;
    
    /**
     * The favourite state is passed as a String, and the boolean result tells whether the change
     * was accepted.
     */
    boolean setFavorite(String restaurantId, String favorite) throws ApiException;
    
    boolean isFavorite(String restaurantId) throws ApiException;
    
    /**
     * Has the same paging shape as the restaurant listing, with a nullable page and an int page size.
     */
    Pagenated<List<RestaurantMenuItem>> getDishList(String locationId, String query, String category, Integer page, int pageSize) throws ApiException;
    
    LocationList  getLocationList(double latitude, double longitude) throws ApiException;
    
    
    /**
     * Single-step alternative to orderCreate followed by orderPlace, taking the basket, location
     * and details at once.
     */
    PlacedOrder	orderSubmit(Basket basket, Location location, OrderDetails order_details) throws ApiException;
    
    
    /**
     * Reports the outcome of a payment for an order and returns a String result.
     */
    String paymentComplete(String orderId, String paymentType, String tradeStatus, String orderState) throws ApiException;

    
    /**
     * Asks the service to change the payment type for an existing order.
     */
    String paytypeSwitch(String orderId)throws ApiException;    

    
}
