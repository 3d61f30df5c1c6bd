/*
 * Drives the menu, flavour and basket screens end to end under Robolectric, and checks the cart
 * bar, the dialogs and the stored basket after each step. Helpers find a restaurant in the
 * launcher list, scroll to a dish row, tap its plus or minus button, and then play out the
 * flying-dish animation so that whatever waits on its end has run before the bar is read. Each
 * screen a tap starts is built by hand from the intent the previous activity recorded. Results go
 * back through receiveResult, so each test must consume those intents in the order the app starts
 * them.
 */
package com.bribero.android;

import static com.bribero.android.AppTestSupport.visibleTexts;
import static com.bribero.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bribero.android.basket.BasketActivity;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.home.RestaurantMenuActivityNew;
import com.bribero.android.home.RestaurantMenuFlavorActivity;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class BasketJobsTest {

	/** Starts the launcher afresh and opens the named restaurant's menu from its list. */
	private static RestaurantMenuActivityNew openMenu(String name) {
		return openMenu(AppTestSupport.launchAtFirstArea(), name);
	}

	/**
	 * Clicks every row whose restaurant has this name, then builds the menu from the first intent
	 * the launcher recorded. The wait ends once the dish list has an adapter and at least one
	 * laid-out row, which every later row lookup relies on.
	 */
	static RestaurantMenuActivityNew openMenu(DHCHomeActivity home, String name) {
		ListView list = (ListView) home.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Restaurant && name.equals(((Restaurant) o).getName())) {
				shadowOf((android.widget.AbsListView) list).performItemClick(i);
			}
		}
		RestaurantMenuActivityNew menu = Robolectric.buildActivity(RestaurantMenuActivityNew.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView dishes = (ListView) menu.findViewById(R.id.menu_lvmenu);
		waitFor(() -> dishes.getAdapter() != null && dishes.getChildCount() > 0);
		return menu;
	}

	/** The shown row of the named dish. */
	private static View row(Activity menu, String dish) {
		// Every adapter item is cast to RestaurantMenuItem, so the dish list must hold only those.
		// setSelection scrolls the match into view and idling the main looper runs the layout,
		// because only laid-out children can be searched by visible text below.
		ListView dishes = (ListView) menu.findViewById(R.id.menu_lvmenu);
		for (int i = 0; i < dishes.getAdapter().getCount(); i++) {
			if (dish.equals(((RestaurantMenuItem) dishes.getAdapter().getItem(i)).getName())) {
				dishes.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		for (int i = 0; i < dishes.getChildCount(); i++) {
			// The first shown row whose visible texts include the dish name wins.
			if (visibleTexts(dishes.getChildAt(i)).contains(dish)) {
				return dishes.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + dish);
	}

	/** Taps "+" (or "−") on a dish row: the shown one of the twin buttons (rows with or without photo). */
	static void tap(Activity menu, String dish, boolean plus) {
		View row = row(menu, dish);
		// A row holds both button pairs and shows only one of them. The increase1/reduce1 button
		// is used when shown, otherwise its increase2/reduce2 twin. land runs afterwards so the
		// dish's animation has ended before the caller reads the bar.
		View v = row.findViewById(plus ? R.id.image_view_increase1 : R.id.image_view_reduce1);
		(v.isShown() ? v : row.findViewById(plus ? R.id.image_view_increase2 : R.id.image_view_reduce2)).performClick();
		land(menu);
	}

	/** Robolectric draws no frames: plays a flying dish's animation to its end, as drawing would. */
	static void land(Activity menu) {
		// Only direct children of the restaurantmenu_new root are scanned, so an animation on a
		// deeper view is left running.
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.restaurantmenu_new);
		for (int i = 0; i < root.getChildCount(); i++) {
			Animation a = root.getChildAt(i).getAnimation();
			if (a != null && !a.hasEnded()) {
				// initialize gives the animation the root's size for relative values. The first
				// getTransformation at the current time pins its start if it has none yet. The
				// second, 5000 ms later, lies past its end if it lasts under five seconds, so it
				// finishes and its end listener runs. Idling the looper then runs whatever that
				// listener posted.
				a.initialize(0, 0, root.getWidth(), root.getHeight());
				long now = AnimationUtils.currentAnimationTimeMillis();
				a.getTransformation(now, new Transformation());
				a.getTransformation(now + 5000, new Transformation());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The cart bar's visible texts as a list string, such as "[1, Total ¥12.00, ¥8.00 more to
	 * order]": the count, the total, then a hint. It reads "[]" when the bar shows nothing.
	 */
	private static String bar(Activity menu) {
		return visibleTexts(menu.findViewById(R.id.menu_cart_Layout)).toString();
	}

	/**
	 * Fails unless the newest alert dialog is showing with exactly this message, then returns it
	 * for answer.
	 */
	private static AlertDialog dialog(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	/**
	 * Clicks the dialog button for a DialogInterface.BUTTON_* constant and idles the main looper,
	 * so the click's posted work has run before the next check.
	 */
	private static void answer(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks Xiaolongbao's "12 pieces" on the flavour screen the menu starts, and confirms. */
	static RestaurantMenuFlavorActivity flavour(RestaurantMenuActivityNew menu) {
		// On this menu, "+" on Xiaolongbao starts the flavour screen instead of adding the dish.
		// The started intent must name RestaurantMenuFlavorActivity, and the screen is built from
		// it.
		tap(menu, "Xiaolongbao", true);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(RestaurantMenuFlavorActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RestaurantMenuFlavorActivity.class, intent).setup().get();
	}

	static void choose(Activity flavour, String option) {
		// Only rows already laid out are searched. The click goes to the row's item_container, and
		// an option that is not found fails the test.
		ListView options = (ListView) flavour.findViewById(R.id.expandableListView);
		for (int i = 0; i < options.getChildCount(); i++) {
			if (visibleTexts(options.getChildAt(i)).contains(option)) {
				options.getChildAt(i).findViewById(R.id.item_container).performClick();
				return;
			}
		}
		throw new AssertionError("no option " + option);
	}

	/** Opens the basket screen from the menu's cart bar. */
	static BasketActivity openBasket(RestaurantMenuActivityNew menu) {
		// Clicking the bar starts the basket, which is built from that plain intent. The
		// for-result record stays queued for tests that later hand a result back.
		menu.findViewById(R.id.menu_cart_Layout).performClick();
		return Robolectric.buildActivity(BasketActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	@Test
	public void plainDishGoesInAndOutWithTheCartBarHints() {
		// The hints trace to a ¥12 bun. One bun makes ¥12, which is ¥8 short of a ¥20 minimum. Two
		// make ¥24, past the minimum and ¥36 short of ¥60 free delivery. Minus takes it back to
		// one.
		RestaurantMenuActivityNew menu = openMenu("Dumpling House");
		tap(menu, "Pan-fried buns", true);
		assertEquals("[1, Total ¥12.00, ¥8.00 more to order]", bar(menu));
		tap(menu, "Pan-fried buns", true);
		assertEquals("[2, Total ¥24.00, ¥36.00 more for free delivery]", bar(menu));
		assertTrue(visibleTexts(row(menu, "Pan-fried buns")).contains("2"));
		tap(menu, "Pan-fried buns", false);
		assertEquals("[1, Total ¥12.00, ¥8.00 more to order]", bar(menu));
	}

	@Test
	public void closedRestaurantAsksBeforeTheFirstDish() {
		// This restaurant asks before its first dish. Declining adds nothing and the bar stays
		// empty. Accepting adds Mapo tofu at ¥22, which is ¥8 below this restaurant's ¥30 minimum.
		// tap's own land ran while the dialog was still open, so land runs again after the answer.
		RestaurantMenuActivityNew menu = openMenu("Sichuan Kitchen");
		tap(menu, "Mapo tofu", true);
		answer(dialog("The restaurant is closed now"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[]", bar(menu));
		tap(menu, "Mapo tofu", true);
		answer(dialog("The restaurant is closed now"), DialogInterface.BUTTON_POSITIVE);
		land(menu);
		assertEquals("[1, Total ¥22.00, ¥8.00 more to order]", bar(menu));
	}

	@Test
	public void dishWithOptionsGoesInThroughTheFlavourScreen() {
		// Confirm stays disabled until the mandatory option is picked. Twelve pieces total ¥33,
		// which is ¥27 short of ¥60. flavour consumed the plain started intent, so
		// getNextStartedActivityForResult still yields the for-result record, and OK is handed
		// back before the bar is read.
		RestaurantMenuActivityNew menu = openMenu("Dumpling House");
		RestaurantMenuFlavorActivity flavour = flavour(menu);
		Button confirm = (Button) flavour.findViewById(R.id.basket_btn);
		assertFalse(confirm.isEnabled());
		choose(flavour, "12 pieces");
		assertTrue(visibleTexts(flavour.getWindow().getDecorView()).contains("Total ¥33.00"));
		confirm.performClick();
		assertTrue(flavour.isFinishing());
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("[1, Total ¥33.00, ¥27.00 more for free delivery]", bar(menu));
	}

	@Test
	public void mandatoryOptionCannotBeLeftOut() {
		RestaurantMenuActivityNew menu = openMenu("Dumpling House");
		RestaurantMenuFlavorActivity flavour = flavour(menu);
		Button confirm = (Button) flavour.findViewById(R.id.basket_btn);
		// btnClick is called directly to get past the disabled button, and the flavour screen must
		// not finish. Choosing the same option twice must leave it chosen, so confirm ends up
		// enabled.
		flavour.btnClick(confirm);
		assertFalse(flavour.isFinishing());
		choose(flavour, "6 pieces");
		choose(flavour, "6 pieces");
		assertTrue(confirm.isEnabled());
	}

	@Test
	public void basketScreenEditsQuantitiesAndSavesOnBack() {
		RestaurantMenuActivityNew menu = openMenu("Dumpling House");
		tap(menu, "Pan-fried buns", true);
		tap(menu, "Soy milk", true);
		// The figures below fit a ¥12 bun, a ¥5 soy milk and a ¥5 delivery fee. One of each gives
		// 12+5+5=22. A second bun gives 24+5+5=34. Eight soy milks give 24+40=64, and the fee
		// drops at ¥60. Deleting the bun row leaves 40+5=45.
		BasketActivity basket = openBasket(menu);
		View root = basket.getWindow().getDecorView();
		assertTrue(visibleTexts(root).toString(), visibleTexts(root).contains("Subtotal ¥22"));
		ViewGroup rows = (ViewGroup) basket.findViewById(R.id.container);
		// Child 0 holds the buns and child 1 Soy milk, as the totals show.
		rows.getChildAt(0).findViewById(R.id.item_btn_plus).performClick();
		assertTrue(visibleTexts(root).toString(), visibleTexts(root).contains("Subtotal ¥34"));
		((EditText) rows.getChildAt(1).findViewById(R.id.item_count)).setText("8");
		// Typing into the count field alone must recalculate the subtotal, with no button pressed.
		assertTrue(visibleTexts(root).contains("Subtotal ¥64"));
		assertFalse(visibleTexts(root).contains("Delivery fee ¥5"));
		rows.getChildAt(0).performLongClick();
		answer(dialog("Delete this item?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(visibleTexts(root).contains("Subtotal ¥45"));
		// Back must set RESULT_OK. Once the menu receives it, the bar shows the eight soy milks at
		// ¥40, which is ¥20 below free delivery.
		basket.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(basket).getResultCode());
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("[8, Total ¥40.00, ¥20.00 more for free delivery]", bar(menu));
	}

	@Test
	public void basketScreenBlocksSmallOrdersAndAsksBeforeClearing() {
		RestaurantMenuActivityNew menu = openMenu("Dumpling House");
		tap(menu, "Pan-fried buns", true);
		// One ¥12 bun is ¥8 below the minimum, so checkout is disabled and shows the shortfall as
		// its text. The ¥17 subtotal fits the bun plus the ¥5 fee.
		BasketActivity basket = openBasket(menu);
		Button checkout = (Button) basket.findViewById(R.id.basket_btn);
		assertFalse(checkout.isEnabled());
		assertEquals("¥8 more to order", checkout.getText().toString());
		assertTrue(visibleTexts(basket.getWindow().getDecorView()).contains("Subtotal ¥17"));
		// Menu item id 1 is the clear-cart action. Declining keeps the basket open. Accepting
		// finishes it, and the menu bar then empties.
		basket.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(1));
		answer(dialog("Remove everything from the cart?"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(basket.isFinishing());
		basket.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(1));
		answer(dialog("Remove everything from the cart?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(basket.isFinishing());
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("[]", bar(menu));
	}

	@Test
	public void basketOutlivesARestart() {
		// The flavour confirm gets no result back here, yet the freshly launched menu shows both
		// dishes (12 + 33 = 45), so the basket is read from storage. The database then holds a
		// single CART_MANAGER_TABLE row for the two dishes.
		RestaurantMenuActivityNew menu = openMenu("Dumpling House");
		tap(menu, "Pan-fried buns", true);
		RestaurantMenuFlavorActivity flavour = flavour(menu);
		choose(flavour, "12 pieces");
		flavour.findViewById(R.id.basket_btn).performClick();
		menu = openMenu("Dumpling House");
		assertEquals("[2, Total ¥45.00, ¥15.00 more for free delivery]", bar(menu));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Yogiyo").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "CART_MANAGER_TABLE"));
		db.close();
	}

	@Test
	public void basketOutlivesARestartAfterTheAppUpgradedFromSchemaVersion9() {
		// Lays down the schema-version-9 tables with no rows, so the app finds an existing
		// database to upgrade rather than none to create.
		java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("Yogiyo");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null); // the empty database an older version left
		for (String table : new String[] {
				"CART_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(255), price INTEGER(100), restaurant_id VARCHAR(255), "
						+ "requestParam TEXT, count VARCHAR(100) DEFAULT 1, store_name VARCHAR(255), store_orders VARCHAR(255), "
						+ "store_payment VARCHAR(255), store_minimum VARCHAR(255), store_address VARCHAR(255), store_image VARCHAR(255), "
						+ "delivery_fee INTEGER(10) DEFAULT 0, free_delivery_threshold INTEGER(10) DEFAULT 0, category VARCHAR(255))",
				"FAVORITE_ORDER_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(255), price INTEGER(100), "
						+ "restaurant_id VARCHAR(255), requestParam TEXT, count VARCHAR(100) DEFAULT 1, store_name VARCHAR(255), "
						+ "store_orders VARCHAR(255), store_payment VARCHAR(255), store_minimum VARCHAR(255), store_address VARCHAR(255), "
						+ "store_image VARCHAR(255), order_number VARCHAR(255), delivery_fee INTEGER(10) DEFAULT 0, "
						+ "free_delivery_threshold INTEGER(10) DEFAULT 0)",
				"FAVORITE_STORE_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR(255), name VARCHAR(255), orders VARCHAR(255), "
						+ "payment VARCHAR(255), minimum VARCHAR(255), address VARCHAR(255), store_image VARCHAR(255), "
						+ "order_count INTEGER(10) DEFAULT 1, delivery_fee INTEGER(10) DEFAULT 0, free_delivery_threshold INTEGER(10) DEFAULT 0)",
				"ADDRESS_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, add1 VARCHAR(255), add2 VARCHAR(255))",
				"EVENT_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, event_id VARCHAR(255))",
				"LOCATION_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, locationid VARCHAR(255) not null, label TEXT not null, city VARCHAR(5))",
				"APP_UPGRADE_ALERT_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, app_ver VARCHAR(255))",
				"HISTORY_ORDER_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, order_id VARCHAR(255), order_number VARCHAR(255), "
						+ "basket BLOB, coupon BLOB, address VARCHAR(255), phone VARCHAR(255), email VARCHAR(255), msg VARCHAR(255), "
						+ "order_time VARCHAR(255), preorder_time VARCHAR(255), city VARCHAR(5))",
				"ADDRESS_INFO_TABLE(no INTEGER PRIMARY KEY AUTOINCREMENT, default_address INTEGER(10), username VARCHAR(255), "
						+ "phone VARCHAR(255), address VARCHAR(255))" }) {
			db.execSQL("create table " + table);
		}
		// Recording version 9 means the app's next open starts from that version.
		db.setVersion(9);
		db.close();
		// Both openMenu calls start the launcher afresh, so the second menu's bar can only show
		// the bun if it was saved in the upgraded database.
		tap(openMenu("Dumpling House"), "Pan-fried buns", true);
		assertEquals("[1, Total ¥12.00, ¥8.00 more to order]", bar(openMenu("Dumpling House")));
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// After the app has opened the database, the stored version must be 12, and the select
		// below throws if backupphone was not added to ADDRESS_INFO_TABLE.
		assertEquals(12, db.getVersion());
		db.rawQuery("select backupphone from ADDRESS_INFO_TABLE", null).close(); // the column addresses are saved with
		db.close();
	}
}
