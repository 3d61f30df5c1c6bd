/*
 * Exercises ordering end to end under Robolectric: building a basket, the checks on the order
 * form, cash and online payment, pre-orders, the address book and order history. The helpers chain
 * the screens. orderScreen fills a basket directly through BasketManager and opens the order form
 * via the basket screen. fill types the contact fields, and submit presses the order button and
 * builds whichever screen the app starts next. Server-side effects are found in SERVER by the
 * unique phone each order carries; local effects are read through DBHelper. Network calls the
 * tests make themselves run off the main thread through onWorker.
 */
package com.bribero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketActivity;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.basket.BasketOrderActivity;
import com.bribero.android.basket.BasketOrderCompleteActivity;
import com.bribero.android.historyorder.HistoryOrderDetailActivity;
import com.bribero.android.historyorder.HistoryOrderInfo;
import com.bribero.android.home.AddressEditorActivity;
import com.bribero.android.home.AddressInfo;
import com.bribero.android.home.AddressManagerActivity;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.home.OnlinePayActivity;
import com.bribero.android.home.RestaurantMenuActivityNew;
import com.bribero.android.home.RestaurantMenuFlavorActivity;
import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.server.StubServer;
import com.bribero.android.usercenter.LoginActivity;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(AppTestRunner.class)
public class OrderJobsTest {

	/**
	 * Mixed into generated phones, so two calls within the same microsecond still get different
	 * numbers.
	 */
	private static final AtomicInteger PHONES = new AtomicInteger();
	/**
	 * The launcher for the current test. JUnit makes a new instance per test, so it starts null;
	 * orderScreen creates it on first need and reuses it after that, and orderDetails depends on
	 * it.
	 */
	private DHCHomeActivity home;

	@Test
	public void cashOnDeliveryOrderIsPlacedStoredAndShownComplete() {
		// The order below is Xiaolongbao with the "12 pieces" flavour plus one portion of
		// pan-fried buns, paid in cash with coupon SAVE5.
		home = AppTestSupport.launchAtFirstArea();
		logIn();
		RestaurantMenuActivityNew menu = BasketJobsTest.openMenu(home, "Dumpling House");
		RestaurantMenuFlavorActivity flavour = BasketJobsTest.flavour(menu);
		BasketJobsTest.choose(flavour, "12 pieces");
		flavour.findViewById(R.id.basket_btn).performClick();
		// The flavour screen reports back through an activity result; delivering RESULT_OK to the
		// menu with the intent it started acts out the return from that screen.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		BasketJobsTest.tap(menu, "Pan-fried buns", true);
		BasketActivity basket = BasketJobsTest.openBasket(menu);
		basket.findViewById(R.id.basket_btn).performClick();
		BasketOrderActivity order = Robolectric.buildActivity(BasketOrderActivity.class, shadowOf(basket).getNextStartedActivity())
				.setup().get();
		String totals = String.join(" ", AppTestSupport.visibleTexts(order.findViewById(android.R.id.content)));
		// Before submission, the form's visible texts must include a total of 50.
		assertTrue(totals, totals.contains(order.getString(R.string.total, CommonUtil.formatMoney(order, new BigDecimal("50")))));
		String phone = fill(order, null, "1 Cash Road", "SAVE5");
		((EditText) order.findViewById(R.id.input_comment)).setText("no onions");
		Activity done = submit(order, BasketOrderCompleteActivity.class);

		// The server order is found by the generated phone, and its payType "0" marks cash.
		StubServer.Order o = serverOrder(phone);
		assertEquals("1 Cash Road", o.address);
		assertEquals("SAVE5", o.couponCode);
		assertEquals("0", o.payType);
		assertEquals(StubServer.ORDER_IN_PROGRESS, o.status);
		assertTrue(o.comment.contains("no onions"));
		assertEquals(o.id, ((HistoryOrderInfo) done.getIntent().getSerializableExtra("order_info")).getOrderId());
		// The local history holds the server's order ID, and the typed address becomes the default
		// contact.
		assertEquals(o.id, DBHelper.getInstance().getHistoryOderList(true).get(0).getOrderId());
		assertEquals("0", DBHelper.getInstance().getHistoryOderList(true).get(0).getOrderType()); // none stored: cash
		assertEquals("1 Cash Road", DBHelper.getInstance().getDefaultAddressInfo().getAddress());
		BasketManager.getInstance().getDataFromDB(); // the emptied basket was saved
		assertTrue(BasketManager.getInstance().getCart("1").getItems().isEmpty());

		StubServer.Line dumplings = o.lines.get(0); // 18 + 15 for "12 pieces"
		// Name, options and price are joined into one string, so a failed assertion shows all
		// three at once.
		assertEquals("Xiaolongbao 12 pieces 33.00", dumplings.name + " " + dumplings.options + " " + dumplings.price);
		HistoryOrderDetailActivity detail = orderDetails(o.id);
		List<String> texts = AppTestSupport.visibleTexts(detail.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("12 pieces") && texts.contains(DHCUtil.formatRMB(detail, new BigDecimal("33")).toString()));
		// The detail screen lists the flavour and its 33 price, and a summary of 2 items totalling
		// 45.
		assertTrue(texts.contains(detail.getString(R.string.total_summary, 2, DHCUtil.formatRMB(detail, new BigDecimal("45")))));
	}

