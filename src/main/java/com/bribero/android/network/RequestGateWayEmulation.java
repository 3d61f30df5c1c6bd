/*
 * Fakes the service by reading canned JSON files from the app's assets instead of making network
 * calls. loadJSON opens a named asset, parses it, checks its status field and turns any failure
 * into ApiException with its own code. Data methods parse the loaded object into the matching data
 * type and ignore their own arguments, while account, review, favourite and order-submission calls
 * return null, false or nothing. An optional random failure rate lets callers' error handling be
 * exercised.
 */
package com.bribero.android.network;

import android.content.Context;

import com.bribero.android.DHChinaApp;
import com.bribero.android.basket.Basket;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.CityList;
import com.bribero.android.network.data.CouponInfo;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.LocationList;
import com.bribero.android.network.data.LocationResult;
import com.bribero.android.network.data.LocationResultList;
import com.bribero.android.network.data.OrderDetails;
import com.bribero.android.network.data.Pagenated;
import com.bribero.android.network.data.PlacedOrder;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantList;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.data.RestaurantsComments;
import com.bribero.android.network.data.ReviewInfo;
import com.bribero.android.network.data.ReviewSubmitInfo;
import com.bribero.android.network.data.ServiceInfo;
import com.bribero.android.network.data.UserOrderList;
import com.bribero.android.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestGateWayEmulation implements RequestGateWay
{
    /**
     * Fraction of loadJSON calls that fail on purpose; at 0.0 the check Math.random() < ERROR_RATE
     * is never true, while 0.1 would fail about one call in ten with code 1.
     */
    private static final double ERROR_RATE = 0.0f;

    /**
     * Prefix for API pages such as the FAQ; BASE_URL below is prefixed to image addresses.
     */
    private static final String API_URL = "http://www.takeout.example/api/v1";
    private static final String BASE_URL = "http://www.takeout.example";

    /**
     * Error codes: -1002 for a missing or unreadable asset, -1003 for malformed JSON, -1001 for
     * anything else, and the file's own status_code when status is not "ok".
     */
    private JSONObject loadJSON(String jsonFile) throws ApiException
    {
        if (Math.random() < ERROR_RATE)
            throw new ApiException(1, "Random error in call for " + jsonFile);

        try
        {
            JSONObject jsonObj;
            String json_result;
            
            InputStream inputStream;
            
            inputStream = DHChinaApp.getContext().getAssets().open(jsonFile);
            
            json_result = convertStreamToString(inputStream, "utf-8");
            
            jsonObj = new JSONObject(json_result);

            // A file without a status field throws JSONException here and so ends up as code
            // -1003.
            if (!jsonObj.getString("status").equals("ok"))
            {
                throw new ApiException(jsonObj.getInt("status_code"), jsonObj.getString("status_msg"));
            }

            return jsonObj;
        }
        catch (IOException e)
        {
            Logger.e("api", e.getMessage(), e);
            
            throw new ApiException(-1002, e.getMessage(), e);
        }
        catch (JSONException e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
        catch (ApiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1001, e);
        }
    }

    
    
    /**
     * Reads the stream line by line and appends "\n" after each, so the result always ends in a
     * newline and CRLF endings become LF.
     */
    private static String convertStreamToString(InputStream is,String encoding) throws IOException {
    	
    	StringBuilder sb = new StringBuilder();
    	String line;
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is,encoding));
    	
    	try{
    		    while ((line = reader.readLine()) != null) {
    		    	sb.append(line+"\n");
    		    }
    	}finally{
    		          try {
    		        	    is.close();
    		          } catch (IOException e) {
    		                  e.printStackTrace();
    		          }
    	}    		
    return sb.toString();
    		
    }
    
    

    @Override
    public ServiceInfo serviceInfo() throws ApiException
    {
        // Uses the same asset as serviceCities; the two methods build different objects from one
        // file.
        JSONObject jsonObj = loadJSON("service_info.json");

        try
        {
            return new ServiceInfo(jsonObj);
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public CityList serviceCities() throws ApiException
    {
        JSONObject jsonObj = loadJSON("service_info.json");

        try
        {
            return new CityList(jsonObj);
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public List<Restaurant> restaurantList(String locationId, String query, String category) throws ApiException
    {
        // Passing a null page asks for a list without paging data. Only the list is returned.
        return restaurantList(locationId, query, category, null, 0).getData();
    }

    @Override
    public Pagenated<List<Restaurant>> restaurantList(String locationId, String query, String category, Integer page, int pageSize) 
    	throws ApiException
    {
        JSONObject jsonObj = loadJSON("restaurant_list.json");
        try
        {
            // Parsed before the page check, so a malformed list fails with -1003 in both branches.
            RestaurantList restaurantList = new RestaurantList(jsonObj);
            // The filter arguments and pageSize are never used. Only the presence of page decides whether
            // paging fields are read from the same JSON.
            if (page != null)
            {
                return new Pagenated<List<Restaurant>>(jsonObj, restaurantList.getRestaurants());
            }
            else
            {
                // Raw constructor without paging fields; the three-argument restaurantList relies
                // on this branch.
                return new Pagenated(restaurantList.getRestaurants());
            }
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public Restaurant restaurant(int restaurantId) throws ApiException
    {
        // No canned data backs this lookup, so callers always get null.
        return null;
    }

    @Override
    public RestaurantMenu restaurantsMenu(String locationId, String restaurantId) throws ApiException
    {
        JSONObject jsonObj = loadJSON("restaurant_menu.json");
        try
        {
            return new RestaurantMenu(jsonObj);
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public Location locationCreate(double latitude, double longitude, String label) throws ApiException
    {
        JSONObject json = loadJSON("location_create.json");
        try
        {
            // Both coordinates are ignored. The location comes from the canned file plus the
            // caller's label and the app's current city.
            return new Location(json, label, DHChinaApp.getCurrentCity());
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public List<LocationResult> locationSearch(String street, String number, String xstreet) throws ApiException
    {
        JSONObject jsonObj = loadJSON("location_search.json");
        try
        {
            // Only the list of results is returned; street, number and xstreet are not used.
            return new LocationResultList(jsonObj).getLocations();
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public String orderCreate(Basket basket, Location location) throws ApiException
    {
        JSONObject jsonObj = loadJSON("order_create.json");
        try
        {
            // Every call returns the same order_id from the file, whatever the basket or location.
            return jsonObj.getString("order_id");
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public PlacedOrder orderPlace(String orderId, OrderDetails order) throws ApiException
    {
        JSONObject jsonObj = loadJSON("order_place.json");
        try
        {
            // Ignores orderId and the order details and returns the placed order described in the
            // file.
            return new PlacedOrder(jsonObj);
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    /**
     * Account, device and push calls below do nothing and always succeed, so no login state is
     * kept.
     */
    @Override
    public void accountLogin(String mobile, String password) throws ApiException
    {
    }

    @Override
    public void accountLogout() throws ApiException
    {
    }

    @Override
    public void deviceRegister(String macAddress, String deviceId) throws ApiException
    {
    }

    @Override
    public void pushRegister(String token) throws ApiException
    {
    }

    @Override
    public void pushUnregister(String token) throws ApiException
    {
    }

    @Override
    public String getImageUrl(String imageAddress)
    {
        // Null or empty addresses are returned unchanged; otherwise "img/a.png" becomes BASE_URL +
        // "/img/a.png".
        if (imageAddress == null || imageAddress.length() == 0)
        {
        	return imageAddress;
        }
        
        return BASE_URL + "/" + imageAddress;
    }

    @Override
    public String getFAQUrl()
    {
    	return API_URL + "/faqs_page?lang=en";
    }
    
    @Override
    public void reportError(Context context, Throwable e)
    {
    }

    @Override
    public CouponInfo couponCheck(String phone, String email, final String couponCode) throws ApiException
    {
        // Length check needs a non-null code; a code of "ab" fails with code 5 before the file is
        // read, and "abc" goes on to load coupon_check.json.
        if (couponCode.length() < 3)
        {
            throw new ApiException(5);
        }

        JSONObject jsonObj = loadJSON("coupon_check.json");
        try
        {
            return new CouponInfo(jsonObj, couponCode);
        }
        catch (Exception e)
        {
            Logger.e("api", e.getMessage(), e);
            throw new ApiException(-1003, e.getMessage());
        }
    }

    @Override
    public boolean userIsRegistered(String mobile) throws ApiException
    {
        // Any non-empty number counts as registered, and a null number throws
        // NullPointerException.
        return mobile.length() != 0;
    }

    @Override
    public boolean userIsPasswordValid(String mobile, String password) throws ApiException
    {
        // Every password is accepted, so login flows always pass here.
        return true;
    }

    @Override
    public void userResendPassword(String mobile) throws ApiException
    {
    }

    @Override
    public void submitReview(ReviewSubmitInfo reviewInfo) throws ApiException
    {
    }

    @Override
    public ReviewInfo getReview(String orderId) throws ApiException
    {
        // Review and order-history lookups below return null, so callers must handle a missing
        // result.
        return null;
    }
    
    @Override
    public RestaurantsComments getRestaurantReviews(String restaurantId, int type, int page, int pageSize) throws ApiException
    {
    	return null;
    }
    @Override
    public void smsRequest(String username, String type) throws ApiException
    {
    }
    @Override
    public void smsConfirm(String username, String verifyCode, String type) throws ApiException
    {
    }

    @Override
    public void accountRegister(String username, String nickName, String verifyCode, String password, String confirmPassword)
            throws ApiException
    {
    }

    @Override
    public void resetPassword(String mobile, String password, String confirmPassword) throws ApiException
    {
    }

    @Override
    public void changePassword(String oldPassword, String newPassword, String confirmPassword) throws ApiException
    {
    }

    @Override
    public void changeNickName(String nickName) throws ApiException
    {
    }
    
    @Override
    public UserOrderList getUserOrderList(String query, boolean notReviewed, int page, int pageSize) throws ApiException
    {
        return null;
    }
    
    @Override
    public String getRegisterTerms()
    {
    	return null;
    }

	@Override
	public boolean restaurantFeedback(String username, String subject, String feedback,
			String version) throws ApiException {
		// Feedback and favourite calls always report false.
		return false;
	}
	
	@Override
    public boolean setFavorite(final String restaurantId, final String favorite) throws ApiException
	{
		return false;
	}

	@Override
	public boolean isFavorite(final String restaurantId) throws ApiException 
	{
		return false;
	}

	@Override
	public Pagenated<List<RestaurantMenuItem>> getDishList(String locationId,
			String query, String category, Integer page, int pageSize)
			throws ApiException {
		
		// No canned dish data exists, so the paged dish list is null rather than an empty page.
		return null;
	}
	@Override
	public LocationList getLocationList( double latitude, double longitude)
	throws ApiException
	{
		return null;
	}
	
	/**
	 * One-step ordering returns null, unlike the orderCreate and orderPlace pair above.
	 */
	@Override
	public PlacedOrder orderSubmit(Basket basket, Location location, final OrderDetails order)
			throws ApiException {
		return null;
	}
	
	@Override
	public String paymentComplete(final String orderId, final String paymentType, final String tradeStatus, String orderState) throws ApiException
	{
		return null;
		
	}
	
	@Override

	public String paytypeSwitch(String orderId)throws ApiException
	{	
		return null;
	}
}
