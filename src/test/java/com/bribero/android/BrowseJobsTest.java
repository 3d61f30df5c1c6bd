/*
 * Exercises the launcher list, search, both restaurant menus, and the info, review and hot-dish
 * screens against the test server, checking what each screen shows after a tap. Taps go through
 * Robolectric shadows, and each next screen is built from the intent the previous one recorded.
 * AppTestSupport.waitFor is used wherever a server answer must arrive first. Tests that log in or
 * favourite a restaurant change state on the shared AppTestSupport.SERVER and undo it in finally
 * blocks, because other tests expect the default order in AREA_101.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.bribero.android.home.CommentActivity;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.home.HotFoodFragment;
import com.bribero.android.home.RestaurantInfoActivity;
import com.bribero.android.home.RestaurantMenuActivity;
import com.bribero.android.home.RestaurantMenuActivityNew;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenuCategory;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.proto.RestaurantInfoProtos;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;

import com.bribero.android.network.data.RestaurantsCommentsItem;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(AppTestRunner.class)
public class BrowseJobsTest {

	/**
	 * The first area's restaurants in the order the list shows them by default. Tests compare
	 * names against this list exactly, order included.
	 */
	private static final List<String> AREA_101 = Arrays.asList("Dumpling House", "Seafood Palace", "Sichuan Kitchen");

	@Test
	public void browseGroupsTheListAndFiltersItByCuisineAndPromotion() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		// open first, the closed one (status 0) last, whatever the server's order
		assertEquals(AREA_101, names(home));
		// Each pick taps a tab and an entry in its popup. The cuisine is reset to all before a
		// promotion is picked, so the two filters don't combine here; the next test combines them
		// on purpose.
		pick(home, R.id.tab_hot_dish, "Seafood");
		AppTestSupport.waitFor(() -> names(home).equals(Arrays.asList("Seafood Palace")));
		pick(home, R.id.tab_hot_dish, home.getString(R.string.all_cuisine));
		pick(home, R.id.tab_activity, "Free delivery");
		AppTestSupport.waitFor(() -> names(home).equals(Arrays.asList("Dumpling House")));
		pick(home, R.id.tab_activity, home.getString(R.string.all_restaurant));
		// Entry 4 of the order array is picked to check that the tab then shows that entry's label
		// and the list still holds all three restaurants.
		pick(home, R.id.tab_order, home.getResources().getStringArray(R.array.order)[4]);
		AppTestSupport.waitFor(() -> names(home).equals(AREA_101));
		assertEquals(home.getResources().getStringArray(R.array.order)[4],
				((TextView) home.findViewById(R.id.home_tab_order)).getText().toString());
	}

	@Test
	public void filtersThatLeaveNoRestaurantShowNoSuitableRestaurant() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		// Seafood and free delivery together match none of the three, so the list hides and
		// no_suitable_restaurant shows. Clearing the promotion brings back Seafood Palace alone.
		pick(home, R.id.tab_hot_dish, "Seafood");
		pick(home, R.id.tab_activity, "Free delivery");
		View none = home.findViewById(R.id.no_suitable_restaurant);
		AppTestSupport.waitFor(() -> none.isShown());
		pick(home, R.id.tab_activity, home.getString(R.string.all_restaurant));
		AppTestSupport.waitFor(() -> !none.isShown() && names(home).equals(Arrays.asList("Seafood Palace")));
	}

	@Test
	public void searchFiltersTheLoadedListAndOpensTheMenu() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		// mSearchMenuItem is read by reflection because the item itself is needed to expand its
		// action view.
		MenuItem search = (MenuItem) field(home, "mSearchMenuItem");
		assertTrue(search.isVisible());
		search.expandActionView();
		SearchView view = (SearchView) search.getActionView();
		// setQuery with submit false filters as if typed. A query matching no loaded name shows
		// search_result_empty. "Dumpling" narrows the results to Dumpling House, whose click
		// starts the newer menu carrying restaurant id "1".
		view.setQuery("zzz", false);
		View empty = home.findViewById(R.id.search_result_empty);
		AppTestSupport.waitFor(() -> empty.isShown());
		view.setQuery("Dumpling", false);
		ListView results = (ListView) home.findViewById(R.id.search_listview);
		AppTestSupport.waitFor(() -> results.isShown() && !empty.isShown());
		assertEquals(Arrays.asList("Dumpling House"), names(results));
		shadowOf(results).performItemClick(0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(RestaurantMenuActivityNew.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", ((Restaurant) intent.getSerializableExtra("EXTRA_RESTAURANT")).getId());
	}

	@Test
	public void menuShowsSectionsSideIndexDishDetailAndCart() {
		RestaurantMenuActivityNew menu = openMenu(AppTestSupport.launchAtFirstArea(), "Dumpling House");
		List<String> texts = AppTestSupport.visibleTexts(menu.findViewById(R.id.menu_lvmenu));
		assertTrue(texts.toString(), texts.contains("Xiaolongbao"));
		ListView side = (ListView) menu.findViewById(R.id.side_menu_lv);
		assertTrue(AppTestSupport.visibleTexts(side).containsAll(Arrays.asList("Dim sum", "Soups", "Drinks")));
		// Clicking the last side-index entry must move the dish list to the first dish of that
		// section, Soy milk. A negative selected position counts as row 0.
		shadowOf(side).performItemClick(side.getCount() - 1);
		ListView dishes = (ListView) menu.findViewById(R.id.menu_lvmenu);
		assertEquals("Soy milk", ((com.bribero.android.network.data.RestaurantMenuItem) dishes.getAdapter()
				.getItem(dishes.getSelectedItemPosition() < 0 ? 0 : dishes.getSelectedItemPosition())).getName());
		View row = dishes.getChildAt(0);
		// Tapping menu_item2_new on the first shown row opens a dish detail dialog, whose
		// title_img must match the row's title2.
		row.findViewById(R.id.menu_item2_new).performClick();
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(detail.isShowing());
		assertEquals(((TextView) row.findViewById(R.id.title2)).getText().toString(),
				((TextView) detail.findViewById(R.id.title_img)).getText().toString());
		assertTrue(menu.findViewById(R.id.menu_cart_Layout).isShown());
	}

	@Test
	public void aMenuThatFailsToLoadOffersRetry() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		shadowOf(list(home)).performItemClick(0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		Restaurant gone = (Restaurant) intent.getSerializableExtra("EXTRA_RESTAURANT");
		// The first restaurant's intent is rewritten: its id is set to "999" by reflection and put
		// back, so the menu requests a restaurant the server answers with "Restaurant not found".
		Field id = Restaurant.class.getDeclaredField("id");
		id.setAccessible(true);
		id.set(gone, "999");
		intent.putExtra("EXTRA_RESTAURANT", gone);
		RestaurantMenuActivityNew menu = Robolectric.buildActivity(RestaurantMenuActivityNew.class, intent).setup().get();
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restaurant not found", shadowOf(error).getMessage().toString());
		// The error's positive button leads to a second dialog. The wait is for a latest dialog
		// other than the error, and that dialog's negative button must make the menu finish.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.waitFor(menu::isFinishing);
	}

	@Test
	public void restaurantInfoShowsTheRestaurantFromTheMenu() {
		RestaurantInfoActivity info = openInfo(openMenu(AppTestSupport.launchAtFirstArea(), "Dumpling House"));
		List<String> texts = AppTestSupport.visibleTexts(info.findViewById(R.id.restaurant_info));
		// The info texts must include the name, cuisine and hours, plus "30" joined to the
		// localized minutes word.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Dumpling House", "Chinese", "00:00-24:00")));
		assertTrue(texts.toString(), texts.contains("30" + info.getString(R.string.minutes)));
	}

	@Test
	public void favouritingAsksForLoginThenSavesAndPutsTheRestaurantFirst() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		RestaurantInfoActivity info = openInfo(openMenu(home, "Seafood Palace"));
		// Starring before login must show the login prompt. After login, starring saves favourite
		// "3" on the server and moves Seafood Palace to the top of the home list, and a third star
		// clears it. The finally block clears it again if a failure left it set.
		shadowOf(info).clickMenuItem(R.id.action_star);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.login_prompt), shadowOf(login).getMessage().toString());
		DHChinaApp.getInstance().request.accountLogin("13800000000", "123456");
		String user = AppTestSupport.SERVER.user("13800000000").id;
		try {
			shadowOf(info).clickMenuItem(R.id.action_star);
			AppTestSupport.waitFor(() -> AppTestSupport.SERVER.isFavorite(user, "3"));
			AppTestSupport.waitFor(() -> names(home).equals(
					Arrays.asList("Seafood Palace", "Dumpling House", "Sichuan Kitchen")));
			shadowOf(info).clickMenuItem(R.id.action_star);
			AppTestSupport.waitFor(() -> !AppTestSupport.SERVER.isFavorite(user, "3"));
		} finally {
			if (AppTestSupport.SERVER.isFavorite(user, "3")) {
				DHChinaApp.getInstance().request.setFavorite("3", "0");
			}
		}
	}

	@Test
	public void reviewsShowInTwoTabsFromTheServer() {
		AppTestSupport.newProcess();
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("restaurant_id", "1")).setup().get();
		// Page 0 lists only reviews that have text, so Amy appears and Bob doesn't, while page 1
		// lists all of them. Containment is checked rather than equality, because other tests may
		// add reviews.
		ListView withText = (ListView) fragmentView(comments, 0).findViewById(R.id.listview);
		AppTestSupport.waitFor(() -> nicknames(withText).contains("Amy"));
		assertFalse(nicknames(withText).contains("Bob"));
		ListView all = (ListView) fragmentView(comments, 1).findViewById(R.id.listview);
		AppTestSupport.waitFor(() -> nicknames(all).containsAll(Arrays.asList("Amy", "Bob")));
	}

	/** The reviewers listed, other tests' reviews of the same restaurant included. */
	private static List<String> nicknames(ListView list) {
		List<String> names = new ArrayList<String>();
		// The adapter is checked on every pass, so a list without one yields an empty list. Items
		// that aren't RestaurantsCommentsItem are skipped.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof RestaurantsCommentsItem) {
				names.add(((RestaurantsCommentsItem) item).getNickname());
			}
		}
		return names;
	}

	@Test
	public void aRestaurantWithoutReviewsShowsTheEmptyView() {
		AppTestSupport.newProcess();
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("restaurant_id", "2")).setup().get();
		// Restaurant "2" has no reviews, so the all-reviews page must make its emptyView visible
		// once the answer arrives.
		View empty = fragmentView(comments, 1).findViewById(R.id.emptyView);
		AppTestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
	}

	@Test
	public void hotDishesOpenTheOlderMenuWithItsCategoryList() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		HotFoodFragment hot = new HotFoodFragment();
		// The hot-dish fragment is added straight to the launcher's content view. Its first dish
		// must be Xiaolongbao, and clicking it starts the older RestaurantMenuActivity.
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hot).commit();
		AppTestSupport.waitFor(() -> hot.getView() != null);
		ListView dishes = (ListView) hot.getView().findViewById(R.id.listview);
		AppTestSupport.waitFor(() -> dishes.getAdapter().getCount() > 0 && dishes.getChildCount() > 0);
		assertEquals("Xiaolongbao", ((TextView) dishes.getChildAt(0).findViewById(R.id.name)).getText().toString());
		shadowOf(dishes).performItemClick(0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		RestaurantMenuActivity menu = Robolectric.buildActivity(RestaurantMenuActivity.class, intent).setup().get();
		AppTestSupport.waitFor(() -> menu.findViewById(R.id.right_drawer).findViewById(R.id.listview) != null);
		ListView categories = (ListView) menu.findViewById(R.id.right_drawer).findViewById(R.id.listview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			names.add(((RestaurantMenuCategory) categories.getAdapter().getItem(i)).getName());
		}
		// Category names carry their dish counts. Opening the drawer and clicking entry 2, Soups,
		// must turn the pager to page 2.
		assertEquals(Arrays.asList("Popular(3)", "Dim sum(2)", "Soups(1)", "Drinks(1)"), names);
		shadowOf(menu).clickMenuItem(R.id.action_menu);
		shadowOf(categories).performItemClick(2);
		ViewPager pager = (ViewPager) ((ViewGroup) menu.findViewById(R.id.container1)).findViewById(R.id.pager);
		AppTestSupport.waitFor(() -> pager.getCurrentItem() == 2);
	}

	@Test
	public void theOlderMenuTakesNoCancelledTouchOnAPrice() {
		RestaurantMenuActivity menu = openOlderMenu(AppTestSupport.launchAtFirstArea()).get();
		shadowOf(menu).clickMenuItem(R.id.action_menu);
		shadowOf((ListView) menu.findViewById(R.id.right_drawer).findViewById(R.id.listview)).performItemClick(1);
		ViewGroup pager = (ViewGroup) menu.findViewById(R.id.container1).findViewById(R.id.pager);
		AppTestSupport.waitFor(() -> firstDimSumRow(pager) != null);
		View price = firstDimSumRow(pager).findViewById(R.id.item_money1);
		// The price shows in one of two twin views, depending on the row layout. A DOWN followed
		// by a CANCEL must start no activity.
		price = price.isShown() ? price : firstDimSumRow(pager).findViewById(R.id.item_money2);
		long t = android.os.SystemClock.uptimeMillis();
		price.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		price.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, 5, 5, 0)); // the list took the scroll
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void theOlderMenuStillTurnsToACategoryAfterRotation() {
		ActivityController<RestaurantMenuActivity> c = openOlderMenu(AppTestSupport.launchAtFirstArea());
		// After recreate the controller holds a new activity. The wait for the cart bar lets it
		// load again before the drawer is used.
		c.recreate(); // the device turned
		RestaurantMenuActivity menu = c.get();
		AppTestSupport.waitFor(() -> menu.findViewById(R.id.menu_cart_Layout).isShown());
		shadowOf(menu).clickMenuItem(R.id.action_menu);
		shadowOf((ListView) menu.findViewById(R.id.right_drawer).findViewById(R.id.listview)).performItemClick(2);
		ViewPager pager = (ViewPager) menu.findViewById(R.id.container1).findViewById(R.id.pager);
		AppTestSupport.waitFor(() -> pager.getCurrentItem() == 2);
	}

	@Test
	public void bothMenusTellTheInfoScreenThatTheRestaurantIsAFavourite() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		DHChinaApp.getInstance().request.accountLogin("13800000000", "123456");
		try {
			// Dumpling House, id "1", is favourited before either menu opens. A menu may learn
			// this only after loading, so each wait repeats the click until the started info
			// intent carries is_favorite true. Each try consumes the intent it recorded.
			DHChinaApp.getInstance().request.setFavorite("1", "1"); // favourited before
			RestaurantMenuActivityNew menu = openMenu(home, "Dumpling House");
			AppTestSupport.waitFor(() -> {
				shadowOf(menu).clickMenuItem(1);
				Intent info = shadowOf(menu).getNextStartedActivity();
				return info != null && info.getBooleanExtra("is_favorite", false);
			});
			RestaurantMenuActivity older = openOlderMenu(home).get();
			// The older menu opens the info screen from its custom action-bar title.
			View title = older.getActionBar().getCustomView();
			AppTestSupport.waitFor(() -> {
				title.performClick();
				Intent info = shadowOf(older).getNextStartedActivity();
				return info != null && info.getBooleanExtra("is_favorite", false);
			});
		} finally {
			DHChinaApp.getInstance().request.setFavorite("1", "0");
		}
	}

	@Test
	public void pullToRefreshReloadsTheListAndTheTopButtonReturnsToRowZero() throws Exception {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		DHChinaApp.getInstance().request.accountLogin("13800000000", "123456");
		String user = AppTestSupport.SERVER.user("13800000000").id;
		try {
			// The favourite is set without the list knowing, so the order shown stays AREA_101
			// until a refresh.
			DHChinaApp.getInstance().request.setFavorite("3", "1"); // favourited elsewhere: the list shown is stale
			AppTestSupport.waitFor(() -> true);
			assertEquals(AREA_101, names(home));
			SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe_container);
			// startRefresh is private in SwipeRefreshLayout, so it is invoked by reflection.
			// During the reload pull_descrition must show. Afterwards the list must put Seafood
			// Palace first, with both the indicator and the hint gone.
			java.lang.reflect.Method pulled = SwipeRefreshLayout.class.getDeclaredMethod("startRefresh");
			pulled.setAccessible(true);
			pulled.invoke(swipe); // what a pull past the threshold runs
			assertTrue(home.findViewById(R.id.pull_descrition).isShown());
			AppTestSupport.waitFor(() -> names(home).equals(
					Arrays.asList("Seafood Palace", "Dumpling House", "Sichuan Kitchen")));
			assertFalse(swipe.isRefreshing() || home.findViewById(R.id.pull_descrition).isShown());
			ListView rows = list(home);
			// Scrolling to row 2 must bring up btn_top. Clicking it must return the list to row 0
			// and hide the button again.
			rows.setSelection(2);
			View top = home.findViewById(R.id.btn_top);
			AppTestSupport.waitFor(() -> rows.getFirstVisiblePosition() > 0 && top.isShown());
			top.performClick();
			AppTestSupport.waitFor(() -> rows.getFirstVisiblePosition() == 0 && !top.isShown());
			// Holding the server's monitor keeps its reply back while the main looper idles
			// through 30 s, so the list's timeout fires first: network_timeout_layout shows and
			// refreshing stops. Once the lock is released, the late reply still fills the list
			// with three restaurants.
			synchronized (AppTestSupport.SERVER) { // a pull the server answers later than the 30 s the list waits
				pulled.invoke(swipe);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
				assertTrue(home.findViewById(R.id.network_timeout_layout).isShown());
				assertFalse(swipe.isRefreshing() || home.findViewById(R.id.pull_descrition).isShown());
			}
			AppTestSupport.waitFor(() -> names(home).size() == 3);
		} finally {
			if (AppTestSupport.SERVER.isFavorite(user, "3")) {
				DHChinaApp.getInstance().request.setFavorite("3", "0");
			}
		}
	}

	@Test
	public void restaurantAndDishDataKeepPromotionsStarsAndANullDescription() throws Exception {
		// A promotions count of 2 must count as having promotions, and a JSON null description
		// must stay null.
		assertTrue(new Restaurant(new JSONObject("{\"promotions\":2}")).hasPromotions());
		assertNull(new RestaurantMenuItem(new JSONObject("{\"description\":null}")).getDescription());
		Locale before = Locale.getDefault();
		// Under a German default locale, a total star of 4.5 from the proto must still come out as
		// 5. The previous locale is restored in finally so later tests run under it.
		Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
		try {
			assertEquals(5, new Restaurant(RestaurantInfoProtos.Restaurant.newBuilder().setTotalStar(4.5f).build()).getTotalStar());
		} finally {
			Locale.setDefault(before);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static List<String> names(DHCHomeActivity home) {
		// A hidden list counts as empty, so waits on names see nothing while
		// no_suitable_restaurant takes its place.
		return list(home).isShown() ? names(list(home)) : new ArrayList<String>();
	}

	private static List<String> names(ListView l) {
		List<String> names = new ArrayList<String>();
		// Every adapter item is cast to Restaurant, so the list must hold only restaurants.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			names.add(((Restaurant) l.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Taps a tab of the list and the entry with this text in the menu it drops down. */
	private static void pick(DHCHomeActivity home, int tab, String entry) {
		home.findViewById(tab).performClick();
		// The popup is the newest one the application recorded. The cuisine tab fills a grid, the
		// other tabs a list. A row matches when its visible texts contain the entry as a
		// substring, so the first such row wins. The wait afterwards ends once either the list or
		// no_suitable_restaurant shows.
		PopupWindow pop = shadowOf(home.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View content = pop.getContentView();
		AdapterView<?> menu = (AdapterView<?>) (tab == R.id.tab_hot_dish ? content.findViewById(R.id.gridview)
				: content.findViewById(R.id.list));
		AppTestSupport.waitFor(() -> menu.getChildCount() > 0);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (AppTestSupport.visibleTexts(menu.getChildAt(i)).toString().contains(entry)) {
				menu.performItemClick(menu.getChildAt(i), i, 0);
				AppTestSupport.waitFor(() -> list(home).isShown() || home.findViewById(R.id.no_suitable_restaurant).isShown());
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private static RestaurantMenuActivityNew openMenu(DHCHomeActivity home, String name) {
		// indexOf gives -1 for a name that isn't shown. The wait ends once the dish list has an
		// adapter and laid-out rows.
		shadowOf(list(home)).performItemClick(names(home).indexOf(name));
		Intent intent = shadowOf(home).getNextStartedActivity();
		RestaurantMenuActivityNew menu = Robolectric.buildActivity(RestaurantMenuActivityNew.class, intent).setup().get();
		ListView dishes = (ListView) menu.findViewById(R.id.menu_lvmenu);
		AppTestSupport.waitFor(() -> dishes.getAdapter() != null && dishes.getChildCount() > 0);
		return menu;
	}

	/** Opens the older menu the way a hot dish does, and waits for its category list. */
	private static ActivityController<RestaurantMenuActivity> openOlderMenu(DHCHomeActivity home) {
		// The controller is returned rather than the activity, so callers can recreate it. The
		// final wait ends once the right drawer holds its category list.
		HotFoodFragment hot = new HotFoodFragment();
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hot).commit();
		AppTestSupport.waitFor(() -> hot.getView() != null);
		ListView dishes = (ListView) hot.getView().findViewById(R.id.listview);
		AppTestSupport.waitFor(() -> dishes.getAdapter().getCount() > 0 && dishes.getChildCount() > 0);
		shadowOf(dishes).performItemClick(0);
		ActivityController<RestaurantMenuActivity> c = Robolectric.buildActivity(RestaurantMenuActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		AppTestSupport.waitFor(() -> c.get().findViewById(R.id.right_drawer).findViewById(R.id.listview) != null);
		return c;
	}

	/** The shown first row of the Dim sum page, or null. */
	private static View firstDimSumRow(ViewGroup pager) {
		// The pages are the pager's children. Only a shown list whose first item is a
		// non-top-category Xiaolongbao counts, so pages not yet laid out, or headed by a category,
		// are skipped.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.listview);
			if (l != null && l.isShown() && l.getChildCount() > 0 && l.getAdapter().getItem(0) instanceof RestaurantMenuItem
					&& !((RestaurantMenuItem) l.getAdapter().getItem(0)).isTopCategory()
					&& "Xiaolongbao".equals(((RestaurantMenuItem) l.getAdapter().getItem(0)).getName())) {
				return l.getChildAt(0);
			}
		}
		return null;
	}

	private static RestaurantInfoActivity openInfo(RestaurantMenuActivityNew menu) {
		// Menu item id 1 of the newer menu starts the info screen, and its intent must exist
		// before the screen is built.
		shadowOf(menu).clickMenuItem(1);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(RestaurantInfoActivity.class, intent).setup().get();
	}

	private static View fragmentView(CommentActivity comments, int page) {
		// Turning to the page first lets the pager create its fragment. The fragment at index page
		// is then taken, which relies on the manager listing fragments in page order.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) comments.findViewById(R.id.pager);
		pager.setCurrentItem(page);
		AppTestSupport.waitFor(() -> comments.getSupportFragmentManager().getFragments() != null
				&& comments.getSupportFragmentManager().getFragments().size() > page);
		return ((android.support.v4.app.Fragment) comments.getSupportFragmentManager().getFragments().get(page)).getView();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so a field declared in a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
