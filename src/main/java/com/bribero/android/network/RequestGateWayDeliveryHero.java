/*
 * Implements RequestGateWay by turning each call into an HTTP GET or a form-encoded POST against
 * API_URL, sending it through one shared DefaultHttpClient and mapping the JSON reply onto data
 * objects. Every request is built by createDHGet, createDHGetProto or createDHPost, which add the
 * key, secret and stored-token headers and the language. Each then passes through execute, which
 * calls doExecute for the network round trip, reads the body as UTF-8 text and accepts it only
 * when its status field is ok. Failures become ApiException with a negative code by stage: mostly
 * -1004 while building the request, -1000 for a non-200 status, -1001 or -1002 for client and I/O
 * errors, and -1003 for unreadable or unexpected JSON; refusals reported by the server carry its
 * own failed_code. Login, registration, SMS confirmation, logout and nickname calls also write the
 * returned token and user fields into Settings.
 */
package com.bribero.android.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.bribero.android.Const;
import com.bribero.android.DHChinaApp;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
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
import com.bribero.android.network.data.RestaurantMenuItemChoiceItem;
import com.bribero.android.network.data.RestaurantsComments;
import com.bribero.android.network.data.ReviewInfo;
import com.bribero.android.network.data.ReviewSubmitInfo;
import com.bribero.android.network.data.ServiceInfo;
import com.bribero.android.network.data.UserOrderList;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestGateWayDeliveryHero implements RequestGateWay {
	/**
	 * Host that getImageUrl puts in front of relative image paths; absolute image URLs never use
	 * it.
	 */
	private static final String BASE_IMG_URL = "http://img.foodapp.com.example";

	private static final String BASE_URL;

	/**
	 * Base of every API request and of the FAQ page. The JVM system property api.url replaces the
	 * default when it is set, and isDebugMode tests this value.
	 */
	private static final String API_URL = System.getProperty("api.url", "http://api.foodapp.com.example");

	/**
	 * Both request builders send this as the X-ApiKey header on every request, together with
	 * API_SECRET as X-ApiSecret.
	 */
	private static final String API_KEY = "YOUR_API_KEY";
	private static final String API_SECRET = "YOUR_API_SECRET";

	static {
		BASE_URL = "http://api.foodapp.com.example";
	}

	/**
	 * One client per gateway instance, reused by every call; its thread-safe connection manager
	 * lets calls from several threads share it.
	 */
	private DefaultHttpClient client;

	/**
	 * Builds the pooled client and pins requests to HTTP/1.1 on the client's own parameters.
	 */
	protected RequestGateWayDeliveryHero() {
		client = getThreadSafeClient();

		HttpParams param = client.getParams();
		param.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
	}

	/**
	 * Creates a client whose connections come from a ThreadSafeClientConnManager, with UTF-8
	 * content and 30-second (30000 ms) connect and read timeouts. If any step throws, it falls
	 * back to a plain DefaultHttpClient with library defaults, and in that case neither these
	 * timeouts nor the pooled manager apply.
	 */
	private static DefaultHttpClient getThreadSafeClient() {

		DefaultHttpClient client;

		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 30000;
			HttpConnectionParams
					.setConnectionTimeout(params, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			// Maps each URL scheme to a socket factory and default port: http uses plain sockets
			// on 80, https uses the SSL factory on 443. A URL with any other scheme has no
			// registered factory.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			client = new DefaultHttpClient(ccm, params);
			client.getCookieStore().getCookies();
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * Only form-encoded POST bodies take this pair; GET requests get lang appended to their URL by
	 * createDHGet instead.
	 */
	private BasicNameValuePair createLangParameter() {
		return new BasicNameValuePair("lang", CommonUtil.getLanguage());
	}

	/**
	 * The token is read from Settings each time a request is built. Each POST therefore carries
	 * whatever token is stored at that moment, for example one just written by accountLogin.
	 */
	private static HttpPost createDHPost(String resource) {
		HttpPost request = new HttpPost(API_URL + resource);
		request.addHeader("X-ApiKey", API_KEY);
		request.addHeader("X-ApiSecret", API_SECRET);
		request.addHeader("X-token", Settings.getTOKEN());
		return request;
	}

	/**
	 * Appends lang with '?' when the resource has no query yet and with '&' otherwise.
	 * "/service/cities" becomes API_URL + "/service/cities?lang=L", while
	 * "/restaurant/get?restaurant_id=5" becomes "...?restaurant_id=5&lang=L". Callers must pass
	 * query values already URL-encoded, as encode does.
	 */
	private static HttpGet createDHGet(String resource) {
		HttpGet rq = new HttpGet(API_URL+ resource + (resource.indexOf('?') == -1 ? "?" : "&") + "lang="
				+ CommonUtil.getLanguage());
		rq.addHeader("X-ApiKey", API_KEY);
		rq.addHeader("X-ApiSecret", API_SECRET);
		rq.addHeader("x-token", Settings.getTOKEN());
		return rq;
	}

	/**
	 * Adds format=pb by the same '?' or '&' rule, and createDHGet then adds lang. So
	 * "/dish/list?location_id=3" ends as "/dish/list?location_id=3&format=pb&lang=L".
	 */
	private static HttpGet createDHGetProto(String resource) {
		return createDHGet(resource + (resource.indexOf('?') == -1 ? "?" : "&")
				+ "format=pb");
	}

	/**
	 * Returns the open body stream of a 200 response. The caller owns that stream and must read
	 * and close it, which execute does through convertStreamToString. Only the method and path are
	 * logged, not the query string.
	 */
	private InputStream doExecute(HttpRequestBase httpRequest)
			throws ApiException {
		try {
			Logger.i("api", ((httpRequest instanceof HttpGet) ? "GET " : "POST ")
					+ httpRequest.getURI().getPath());

			HttpResponse response = client.execute(httpRequest);

			// Any status other than 200, including other 2xx codes, is treated as a failure with
			// code -1000 and the status text.
			switch (response.getStatusLine().getStatusCode()) {
			case 200:
				// ok
				break;
			default:
				// The body is consumed before throwing so that the pooled connection is released;
				// otherwise the connection could stay leased to the failed response.
				EntityUtils.consume(response.getEntity());
				throw new ApiException(-1000, "HTTP-Status "
						+ response.getStatusLine().getStatusCode() + ": "
						+ response.getStatusLine().getReasonPhrase());
			}
			InputStream is = response.getEntity().getContent();
			return is;
		} catch (IllegalStateException e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1001, e);
		} catch (ClientProtocolException e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1002, e.getMessage());
		} catch (IOException e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1002, e.getMessage(), e);
		} catch (RuntimeException e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1001, e);
		}
	}

	/**
	 * Turns a request into an accepted JSON object by reading the whole body as UTF-8, parsing it
	 * and returning it only when status equals "ok". Any other status becomes an ApiException with
	 * the server's failed_code and failed_msg, or 0 and "" when those are absent or null. A
	 * missing status field or a body that is not JSON ends as -1003.
	 */
	private JSONObject execute(HttpRequestBase httpRequest) throws ApiException {
		try {
			InputStream is = doExecute(httpRequest);

			String response = convertStreamToString(is, "utf-8");
			JSONObject object = new JSONObject(response);
			if (object.getString("status").equals("ok")) {
				return object;
			} else {
				throw new ApiException(
					object.isNull("failed_code") ? 0 : object.getInt("failed_code"),
					object.isNull("failed_msg") ?  "" : object.getString("failed_msg"));
			}

		} catch (IOException e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1002, e.getMessage(), e);
		} catch (JSONException e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		} catch (RuntimeException e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1001, e);
		}
	}

	/**
	 * URL-encodes a query value as UTF-8, so "Main St" becomes "Main+St". If the charset were
	 * reported unsupported, the value is returned unencoded.
	 */
	private static String encode(String param) {
		try {
			return URLEncoder.encode(param, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return param;
	}

	/**
	 * Reads the stream line by line and appends "\n" after each line, so different line endings
	 * become "\n" and the text always ends with one. The stream is closed in finally even when
	 * reading throws.
	 */
	private static String convertStreamToString(InputStream is,
			String characterEncoding) throws IOException {

		BufferedReader reader = null;
		StringBuilder sb = null;

		if (is != null) {
			sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(is,
					characterEncoding));

			String line = null;

			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Sends platform=0 and the running app version, so the final URL reads
	 * "/service_info/?platform=0&version=V&lang=L".
	 */
	@Override
	public ServiceInfo serviceInfo() throws ApiException {
		// GET /service_info/
		HttpGet rq = createDHGet("/service_info/?platform=0&version="
				+ DHChinaApp.appVersion);
		JSONObject response = execute(rq);

		try {
			ServiceInfo info = new ServiceInfo(response);
			Logger.d("api", info.toString());
			return info;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	@Override
	public CityList serviceCities() throws ApiException {
		// GET /service/cities
		HttpGet rq = createDHGet("/service/cities");

		JSONObject response = execute(rq);

		try {
			CityList cities = new CityList(response);
			Logger.d("api", cities.toString());
			return cities;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Only the coordinates and lang are posted. The name and the current city are not sent; they
	 * are combined with the server reply in the Location constructor.
	 */
	@Override
	public Location locationCreate(double lat, double lng, String name)
			throws ApiException {
		// POST /location/create
		// lat
		// lng
		HttpPost rq = createDHPost("/location/create");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("lat", "" + lat));
			params.add(new BasicNameValuePair("lng", "" + lng));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			Logger.i("api", params.toString());

		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			Location location = new Location(response, name,
					DHChinaApp.getCurrentCity());
			Logger.d("api", location.toString());
			return location;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Number and cross street are left out when null or empty, and the city code always comes from
	 * DHChinaApp.getCurrentCity(). For example, street "Main St", number "12" and a null xstreet
	 * give "street=Main+St&number=12&city=C".
	 */
	@Override
	public List<LocationResult> locationSearch(String street, String number,
			String xstreet) throws ApiException {
		// GET /location/search
		// city
		// street
		// number
		// xstreet

		String request = "street=" + encode(street);
		if (number != null && number.length() != 0) {
			request += "&number=" + encode(number);
		}
		if (xstreet != null && xstreet.length() != 0) {
			request += "&xstreet=" + encode(xstreet);
		}
		request += "&city=" + encode(DHChinaApp.getCurrentCity().getCode());

		HttpGet rq = createDHGet("/location/search?" + request);
		JSONObject response = execute(rq);

		try {
			LocationResultList list = new LocationResultList(response);
			Logger.d("api", list.toString());
			return list.getLocations();
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Delegates to the paged overload with a null page and size 0, then unwraps the list from the
	 * Pagenated result.
	 */
	@Override
	public List<Restaurant> restaurantList(String locationId, String query,
			String category) throws ApiException {

		return restaurantList(locationId, query, category,
				null, 0).getData();
	}

	@Override
	public Pagenated<List<Restaurant>> restaurantList(String locationId,
			String query, String category, Integer page, int pageSize)
			throws ApiException {
		// GET /restaurant/list
		// location_id
		// query
		// category
		String request = "location_id=" + encode(locationId + "");
		if (query != null && query.length() != 0) {
			request += "&query=" + encode(query);
		}
		if (category != null && category.length() != 0) {
			request += "&category=" + encode(category);
		}
		HttpGet rq = createDHGet("/restaurant/list?" + request);
		JSONObject response = execute(rq);

		try {
			RestaurantList list = new RestaurantList(response);
			Pagenated<List<Restaurant>> pagenated = new Pagenated<List<Restaurant>>(
					list.getRestaurants());
			// The returned wrapper also carries the unreviewed-order count from the same reply, so
			// one call feeds both the list and that count.
			pagenated.setUnreviewOrderCount(list.getUnreviewedCount());
			return pagenated;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiException(-1003, e.getMessage());
		}
	}

	@Override
	public Restaurant restaurant(int restaurantId) throws ApiException {
		// GET /restaurant/get
		// restaurant_id
		String request = "restaurant_id=" + encode(restaurantId + "");
		HttpGet rq = createDHGet("/restaurant/get?" + request);
		JSONObject response = execute(rq);

		try {
			Restaurant restaurant = new Restaurant(response);
			Logger.d("api", restaurant.toString());
			return restaurant;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	@Override
	public RestaurantMenu restaurantsMenu(String locationId, String restaurantId)
			throws ApiException {
		// GET /restaurant/menu
		// restaurant_id
		// location_id
		String request = "restaurant_id=" + encode(restaurantId + "")
				+ "&location_id=" + encode(locationId);
		HttpGet rq = createDHGet("/restaurant/menu?" + request);
		JSONObject response = execute(rq);

		try {
			RestaurantMenu menu = new RestaurantMenu(response);
			return menu;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Creates an order from the basket and returns the order_id string from the reply; orderPlace
	 * takes such an id as its first argument. Totals and delivery fee are sent as the basket
	 * computed them and are not recomputed here.
	 */
	@Override
	public String orderCreate(Basket order, Location location)
			throws ApiException {
		HttpPost rq = createDHPost("/order/create");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("order_source", "android"));
			params.add(new BasicNameValuePair("restaurant_id", order
					.getRestaurant().getId()));
			params.add(new BasicNameValuePair("location_id", location
					.getLocationId()));
			params.add(new BasicNameValuePair("menu_items_total", order
					.getItemsPrice().toString()));
			params.add(new BasicNameValuePair("delivery_fee", order
					.getCalculatedDeliveryFee().toString()));

			params.add(createLangParameter());
			
			// Referral fields are added only when the active campaign's id differs, ignoring case,
			// from Const.Campaign.Dhc.id. referer_flag joins source and medium with one space.
			if(!Const.Campaign.Dhc.id.equalsIgnoreCase(Const.CAMPAIGN.id)){
				params.add(new BasicNameValuePair("referer_domain", Const.CAMPAIGN.id));
				params.add(new BasicNameValuePair("referer_flag", Const.CAMPAIGN.source + " " + Const.CAMPAIGN.medium));
			}

			// menu items are sent with an "I" prefix, selected options with an "O" prefix
			JSONArray orderData = new JSONArray();
			for (BasketItem item : order.getItems()) {

				JSONObject itemObject = new JSONObject();
				// For example, an item with id 12, quantity 2 and selected options 7 and 9 yields
				// the rows I12, O7 and O9, all with quantity 2.
				itemObject.put("item_id", "I" + item.getItem().getId());
				itemObject.put("item_price", item.getItem().getPrice()
						.toString());
				itemObject.put("quantity", item.getQuantity());

				// Appending at orderData.length() before putSelectedFlavors runs keeps each item's
				// option rows directly after that item's own row.
				orderData.put(orderData.length(), itemObject);
				putSelectedFlavors(orderData, item);
			}
			// The whole array travels as one JSON string inside a single form field, not as
			// separate form fields.
			params.add(new BasicNameValuePair("menu_items_data", orderData
					.toString()));
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			// A reply without order_id fails with -1003 even though the server reported ok.
			String orderId = response.getString("order_id");
			Logger.d("api", orderId);
			return orderId;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/** Puts a row with an "O" prefix for each option selected on the item, after the item's own row. */
	private static void putSelectedFlavors(JSONArray orderData, BasketItem item) throws JSONException {
		// Each option row copies the parent item's quantity and has no quantity of its own; an
		// item with no selected options adds nothing here.
		for (RestaurantMenuItemChoiceItem choiceItem : item
				.getSelectedFlavors()) {
			JSONObject flavorObject = new JSONObject();
			flavorObject.put("item_id", "O" + choiceItem.getId());
			flavorObject.put("item_price", choiceItem.getPrice()
					.toString());
			flavorObject.put("quantity", item.getQuantity());

			orderData.put(orderData.length(), flavorObject);
		}
	}

	/**
	 * Completes an order that was created earlier by posting its id with the customer, contact and
	 * delivery details. The preorder date and time are sent exactly as OrderDetails returns them.
	 */
	@Override
	public PlacedOrder orderPlace(String orderId, OrderDetails details)
			throws ApiException {
		HttpPost rq = createDHPost("/order/place");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("order_id", orderId));
			params.add(new BasicNameValuePair("location_id", details
					.getLocation().getLocationId()));
			params.add(new BasicNameValuePair("order_source", "android"));
			params.add(new BasicNameValuePair("customer_name", details
					.getUsername()));
			params.add(new BasicNameValuePair("mobile_number",
					details.getPhone()));
			params.add(new BasicNameValuePair("email_address",
					details.getEmail()));
			params.add(new BasicNameValuePair("delivery_address", details
					.getDeliveryAddress()));
			params.add(new BasicNameValuePair("preorder", details
					.getPreOrder()));
			params.add(new BasicNameValuePair("preorder_date", details
					.getPreOrderDate()));
			params.add(new BasicNameValuePair("preorder_time", details
					.getPreOrderTime()));

			// coupon_code is sent only when a coupon is attached, and comment only when
			// CommonUtil.isNotNull accepts it.
			if (details.getCoupon() != null) {
				params.add(new BasicNameValuePair("coupon_code", details
						.getCoupon().getCouponCode()));
			}
			if (CommonUtil.isNotNull(details.getComment()))
				params.add(new BasicNameValuePair("comment", details
						.getComment()));

			// Note:add pushtoken
			if (Settings.getCHECK_PUSH(DHChinaApp.getContext())) {
				// device_token is added only when the push setting is on and a non-empty push id
				// is stored.
				String pushToken = Settings.getPUSH_USER_ID(DHChinaApp
						.getContext());
				if (pushToken != null && pushToken.length() > 0) {
					params.add(new BasicNameValuePair("device_token", pushToken));
				}
			}

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			PlacedOrder placedOrder = new PlacedOrder(response);
			Logger.d("api", orderId);
			return placedOrder;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Creates and places an order in one request. It combines orderCreate's basket fields with
	 * delivery fields and adds altphone and pay_type. It sends no customer_name, email_address or
	 * referral fields.
	 */
	@Override
	public PlacedOrder orderSubmit(Basket order, Location location,
			OrderDetails details) throws ApiException {
		HttpPost rq = createDHPost("/order/submit");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("order_source", "android"));
			params.add(new BasicNameValuePair("restaurant_id", order
					.getRestaurant().getId()));
			params.add(new BasicNameValuePair("location_id", location
					.getLocationId()));
			params.add(new BasicNameValuePair("menu_items_total", order
					.getItemsPrice().toString()));
			params.add(new BasicNameValuePair("delivery_fee", order
					.getCalculatedDeliveryFee().toString()));

			JSONArray orderData = new JSONArray();
			for (BasketItem item : order.getItems()) {

				JSONObject itemObject = new JSONObject();
				// Item rows here carry the bare item id, while the option rows appended next still
				// get the "O" prefix from putSelectedFlavors.
				itemObject.put("item_id", item.getItem().getId());
				itemObject.put("item_price", item.getItem().getPrice()
						.toString());
				itemObject.put("quantity", item.getQuantity());

				orderData.put(orderData.length(), itemObject);
				putSelectedFlavors(orderData, item);
			}
			params.add(new BasicNameValuePair("menu_items_data", orderData
					.toString()));

			params.add(new BasicNameValuePair("mobile_number",
					details.getPhone()));
			params.add(new BasicNameValuePair("altphone",
					details.getBackupPhone()));
			params.add(new BasicNameValuePair("delivery_address", details
					.getDeliveryAddress()));
			params.add(new BasicNameValuePair("preorder", details
					.getPreOrder()));
			params.add(new BasicNameValuePair("preorder_date", details
					.getPreOrderDate()));
			params.add(new BasicNameValuePair("preorder_time", details
					.getPreOrderTime()));
			params.add(new BasicNameValuePair("pay_type", details.getPayType()));

			if (details.getCoupon() != null) {
				params.add(new BasicNameValuePair("coupon_code", details
						.getCoupon().getCouponCode()));
			}
			if (CommonUtil.isNotNull(details.getComment()))
			params.add(new BasicNameValuePair("comment", details.getComment()));

			// Note:add pushtoken
			if (Settings.getCHECK_PUSH(DHChinaApp.getContext())) {
				String pushToken = Settings.getPUSH_USER_ID(DHChinaApp
						.getContext());
				if (pushToken != null && pushToken.length() > 0) {
					params.add(new BasicNameValuePair("device_token", pushToken));
				}
			}

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			PlacedOrder placedOrder = new PlacedOrder(response);
			return placedOrder;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Posts platform "0" with the MAC address and device id. Only acceptance by execute matters;
	 * the rest of the reply is discarded.
	 */
	@Override
	public void deviceRegister(String macAddr, String uuid)
			throws ApiException {
		// POST /device/register
		// platform
		// mac_address
		// device_id
		HttpPost rq = createDHPost("/device/register");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("platform", "0"));
			params.add(new BasicNameValuePair("mac_address", macAddr));
			params.add(new BasicNameValuePair("device_id", uuid));
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			Logger.i("api", params.toString());

		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

		return;
	}

	/**
	 * Posts the same platform and token form as pushUnregister and differs only in path; the reply
	 * is checked for ok and otherwise ignored.
	 */
	@Override
	public void pushRegister(String registrationId) throws ApiException {
		// POST /push/register
		// platform
		// token
		HttpPost rq = createDHPost("/push/register");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("platform", "0"));
			params.add(new BasicNameValuePair("token", registrationId));

			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			Logger.i("api", params.toString());

		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

		return;

	}

	@Override
	public void pushUnregister(String registrationId) throws ApiException {
		// POST /push/unregister
		HttpPost rq = createDHPost("/push/unregister");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("platform", "0"));
			params.add(new BasicNameValuePair("token", registrationId));
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			Logger.i("api", params.toString());

		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

		return;
	}

	/**
	 * Logs in and stores the returned state in Settings. An empty phone or password takes the
	 * guest branch described below.
	 */
	@Override
	public void accountLogin(String phone, String pass) throws ApiException {
		// POST /login/
		// username
		// password
		HttpPost rq = createDHPost("/login/");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", phone));
			params.add(new BasicNameValuePair("password", pass));

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			String token = response.getString("token");

			// an empty username or password means a guest login
			if (phone.equals("") || pass.equals("")) {
				Settings.setGUEST_TOKEN(token);
			} else {
				// user_id and nick_name may be absent. A missing or empty nickname falls back to
				// user_name, so a stored nickname is empty only when user_name is. A reply without
				// user_name fails with -1003 after the server has already accepted the login.
				String userId = response.isNull("user_id") ? "" : response
						.getString("user_id");
				String userPhone = response.getString("user_name");
				String nickName = response.isNull("nick_name") ? "" : response
						.getString("nick_name");
				if (nickName.equals(""))
					nickName = userPhone;
				Settings.setLOGIN_INFO(token, userId, userPhone, nickName);
			}
			return;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Posts no body. The server returns a new token, which is stored as the guest token.
	 */
	@Override
	public void accountLogout() throws ApiException {
		// POST /logout
		HttpPost rq = createDHPost("/logout");

		JSONObject response = execute(rq);

		try {
			String token = response.getString("token");
			Settings.setGUEST_TOKEN(token);
			return;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}

	}

	@Override
	public String getImageUrl(String relativeUrl) {
		if (relativeUrl == null || relativeUrl.length() == 0) {
			return relativeUrl;
		} else if (relativeUrl.startsWith("http://")
				|| relativeUrl.startsWith("https://")) {
			return relativeUrl;
		} else {
			return BASE_IMG_URL + (relativeUrl.startsWith("/") ? "" : "/")
					+ relativeUrl;
		}
	}

	@Override
	public String getFAQUrl() {
		// The FAQ page lives on the API host, so it follows an api.url override; lang is taken at
		// call time.
		return API_URL + "/faqs_page/?lang=" + CommonUtil.getLanguage();
	}

	/**
	 * Builds a plain-text report and posts it as error_detail with source android-app. The report
	 * holds the package and version name, the SDK level and release, brand, device, model and
	 * product, then the message and the full stack trace. Package and version read "?" when the
	 * package manager lookup fails.
	 */
	@Override
	public void reportError(Context context, Throwable throwable)
			throws ApiException {
		HttpPost rq = createDHPost("/report_error/");

		try {
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			throwable.printStackTrace(printWriter);
			String stacktrace = result.toString();

			String appv = "?";
			String apppackage = "?";
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				appv = pi.versionName;
				apppackage = pi.packageName;
			} catch (Exception e) {
				// ignore
			}

			StringBuilder bug = new StringBuilder();
			bug.append("Package:   " + apppackage);
			bug.append("\nVersion:   " + appv);
			bug.append("\nAPI:       " + Build.VERSION.SDK_INT + " ("
					+ Build.VERSION.RELEASE + ")");
			bug.append("\nBrand:     " + Build.BRAND);
			bug.append("\nDevice:    " + Build.DEVICE);
			bug.append("\nModel:     " + Build.MODEL + " (" + Build.PRODUCT
					+ ")");

			bug.append("\n\nError:     " + throwable.getMessage());
			bug.append("\n\n");
			bug.append(stacktrace);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("source", "android-app"));
			params.add(new BasicNameValuePair("error_detail", bug.toString()));

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());

		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

	}

	/**
	 * Empty or null phone and email are left out, since TextUtils.isEmpty treats null as empty.
	 * The code is passed to CouponInfo along with the reply, so the result records which code was
	 * checked.
	 */
	@Override
	public CouponInfo couponCheck(String phone, String email, String code)
			throws ApiException {
		// POST /coupon/check
		// coupon_code
		// phone
		// email
		HttpPost rq = createDHPost("/coupon/check");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("coupon_code", code));
			if (!TextUtils.isEmpty(phone))
				params.add(new BasicNameValuePair("phone", phone));
			if (!TextUtils.isEmpty(email))
				params.add(new BasicNameValuePair("email", email));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			CouponInfo couponInfo = new CouponInfo(response, code);
			Logger.d("api", couponInfo.toString());
			return couponInfo;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Returns true when execute accepts the reply and false when the server fails with code 19.
	 * For example, {"status":"failed","failed_code":19} gives false. Every other ApiException is
	 * rethrown unchanged.
	 */
	@Override
	public boolean userIsRegistered(String mobilePhone) throws ApiException {
		// GET /user/is_username_existed
		// username
		String request = "username=" + encode(mobilePhone);
		HttpGet rq = createDHGet("/user/is_username_existed?" + request);
		try {
			execute(rq);
			Logger.d("api", "registered user");
			return true;
		} catch (ApiException e) {
			switch (e.getCode()) {
			case 19:
				// new user - not a failure
				Logger.d("api", "new user");
				return false;
			default:
				throw e;
			}
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Returns true when the server accepts the pair and false for failure code 18; any other
	 * ApiException is rethrown unchanged. Both values travel as encoded query parameters.
	 */
	@Override
	public boolean userIsPasswordValid(String mobilePhone, String password)
			throws ApiException {
		// GET /user/is_pass_valid
		// username
		// password
		String request = "username=" + encode(mobilePhone) + "&password="
				+ encode(password);
		HttpGet rq = createDHGet("/user/is_pass_valid?" + request);
		try {
			execute(rq);
			Logger.d("api", "valid password");
			return true;
		} catch (ApiException e) {
			switch (e.getCode()) {
			case 18:
				// invalid password - not a failure
				Logger.d("api", "invalid password");
				return false;
			default:
				throw e;
			}
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Posts only the username and lang; success means execute saw status ok, and no local state is
	 * changed.
	 */
	@Override
	public void userResendPassword(String mobilePhone) throws ApiException {
		// POST /user/send_new_random_pass_to_phone
		// username
		HttpPost rq = createDHPost("/user/send_new_random_pass_to_phone");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", mobilePhone));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
		execute(rq);
	}

	/**
	 * True when API_URL, including a value given through the api.url property, does not contain
	 * ".com".
	 */
	public static boolean isDebugMode() {
		return !API_URL.contains(".com");
	}

	/**
	 * order_id and total_star are always sent. The taste, service and speed stars are sent only
	 * when their text parses to an integer above 0, and non-numeric text throws
	 * NumberFormatException, which ends as -1004. Review text and delivery time are sent
	 * untrimmed, and only when they are not blank.
	 */
	@Override
	public void submitReview(ReviewSubmitInfo data) throws ApiException {
		// POST /review/submit

		HttpPost rq = createDHPost("/review/submit");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("order_id", data.getOrderId()));
			params.add(new BasicNameValuePair("total_star", data
					.getTotalStar()));
			if (Integer.valueOf(data.getTasteStar()) > 0) {
				params.add(new BasicNameValuePair("taste_star", data
						.getTasteStar()));
			}
			if (Integer.valueOf(data.getServiceStar()) > 0) {
				params.add(new BasicNameValuePair("service_star", data
						.getServiceStar()));
			}
			if (Integer.valueOf(data.getSpeedStar()) > 0) {
				params.add(new BasicNameValuePair("speed_star", data
						.getSpeedStar()));
			}
			if (data.getReviewContent() != null
					&& !data.getReviewContent().trim().equals("")) {
				params.add(new BasicNameValuePair("review_text", data
						.getReviewContent()));
			}
			if (data.getDeliveryTime() != null
					&& !data.getDeliveryTime().trim().equals("")) {
				params.add(new BasicNameValuePair("delivery_time", data
						.getDeliveryTime()));
			}
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);
	}

	@Override
	public ReviewInfo getReview(String orderId) throws ApiException {
		// GET /review/get
		String request = "order_id=" + encode(orderId + "");
		HttpGet rq = createDHGet("/review/get?" + request);
		JSONObject response = execute(rq);

		try {
			ReviewInfo reviewData = new ReviewInfo(response);
			Logger.d("api", reviewData.toString());
			return reviewData;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * type is always sent. page and pagesize are sent only when both are nonzero: page 2 with size
	 * 10 adds "&page=2&pagesize=10", and page 0 sends neither.
	 */
	@Override
	public RestaurantsComments getRestaurantReviews(String restaurantId,
			int type, int page, int pagesize) throws ApiException {
		// GET/restaurant/review
		String request = "restaurant_id=" + encode(restaurantId);
		request += "&type=" + encode(type + "");
		if (page != 0 && pagesize != 0) {
			request += "&page=" + encode(page + "") + "&pagesize="
					+ encode(pagesize + "");
		}
		HttpGet rq = createDHGet("/restaurant/review?" + request);
		JSONObject response = execute(rq);

		try {
			RestaurantsComments comments = new RestaurantsComments(response);
			Logger.d("api", comments.toString());
			return comments;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Asks the server to send an SMS code for the username. type is passed through unchanged; the
	 * same value later selects behaviour in smsConfirm.
	 */
	@Override
	public void smsRequest(String username, String type) throws ApiException {
		// POST sms_code/request
		HttpPost rq = createDHPost("/sms_code/request");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("type", type));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());

		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

	}

	/**
	 * Confirms an SMS code. For every type the server must answer ok, but only the type "password"
	 * stores login info, using the same nickname fallback as accountLogin.
	 */
	@Override
	public void smsConfirm(String username, String verifyCode, String type)
			throws ApiException {
		// POST sms_code/confirm
		HttpPost rq = createDHPost("/sms_code/confirm");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("verification_code", verifyCode));
			params.add(new BasicNameValuePair("type", type));

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		// a confirmed password code logs the user in
		if (type.equals("password")) {
			try {
				String token = response.getString("token");
				String userId = response.isNull("user_id") ? "" : response
						.getString("user_id");
				String userPhone = response.getString("user_name");
				String nickName = response.isNull("nick_name") ? "" : response
						.getString("nick_name");
				if (nickName.equals(""))
					nickName = userPhone;
				Settings.setLOGIN_INFO(token, userId, userPhone, nickName);
			} catch (Exception e) {
				Logger.e("api", e.getMessage(), e);
				throw new ApiException(-1003, e.getMessage());
			}
		}

	}

	/**
	 * nickname is sent only when it is non-empty. A successful reply logs the user in by storing
	 * token, user id, phone and nickname, with user_name standing in for a missing nickname.
	 */
	@Override
	public void accountRegister(String username, String nickName,
			String verifyCode, String newPw, String confirmNew)
			throws ApiException {
		// POST /user/register
		// username
		// nickname
		// verification_code
		// password
		// password_confirm
		HttpPost rq = createDHPost("/user/register");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			if (nickName != null && nickName.length() > 0)
				params.add(new BasicNameValuePair("nickname", nickName));
			params.add(new BasicNameValuePair("verification_code", verifyCode));
			params.add(new BasicNameValuePair("password", newPw));
			params.add(new BasicNameValuePair("password_confirm", confirmNew));

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			String token = response.getString("token");
			String userId = response.isNull("user_id") ? "" : response
					.getString("user_id");
			String userPhone = response.getString("user_name");
			String userNickName = response.isNull("nick_name") ? "" : response
					.getString("nick_name");
			if (userNickName.equals(""))
				userNickName = userPhone;
			Settings.setLOGIN_INFO(token, userId, userPhone, userNickName);
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}

	}

	/**
	 * Identifies the account by mobile rather than by the stored token in the body; no login state
	 * is written afterwards.
	 */
	@Override
	public void resetPassword(String mobile, String newPw, String confirmNew)
			throws ApiException {
		// POST /user/password_reset
		// mobile
		// password
		// password_confirm
		HttpPost rq = createDHPost("/user/password_reset");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("password", newPw));
			params.add(new BasicNameValuePair("password_confirm", confirmNew));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

	}

	/**
	 * Posts old, new and confirmation passwords; the stored login info is left untouched on
	 * success.
	 */
	@Override
	public void changePassword(String oldPw, String newPw, String confirmNew)
			throws ApiException {
		// POST /user/password_change
		// old_password
		// new_password
		// new_password_confirm
		HttpPost rq = createDHPost("/user/password_change");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("old_password", oldPw));
			params.add(new BasicNameValuePair("new_password", newPw));
			params.add(new BasicNameValuePair("new_password_confirm",
					confirmNew));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

	}

	@Override
	public void changeNickName(String nickname) throws ApiException {
		// POST /user/nickname_change
		// nickname
		HttpPost rq = createDHPost("/user/nickname_change");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			// Stores the nickname returned by the server, not the argument, so the saved value
			// always matches what the server holds.
			String nickName = response.getString("nick_name");
			Settings.setNICK_NAME(nickName);
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}

	}

	/**
	 * not_reviewed is always sent as 1 or 0, and query only when it is non-empty. Paging follows
	 * the same both-nonzero rule as getRestaurantReviews.
	 */
	@Override
	public UserOrderList getUserOrderList(String key, boolean notReviewed,
			int page, int pagesize) throws ApiException {
		// GET /user/order
		// query (optional)
		// not_reviewed (optional)
		// page(optional)
		// pagesize(optional)
		String request = "";
		request += "&not_reviewed=" + (notReviewed ? 1 : 0);
		if (key != null && key.length() > 0) {
			request += "&query=" + encode(key);
		}
		if (page != 0 && pagesize != 0) {
			request += "&page=" + encode(page + "") + "&pagesize="
					+ encode(pagesize + "");
		}
		HttpGet rq = createDHGet("/user/order?" + request);
		JSONObject response = execute(rq);

		try {
			UserOrderList orderList = new UserOrderList(response);
			Logger.d("api", orderList.toString());
			return orderList;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}

	}

	@Override
	public String getRegisterTerms() {
		// A fixed page URL that depends on neither API_URL nor the language.
		return "http://www.foodapp.com.example/about/fAgreement";
	}

	/**
	 * Subject and username are optional, while version and body are always sent. The method
	 * returns false whenever the server accepts the request; failures arrive as ApiException.
	 */
	@Override
	public boolean restaurantFeedback(String username, String subject,
			String feedback, String version) throws ApiException {
		// POST /user/feedback
		HttpPost rq = createDHPost("/user/feedback");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (subject != null && subject.length() > 0)
				params.add(new BasicNameValuePair("subject", subject));
			if (!TextUtils.isEmpty(username))
				params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("version", version));
			params.add(new BasicNameValuePair("body", feedback));

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		execute(rq);

		return false;
	}

	/**
	 * Returns the favorite state that the server reports after the change: true only when favorite
	 * is exactly "1". A missing or null field counts as "0", so it gives false.
	 */
	@Override
	public boolean setFavorite(String restaurantId, String type)
			throws ApiException {
		// POST /restaurant/favorite_set
		// restaurant_id
		// favorite
		HttpPost rq = createDHPost("/restaurant/favorite_set");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("restaurant_id", restaurantId));
			params.add(new BasicNameValuePair("favorite", type));

			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			String flag = response.isNull("favorite") ? "0" : response
					.getString("favorite");
			return flag.equals("1");
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	@Override
	public boolean isFavorite(String restaurantId) throws ApiException {
		// GET /restaurant/favorite_get
		// restaurant_id
		String request = "restaurant_id=" + encode(restaurantId);
		HttpGet rq = createDHGet("/restaurant/favorite_get?" + request);
		JSONObject response = execute(rq);

		try {
			// Same rule as setFavorite: only the exact text "1" means favorite.
			String flag = response.isNull("favorite") ? "0" : response
					.getString("favorite");
			return flag.equals("1");
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	@Override
	public Pagenated<List<RestaurantMenuItem>> getDishList(String locationId,
			String query, String category, Integer page, int pageSize)
			throws ApiException {
		// Builds the same location, query and category parameters as restaurantList, but goes
		// through createDHGetProto, so format=pb is added too.
		String request = "location_id=" + encode(locationId + "");
		if (query != null && query.length() != 0) {
			request += "&query=" + encode(query);
		}
		if (category != null && category.length() != 0) {
			request += "&category=" + encode(category);
		}

		HttpGet rq = createDHGetProto("/dish/list?" + request);
		JSONObject response = execute(rq);

		try {
			List<RestaurantMenuItem> dishList = new ArrayList<RestaurantMenuItem>();
			// The reply must contain a dishes array, or getJSONArray throws and the call ends as
			// -1003. Each element becomes a RestaurantMenuItem in reply order.
			JSONArray dishes = response.getJSONArray("dishes");
			if (dishes != null && dishes.length() > 0) {
				for (int i=0; i<dishes.length(); ++i) {
					JSONObject dishJSON = dishes.getJSONObject(i);
					RestaurantMenuItem dish = new RestaurantMenuItem(dishJSON);
					dishList.add(dish);
				}
			}
			// Pagenated receives the whole reply together with the parsed list, so any paging data
			// comes from the server's answer.
			Pagenated<List<RestaurantMenuItem>> pagenated = new  Pagenated<List<RestaurantMenuItem>>(response, dishList);
			return pagenated;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * Posts the coordinates and lang to /location/position and wraps the whole reply in a
	 * LocationList.
	 */
	@Override
	public LocationList getLocationList(double lat, double lng)
			throws ApiException {
		HttpPost rq = createDHPost("/location/position");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("lat", "" + lat));
			params.add(new BasicNameValuePair("lng", "" + lng));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			LocationList locationList = new LocationList(response);
			return locationList;
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1003, e.getMessage());
		}
	}

	/**
	 * execute returns only replies whose status is "ok", so a normal return yields "ok". The
	 * "failed" default would remain only if reading status threw; every other outcome arrives as
	 * ApiException.
	 */
	@Override
	public String paymentComplete(String orderId, String payType,
			String tradeStatus, String type) throws ApiException {
		// POST /order/pay

		String status = "failed";
		HttpPost rq = createDHPost("/order/pay");

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("order_id", orderId));
			params.add(new BasicNameValuePair("payment_type", payType));
			params.add(new BasicNameValuePair("trade_status", tradeStatus));
			params.add(new BasicNameValuePair("order_state", type));
			params.add(createLangParameter());
			rq.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			Logger.i("api", params.toString());
		} catch (Exception e) {
			Logger.e("api", e.getMessage(), e);
			throw new ApiException(-1004, e.getMessage());
		}
		JSONObject response = execute(rq);

		try {
			status = response.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return status;
	}

	@Override
	public String paytypeSwitch(String orderId)
			throws ApiException {
		// GET /order/paytype_switch
		String request = "order_id=" + encode(orderId + "");

		HttpGet rq = createDHGet("/order/paytype_switch?" + request);

		// As in paymentComplete, any reply that reaches this point already has status "ok", so
		// that is the value returned.
		JSONObject response = execute(rq);

		try {
			return response.getString("status");
		} catch (JSONException e) {
			throw new ApiException(-1001, e.getMessage());
		}

	}

}
