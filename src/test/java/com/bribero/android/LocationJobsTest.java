/*
 * Checks how the home screen finds its delivery location and how the two address screens change
 * it, in Robolectric against the stub server. Each test launches the home activity in a new
 * process, sets a GPS fix with setLocation, and waits for the title, the area dialog or the
 * restaurant list to follow. Address screens are opened from the Intent the home title sends.
 * Their results are handed back by returnTo, so the home screen reloads as after a real return.
 * Tests under zh use AddressActivity; the rest use EnglishAddressActivity.
 */
package com.bribero.android;

import static com.bribero.android.AppTestSupport.locationDialogList;
import static com.bribero.android.AppTestSupport.setLocation;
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
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.bribero.android.home.AddressActivity;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.home.EnglishAddressActivity;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.DHCLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The delivery location jobs: first start's checks, address search (Chinese UI), English address entry. */
@RunWith(AppTestRunner.class)
public class LocationJobsTest {

	// ---------------------------------------------------------------- first start: checks

	@Test
	public void offlineStartShowsRetryWhichLocatesOnceOnline() {
		// The live NetworkInfo is saved before it is cleared, so the retry runs with the same
		// online state restored.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		DHCHomeActivity home = launch();
		View error = home.findViewById(R.id.network_timeout_layout);
		assertTrue(error.isShown());
		assertTrue(visibleTexts(error).contains(home.getString(R.string.retry)));

		shadowOf(cm).setActiveNetworkInfo(online);
		home.findViewById(R.id.network_timeout).performClick();
		// The fix is set only after the title reads the locating text, so it arrives while the
		// screen is locating.
		waitFor(() -> home.getString(R.string.locationing).equals(title(home)));
		setLocation(AppTestSupport.LAT, AppTestSupport.LNG);
		waitFor(() -> locationDialogList() != null && "People's Square, Renmin Avenue, Huangpu".equals(title(home)));
		assertFalse(error.isShown());
	}

	@Test
	public void noFixToastsAndOpensTheAddressScreen() {
		DHCHomeActivity home = launch();
		// Advances the main looper clock by 16 seconds with no fix set, so any delayed task due in
		// that span runs. The app must then show a toast and start the English address screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(home.getString(R.string.no_gps_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(EnglishAddressActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pointOutsideEveryAreaShowsNoRestaurantUnderTheGeocodedAddress() {
		DHCHomeActivity first = launch();
		// A point in no delivery area, so the first launch ends on the no-restaurant view.
		setLocation(39.9139, 116.4103);
		waitFor(() -> first.findViewById(R.id.home_no_restaurant).isShown());
		// a later cold start (a guest token is stored now): the title is the point's reverse-geocoded address
		DHCHomeActivity home = launch();
		setLocation(39.9139, 116.4103);
		View none = home.findViewById(R.id.home_no_restaurant);
		waitFor(() -> none.isShown() && "Wangfujing, Wangfujing Street, Dongcheng".equals(title(home)));
	}

	@Test
	public void lastKnownFixWithNoScreenWaitingIsKeptForTheNextAsk() {
		// With no screen started, the fix set next must still be returned by both locator calls.
		AppTestSupport.newProcess();
		setLocation(AppTestSupport.LAT, AppTestSupport.LNG);
		DHCLocationManager locator = DHCLocationManager.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(locator.getLastKnownLocation());
		assertTrue(locator.getLocationData(new Handler(Looper.getMainLooper())));
	}

	// ---------------------------------------------------------------- Chinese UI: AddressActivity

