/*
 * Drives the order-history screens in Robolectric against the shared stub server. Each test
 * registers a fresh user over HTTP, places orders through the app's own gateway on a worker
 * thread, then opens a screen and checks what it shows and what reached the server. The home
 * activity is reached through openMyOrders, which taps the orders tab. The review screens are
 * built directly from the same order_id and restaurant_name extras the list sends. Server-side
 * state, such as failed, finished or replied orders, is set through SERVER before the screen
 * loads, and waitFor is used wherever the screen loads in the background.
 */
package com.bribero.android;

import static com.bribero.android.AppTestSupport.SERVER;
import static com.bribero.android.AppTestSupport.visibleTexts;
import static com.bribero.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.historyorder.HistoryOrderCheckCommentActivity;
import com.bribero.android.historyorder.HistoryOrderCommentActivity;
import com.bribero.android.historyorder.HistoryOrderDetailActivity;
import com.bribero.android.historyorder.MyOrderFragment;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.home.FlavorData;
import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.OrderDetails;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Issue 9: my orders, order search, order details, reviewing an order, reading the review. */
@RunWith(AppTestRunner.class)
public class HistoryJobsTest {

	/**
	 * Used both to register every test user and to log in through the gateway, so register and
	 * login must agree on it.
	 */
	private static final String PW = "secret1";