	@Test
	public void orderChecksLoginAddressPhoneAndRejectedCoupon() {
		// The form starts logged out, with 3 buns in the basket.
		BasketOrderActivity order = orderScreen(false, 3);
		fill(order, null, "1 Check Road", null);
		// Without login, the order button asks the user to log in; accepting starts LoginActivity.
		order.findViewById(R.id.basket_btn).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(order.getString(R.string.login_prompt), shadowOf(login).getMessage().toString());
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> LoginActivity.class.getName().equals(startedClass(order)));
		// This removes the login intent from the queue, so later startedClass checks see only new
		// starts.
		shadowOf(order).getNextStartedActivity(); // the login screen, which logIn plays

		logIn();
		// Each invalid contact draws its own toast and leaves no server order for that phone.
		assertSubmitToast(order, fill(order, "   ", "1 Check Road", null), order.getString(R.string.invalid_address));
		assertSubmitToast(order, fill(order, "12345", "1 Check Road", null), order.getString(R.string.invalid_number));
		String phone = fill(order, null, "1 Check Road", "NOSUCHCODE");
		order.findViewById(R.id.basket_btn).performClick();
		// The server's refusal of the coupon is shown as a toast, and no order is created.
		AppTestSupport.waitFor(() -> "This coupon code is not valid".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(serverOrderOrNull(phone));
		String totals = ((TextView) order.findViewById(R.id.total_desc)).getText().toString();
		// Three buns give a subtotal of 36, and no coupon line remains after the refusal.
		assertTrue(totals, totals.contains(order.getString(R.string.subtotal, CommonUtil.formatMoney(order, new BigDecimal("36")))));
		assertTrue(totals, !totals.contains(order.getString(R.string.coupon_with_arg, "")));

		fill(order, phone, "1 Check Road, 5F", null); // corrected after the refusal
		submit(order, BasketOrderCompleteActivity.class);
		// The same phone is reused, so the server order found is the one placed after the
		// correction.
		assertEquals("1 Check Road, 5F", serverOrder(phone).address);
	}

