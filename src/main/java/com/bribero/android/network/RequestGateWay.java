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
     * Every caller shares this one gateway, created when the interface is first initialised.
     * Serving requests from the emulation means changing this line.
     */
    public static final RequestGateWay INSTANCE = new RequestGateWayDeliveryHero();

    ServiceInfo serviceInfo() throws ApiException;

    CityList serviceCities() throws ApiException;

    /**
     * Unpaged form of the restaurant listing.
     */
    List<Restaurant> restaurantList(String location_id, String category, String cuisine) throws ApiException;

    void accountLogin(String mobile, String password) throws ApiException;

    /**
     * Paged form. The age parameter is boxed, so null may be passed. The emulation treats null as
     * a request for a list without paging data.
     */
    Pagenated<List<Restaurant>> restaurantList(String location_id, String category, String cuisine, Integer age, int i) throws ApiException;

    void accountLogout() throws ApiException;

    void deviceRegister(String mac, String vendor) throws ApiException;

    /**
     * This method and the other URL and terms getters declare no ApiException, so callers need not
     * handle it.
     */
    String getImageUrl(String imageAddress);

    String getFAQUrl();

    /**
     * Takes a Context, unlike the other calls, because the error report may need application
     * state.
     */
    void reportError(Context context, Throwable e) throws ApiException;

    RestaurantMenu restaurantsMenu(String restaurantId, String device) throws ApiException;

    Restaurant restaurant(int whichRestaurant) throws ApiException;

    CouponInfo couponCheck(String mobileNo, String restaurantId, String couponCode) throws ApiException;

    Location locationCreate(double latitude, double longitude, String customerNotice) throws ApiException;

    List<LocationResult> locationSearch(String street, String streetNo, String zip) throws ApiException;

    String orderCreate(Basket basket, Location location) throws ApiException;

    PlacedOrder orderPlace(String orderId, OrderDetails order_details) throws ApiException;

    boolean userIsRegistered(String mobile) throws ApiException;

    boolean userIsPasswordValid(String mobile, String password) throws ApiException;

    void userResendPassword(String mobile) throws ApiException;

    void submitReview(ReviewSubmitInfo submitInfo) throws ApiException;

    ReviewInfo getReview(String orderId) throws ApiException;

    /**
     * Paging is described by offset, totalCount and page together. An implementation decides which
     * of these it honours.
     */
    RestaurantsComments getRestaurantReviews(String restaurantId, int offset, int totalCount, int page) throws ApiException;

    void smsRequest(String countryCode, String number) throws ApiException;

    void smsConfirm(String countryCode, String number, String code) throws ApiException;

    void accountRegister(String countryCode, String mobile, String fullname, String tag, String code) throws ApiException;

    void resetPassword(String password, String new_password, String confirm) throws ApiException;

    void changePassword(String new_password, String reNewPassword, String old_password) throws ApiException;
    
    void changeNickName(String fullname) throws ApiException;

    UserOrderList getUserOrderList(String type, boolean active, int offset, int totalCount) throws ApiException;

    void pushRegister(String t) throws ApiException;

    void pushUnregister(String t) throws ApiException;

    String getRegisterTerms();

    boolean restaurantFeedback(String username, String title, String feedback, String android) throws ApiException;
    
    boolean setFavorite(String restaurantId, String favorite) throws ApiException;
    
    boolean isFavorite(String restautanId) throws ApiException;
    
    /**
     * Has the same paging shape as the restaurant listing, with a nullable age and an int count.
     */
    Pagenated<List<RestaurantMenuItem>> getDishList(String keyword, String location_id, String menu_id, Integer age, int count) throws ApiException;
    
    LocationList  getLocationList(double latitude, double longitude) throws ApiException;
    
    
    /**
     * A single call taking everything orderCreate and orderPlace take between them.
     */
    PlacedOrder	orderSubmit(Basket basket, Location location, OrderDetails order_details) throws ApiException;
    
    
    String paymentComplete(String orderId, String cpOrderNo, String cpTrxNo, String payload) throws ApiException;

    
    String paytypeSwitch(String orderId)throws ApiException;    

    
}