	/** The broadcast action the screens registered for, by its last part. */
	private static String action(String name) {
		// Scans every receiver registered with the application and returns the first full action
		// ending in a dot plus the name. The screen that registers it must already be created, or
		// the AssertionError below is thrown.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			for (int i = 0; i < w.intentFilter.countActions(); i++) {
				if (w.intentFilter.getAction(i).endsWith("." + name)) {
					return w.intentFilter.getAction(i);
				}
			}
		}
		throw new AssertionError("no receiver for " + name);
	}

	/**
	 * Before login the tab shows the prompt and hides the search item. The first order is placed
	 * on the server while the prompt is still shown, so only the login reload can bring it in.
	 * Each later order is the newest, so it must land at row 0, first after the order broadcast
	 * and then after a pull.
	 */
	@Test
	public void myOrdersShowsTheLoginPromptThenReloadsOnLoginOnOrderPlacedAndOnPull() throws Exception {
		String phone = register();
		DHCHomeActivity home = openMyOrders().get();
		View root = fragment(home).getView();
		assertTrue(root.findViewById(R.id.login_prompt).isShown());
		assertFalse(((MenuItem) field(home, "mSearchMenuItem")).isVisible());
		String first = order(phone, "Bund 1", "", "");

		root.findViewById(R.id.login).performClick();
		Intent toLogin = shadowOf(home).getNextStartedActivity();
		// The login screen must be started with login_type 0 from this prompt.
		assertEquals(0, toLogin.getIntExtra("login_type", -1));
		login(phone); // as the login screen does: store the login, tell the screens, then answer 1111
		// The broadcast goes out before the result is delivered, in the order the login screen
		// uses.
		home.sendBroadcast(new Intent(action("LOGIN_STATUS_CHANGED")));
		shadowOf(home).receiveResult(toLogin, 1111, null);
		ListView list = (ListView) root.findViewById(R.id.listview);
		// Waiting for the progress bar to hide as well keeps the next checks from running while
		// the load is still going.
		waitFor(() -> rows(list) == 1 && !root.findViewById(R.id.progressbar).isShown());
		assertEquals(first, orderAt(list, 0).getOrderId());
		assertFalse(root.findViewById(R.id.login_prompt).isShown());
		assertTrue(visibleTexts(list).contains("Dumpling House"));

		String placed = order(phone, "Bund 1", "", "");
		home.sendBroadcast(new Intent(action("USER_ORDER_UPDATE"))); // as the checkout does once an order is placed
		waitFor(() -> rows(list) == 2 && orderAt(list, 0).getOrderId().equals(placed));

		String later = order(phone, "Bund 1", "", "");
		fragment(home).onRefresh(); // the pull-to-refresh listener
		waitFor(() -> rows(list) == 3 && orderAt(list, 0).getOrderId().equals(later));
	}

	/**
	 * Eleven orders are one more than a first page of at least ten rows, so reaching eleven proves
	 * a second page was fetched.
	 */
	@Test
	public void myOrdersLoadTheNextPageOnScroll() throws Exception {
		String phone = register();
		for (int i = 0; i < 11; i++) {
			order(phone, "Bund 1", "", "");
		}
		DHCHomeActivity home = openMyOrders().get();
		View root = fragment(home).getView();
		ListView list = (ListView) root.findViewById(R.id.listview);
		waitFor(() -> rows(list) >= 10);
		// rows counts order rows only, so this position is past the last order and moves the list
		// to its end.
		list.setSelection(rows(list)); // scroll to the end: the next page comes
		waitFor(() -> rows(list) == 11 && !root.findViewById(R.id.progressbar).isShown());
	}

	/**
	 * The network is off before the screen opens, so the first load shows the timeout layout. The
	 * user has no orders, so a load that succeeds after the retry ends on the empty view.
	 */
	@Test
	public void myOrdersOfflineShowsRetryAndNoOrdersShowsTheEmptyView() throws Exception {
		login(register());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The live NetworkInfo is kept so the same online state can be put back before the retry
		// tap.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		DHCHomeActivity home = openMyOrders().get();
		View root = fragment(home).getView();
		assertTrue(root.findViewById(R.id.network_timeout_layout).isShown());
		fragment(home).onRefresh(); // a pull while offline ends at once
		assertFalse(root.findViewById(R.id.pull_descrition).isShown());

		shadowOf(cm).setActiveNetworkInfo(online);
		root.findViewById(R.id.network_timeout).performClick();
		waitFor(() -> !root.findViewById(R.id.progressbar).isShown());
		assertFalse(root.findViewById(R.id.network_timeout_layout).isShown());
		assertTrue(root.findViewById(R.id.emptyView).isShown());
	}

	/**
	 * Search matches on a dish name, since pan-fried buns are in every coupon-free order. It
	 * reports nothing found for text that matches no order, and an empty, unsubmitted query hides
	 * both the results and the empty message.
	 */
	@Test
	public void searchMyOrdersFindsByDishShowsNothingFoundAndClears() throws Exception {
		String phone = register();
		order(phone, "Bund 1", "", "");
		ActivityController<DHCHomeActivity> controller = openMyOrders();
		DHCHomeActivity home = controller.get();
		View root = fragment(home).getView();
		ListView list = (ListView) root.findViewById(R.id.listview);
		waitFor(() -> rows(list) == 1);
		// The activity goes through a stop and restart after the list has loaded, and the search
		// item is checked as visible only after that return.
		controller.pause().stop().restart().start().resume(); // back from another screen
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem search = field(home, "mSearchMenuItem");
		assertTrue(search.isVisible());
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		ListView results = (ListView) root.findViewById(R.id.search_listview);
		TextView empty = (TextView) root.findViewById(R.id.search_result_empty);

		view.setQuery("pan-fried", true);
		waitFor(() -> results.isShown());
		assertTrue(visibleTexts(results).contains("Dumpling House"));

		view.setQuery("lobster", true);
		waitFor(() -> empty.isShown());
		assertEquals(home.getString(R.string.no_search_result2), empty.getText().toString());
		assertFalse(results.isShown());

		view.setQuery("", false);
		assertFalse(empty.isShown());
		assertFalse(results.isShown());
	}

	/**
	 * The order is placed with a note and a coupon, then failed on the server with a reason. The
	 * detail screen must show the item, its option, the note, the Failed status, the reason and
	 * the address.
	 */
	@Test
	public void orderDetailsShowItemsTotalsNoteStatusFailureAndDialTheRestaurant() throws Exception {
		String phone = register();
		String id = order(phone, "Bund 2", "No chilli", "WELCOME10");
		SERVER.failOrder(id, "Rider unavailable");
		DHCHomeActivity home = openMyOrders().get();
		ListView list = (ListView) fragment(home).getView().findViewById(R.id.listview);
		waitFor(() -> rows(list) == 1);
		// The click target is item_container1 inside the first row, not the row itself. The Intent
		// it sends is used unchanged to build the detail screen.
		list.getChildAt(0).findViewById(R.id.item_container1).performClick();

		Intent sent = shadowOf(home).getNextStartedActivity();
		assertEquals(HistoryOrderDetailActivity.class.getName(), sent.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(HistoryOrderDetailActivity.class, sent).setup().get();
		List<String> texts = visibleTexts(detail.getWindow().getDecorView());
		// one basket of 12 dumplings: 18 + 15 option, fee 5 (under 60), coupon 10 off: 28
		for (String s : new String[] { "Dumpling House", "Xiaolongbao", "12 pieces", "No chilli", "Failed",
				"Rider unavailable", "Bund 2" }) {
			assertTrue(s + " in " + texts, texts.contains(s));
		}
		assertTrue(texts.toString(), texts.contains(detail.getString(R.string.total_summary, 1, DHCUtil.formatRMB(detail,
				new java.math.BigDecimal("28")))));
		assertTrue(texts.contains(DHCUtil.formatRMB(detail, new java.math.BigDecimal("5")).toString()));

		// The options menu is built on a RoboMenu by hand. Selecting the phone item must start a
		// dial Intent, not a call, carrying the restaurant's number.
		Menu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		MenuItem phoneItem = menu.findItem(R.id.action_phone);
		assertTrue(phoneItem.isVisible());
		detail.onMenuItemSelected(0, phoneItem);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-61234567", dial.getData().toString());
	}

	/**
	 * A submit with no star does nothing: the button stays disabled and the server holds no
	 * review. After four stars the submit is enabled. Taste progress 100 is stored as 5, and the
	 * delivery-time text reaches the server as the string 25. Success shows a toast, sets result
	 * code 1000 and finishes the form.
	 */
	@Test
	public void reviewAPastOrderNeedsAStarAndIsMarkedReviewed() throws Exception {
		String phone = register();
		String id = order(phone, "Bund 3", "", "");
		SERVER.finishOrder(id);
		Activity form = reviewForm(id);
		View submit = form.findViewById(R.id.submit_evaluate);
		tap(submit);
		waitFor(() -> true);
		assertFalse(submit.isEnabled());
		assertFalse(SERVER.order(id).reviewed);

		tap(form.findViewById(R.id.start_4), 540); // the app in the right half of a split screen
		waitFor(() -> submit.isEnabled());
		SeekBar taste = (SeekBar) form.findViewById(R.id.seekbar_flavor);
		taste.setProgress(100);
		((TextView) form.findViewById(R.id.comment)).setText("Hot and fresh");
		((TextView) form.findViewById(R.id.delivery_cost)).setText("25");
		tap(submit);
		waitFor(() -> form.isFinishing());
		assertEquals(form.getString(R.string.review_submit_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1000, shadowOf(form).getResultCode());
		assertTrue(SERVER.order(id).reviewed);
		StubServer.Review rv = review(id);
		assertEquals(4, rv.total);
		assertEquals(5, rv.taste);
		assertEquals("Hot and fresh", rv.text);
		assertEquals("25", rv.deliveryTime);
	}

	@Test
	public void aRefusedReviewShowsTheServersMessageAndKeepsTheForm() throws Exception {
		String phone = register();
		String id = order(phone, "Bund 4", "", "");
		SERVER.failOrder(id, "Closed");
		Activity form = reviewForm(id);
		tap(form.findViewById(R.id.start_2));
		waitFor(() -> form.findViewById(R.id.submit_evaluate).isEnabled());
		((TextView) form.findViewById(R.id.comment)).setText("Never came");
		tap(form.findViewById(R.id.submit_evaluate));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("This order cannot be reviewed",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		assertEquals("Never came", ((TextView) form.findViewById(R.id.comment)).getText().toString());
		assertFalse(SERVER.order(id).reviewed);
	}

	@Test
	public void readMyReviewAndTheRestaurantsReply() throws Exception {
		String phone = register();
		String id = order(phone, "Bund 5", "", "");
		SERVER.finishOrder(id);
		Activity form = reviewForm(id);
		tap(form.findViewById(R.id.start_5));
		waitFor(() -> form.findViewById(R.id.submit_evaluate).isEnabled());
		((SeekBar) form.findViewById(R.id.seekbar_speed)).setProgress(75);
		((TextView) form.findViewById(R.id.comment)).setText("Great buns");
		tap(form.findViewById(R.id.submit_evaluate));
		waitFor(() -> form.isFinishing());
		SERVER.replyReview(id, "Thank you!");

		Activity check = Robolectric.buildActivity(HistoryOrderCheckCommentActivity.class, starter(id)).setup().get();
		TextView reply = (TextView) check.findViewById(R.id.restaurant_feedback);
		waitFor(() -> reply.getText().length() > 0);
		List<String> texts = visibleTexts(check.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Great buns"));
		assertTrue(texts.contains("Thank you!"));
		assertTrue(texts.contains(check.getString(R.string.evaluate_info_speed, "4.0")));
		assertTrue(texts.contains("Dumpling House"));
	}

	@Test
	public void anOrderWithoutReviewShowsTheMessageAndOkClosesTheScreen() throws Exception {
		String phone = register();
		String id = order(phone, "Bund 6", "", "");
		Activity check = Robolectric.buildActivity(HistoryOrderCheckCommentActivity.class, starter(id)).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This order has no review", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> check.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the launcher (a new process) and taps the "my orders" tab. */
	private static ActivityController<DHCHomeActivity> openMyOrders() {
		AppTestSupport.newProcess();
		ActivityController<DHCHomeActivity> controller = Robolectric.buildActivity(DHCHomeActivity.class).setup();
		DHCHomeActivity home = controller.get();
		// The footer tab opens the orders fragment. Waiting until it is visible means fragment()
		// returns it for the caller.
		home.findViewById(R.id.footbar_dingdan).performClick();
		waitFor(() -> fragment(home).isVisible());
		return controller;
	}

	private static MyOrderFragment fragment(DHCHomeActivity home) {
		// findFragmentById gives null before the tab has been opened, and the cast assumes the
		// frame holds MyOrderFragment.
		Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.frame_myorder);
		return (MyOrderFragment) f;
	}

	private static int rows(ListView list) {
		// The list wraps its adapter in a HeaderViewListAdapter, so this counts order rows only.
		// For example, with one footer row and three orders the outer count is four and this
		// returns three.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static com.bribero.android.historyorder.HistoryOrderInfo orderAt(ListView list, int i) {
		// Indexes the outer adapter, where header rows come first, so index 0 is the first order
		// only while the list has no header view.
		return (com.bribero.android.historyorder.HistoryOrderInfo) list.getAdapter().getItem(i);
	}

	/** The Intent MyOrderFragment builds for the review screens: order_id and restaurant_name. */
	private static Intent starter(String orderId) {
		Intent i = new Intent();
		i.putExtra("order_id", orderId);
		i.putExtra("restaurant_name", "Dumpling House");
		return i;
	}

	private static Activity reviewForm(String orderId) {
		// Each review form is built in a new process from the starter Intent, with no home screen
		// in front of it.
		AppTestSupport.newProcess();
		return Robolectric.buildActivity(HistoryOrderCommentActivity.class, starter(orderId)).setup().get();
	}

	/** A finger tap in the middle of the view (raw x at its x in the parent). */
	private static void tap(View v) {
		// Raw x is the view's left in its parent plus half its width, raw y only half its height,
		// and setLocation then puts the event at the view-local centre. For example, left 100,
		// width 80 and height 40 give raw (140, 20) and local (40, 20). DOWN and UP share one
		// time.
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, v.getLeft() + v.getWidth() / 2f, v.getHeight() / 2f, 0);
			e.setLocation(v.getWidth() / 2f, v.getHeight() / 2f);
			v.dispatchTouchEvent(e);
		}
	}

	/** A finger tap in the middle of the view, its window windowLeft px from the screen's left edge. */
	private static void tap(View v, int windowLeft) {
		// Raw coordinates are the view's window position shifted by windowLeft, while the local
		// location stays the centre. For example, windowLeft 540, window x 20 and width 60 give
		// raw x 590 and local x 30.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, windowLeft + at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
			e.setLocation(v.getWidth() / 2f, v.getHeight() / 2f);
			v.dispatchTouchEvent(e);
		}
	}

	private static StubServer.Review review(String orderId) {
		// Returns the first review the server holds for the order id; a missing one fails the
		// test.
		for (StubServer.Review rv : SERVER.reviews()) {
			if (orderId.equals(rv.orderId)) {
				return rv;
			}
		}
		throw new AssertionError("no review of " + orderId);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks at the runtime class only, so a field declared on a superclass
		// throws NoSuchFieldException. The cast to T is unchecked and fails at the caller's
		// assignment if the type differs.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** Registers a fresh user through the server's SMS flow; returns the phone. */
	private static String register() throws Exception {
		String phone;
		Random random = new Random();
		do {
			// %07d pads the random number to seven digits, e.g. 42 becomes 0000042, so every phone
			// has the same length. The loop draws again while the server already has that user.
			phone = "1375" + String.format("%07d", random.nextInt(10000000));
		} while (SERVER.user(phone) != null);
		// The code requested here is read back from the server with lastSmsCode, so the request
		// must come first.
		call("/sms_code/request", "username", phone, "type", "register");
		call("/user/register", "username", phone, "verification_code", SERVER.lastSmsCode(phone), "password", PW,
				"password_confirm", PW, "nickname", "Eater");
		return phone;
	}

	/** Logs in through the app's gateway on a worker thread: it stores the login in Settings. */
	private static void login(String phone) {
		// The gateway call runs on a worker through OrderJobsTest.onWorker, which hands back the
		// callable's result.
		OrderJobsTest.onWorker(() -> {
			DHChinaApp.getInstance().request.accountLogin(phone, PW);
			return null;
		});
	}

	/**
	 * Logs in and places an order at Dumpling House (area 101) through the app's gateway, as the checkout sends it:
	 * one basket of Xiaolongbao with the "12 pieces" option (33.00), plus pan-fried buns when there is no coupon.
	 */
	private static String order(String phone, String address, String comment, String coupon) {
		// Logs in first, so the gateway calls below run as this user.
		login(phone);
		return OrderJobsTest.onWorker(() -> {
			RestaurantMenu menu = RequestGateWay.INSTANCE.restaurantsMenu("101", "1");
			Map<String, RestaurantMenuItem> dishes = new HashMap<String, RestaurantMenuItem>();
			for (RestaurantMenuItem item : menu.getMenuItemList()) {
				dishes.put(item.getId(), item);
			}
			Basket basket = new Basket();
			basket.setRestaurant(menu.getRestaurant());
			BasketItem dumplings = new BasketItem(dishes.get("101"));
			// Option set 0 of dish 101 with option 2 selected is the 12-piece portion the detail
			// test expects to see.
			FlavorData portion = new FlavorData(dishes.get("101").getOptionSets().get(0));
			portion.setSelected("2", true);
			dumplings.addFlavor(portion);
			basket.addItem(dumplings);
			OrderDetails details = new OrderDetails(new Location("101", "", null), address, "", phone, "", null, null);
			details.setPayType("0");
			details.setComment(comment);
			// With an empty coupon, dish 102 is added. Otherwise the coupon is checked through
			// couponCheck and its result attached, so coupon orders hold the dumplings only.
			if (coupon.isEmpty()) {
				basket.addItem(new BasketItem(dishes.get("102")));
			} else {
				details.setCoupon(RequestGateWay.INSTANCE.couponCheck(phone, null, coupon));
			}
			// Submits to the location held in details and returns only the new order id.
			return RequestGateWay.INSTANCE.orderSubmit(basket, details.getLocation(), details).getOrderId();
		});
	}

	/** A POST to the server stand-in; fails on a refusal. */
	private static void call(String path, String... kv) throws Exception {
		// The body always starts with lang=en. kv is read as key, value pairs, and only the values
		// are URL-encoded, so an odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder body = new StringBuilder("lang=en");
		for (int i = 0; i < kv.length; i += 2) {
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER.url() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// A reply without status ok fails with the path and the full reply in the message. An HTTP
		// error status makes getInputStream throw instead.
		try (InputStream in = c.getInputStream()) {
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(path + ": " + answer, answer.contains("\"status\":\"ok\""));
		}
	}
}