	@Test
	@Config(qualifiers = "zh")
	public void keywordSearchPicksAreaReloadsHomeAndJoinsRecent() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		AddressActivity screen = openAddressScreen(home, AddressActivity.class);
		search(screen, "南京"); // typed on before this text's places come back
		search(screen, "南京东路");
		// Waits until no thread of the PoiSearch classes is still alive, then idles the main
		// looper so their posted results are applied before the list is read.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("com.amap.api.services.poisearch.PoiSearch")));
		shadowOf(Looper.getMainLooper()).idle();
		ListView results = (ListView) screen.findViewById(R.id.search_listview);
		waitFor(() -> results.isShown() && results.getAdapter().getCount() > 0);
		assertEquals(1, results.getAdapter().getCount()); // the places of the last text only
		assertTrue(visibleTexts(results).contains("南京东路"));
		// Picking a result opens the area dialog, and its first area is picked before the result
		// is handed back to the home screen.
		shadowOf(results).performItemClick(0);
		waitFor(() -> locationDialogList() != null);
		shadowOf(locationDialogList()).performItemClick(0);
		returnTo(home, screen);
		waitFor(() -> listShows(home, "小笼包馆"));
		assertEquals("人民广场", title(home));

		AddressActivity again = openAddressScreen(home, AddressActivity.class);
		View recent = again.findViewById(R.id.history_address);
		assertTrue(recent.isShown());
		assertTrue(visibleTexts(recent).contains("人民广场"));
		ListView rows = (ListView) again.findViewById(R.id.history_address_list);
		// Deleting the only recent row hides the recent section and also empties the stored
		// locations.
		rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		assertFalse(recent.isShown());
		assertTrue(DBHelper.getInstance().getLOCATIONS().isEmpty());
	}

	@Test
	@Config(qualifiers = "zh")
	public void gpsRowOffersAreasAndRecentListClearsAfterConfirming() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		AddressActivity screen = openAddressScreen(home, AddressActivity.class);
		screen.findViewById(R.id.auto_location_layout).performClick();
		// The fix is set after tapping the GPS row, so it answers that row's request.
		setLocation(31.2235, 121.4456);
		waitFor(() -> locationDialogList() != null);
		shadowOf(locationDialogList()).performItemClick(0);
		returnTo(home, screen);
		waitFor(() -> "静安寺".equals(title(home)) && listShows(home, "街角披萨"));

		AddressActivity again = openAddressScreen(home, AddressActivity.class);
		again.findViewById(R.id.clear_history_address).performClick();
		// Clearing asks for confirmation first, and only the positive button empties the table.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.confirm_clear_history_address),
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(again.findViewById(R.id.history_address).isShown());
		assertTrue(DBHelper.getInstance().getLOCATIONS().isEmpty());
	}

	@Test
	@Config(qualifiers = "zh")
	public void placeOutsideTheAreasOrNoResultsSaySo() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		AddressActivity screen = openAddressScreen(home, AddressActivity.class);
		screen.findViewById(R.id.auto_location_layout).performClick();
		// A fix in no area only shows the out_of_area toast and leaves the screen open.
		setLocation(39.9139, 116.4103);
		waitFor(() -> screen.getString(R.string.out_of_area).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());

		search(screen, "王府井"); // a place, but in another city than the current one
		View invalid = screen.findViewById(R.id.home_invalid_address);
		waitFor(invalid::isShown);
		assertFalse(screen.findViewById(R.id.search_listview).isShown());
	}

	// ---------------------------------------------------------------- English UI: EnglishAddressActivity

	@Test
	public void streetSearchCreatesTheLocationAndJoinsRecent() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		EnglishAddressActivity screen = openAddressScreen(home, EnglishAddressActivity.class);
		// The new-address mode is chosen before the street field and search button are used.
		screen.findViewById(R.id.address_new_btn).performClick();
		((EditText) screen.findViewById(R.id.search_street)).setText("Nanjing");
		screen.findViewById(R.id.search_btn).performClick();
		ListView list = (ListView) screen.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertTrue(visibleTexts(list).contains("Nanjing Road East"));
		shadowOf(list).performItemClick(0);
		waitFor(screen::isFinishing);
		returnTo(home, screen);
		waitFor(() -> "Nanjing Road East".equals(title(home)) && listShows(home, "Dumpling House"));

		EnglishAddressActivity again = openAddressScreen(home, EnglishAddressActivity.class);
		again.findViewById(R.id.address_recent_btn).performClick();
		waitFor(() -> visibleTexts(again.findViewById(R.id.listview)).contains("Nanjing Road East"));
	}

	@Test
	public void streetSearchWantsAStreetAndSaysWhenNothingIsFound() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		EnglishAddressActivity screen = openAddressScreen(home, EnglishAddressActivity.class);
		screen.findViewById(R.id.address_new_btn).performClick();
		// An empty street field shows the address_missing toast without searching. An unknown
		// street instead shows a dialog naming it.
		screen.findViewById(R.id.search_btn).performClick();
		assertEquals(screen.getString(R.string.address_missing), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.search_street)).setText("Nowhere Lane");
		screen.findViewById(R.id.search_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(screen.getString(R.string.address_notfound_nochoice, "Nowhere Lane"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void gpsFixOnTheEnglishScreenOffersTheAreasOfThePoint() {
		DHCHomeActivity home = AppTestSupport.launchAtFirstArea();
		EnglishAddressActivity screen = openAddressScreen(home, EnglishAddressActivity.class);
		screen.findViewById(R.id.auto_location_layout).performClick();
		// On the English screen the fix finishes the screen at once. The area dialog appears on
		// the home screen only after returnTo hands the result over.
		setLocation(31.2397, 121.4998);
		waitFor(screen::isFinishing);
		returnTo(home, screen);
		waitFor(() -> locationDialogList() != null);
		assertTrue(visibleTexts(locationDialogList()).contains("Lujiazui"));
		shadowOf(locationDialogList()).performItemClick(0);
		waitFor(() -> "Lujiazui".equals(title(home)) && listShows(home, "Seafood Palace"));
	}

	// ---------------------------------------------------------------- helpers

	private static DHCHomeActivity launch() {
		AppTestSupport.newProcess();
		return Robolectric.buildActivity(DHCHomeActivity.class).setup().get();
	}

	/** Taps the home title and starts the address screen from the Intent the app sent. */
	private static <T extends Activity> T openAddressScreen(DHCHomeActivity home, Class<T> cls) {
		// The title is the action bar's custom view. Tapping it must start the expected screen
		// class, which is then built from that very Intent.
		home.getActionBar().getCustomView().performClick();
		Intent sent = shadowOf(home).getNextStartedActivity();
		assertEquals(cls.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, sent).setup().get();
	}

	/** Hands the screen's result back to the home activity, as the request it was started for. */
	private static void returnTo(DHCHomeActivity home, Activity screen) {
		assertTrue(screen.isFinishing());
		// An Intent naming the screen's class, which the shadow matches to the request the home
		// activity started, so onActivityResult receives the screen's code and data.
		Intent request = new Intent(home, screen.getClass());
		shadowOf(home).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void search(Activity screen, String keyword) {
		SearchView sv = find(screen.getWindow().getDecorView(), SearchView.class);
		// Sets the text without submitting, so any results come from the text change alone.
		sv.setQuery(keyword, false);
	}

	private static <V extends View> V find(View v, Class<V> cls) {
		// Searches depth-first, parent before children, and returns the first match or null.
		// search() then fails with a NullPointerException when the screen has no SearchView.
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String title(DHCHomeActivity home) {
		View v = home.getActionBar().getCustomView();
		// Gives the first visible text of the custom title, or an empty string when there is no
		// custom view or no text, so waits can compare without a null check.
		List<String> texts = v == null ? null : visibleTexts(v);
		return texts == null || texts.isEmpty() ? "" : texts.get(0);
	}

	private static boolean listShows(DHCHomeActivity home, String text) {
		ListView list = (ListView) home.findViewById(R.id.listview);
		// The loop stops at once while the list is hidden or has no adapter, so a list that is
		// still loading reads as false. Only Restaurant rows with an exactly equal name count.
		for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Restaurant && text.equals(((Restaurant) item).getName())) {
				return true;
			}
		}
		return false;
	}
}
