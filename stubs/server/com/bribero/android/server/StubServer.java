/*
 * Stand-in for the app's backend (the API that RequestGateWayDeliveryHero calls) and for the map
 * services the app reaches over HTTP (reverse geocoding, POI search). It runs in memory on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, seeded from stubs/server/seed.json, and computes every
 * answer from its state and the request (see shared/notes/api.md). Tests start it, point the app at
 * it with the system properties api.url and maps.url, and read its state through the accessors.
 */
package com.bribero.android.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

	public static final String SEED = "stubs/server/seed.json";

	public static final int ORDER_AWAITING_PAYMENT = 200;
	public static final int ORDER_IN_PROGRESS = 100;
	public static final int ORDER_SUCCESS = 1000;
	public static final int ORDER_FAILED = 1100;

	/** A text message put in the outbox instead of being sent. */
	public static class Sms {
		public String phone, type, code, text;
		public long time;
	}

	public static class User {
		public String id, phone, password, nickName, email;
	}

	public static class Line {
		public String itemId, name, unit, options = "";
		public BigDecimal price;
		public int quantity;
	}

	public static class Order {
		public String id, number, userId, restaurantId, locationId, created, address, mobile, altphone = "",
				email = "", customerName = "", preorderFor = "", comment = "", couponCode = "", payType = "0",
				payStatus = "0", failedReason = "", deviceToken = "";
		public BigDecimal itemsTotal, deliveryFee, couponAmount;
		public int status;
		public boolean placed, reviewed;
		public List<Line> lines = new ArrayList<Line>();
	}

	public static class Review {
		public String orderId, restaurantId, userId, nickName, text = "", deliveryTime = "", created, reply = "",
				replyTime = "";
		public int total, taste, service, speed;
	}

	public static class Feedback {
		public String body, username, subject, version, lang, userId, time;
	}

	private static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final int SMS_VALID_MS = 10 * 60 * 1000, SMS_RESEND_MS = 60 * 1000;

	private final JSONObject seed;
	private final Map<String, JSONObject> restaurants = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> items = new HashMap<String, JSONObject>();
	private final Map<String, String> itemRestaurant = new HashMap<String, String>();
	private final Map<String, JSONObject> options = new HashMap<String, JSONObject>();
	private final Map<String, Integer> sold = new HashMap<String, Integer>();
	private final Map<String, JSONObject> locations = new LinkedHashMap<String, JSONObject>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private final List<Review> reviews = new ArrayList<Review>();
	private final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();
	private final List<Sms> outbox = new ArrayList<Sms>();
	private final Map<String, Sms> codes = new HashMap<String, Sms>();
	private final Map<String, String> resetConfirmed = new HashMap<String, String>();
	private final List<Feedback> feedback = new ArrayList<Feedback>();
	private final List<String> errorReports = new ArrayList<String>();
	private final Map<String, String> devices = new LinkedHashMap<String, String>();
	private final Map<String, String> pushIds = new LinkedHashMap<String, String>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Random random = new Random();
	private Clock clock = Clock.systemDefaultZone();
	private int seq = 0;
	private boolean en;
	private volatile String availableVersion;

	private HttpServer http;
	private ExecutorService executor;
	private String url;

	private StubServer(JSONObject seed) throws JSONException {
		this.seed = seed;
		for (JSONObject a : list(seed.getJSONArray("areas"))) {
			locations.put(a.getString("id"), a);
		}
		for (JSONObject r : list(seed.getJSONArray("restaurants"))) {
			restaurants.put(r.getString("id"), r);
			for (JSONObject sec : list(r.getJSONArray("menu"))) {
				for (JSONObject it : list(sec.getJSONArray("items"))) {
					items.put(it.getString("id"), it);
					itemRestaurant.put(it.getString("id"), r.getString("id"));
					sold.put(it.getString("id"), it.optInt("sold"));
					for (JSONObject set : list(it.optJSONArray("option_sets"))) {
						for (JSONObject o : list(set.getJSONArray("options"))) {
							options.put(o.getString("id"), o);
						}
					}
				}
			}
		}
		for (JSONObject u : list(seed.getJSONArray("users"))) {
			User user = new User();
			user.id = u.getString("id");
			user.phone = u.getString("phone");
			user.password = u.getString("password");
			user.nickName = u.optString("nick_name", user.phone);
			user.email = u.optString("email");
			users.put(user.id, user);
		}
		for (JSONObject s : list(seed.optJSONArray("reviews"))) {
			Review rv = new Review();
			rv.restaurantId = s.getString("restaurant");
			rv.nickName = s.getString("nick_name");
			rv.total = s.getInt("total_star");
			rv.taste = s.optInt("taste_star");
			rv.service = s.optInt("service_star");
			rv.speed = s.optInt("speed_star");
			rv.text = s.optString("review_text");
			rv.created = s.getString("created_at");
			rv.reply = s.optString("restaurant_feedback");
			rv.replyTime = s.optString("restaurant_feedback_time");
			reviews.add(rv);
		}
	}

	// ---------------------------------------------------------------- public API used by tests

	/** Starts a server seeded from stubs/server/seed.json (relative to the working directory) on a free port. */
	public static StubServer start() throws IOException {
		return start(System.getProperty("stub.seed", SEED), 0);
	}

	public static StubServer start(String seedPath, int port) throws IOException {
		try {
			StubServer s = new StubServer(new JSONObject(
					new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			s.http.createContext("/", s::handle);
			s.executor = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.executor);
			s.http.start();
			s.url = "http://127.0.0.1:" + s.http.getAddress().getPort();
			return s;
		} catch (JSONException e) {
			throw new IOException("bad seed " + seedPath, e);
		}
	}

	/** Base URL without trailing slash: the value for both api.url and maps.url. */
	public String url() {
		return url;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public synchronized List<Sms> outbox() {
		return new ArrayList<Sms>(outbox);
	}

	/** The code of the last message sent to this phone, or null. */
	public synchronized String lastSmsCode(String phone) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i).phone.equals(phone)) {
				return outbox.get(i).code;
			}
		}
		return null;
	}

	public synchronized List<Order> orders() {
		List<Order> l = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (o.placed) {
				l.add(o);
			}
		}
		return l;
	}

	public synchronized Order order(String orderId) {
		return orders.get(orderId);
	}

	/** Delivers the order: it becomes finished, successful and reviewable. */
	public synchronized void finishOrder(String orderId) {
		orders.get(orderId).status = ORDER_SUCCESS;
	}

	public synchronized void failOrder(String orderId, String reason) {
		Order o = orders.get(orderId);
		o.status = ORDER_FAILED;
		o.failedReason = reason;
	}

	/** The restaurant answers the review of this order. */
	public synchronized void replyReview(String orderId, String text) {
		for (Review rv : reviews) {
			if (orderId.equals(rv.orderId)) {
				rv.reply = text;
				rv.replyTime = now().format(TIME);
			}
		}
	}

	public synchronized List<Review> reviews() {
		return new ArrayList<Review>(reviews);
	}

	public synchronized List<Feedback> feedback() {
		return new ArrayList<Feedback>(feedback);
	}

	public synchronized List<String> errorReports() {
		return new ArrayList<String>(errorReports);
	}

	/** Device id (or MAC address) → token of the session that registered it. */
	public synchronized Map<String, String> devices() {
		return new LinkedHashMap<String, String>(devices);
	}

	/** Push id → user id ("" for a guest). */
	public synchronized Map<String, String> pushIds() {
		return new LinkedHashMap<String, String>(pushIds);
	}

	/** Test hook: the version service_info names as available (null: the seed's). */
	public synchronized void setAvailableVersion(String version) {
		availableVersion = version;
	}

	public synchronized User user(String phone) {
		return findUser(phone);
	}

	public synchronized boolean isFavorite(String userId, String restaurantId) {
		return favs(userId).contains(restaurantId);
	}

	/** Sets the clock for opening hours, pre-order times, SMS expiry and time stamps. */
	public synchronized void setClock(Clock clock) {
		this.clock = clock;
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(SEED, args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stub server at " + s.url());
		Thread.sleep(Long.MAX_VALUE);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			if ("POST".equals(ex.getRequestMethod())) {
				InputStream in = ex.getRequestBody();
				p.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			}
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			if (path.startsWith("/img/")) {
				type = "image/png";
				body = image(path);
			} else if (path.equals("/download/app.apk")) {
				type = "application/vnd.android.package-archive";
				body = apk();
			} else {
				String token = ex.getRequestHeaders().getFirst("X-token");
				body = call(path, p, token == null ? "" : token).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			body = ("{\"status\":\"fail\",\"failed_code\":1,\"failed_msg\":" + JSONObject.quote("Server error: " + e)
					+ "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parse(String q) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (q == null) {
			return m;
		}
		for (String pair : q.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	private synchronized JSONObject call(String path, Map<String, String> p, String token) throws JSONException {
		if (p.containsKey("lang")) {
			en = p.get("lang").toLowerCase(Locale.ROOT).startsWith("en");
		}
		String uid = sessions.get(token);
		User me = uid == null ? null : users.get(uid);
		JSONObject r = new JSONObject().put("status", "ok");
		try {
			route(path, p, token, me, r);
			return r;
		} catch (Fail f) {
			return new JSONObject().put("status", "fail").put("failed_code", f.code).put("failed_msg", f.getMessage());
		}
	}

	private void route(String path, Map<String, String> p, String token, User me, JSONObject r) throws JSONException {
		switch (path) {
		case "/maps/api/geocode/json": geocode(p, r); break;
		case "/place/search": placeSearch(p, r); break;
		case "/service_info": serviceInfo(r); break;
		case "/service/cities": r.put("cities", cities()); break;
		case "/location/position": position(p, r); break;
		case "/location/create": r.put("location_id", createLocation(dbl(p, "lat"), dbl(p, "lng"))); break;
		case "/location/search": locationSearch(p, r); break;
		case "/restaurant/list": restaurantList(p, me, r); break;
		case "/restaurant/get": {
			JSONObject o = restaurantJson(restaurant(p.get("restaurant_id")), me, null);
			for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				if (!k.equals("status")) { // the envelope's status wins over the restaurant's
					r.put(k, o.get(k));
				}
			}
			break;
		}
		case "/restaurant/menu": menu(p, me, r); break;
		case "/dish/list": dishList(p, me, r); break;
		case "/coupon/check":
			r.put("coupon_amount", money(coupon(p.get("coupon_code"), p.get("phone"), me, null, null)
					.getString("amount")));
			break;
		case "/order/submit": {
			Order o = newOrder(p, login(me), false);
			place(o, p);
			r.put("order_id", o.id).put("order_number", o.number);
			break;
		}
		case "/order/create": r.put("order_id", store(newOrder(p, login(me), true)).id); break;
		case "/order/place": {
			Order o = myOrder(p, login(me));
			if (o.placed) {
				throw new Fail(22, t("订单已提交", "This order has already been placed"));
			}
			place(o, p);
			r.put("order_id", o.id).put("order_number", o.number);
			break;
		}
		case "/order/pay": {
			Order o = myOrder(p, login(me));
			if (!"1".equals(p.get("trade_status"))) {
				throw new Fail(22, t("支付未完成", "The payment was not completed"));
			}
			awaitingPayment(o).payStatus = "1";
			o.status = ORDER_IN_PROGRESS;
			break;
		}
		case "/order/paytype_switch": {
			Order o = awaitingPayment(myOrder(p, login(me)));
			o.payType = "0";
			o.status = ORDER_IN_PROGRESS;
			break;
		}
		case "/device/register":
			devices.put(p.getOrDefault("device_id", "").length() > 0 ? p.get("device_id") : p.getOrDefault("mac_address", ""), token);
			break;
		case "/push/register": pushIds.put(req(p, "token"), me == null ? "" : me.id); break;
		case "/push/unregister": pushIds.remove(p.getOrDefault("token", "")); break;
		case "/login": login(p, r); break;
		case "/logout":
			sessions.remove(token);
			r.put("token", newToken(""));
			break;
		case "/report_error":
			errorReports.add(now().format(TIME) + " [" + (en ? "en" : "zh") + "] " + p.get("source") + "\n" + p.get("error_detail"));
			break;
		case "/user/is_username_existed":
			if (findUser(p.get("username")) == null) {
				throw new Fail(19, t("该用户不存在", "This user does not exist"));
			}
			break;
		case "/user/is_pass_valid": {
			User u = findUser(p.get("username"));
			if (u == null) {
				throw new Fail(19, t("该用户不存在", "This user does not exist"));
			}
			if (!p.getOrDefault("password", "").equals(u.password)) {
				throw new Fail(18, t("密码错误", "Wrong password"));
			}
			break;
		}
		case "/user/send_new_random_pass_to_phone": {
			User u = registered(p.get("username"));
			u.password = digits(6);
			sms(u.phone, "newpass", u.password, t("您的新密码是" + u.password + "，请登录后修改", "Your new password is "
					+ u.password + ". Please change it after logging in."));
			break;
		}
		case "/sms_code/request": smsRequest(p); break;
		case "/sms_code/confirm": smsConfirm(p, token, r); break;
		case "/user/register": register(p, r); break;
		case "/user/password_reset": {
			String phone = req(p, "mobile");
			String ok = resetConfirmed.get(phone);
			if (ok == null || !ok.startsWith(token + "|") || Long.parseLong(ok.substring(ok.indexOf('|') + 1)) < millis()) {
				throw new Fail(6, t("请先验证手机号", "Please verify your phone number first"));
			}
			User u = registered(phone);
			u.password = newPassword(p.get("password"), p.get("password_confirm"));
			resetConfirmed.remove(phone);
			break;
		}
		case "/user/password_change":
			login(me);
			if (!p.getOrDefault("old_password", "").equals(me.password)) {
				throw new Fail(4, t("原密码错误", "The old password is wrong"));
			}
			me.password = newPassword(p.get("new_password"), p.get("new_password_confirm"));
			break;
		case "/user/nickname_change": {
			login(me);
			String nick = p.getOrDefault("nickname", "").trim();
			if (nick.length() < 2 || nick.length() > 20) {
				throw new Fail(17, t("昵称长度应为2到20个字符", "A nickname has 2 to 20 characters"));
			}
			me.nickName = nick;
			r.put("nick_name", nick);
			break;
		}
		case "/user/order": userOrders(p, login(me), r); break;
		case "/user/feedback": {
			Feedback f = new Feedback();
			f.body = p.getOrDefault("body", "").trim();
			if (f.body.length() == 0) {
				throw new Fail(3, t("请填写反馈内容", "Please write your feedback"));
			}
			f.username = p.getOrDefault("username", "");
			f.subject = p.getOrDefault("subject", "");
			f.version = p.getOrDefault("version", "");
			f.lang = p.getOrDefault("lang", "");
			f.userId = me == null ? "" : me.id;
			f.time = now().format(TIME);
			feedback.add(f);
			break;
		}
		case "/restaurant/favorite_set": {
			login(me);
			String id = restaurant(p.get("restaurant_id")).getString("id");
			if ("1".equals(p.get("favorite"))) {
				favs(me.id).add(id);
			} else {
				favs(me.id).remove(id);
			}
			r.put("favorite", favs(me.id).contains(id) ? "1" : "0");
			break;
		}
		case "/restaurant/favorite_get":
			r.put("favorite", me != null && favs(me.id).contains(p.get("restaurant_id")) ? "1" : "0");
			break;
		case "/review/submit": submitReview(p, login(me)); break;
		case "/review/get": {
			Review rv = null;
			Order o = orders.get(p.get("order_id"));
			for (Review x : reviews) {
				if (o != null && o.id.equals(x.orderId) && (me == null || me.id.equals(o.userId))) {
					rv = x;
				}
			}
			if (rv == null) {
				throw new Fail(5, t("暂无评价", "This order has no review"));
			}
			r.put("total_star", rv.total).put("taste_star", rv.taste).put("service_star", rv.service)
					.put("speed_star", rv.speed).put("review_text", rv.text).put("delivery_time", rv.deliveryTime)
					.put("created_at", rv.created).put("restaurant_feedback", rv.reply)
					.put("restaurant_feedback_time", rv.replyTime);
			break;
		}
		case "/restaurant/review": restaurantReviews(p, r); break;
		default: throw new Fail(1, t("未知的接口 ", "Unknown method ") + path);
		}
	}

	// ---------------------------------------------------------------- catalogue

	private void serviceInfo(JSONObject r) throws JSONException {
		r.put("available_version", offeredVersion());
		r.put("download_url", url + "/download/app.apk");
		Set<String> cuisines = new LinkedHashSet<String>();
		boolean holiday = true;
		for (JSONObject s : restaurants.values()) {
			cuisines.add(tr(s, "main_cuisine"));
			holiday &= s.optInt("status", 9) == 1;
		}
		r.put("holiday", holiday ? 1 : 0);
		JSONArray a = new JSONArray();
		int i = 1;
		for (String c : cuisines) {
			a.put(new JSONObject().put("id", i++).put("name", c));
		}
		r.put("cuisines", a);
		JSONArray promos = new JSONArray();
		for (JSONObject pr : list(seed.getJSONArray("promotions"))) {
			promos.put(promotion(pr));
		}
		r.put("promotions", promos);
		r.put("cities", cities());
	}

	private JSONArray cities() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject c : list(seed.getJSONArray("cities"))) {
			a.put(new JSONObject(c.toString()));
		}
		return a;
	}

	private JSONObject promotion(JSONObject pr) throws JSONException {
		int id = pr.getInt("id");
		return new JSONObject().put("id", id).put("name", tr(pr, "name")).put("description", tr(pr, "description"))
				.put("logo_url", img("promo" + id));
	}

	private void restaurantList(Map<String, String> p, User me, JSONObject r) throws JSONException {
		JSONObject loc = locations.get(p.get("location_id"));
		String query = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
		String category = p.getOrDefault("category", "");
		JSONArray a = new JSONArray();
		if (loc != null) {
			for (JSONObject s : restaurants.values()) {
				if (delivers(s, loc) && (category.length() == 0 || category.equals(tr(s, "main_cuisine")))
						&& (query.length() == 0 || matches(s, query))) {
					a.put(restaurantJson(s, me, loc));
				}
			}
		}
		r.put("restaurants", a);
		int unreviewed = 0;
		for (Order o : orders.values()) {
			if (me != null && me.id.equals(o.userId) && canReview(o)) {
				unreviewed++;
			}
		}
		r.put("not_reviewed_count", unreviewed);
	}

	private boolean matches(JSONObject s, String query) throws JSONException {
		if (contains(s, "name", query) || contains(s, "main_cuisine", query)) {
			return true;
		}
		for (String id : items.keySet()) {
			if (itemRestaurant.get(id).equals(s.getString("id")) && contains(items.get(id), "name", query)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(JSONObject o, String key, String lowerQuery) {
		return o.optString(key).toLowerCase(Locale.ROOT).contains(lowerQuery)
				|| o.optString(key + "_en").toLowerCase(Locale.ROOT).contains(lowerQuery);
	}

	private JSONObject restaurantJson(JSONObject s, User me, JSONObject loc) throws JSONException {
		String id = s.getString("id");
		JSONObject o = new JSONObject().put("id", id).put("name", tr(s, "name")).put("subtitle", tr(s, "subtitle"))
				.put("remark", tr(s, "remark")).put("is_onlinepay", s.optString("is_onlinepay", "0"))
				.put("logo_url", img("restaurant" + id)).put("status", s.optInt("status", 9)).put("is_open", isOpen(s))
				.put("min_order_amount", money(s.getString("min_order_amount")))
				.put("delivery_fee", money(s.getString("delivery_fee")))
				.put("free_delivery_threshold", money(s.optString("free_delivery_threshold", "0")))
				.put("delivery_time_average", s.optInt("delivery_time_average"))
				.put("delivery_time_amplitude", s.optInt("delivery_time_amplitude"))
				.put("main_cuisine", tr(s, "main_cuisine"));
		double[] stars = stars(id);
		int count = orderCount(s), ranking = 1;
		for (JSONObject x : restaurants.values()) {
			if (orderCount(x) > count) {
				ranking++;
			}
		}
		int favCount = 0;
		for (Set<String> f : favorites.values()) {
			favCount += f.contains(id) ? 1 : 0;
		}
		o.put("total_star", String.format(Locale.ROOT, "%.1f", stars[0])).put("order_count", count)
				.put("ranking", ranking).put("favorite", me != null && favs(me.id).contains(id) ? 1 : 0)
				.put("favorite_count", favCount).put("phones", new JSONArray(s.has("phones") ? s.getJSONArray("phones").toString() : "[]"));
		if (loc != null) {
			o.put("distance", distance(loc, s));
		}
		JSONArray promos = new JSONArray();
		for (int i = 0; i < s.getJSONArray("promotion_list").length(); i++) {
			for (JSONObject pr : list(seed.getJSONArray("promotions"))) {
				if (pr.getInt("id") == s.getJSONArray("promotion_list").getInt(i)) {
					promos.put(promotion(pr));
				}
			}
		}
		o.put("promotion_list", promos).put("promotions", promos.length());
		o.put("min_order_amount_str", t("¥" + money(s.getString("min_order_amount")) + "起送",
				"Min. order ¥" + money(s.getString("min_order_amount"))));
		return o;
	}

	private int orderCount(JSONObject s) throws JSONException {
		int n = s.optInt("order_count");
		for (Order o : orders.values()) {
			if (o.placed && o.status != ORDER_FAILED && o.restaurantId.equals(s.getString("id"))) {
				n++;
			}
		}
		return n;
	}

	/** total, taste, service, speed averages and the review count. */
	private double[] stars(String restaurantId) {
		double[] sum = new double[4], n = new double[4];
		for (Review rv : reviews) {
			if (rv.restaurantId.equals(restaurantId)) {
				int[] v = { rv.total, rv.taste, rv.service, rv.speed };
				for (int i = 0; i < 4; i++) {
					if (v[i] > 0) {
						sum[i] += v[i];
						n[i]++;
					}
				}
			}
		}
		double[] avg = new double[5];
		for (int i = 0; i < 4; i++) {
			avg[i] = n[i] == 0 ? 0 : Math.round(sum[i] / n[i] * 10) / 10.0;
		}
		avg[4] = n[0];
		return avg;
	}

	private void menu(Map<String, String> p, User me, JSONObject r) throws JSONException {
		JSONObject s = restaurant(p.get("restaurant_id"));
		String rid = s.getString("id");
		JSONArray menu = new JSONArray();
		List<String> top = new ArrayList<String>();
		for (String id : items.keySet()) {
			if (itemRestaurant.get(id).equals(rid) && sold.get(id) > 0) {
				top.add(id);
			}
		}
		Collections.sort(top, (a, b) -> sold.get(b) - sold.get(a));
		if (!top.isEmpty()) {
			JSONArray a = new JSONArray();
			for (String id : top.subList(0, Math.min(3, top.size()))) {
				a.put(itemJson(items.get(id)));
			}
			menu.put(new JSONObject().put("id", "0").put("name", t("热销", "Popular")).put("recommended", true)
					.put("menu_items", a));
		}
		for (JSONObject sec : list(s.getJSONArray("menu"))) {
			JSONArray a = new JSONArray();
			for (JSONObject it : list(sec.getJSONArray("items"))) {
				a.put(itemJson(it));
			}
			JSONObject o = new JSONObject().put("id", sec.getString("id")).put("name", tr(sec, "name"))
					.put("recommended", false).put("menu_items", a);
			if (sec.has("description")) {
				o.put("description", tr(sec, "description"));
			}
			menu.put(o);
		}
		r.put("menu", menu);
		JSONArray hours = new JSONArray();
		for (int i = 0; i < s.getJSONArray("open_hours").length(); i++) {
			JSONArray h = s.getJSONArray("open_hours").getJSONArray(i);
			hours.put(new JSONObject().put("time_open", h.getString(0)).put("time_closed", h.getString(1)));
		}
		r.put("open_hours", hours).put("preorder_times", preorderTimes(s));
		double[] st = stars(rid);
		r.put("total_star", st[0]).put("taste_star", st[1]).put("service_star", st[2]).put("speed_star", st[3])
				.put("review_count", (int) st[4]);
		r.put("restaurant", restaurantJson(s, me, locations.get(p.get("location_id"))));
	}

	private JSONObject itemJson(JSONObject it) throws JSONException {
		String id = it.getString("id");
		JSONObject o = new JSONObject().put("id", id).put("name", tr(it, "name"))
				.put("description", tr(it, "description")).put("price", money(it.getString("price")))
				.put("unit", tr(it, "unit")).put("logo_url", img("dish" + id)).put("order_count", sold.get(id));
		JSONArray sets = new JSONArray();
		for (JSONObject set : list(it.optJSONArray("option_sets"))) {
			JSONArray opts = new JSONArray();
			for (JSONObject op : list(set.getJSONArray("options"))) {
				opts.put(new JSONObject().put("id", op.getString("id")).put("name", tr(op, "name"))
						.put("description", tr(op, "description")).put("price", money(op.getString("price"))));
			}
			sets.put(new JSONObject().put("id", set.getString("id")).put("name", tr(set, "name"))
					.put("mandatory", set.optBoolean("mandatory")).put("options", opts));
		}
		return o.put("option_sets", sets);
	}

	private void dishList(Map<String, String> p, User me, JSONObject r) throws JSONException {
		JSONObject loc = locations.get(p.get("location_id"));
		String query = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
		String category = p.getOrDefault("category", "");
		List<String> ids = new ArrayList<String>();
		for (String id : items.keySet()) {
			JSONObject s = restaurants.get(itemRestaurant.get(id));
			if (loc != null && delivers(s, loc) && (category.length() == 0 || category.equals(tr(s, "main_cuisine")))
					&& (query.length() == 0 || contains(items.get(id), "name", query) || contains(s, "name", query))) {
				ids.add(id);
			}
		}
		Collections.sort(ids, (a, b) -> sold.get(b) - sold.get(a));
		JSONArray a = new JSONArray();
		for (String id : ids) {
			a.put(itemJson(items.get(id)).put("restaurant", restaurantJson(restaurants.get(itemRestaurant.get(id)), me, loc)));
		}
		r.put("dishes", a).put("pagination", new JSONObject().put("total_pages", 1).put("current_page", 1)
				.put("total_objects", ids.size()).put("objects_per_page", Math.max(1, ids.size())));
	}

	private JSONObject restaurant(String id) {
		JSONObject s = id == null ? null : restaurants.get(id);
		if (s == null) {
			throw new Fail(5, t("找不到该餐厅", "Restaurant not found"));
		}
		return s;
	}

	// ---------------------------------------------------------------- opening hours

	private LocalDateTime now() {
		return LocalDateTime.now(clock);
	}

	private long millis() {
		return clock.millis();
	}

	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	private boolean isOpen(JSONObject s) throws JSONException {
		if (s.optInt("status", 9) != 9) {
			return false;
		}
		int m = now().getHour() * 60 + now().getMinute();
		JSONArray hours = s.getJSONArray("open_hours");
		for (int i = 0; i < hours.length(); i++) {
			if (m >= minutes(hours.getJSONArray(i).getString(0)) && m < minutes(hours.getJSONArray(i).getString(1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Half-hour delivery slots from half an hour after opening to closing time; today's start half an
	 * hour from now. A restaurant whose status is not online takes orders from tomorrow. The first
	 * day with slots and the next one are listed.
	 */
	private JSONArray preorderTimes(JSONObject s) throws JSONException {
		JSONArray out = new JSONArray();
		LocalDateTime now = now();
		int earliest = now.getHour() * 60 + now.getMinute() + 30;
		for (int d = 0; d < 8 && out.length() < 2; d++) {
			if (d == 0 && s.optInt("status", 9) != 9) {
				continue;
			}
			JSONArray times = new JSONArray();
			JSONArray hours = s.getJSONArray("open_hours");
			for (int i = 0; i < hours.length(); i++) {
				int open = minutes(hours.getJSONArray(i).getString(0)), close = minutes(hours.getJSONArray(i).getString(1));
				for (int m = (open + 59) / 30 * 30; m <= close && m < 24 * 60; m += 30) {
					if (d > 0 || m >= earliest) {
						times.put(String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60));
					}
				}
			}
			if (times.length() > 0) {
				out.put(new JSONObject().put("preorder_date", now.toLocalDate().plusDays(d).toString())
						.put("available_times", times));
			}
		}
		if (out.length() == 0) {
			out.put(new JSONObject().put("preorder_date", LocalDate.now(clock).toString()).put("available_times", new JSONArray()));
		}
		return out;
	}

	// ---------------------------------------------------------------- locations and maps

	private void position(Map<String, String> p, JSONObject r) throws JSONException {
		double lat = dbl(p, "lat"), lng = dbl(p, "lng");
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (JSONObject a : list(seed.getJSONArray("areas"))) {
			if (meters(lat, lng, a) <= a.getDouble("radius")) {
				near.add(a);
			}
		}
		Collections.sort(near, (a, b) -> Double.compare(meters(lat, lng, a), meters(lat, lng, b)));
		JSONArray out = new JSONArray();
		for (JSONObject a : near) {
			int n = 0;
			for (JSONObject s : restaurants.values()) {
				n += delivers(s, a) ? 1 : 0;
			}
			out.put(new JSONObject().put("location_id", a.getString("id")).put("label", tr(a, "label"))
					.put("distance", (int) meters(lat, lng, a)).put("restaurant_num", n).put("city", a.getString("city")));
		}
		r.put("locations", out);
	}

	/** Reuses or makes a location for the point, served by the nearest area that covers it. */
	private String createLocation(double lat, double lng) throws JSONException {
		JSONObject best = null;
		for (JSONObject a : list(seed.getJSONArray("areas"))) {
			if (meters(lat, lng, a) <= a.getDouble("radius") && (best == null || meters(lat, lng, a) < meters(lat, lng, best))) {
				best = a;
			}
		}
		if (best == null) {
			throw new Fail(7, t("该地址不在配送范围内", "This address is outside our delivery area"));
		}
		for (Map.Entry<String, JSONObject> e : locations.entrySet()) {
			JSONObject l = e.getValue();
			if (l.has("area") && Math.abs(l.getDouble("lat") - lat) < 1e-6 && Math.abs(l.getDouble("lng") - lng) < 1e-6) {
				return e.getKey();
			}
		}
		String id = "L" + (++seq);
		locations.put(id, new JSONObject().put("id", id).put("lat", lat).put("lng", lng)
				.put("area", best.getString("id")).put("city", best.getString("city")));
		return id;
	}

	private void locationSearch(Map<String, String> p, JSONObject r) throws JSONException {
		String street = p.getOrDefault("street", "").toLowerCase(Locale.ROOT).trim();
		String number = p.getOrDefault("number", "");
		JSONArray out = new JSONArray();
		for (JSONObject pl : places(street, p.get("city"))) {
			out.put(new JSONObject().put("label", tr(pl, "title") + (number.length() > 0 ? " " + number : ""))
					.put("lat", pl.getDouble("lat")).put("lng", pl.getDouble("lng")));
		}
		r.put("results", out);
	}

	private List<JSONObject> places(String lowerKey, String city) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject pl : list(seed.getJSONArray("places"))) {
			if (lowerKey.length() > 0 && (contains(pl, "title", lowerKey) || contains(pl, "snippet", lowerKey))
					&& cityMatches(pl.getString("city"), city)) {
				l.add(pl);
			}
		}
		return l;
	}

	private boolean cityMatches(String code, String city) throws JSONException {
		if (city == null || city.length() == 0) {
			return true;
		}
		for (JSONObject c : list(seed.getJSONArray("cities"))) {
			if (c.getString("code").equals(code) && (city.equals(c.getString("id")) || city.equalsIgnoreCase(code)
					|| city.equals(c.getString("name")) || city.equalsIgnoreCase(c.getString("name_en")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Imitates a Google Geocoding reverse lookup but answers with less: the key and language
	 * parameters are ignored, and the seed place nearest the point is the only result. That result
	 * carries only formatted_address, built from the English title and snippet. Google can return
	 * several results, each also with address_components, geometry, place_id and types.
	 */
	private void geocode(Map<String, String> p, JSONObject r) throws JSONException {
		String[] ll = p.getOrDefault("latlng", "").split(",");
		JSONObject best = null;
		// A missing latlng parameter gives [""] and a lone number gives one element, so parsing
		// throws and handle() sends its own fail JSON with HTTP 200, where Google would answer
		// status INVALID_REQUEST.
		double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
		for (JSONObject pl : list(seed.getJSONArray("places"))) {
			if (best == null || meters(lat, lng, pl) < meters(lat, lng, best)) {
				best = pl;
			}
		}
		// ZERO_RESULTS comes only when the seed's places list is empty, because any point is
		// matched to the nearest place however far away it is. Google gives ZERO_RESULTS for a
		// point that has no address.
		r.put("status", best == null ? "ZERO_RESULTS" : "OK");
		r.put("results", new JSONArray());
		if (best != null) {
			r.getJSONArray("results").put(new JSONObject().put("formatted_address",
					best.optString("title_en", best.getString("title")) + ", " + best.optString("snippet_en")));
		}
	}

	private void placeSearch(Map<String, String> p, JSONObject r) throws JSONException {
		String key = p.getOrDefault("keywords", "").trim();
		boolean english = key.chars().allMatch(c -> c < 128);
		int size = Math.max(1, Integer.parseInt(p.getOrDefault("page_size", "20")));
		int page = Math.max(0, Integer.parseInt(p.getOrDefault("page_num", "0")));
		List<JSONObject> found = places(key.toLowerCase(Locale.ROOT), p.get("city"));
		JSONArray out = new JSONArray();
		for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
			JSONObject pl = found.get(i);
			String suffix = english ? "_en" : "";
			out.put(new JSONObject().put("title", pl.optString("title" + suffix, pl.getString("title")))
					.put("snippet", pl.optString("snippet" + suffix, pl.optString("snippet")))
					.put("lat", pl.getDouble("lat")).put("lng", pl.getDouble("lng")));
		}
		r.put("pois", out);
	}

	private boolean delivers(JSONObject s, JSONObject loc) throws JSONException {
		String area = loc.has("area") ? loc.getString("area") : loc.getString("id");
		JSONArray a = s.getJSONArray("areas");
		for (int i = 0; i < a.length(); i++) {
			if (a.getString(i).equals(area)) {
				return true;
			}
		}
		return false;
	}

	private static double meters(double lat, double lng, JSONObject o) {
		double la = Math.toRadians(o.optDouble("lat")), lb = Math.toRadians(lat);
		double dl = Math.toRadians(o.optDouble("lng") - lng);
		double h = Math.pow(Math.sin((la - lb) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static int distance(JSONObject loc, JSONObject s) {
		return (int) meters(loc.optDouble("lat"), loc.optDouble("lng"), s);
	}

	// ---------------------------------------------------------------- orders

	private Order newOrder(Map<String, String> p, User me, boolean twoStep) throws JSONException {
		JSONObject s = restaurant(p.get("restaurant_id"));
		JSONObject loc = locations.get(p.get("location_id"));
		if (loc == null || !delivers(s, loc)) {
			throw new Fail(7, t("该餐厅不配送到此地址", "This restaurant does not deliver to this address"));
		}
		if (s.optInt("status", 9) == 1) {
			throw new Fail(9, t("餐厅休假中", "The restaurant is on holiday"));
		}
		Order o = new Order();
		BigDecimal sum = BigDecimal.ZERO;
		JSONArray rows = new JSONArray(req(p, "menu_items_data"));
		for (JSONObject row : list(rows)) {
			String id = row.getString("item_id");
			BigDecimal price = new BigDecimal(row.getString("item_price"));
			int qty = row.getInt("quantity");
			if (id.startsWith("O") && !o.lines.isEmpty()) {
				JSONObject op = options.get(id.substring(1));
				if (op == null || price.compareTo(new BigDecimal(op.getString("price"))) != 0) {
					throw new Fail(3, t("菜品选项有误", "Unknown dish option"));
				}
				Line l = o.lines.get(o.lines.size() - 1);
				l.options += (l.options.length() > 0 ? ", " : "") + tr(op, "name");
				l.price = l.price.add(price);
				sum = sum.add(price.multiply(BigDecimal.valueOf(qty)));
				continue;
			}
			id = twoStep && id.startsWith("I") ? id.substring(1) : id;
			JSONObject it = items.get(id);
			if (it == null || !itemRestaurant.get(id).equals(s.getString("id")) || qty < 1
					|| price.compareTo(new BigDecimal(it.getString("price"))) != 0) {
				throw new Fail(3, t("菜单已更新，请重新选择菜品", "The menu has changed, please choose your dishes again"));
			}
			Line l = new Line();
			l.itemId = id;
			l.name = tr(it, "name");
			l.unit = tr(it, "unit");
			l.price = price;
			l.quantity = qty;
			o.lines.add(l);
			sum = sum.add(price.multiply(BigDecimal.valueOf(qty)));
		}
		if (o.lines.isEmpty()) {
			throw new Fail(3, t("请选择菜品", "Your basket is empty"));
		}
		BigDecimal total = new BigDecimal(req(p, "menu_items_total"));
		if (total.compareTo(sum) < 0) {
			throw new Fail(3, t("订单金额有误", "The order total is wrong"));
		}
		BigDecimal min = new BigDecimal(s.getString("min_order_amount"));
		if (total.compareTo(min) < 0) {
			throw new Fail(8, t("未达到起送金额¥" + money(min), "The minimum order is ¥" + money(min)));
		}
		BigDecimal threshold = new BigDecimal(s.optString("free_delivery_threshold", "0"));
		o.deliveryFee = threshold.signum() > 0 && total.compareTo(threshold) >= 0 ? BigDecimal.ZERO
				: new BigDecimal(s.getString("delivery_fee"));
		o.itemsTotal = total;
		o.restaurantId = s.getString("id");
		o.locationId = loc.getString("id");
		o.userId = me.id;
		return o;
	}

	private Order store(Order o) {
		o.id = String.valueOf(10001 + orders.size());
		orders.put(o.id, o);
		return o;
	}

	/** Checks the delivery details, the time and the coupon, then places the order. */
	private void place(Order o, Map<String, String> p) throws JSONException {
		JSONObject s = restaurants.get(o.restaurantId);
		String mobile = p.getOrDefault("mobile_number", "").trim(), address = p.getOrDefault("delivery_address", "").trim();
		if (mobile.length() == 0 || address.length() == 0) {
			throw new Fail(3, t("请填写手机号和送餐地址", "Please enter your phone number and delivery address"));
		}
		String preorderFor = "";
		JSONArray slots = preorderTimes(s);
		if ("yes".equals(p.get("preorder"))) {
			preorderFor = slot(slots, p.get("preorder_date"), p.getOrDefault("preorder_time", ""));
		} else if (!isOpen(s)) {
			JSONObject first = slots.getJSONObject(0);
			if (first.getJSONArray("available_times").length() == 0) {
				throw new Fail(9, t("餐厅已打烊", "The restaurant is closed"));
			}
			preorderFor = first.getString("preorder_date") + " " + first.getJSONArray("available_times").getString(0);
		}
		String payType = p.getOrDefault("pay_type", "0");
		if ("1".equals(payType) && !"1".equals(s.optString("is_onlinepay"))) {
			throw new Fail(10, t("该餐厅不支持在线支付", "This restaurant does not take online payment"));
		}
		String code = p.getOrDefault("coupon_code", "");
		o.couponAmount = null;
		if (code.length() > 0) {
			o.couponAmount = new BigDecimal(coupon(code, mobile, users.get(o.userId), s, o.itemsTotal).getString("amount"));
			o.couponCode = code;
		}
		o.mobile = mobile;
		o.address = address;
		o.altphone = p.getOrDefault("altphone", "");
		o.email = p.getOrDefault("email_address", "");
		o.customerName = p.getOrDefault("customer_name", "");
		o.preorderFor = preorderFor;
		o.comment = p.getOrDefault("comment", "");
		o.deviceToken = p.getOrDefault("device_token", "");
		o.payType = "1".equals(payType) ? "1" : "0";
		o.status = "1".equals(payType) ? ORDER_AWAITING_PAYMENT : ORDER_IN_PROGRESS;
		if (o.id == null) {
			store(o);
		}
		o.created = now().format(TIME);
		o.number = now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + o.id;
		o.placed = true;
		for (Line l : o.lines) {
			sold.put(l.itemId, sold.get(l.itemId) + l.quantity);
		}
	}

	private String slot(JSONArray slots, String date, String time) throws JSONException {
		for (JSONObject d : list(slots)) {
			if (d.getString("preorder_date").equals(date)) {
				for (int i = 0; i < d.getJSONArray("available_times").length(); i++) {
					if (time.contains(d.getJSONArray("available_times").getString(i))) {
						return date + " " + d.getJSONArray("available_times").getString(i);
					}
				}
			}
		}
		throw new Fail(9, t("该送餐时间不可选，请重新选择", "This delivery time is no longer available, please choose another"));
	}

	/** The coupon for this code; s and total are given when ordering. */
	private JSONObject coupon(String code, String phone, User me, JSONObject s, BigDecimal total) throws JSONException {
		JSONObject c = null;
		for (JSONObject x : list(seed.getJSONArray("coupons"))) {
			if (x.getString("code").equalsIgnoreCase(code == null ? "" : code.trim())) {
				c = x;
			}
		}
		if (c == null) {
			throw new Fail(20, t("优惠券无效", "This coupon code is not valid"));
		}
		if (c.optBoolean("once_per_phone")) {
			for (Order o : orders.values()) {
				if (o.placed && o.status != ORDER_FAILED && o.couponCode.equalsIgnoreCase(c.getString("code"))
						&& (o.mobile.equals(phone) || (me != null && me.id.equals(o.userId)))) {
					throw new Fail(20, t("该优惠券已使用过", "This coupon has already been used"));
				}
			}
		}
		if (s != null) {
			boolean accepts = false;
			for (int i = 0; i < s.getJSONArray("promotion_list").length(); i++) {
				accepts |= s.getJSONArray("promotion_list").getInt(i) == -1;
			}
			if (!accepts) {
				throw new Fail(20, t("该餐厅不接受优惠券", "This restaurant does not accept coupons"));
			}
			BigDecimal min = new BigDecimal(c.optString("min_total", "0"));
			if (total.compareTo(min) < 0) {
				throw new Fail(20, t("满¥" + money(min) + "可用此优惠券", "This coupon needs an order of ¥" + money(min)));
			}
		}
		return c;
	}

	private Order myOrder(Map<String, String> p, User me) {
		Order o = orders.get(p.get("order_id"));
		if (o == null || !o.userId.equals(me.id)) {
			throw new Fail(5, t("找不到该订单", "Order not found"));
		}
		return o;
	}

	private Order awaitingPayment(Order o) {
		if (!o.placed || o.status != ORDER_AWAITING_PAYMENT) {
			throw new Fail(22, t("该订单无需支付", "This order is not awaiting payment"));
		}
		return o;
	}

	private static boolean canReview(Order o) {
		return o.placed && o.status == ORDER_SUCCESS && !o.reviewed;
	}

	private void userOrders(Map<String, String> p, User me, JSONObject r) throws JSONException {
		String q = p.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
		boolean notReviewed = "1".equals(p.get("not_reviewed"));
		List<Order> l = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if (!o.placed || !o.userId.equals(me.id) || (notReviewed && !canReview(o))) {
				continue;
			}
			boolean hit = q.length() == 0 || o.number.contains(q) || contains(restaurants.get(o.restaurantId), "name", q);
			for (Line line : o.lines) {
				hit |= contains(items.get(line.itemId), "name", q);
			}
			if (hit) {
				l.add(0, o);
			}
		}
		JSONArray a = new JSONArray();
		for (Order o : page(l, p)) {
			a.put(orderJson(o, me));
		}
		r.put("orders", a).put("total_count", l.size());
	}

	private JSONObject orderJson(Order o, User me) throws JSONException {
		JSONArray lines = new JSONArray();
		for (Line l : o.lines) {
			lines.put(new JSONObject().put("quantity", l.quantity).put("ingredient_name", l.options)
					.put("single_price", money(l.price)).put("full_price", money(l.price.multiply(BigDecimal.valueOf(l.quantity))))
					.put("name", l.name).put("food_unit", l.unit));
		}
		String msg = o.status == ORDER_AWAITING_PAYMENT ? t("待支付", "Awaiting payment")
				: o.status == ORDER_SUCCESS ? t("已送达", "Delivered")
				: o.status == ORDER_FAILED ? t("订单失败", "Failed") : t("处理中", "In progress");
		return new JSONObject().put("order_id", o.id).put("order_number", o.number).put("is_reviewed", o.reviewed ? 1 : 0)
				.put("created_time", o.created).put("address_text", o.address).put("customer_phone", o.mobile)
				.put("altphone", o.altphone).put("preorder_for", o.preorderFor).put("customer_email", o.email)
				.put("successful", o.status == ORDER_FAILED ? 0 : 1).put("delivery_fee", money(o.deliveryFee))
				.put("comment", o.comment).put("coupon_amount", o.couponAmount == null ? "" : money(o.couponAmount))
				.put("restaurant", restaurantJson(restaurants.get(o.restaurantId), me, locations.get(o.locationId)))
				.put("menu_items_data", lines).put("order_status", o.status).put("order_status_msg", msg)
				.put("is_finished", o.status == ORDER_SUCCESS || o.status == ORDER_FAILED ? 1 : 0)
				.put("can_review", canReview(o) ? 1 : 0).put("failed_reason", o.failedReason)
				.put("pay_status", o.payStatus).put("order_type", o.payType);
	}

	// ---------------------------------------------------------------- reviews

	private void submitReview(Map<String, String> p, User me) {
		Order o = myOrder(p, me);
		if (!o.placed || o.status == ORDER_FAILED) {
			throw new Fail(21, t("该订单无法评价", "This order cannot be reviewed"));
		}
		if (o.reviewed) {
			throw new Fail(21, t("该订单已评价", "This order has already been reviewed"));
		}
		Review rv = new Review();
		rv.total = star(p, "total_star", true);
		rv.taste = star(p, "taste_star", false);
		rv.service = star(p, "service_star", false);
		rv.speed = star(p, "speed_star", false);
		rv.text = p.getOrDefault("review_text", "").trim();
		rv.deliveryTime = p.getOrDefault("delivery_time", "");
		rv.orderId = o.id;
		rv.restaurantId = o.restaurantId;
		rv.userId = me.id;
		rv.nickName = me.nickName;
		rv.created = now().format(TIME);
		reviews.add(rv);
		o.reviewed = true;
	}

	private int star(Map<String, String> p, String key, boolean required) {
		String v = p.getOrDefault(key, "").trim();
		if (v.length() == 0 && !required) {
			return 0;
		}
		try {
			int n = Integer.parseInt(v);
			if (n >= 1 && n <= 5) {
				return n;
			}
		} catch (NumberFormatException e) {
			// falls through to the failure
		}
		throw new Fail(3, t("请为订单打分（1到5星）", "Please rate the order with 1 to 5 stars"));
	}

	private void restaurantReviews(Map<String, String> p, JSONObject r) throws JSONException {
		String id = restaurant(p.get("restaurant_id")).getString("id");
		boolean textOnly = "1".equals(p.get("type"));
		List<Review> l = new ArrayList<Review>();
		for (Review rv : reviews) {
			if (rv.restaurantId.equals(id) && (!textOnly || rv.text.length() > 0)) {
				l.add(rv);
			}
		}
		Collections.sort(l, (a, b) -> b.created.compareTo(a.created));
		JSONArray a = new JSONArray();
		for (Review rv : page(l, p)) {
			a.put(new JSONObject().put("total_star", rv.total).put("nick_name", rv.nickName).put("review_text", rv.text)
					.put("created_at", rv.created).put("restaurant_feedback", rv.reply)
					.put("restaurant_feedback_time", rv.replyTime));
		}
		r.put("reviews", a).put("review_count", l.size());
	}

	// ---------------------------------------------------------------- accounts

	private User findUser(String name) {
		for (User u : users.values()) {
			if (name != null && name.length() > 0 && (name.equals(u.phone) || name.equalsIgnoreCase(u.email))) {
				return u;
			}
		}
		return null;
	}

	private User registered(String phone) {
		User u = findUser(phone);
		if (u == null) {
			throw new Fail(12, t("该手机号未注册", "This phone number is not registered"));
		}
		return u;
	}

	private User login(User me) {
		if (me == null) {
			throw new Fail(2, t("请先登录", "Please log in first"));
		}
		return me;
	}

	private String newToken(String userId) {
		String token = (userId.length() > 0 ? "u" : "g") + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.put(token, userId);
		return token;
	}

	private void loginFields(User u, JSONObject r) throws JSONException {
		r.put("token", newToken(u.id)).put("user_id", u.id).put("user_name", u.phone).put("nick_name", u.nickName);
	}

	private void login(Map<String, String> p, JSONObject r) throws JSONException {
		String name = p.getOrDefault("username", ""), pass = p.getOrDefault("password", "");
		if (name.length() == 0 || pass.length() == 0) {
			r.put("token", newToken(""));
			return;
		}
		User u = findUser(name.trim());
		if (u == null || !pass.equals(u.password)) {
			throw new Fail(4, t("手机号或密码错误", "Wrong phone number or password"));
		}
		loginFields(u, r);
	}

	private void smsRequest(Map<String, String> p) {
		String phone = req(p, "username").trim(), type = p.getOrDefault("type", "");
		if (!phone.matches("\\d{11}")) {
			throw new Fail(3, t("手机号格式不正确", "Please enter a valid 11-digit phone number"));
		}
		if (!type.equals("register") && !type.equals("password") && !type.equals("reset")) {
			throw new Fail(3, t("请求类型有误", "Unknown verification type"));
		}
		if (type.equals("register") && findUser(phone) != null) {
			throw new Fail(11, t("该手机号已注册", "This phone number is already registered"));
		}
		if (type.equals("reset")) {
			registered(phone);
		}
		Sms last = codes.get(phone + "/" + type);
		if (last != null && millis() - last.time < SMS_RESEND_MS) {
			throw new Fail(13, t("验证码已发送，请一分钟后再试", "A code was just sent, please wait a minute"));
		}
		String code = digits(6);
		codes.put(phone + "/" + type, sms(phone, type, code, t("验证码" + code + "，10分钟内有效",
				"Your verification code is " + code + " (valid for 10 minutes)")));
	}

	private Sms sms(String phone, String type, String code, String text) {
		Sms s = new Sms();
		s.phone = phone;
		s.type = type;
		s.code = code;
		s.text = text;
		s.time = millis();
		outbox.add(s);
		return s;
	}

	private void checkCode(String phone, String type, String code, boolean consume) {
		Sms s = codes.get(phone + "/" + type);
		if (s == null || !s.code.equals(code == null ? "" : code.trim()) || millis() - s.time > SMS_VALID_MS) {
			throw new Fail(6, t("验证码错误或已过期", "The verification code is wrong or has expired"));
		}
		if (consume) {
			codes.remove(phone + "/" + type);
		}
	}

	private void smsConfirm(Map<String, String> p, String token, JSONObject r) throws JSONException {
		String phone = req(p, "username").trim(), type = p.getOrDefault("type", "");
		checkCode(phone, type, p.get("verification_code"), !type.equals("register"));
		if (type.equals("password")) {
			User u = findUser(phone);
			if (u == null) {
				u = newUser(phone, null, null);
			}
			loginFields(u, r);
		} else if (type.equals("reset")) {
			resetConfirmed.put(phone, token + "|" + (millis() + SMS_VALID_MS));
		}
	}

	private void register(Map<String, String> p, JSONObject r) throws JSONException {
		String phone = req(p, "username").trim();
		if (findUser(phone) != null) {
			throw new Fail(11, t("该手机号已注册", "This phone number is already registered"));
		}
		checkCode(phone, "register", p.get("verification_code"), false);
		String pw = newPassword(p.get("password"), p.get("password_confirm"));
		codes.remove(phone + "/register");
		loginFields(newUser(phone, pw, p.getOrDefault("nickname", "").trim()), r);
	}

	private User newUser(String phone, String password, String nick) {
		User u = new User();
		u.id = String.valueOf(users.size() + 1);
		u.phone = phone;
		u.password = password;
		u.nickName = nick == null || nick.length() == 0 ? phone : nick;
		u.email = "";
		users.put(u.id, u);
		return u;
	}

	private String newPassword(String pw, String confirm) {
		if (pw == null || !pw.equals(confirm)) {
			throw new Fail(14, t("两次输入的密码不一致", "The passwords do not match"));
		}
		if (pw.length() < 6 || pw.length() > 20 || pw.contains(" ")) {
			throw new Fail(16, t("密码应为6到20位且不含空格", "A password has 6 to 20 characters and no spaces"));
		}
		return pw;
	}

	private Set<String> favs(String userId) {
		Set<String> s = favorites.get(userId);
		if (s == null) {
			s = new HashSet<String>();
			favorites.put(userId, s);
		}
		return s;
	}

	private synchronized String offeredVersion() throws JSONException {
		return availableVersion != null ? availableVersion : seed.getString("available_version");
	}

	/** The package at service_info's download_url: bytes of the stand-in's own that name the offered version. */
	private byte[] apk() throws JSONException {
		return ("app " + offeredVersion()).getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- images

	private synchronized byte[] image(String path) throws IOException {
		byte[] b = images.get(path);
		if (b == null) {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
			for (int x = 0; x < 48; x++) {
				for (int y = 0; y < 48; y++) {
					img.setRGB(x, y, c.getRGB());
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			b = out.toByteArray();
			images.put(path, b);
		}
		return b;
	}

	private String img(String name) {
		return url + "/img/" + name + ".png";
	}

	// ---------------------------------------------------------------- helpers

	private String t(String zh, String english) {
		return en ? english : zh;
	}

	/** The English text of a seed field when the request is in English and one exists. */
	private String tr(JSONObject o, String key) {
		return en && o.has(key + "_en") ? o.optString(key + "_en") : o.optString(key);
	}

	private static String money(String v) {
		return money(new BigDecimal(v));
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	private String req(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null || v.length() == 0) {
			throw new Fail(3, t("缺少参数 ", "Missing parameter ") + key);
		}
		return v;
	}

	private double dbl(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(req(p, key));
		} catch (NumberFormatException e) {
			throw new Fail(3, t("参数有误 ", "Bad parameter ") + key);
		}
	}

	/** The 1-based page of a list when both page and pagesize are given, else the whole list. */
	private static <T> List<T> page(List<T> l, Map<String, String> p) {
		int page = Integer.parseInt(p.getOrDefault("page", "0")), size = Integer.parseInt(p.getOrDefault("pagesize", "0"));
		int from = page > 0 && size > 0 ? Math.min(l.size(), (page - 1) * size) : 0;
		return l.subList(from, page > 0 && size > 0 ? Math.min(l.size(), from + size) : l.size());
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.getJSONObject(i));
		}
		return l;
	}
}
