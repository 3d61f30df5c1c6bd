/*
 * Helpers shared by all the tests: resetting process-wide singletons, feeding a device location,
 * simulating pushes, polling the main looper until a condition holds, and reading the home
 * screen's area dialog and visible texts. launchAtFirstArea chains newProcess, setLocation and the
 * area-dialog pick in the order the home screen needs.
 */
package com.bribero.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests and the start command: the server stand-in, the device location, waiting. */
public final class AppTestSupport {

	/** The server stand-in, started by the runner. */
	public static final StubServer SERVER = AppTestRunner.SERVER;

	/** A point in the seeded service areas. */
	public static final double LAT = 31.2317, LNG = 121.4760;

	private AppTestSupport() {
	}

	/** A new process: drops the singletons a previous test left behind. */
	public static void newProcess() {
		// Each pair names a class and one of its static fields. Every field listed must exist; a
		// renamed one fails the test at once instead of silently leaking state.
		for (String[] f : new String[][] { { "com.bribero.android.util.DHCLocationManager", "INSTANCE" },
				{ "com.bribero.android.util.DBHelper", "INSTANCE" },
				{ "com.bribero.android.basket.BasketManager", "INSTANCE" },
				{ "com.amap.api.location.LocationManagerProxy", "sInstance" },
				{ "com.bribero.android.DHChinaApp", "mCurrentCity" },
				{ "com.bribero.android.DHChinaApp", "serviceInfo" } }) {
			try {
				Field field = Class.forName(f[0]).getDeclaredField(f[1]);
				field.setAccessible(true);
				// The null target makes set() act on the static field.
				field.set(null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Sets the device's location, as a fix of the network provider (coordinates only). */
	public static void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		android.location.Location loc = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
	}

	/** Plays the push service: delivers one extra under the action to the app's push receiver. */
	public static void push(String action, String name, String value) {
		Context app = RuntimeEnvironment.getApplication();
		// setPackage limits delivery to this app's own receivers.
		app.sendBroadcast(new Intent("com.deliveryherochina.android." + action).setPackage(app.getPackageName())
				.putExtra(name, value));
		// Idles the main looper so the receiver has run before push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and lets worker threads answer until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 20000 ms from now.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper is idled before each check, so messages posted by workers are handled
			// first. A condition that is already true returns without any sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// Sleeps 20 ms so worker threads can progress, giving at most about 1000 polls
				// before the deadline.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Launches the launcher at the device location, picks the first service area and waits for its list. */
	public static DHCHomeActivity launchAtFirstArea() {
		newProcess();
		DHCHomeActivity home = Robolectric.buildActivity(DHCHomeActivity.class).setup().get();
		setLocation(LAT, LNG);
		waitFor(() -> locationDialogList() != null);
		ListView areas = locationDialogList();
		shadowOf(areas).performItemClick(0);
		final ListView list = (ListView) home.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.isShown());
		return home;
	}

	/** The list of service areas in the dialog the home tab shows, or null. */
	public static ListView locationDialogList() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null unless the latest dialog is a showing AlertDialog whose listview already
		// has an adapter, so waitFor keeps polling until the areas have loaded.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			View v = dialog.findViewById(R.id.listview);
			if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
				return (ListView) v;
			}
		}
		return null;
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// isShown() is false when the view or any ancestor is hidden, so a hidden subtree is
		// pruned as a whole.
		if (!v.isShown()) {
			return;
		}
		// Empty texts are skipped. Each view is visited before its children, so a parent's text
		// comes before its children's texts.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}
}