	@Test
	public void closedRestaurantTakesTheFirstListedTimeAsAPreorder() {
		home = AppTestSupport.launchAtFirstArea();
		logIn();
		RestaurantMenuActivityNew menu = BasketJobsTest.openMenu(home, "Sichuan Kitchen");
		BasketJobsTest.tap(menu, "Kung Pao chicken", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // order for later
		BasketJobsTest.land(menu);
		BasketActivity basket = BasketJobsTest.openBasket(menu);
		basket.findViewById(R.id.basket_btn).performClick();
		BasketOrderActivity order = Robolectric.buildActivity(BasketOrderActivity.class, shadowOf(basket).getNextStartedActivity())
				.setup().get();
		// The spinner's default selection is the first listed pre-order time, and the stored order
		// must carry exactly that time.
		String first = String.valueOf(((android.widget.Spinner) order.findViewById(R.id.spinner1)).getSelectedItem());
		fill(order, null, "2 Later Road", null);
		submit(order, BasketOrderCompleteActivity.class);
		assertEquals(first, DBHelper.getInstance().getHistoryOderList(true).get(0).getPreorderTime());
	}

	@Test
	public void onlinePayUnpaidShowsFailureThenSwitchesToCash() {
		OnlinePayActivity pay = payScreen(null);
		// Without a coupon the pay amount is 41.00; the SAVE5 test below expects 36.00.
		assertEquals("41.00", ((TextView) pay.findViewById(R.id.order_commit_pay)).getText().toString());
		// PayTask is not set to paid here, so payment fails, and the server order stays awaiting
		// payment.
		pay.findViewById(R.id.pay_commit_btn).performClick();
		AppTestSupport.waitFor(() -> dialogSays("订单支付失败"));
		StubServer.Order o = AppTestSupport.SERVER.order(((HistoryOrderInfo) pay.getIntent().getSerializableExtra("order_info")).getOrderId());
		assertEquals(StubServer.ORDER_AWAITING_PAYMENT, o.status);

		// Cancelling online payment switches the order to cash: the complete screen starts,
		// payType becomes "0" and the order is in progress.
		pay.findViewById(R.id.cancel_pay).performClick();
		AppTestSupport.waitFor(() -> startedClass(pay) != null);
		assertEquals(BasketOrderCompleteActivity.class.getName(), startedClass(pay));
		assertEquals("0", o.payType);
		assertEquals(StubServer.ORDER_IN_PROGRESS, o.status);
	}

	@Test
	public void onlinePayPaidCompletesTheOrderAfterCoupon() {
		OnlinePayActivity pay = payScreen("SAVE5");
		assertEquals("36.00", ((TextView) pay.findViewById(R.id.order_commit_pay)).getText().toString());
		StubServer.Order o = AppTestSupport.SERVER.order(((HistoryOrderInfo) pay.getIntent().getSerializableExtra("order_info")).getOrderId());
		// The paid flag is static, so the finally block resets it even if the wait fails, and
		// other tests still see unpaid.
		PayTask.setPaid(true);
		try {
			pay.findViewById(R.id.pay_commit_btn).performClick();
			AppTestSupport.waitFor(() -> startedClass(pay) != null);
		} finally {
			PayTask.setPaid(false);
		}
		assertEquals(BasketOrderCompleteActivity.class.getName(), startedClass(pay));
		// After payment the server records payStatus "1" and the order is in progress.
		assertEquals("1", o.payStatus);
		assertEquals(StubServer.ORDER_IN_PROGRESS, o.status);
		TextView seconds = (TextView) pay.findViewById(R.id.seconds);
		// The countdown text is recorded here, so the check after three seconds can show it has
		// stopped.
		String left = seconds.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the paid screen counts down no further
		assertEquals(left, seconds.getText().toString());
	}

	@Test
	public void onlinePayShowsTheServersRefusalOfPaymentAndOfTheSwitchToCash() {
		OnlinePayActivity pay = payScreen(null);
		// failOrder makes the server refuse this order with its own message, so both the payment
		// and the later switch to cash are rejected.
		AppTestSupport.SERVER.failOrder(((HistoryOrderInfo) pay.getIntent().getSerializableExtra("order_info")).getOrderId(), "Closed");
		PayTask.setPaid(true);
		try {
			pay.findViewById(R.id.pay_commit_btn).performClick();
			AppTestSupport.waitFor(() -> dialogSays("This order is not awaiting payment"));
		} finally {
			PayTask.setPaid(false);
		}
		// Dismissing the first refusal ensures that the next dialogSays match comes from the cash
		// switch; no screen is started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pay.findViewById(R.id.cancel_pay).performClick();
		AppTestSupport.waitFor(() -> dialogSays("This order is not awaiting payment"));
		assertNull(startedClass(pay));
	}

	@Test
	public void payLaterFromMyOrdersOpensOnlinePay() {
		// This pay screen only serves to create an unpaid online order to pay later.
		OnlinePayActivity first = payScreen(null);
		String orderId = ((HistoryOrderInfo) first.getIntent().getSerializableExtra("order_info")).getOrderId();
		HistoryOrderDetailActivity detail = orderDetails(orderId);
		// The details' pay button opens OnlinePayActivity for the same order, with the unchanged
		// 41.00 and the order ID in its name.
		detail.findViewById(R.id.topay_btn).performClick();
		OnlinePayActivity pay = Robolectric.buildActivity(OnlinePayActivity.class, shadowOf(detail).getNextStartedActivity())
				.setup().get();
		assertEquals("41.00", ((TextView) pay.findViewById(R.id.order_commit_pay)).getText().toString());
		assertTrue(((TextView) pay.findViewById(R.id.order_name)).getText().toString().contains(orderId));
	}

	@Test
	public void deliveryContactsAreChosenAddedEditedAndRemoved() {
		// The first order saves "1 Old Road" as a contact, so the second order form comes up with
		// it already filled in.
		BasketOrderActivity first = orderScreen(true, 3);
		String phone = fill(first, null, "1 Old Road", null);
		submit(first, BasketOrderCompleteActivity.class);
		BasketOrderActivity order = orderScreen(true, 3);
		assertEquals("1 Old Road", ((TextView) order.findViewById(R.id.address)).getText().toString());
		order.findViewById(R.id.address_layout).performClick();
		Intent toManager = shadowOf(order).getNextStartedActivity();
		AddressManagerActivity manager = Robolectric.buildActivity(AddressManagerActivity.class, toManager).setup().get();
		ListView list = (ListView) manager.findViewById(R.id.listview);
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2); // one address plus the footer

		// A bad phone and a blank address are each refused with a toast and nothing stored; a
		// valid entry is added and becomes the default.
		manager.findViewById(R.id.add_address).performClick();
		addressDialog(manager, "12345", "2 New Road");
		assertEquals(manager.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		addressDialog(manager, "13912345678", " ");
		assertEquals(manager.getString(R.string.address_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DBHelper.getInstance().getAddressInfoList().size());
		addressDialog(manager, "13912345678", "2 New Road");
		AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("2 New Road", DBHelper.getInstance().getDefaultAddressInfo().getAddress());

		shadowOf(manager).clickMenuItem(R.id.action_item); // edit mode: a tap edits
		shadowOf(list).performItemClick(position(list, "2 New Road"));
		addressDialog(manager, "12345", "3 Edited Road"); // refused: the dialog comes back with what was typed
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("12345 3 Edited Road", ((TextView) again.findViewById(R.id.tel)).getText() + " "
				+ ((TextView) again.findViewById(R.id.address)).getText());
		addressDialog(manager, "13912345678", "3 Edited Road");
		// Editing replaces the entry in place, so the store still holds two contacts.
		AppTestSupport.waitFor(() -> position(list, "3 Edited Road") >= 0);
		assertEquals(2, DBHelper.getInstance().getAddressInfoList().size());

		// The row's remove button asks for confirmation. Afterwards only the first order's contact
		// is left, and it is the default again.
		View remove = list.getChildAt(position(list, "3 Edited Road")).findViewById(R.id.remove);
		remove.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<AddressInfo> left = DBHelper.getInstance().getAddressInfoList();
		assertEquals(1, left.size());
		assertEquals(phone, DBHelper.getInstance().getDefaultAddressInfo().getPhone());

		shadowOf(manager).clickMenuItem(R.id.action_item); // done: a tap chooses
		shadowOf(list).performItemClick(0);
		assertTrue(manager.isFinishing());
		// The manager's result goes back to the order form with the intent the form started, and
		// the form then shows the chosen address.
		shadowOf(order).receiveResult(toManager, Activity.RESULT_OK,
				shadowOf(manager).getResultIntent());
		assertEquals("1 Old Road", ((TextView) order.findViewById(R.id.address)).getText().toString());
	}

	@Test
	public void addressEditorRefusesABadPhoneOrEmptyAddressAndSavesTheEditedContact() {
		AppTestSupport.newProcess();
		AddressInfo old = new AddressInfo(true, "", "13911112222", "", "4 Old Lane");
		DBHelper.getInstance().insertADDRESS_INFO_TABLE(old);
		Intent intent = new Intent().putExtra("address_info", old).putExtra("isSelected", true).putExtra("edit_mode", true);
		// The editor opens in edit mode on a stored contact, so saving must replace that contact
		// rather than add a new one.
		AddressEditorActivity editor = Robolectric.buildActivity(AddressEditorActivity.class, intent).setup().get();
		assertEquals(editor.getString(R.string.address_edit), String.valueOf(editor.getActionBar().getTitle()));
		EditText tel = (EditText) editor.findViewById(R.id.telephone);
		EditText address = (EditText) editor.findViewById(R.id.address);
		assertEquals("4 Old Lane", address.getText().toString());
		View save = editor.findViewById(R.id.save);
		tel.setText("12345");
		// checkedPerformClick fails when the button is hidden or disabled, unlike performClick, so
		// this proves save is enabled before its phone check.
		shadowOf(save).checkedPerformClick();
		assertEquals(editor.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		tel.setText("13933334444");
		address.setText(" ");
		assertFalse(save.isEnabled()); // a blank address cannot be saved
		assertFalse(editor.isFinishing());
		assertEquals("4 Old Lane", DBHelper.getInstance().getAddressInfoList().get(0).getAddress());
		address.setText("5 New Lane");
		shadowOf(save).checkedPerformClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		AddressInfo saved = (AddressInfo) shadowOf(editor).getResultIntent().getSerializableExtra("address_info");
		// One joined string shows phone, address and selected state together if the assertion
		// fails.
		assertEquals("13933334444 5 New Lane true", saved.getPhone() + " " + saved.getAddress() + " " + saved.isSelected());
		List<AddressInfo> all = DBHelper.getInstance().getAddressInfoList(); // the edited entry replaced the old one
		assertEquals(1, all.size());
		assertEquals(saved, all.get(0));
		assertEquals("5 New Lane", DBHelper.getInstance().getDefaultAddressInfo().getAddress());
	}

	// ------------------------------------------------------------------ helpers

	/** Launcher at the first area, optionally logged in, qty pan-fried buns in Dumpling House's basket as the menu puts them, basket → order screen. */
	private BasketOrderActivity orderScreen(boolean loggedIn, int qty) {
		// The first call in a test launches the home; later calls, such as the second order in the
		// contacts test, reuse it.
		if (home == null) {
			home = AppTestSupport.launchAtFirstArea();
		}
		if (loggedIn) {
			logIn();
		}
		// Restaurant "1" menu is fetched off the main thread, at the location in Settings, as the
		// app's own fetch would be.
		RestaurantMenu menu = onWorker(() -> RequestGateWay.INSTANCE.restaurantsMenu(Settings.getSEARCH_LOCATIONID(home), "1"));
		Basket basket = BasketManager.getInstance().getCart("1");
		basket.setRestaurant(menu.getRestaurant());
		for (RestaurantMenuItem item : menu.getMenuItemList()) {
			// The basket's quantity, not the loop counter, bounds the adds, so dish 102 listed
			// twice still leaves exactly qty items; for qty 3 that is 3 buns.
			for (int i = 0; "102".equals(item.getId()) && basket.getItemQuantity() < qty; i++) {
				basket.addItem(new BasketItem(item)); // the dish also shows in the top category
			}
		}
		basket.setPreorderTimes(menu.getPreorderTimes());
		BasketManager.getInstance().saveDataToDB();
		// The extras match those the basket screen is opened with from the menu.
		Intent toBasket = new Intent(home, BasketActivity.class).putExtra("merge_topcategory", true)
				.putExtra("restaurant", menu.getRestaurant()).putExtra("restaurant_id", "1");
		BasketActivity basketScreen = Robolectric.buildActivity(BasketActivity.class, toBasket).setup().get();
		basketScreen.findViewById(R.id.basket_btn).performClick();
		return Robolectric.buildActivity(BasketOrderActivity.class, shadowOf(basketScreen).getNextStartedActivity()).setup().get();
	}

	/** An online-pay order placed through the order screen; returns the pay screen the app opens. */
	private OnlinePayActivity payScreen(String coupon) {
		BasketOrderActivity order = orderScreen(true, 3);
		fill(order, null, "1 Pay Road", coupon);
		// Online payment is chosen before submitting, so the app starts OnlinePayActivity instead
		// of the complete screen.
		order.findViewById(R.id.layout_OnlinePay).performClick();
		return (OnlinePayActivity) submit(order, OnlinePayActivity.class);
	}

	private void logIn() {
		onWorker(() -> {
			// Login is a network request, so it runs on a worker thread and is awaited there.
			RequestGateWay.INSTANCE.accountLogin("13800000000", "123456");
			return null;
		});
	}

	/** Types the contact fields (a fresh valid phone when phone is null) and the coupon; returns the phone. */
	private static String fill(BasketOrderActivity order, String phone, String address, String coupon) {
		if (phone == null) {
			// The phone is 139 plus eight digits taken as (microseconds + counter) mod 10^8,
			// zero-padded: for example 123456789012 µs plus counter 1 gives 56789013, so the phone
			// is 13956789013.
			phone = "139" + String.format("%08d", (System.nanoTime() / 1000 + PHONES.incrementAndGet()) % 100000000L);
		}
		((EditText) order.findViewById(R.id.edt_telephone)).setText(phone);
		((EditText) order.findViewById(R.id.edt_address)).setText(address);
		((EditText) order.findViewById(R.id.input_coupon)).setText(coupon == null ? "" : coupon);
		return phone;
	}

	private static void assertSubmitToast(BasketOrderActivity order, String phone, String toast) {
		// Validation toasts appear at once, so no wait is needed before reading the latest one.
		order.findViewById(R.id.basket_btn).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(serverOrderOrNull(phone));
	}

	private static Activity submit(BasketOrderActivity order, Class<? extends Activity> next) {
		order.findViewById(R.id.basket_btn).performClick();
		// Placing an order is asynchronous, so this waits until some activity has been started.
		AppTestSupport.waitFor(() -> startedClass(order) != null);
		Intent intent = shadowOf(order).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		// The order form always finishes once the order is accepted.
		assertTrue(order.isFinishing());
		return Robolectric.buildActivity(next, intent).setup().get();
	}

	private static String startedClass(Activity a) {
		// Peeking leaves the intent in the queue, so a later getNextStartedActivity still returns
		// it; the result is null when nothing has started.
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static StubServer.Order serverOrder(String phone) {
		StubServer.Order o = serverOrderOrNull(phone);
		assertNotNull("no order for " + phone, o);
		return o;
	}

	private static StubServer.Order serverOrderOrNull(String phone) {
		// Every order carries a freshly generated phone, so the first match is this test's order.
		for (StubServer.Order o : AppTestSupport.SERVER.orders()) {
			if (phone.equals(o.mobile)) {
				return o;
			}
		}
		return null;
	}

	private static boolean dialogSays(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null" rather than throwing.
		return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/** Fills the add/edit dialog the manager shows and presses OK. */
	private static void addressDialog(AddressManagerActivity manager, String phone, String address) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.tel)).setText(phone);
		((EditText) d.findViewById(R.id.address)).setText(address);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int position(ListView list, String address) {
		// Footer and other non-AddressInfo items are skipped; the result is -1 when no contact has
		// the address.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof AddressInfo && address.equals(((AddressInfo) item).getAddress())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the order on the launcher's "my orders" tab and opens the details screen the app starts. */
	private HistoryOrderDetailActivity orderDetails(String orderId) {
		// Switching to the orders tab loads the history list that the row is searched in.
		home.findViewById(R.id.footbar_dingdan).performClick();
		View[] row = new View[1];
		ListView orders = (ListView) home.findViewById(R.id.frame_myorder).findViewById(R.id.listview);
		AppTestSupport.waitFor(() -> {
			for (int i = 0; i < orders.getAdapter().getCount(); i++) { // the user scrolls to the order
				if (orders.getAdapter().getItem(i) instanceof HistoryOrderInfo
						&& orderId.equals(((HistoryOrderInfo) orders.getAdapter().getItem(i)).getOrderId())) {
					// setSelection brings the order's row into view, so orderRow can find it among
					// the shown views.
					orders.setSelection(i);
				}
			}
			// The array keeps the row the lambda found, so it can be clicked after the wait.
			return (row[0] = orderRow(home.getWindow().getDecorView(), orderId)) != null;
		});
		row[0].performClick();
		return Robolectric.buildActivity(HistoryOrderDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static View orderRow(View v, String orderId) {
		// A depth-first search for an item_container1 view that is shown and tagged with the
		// wanted order; the first match wins.
		if (v.getId() == R.id.item_container1 && v.getTag() instanceof HistoryOrderInfo && v.isShown()
				&& orderId.equals(((HistoryOrderInfo) v.getTag()).getOrderId())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = orderRow(((ViewGroup) v).getChildAt(i), orderId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T> T onWorker(Callable<T> call) {
		// Slot 0 receives the call's value and slot 1 its exception.
		Object[] result = new Object[2];
		Thread t = new Thread(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		t.start();
		// Polling until the thread ends keeps the main test thread waiting without blocking it on
		// join.
		AppTestSupport.waitFor(() -> !t.isAlive());
		if (result[1] != null) {
			// A checked exception from the call is rethrown as an AssertionError with it as the
			// cause, so the test fails with the original error.
			throw new AssertionError((Exception) result[1]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}
