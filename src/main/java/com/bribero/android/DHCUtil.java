/*
 * Static helpers shared by the screens: money and date formatting, a cart check, the holiday
 * notice and update offer driven by the service info cached in DHChinaApp, push id registration on
 * background threads, menu search and analytics hooks that mostly only log. The update path runs
 * needUpdate, then showUpdateAlertDialog, which compares the version strings held by DHChinaApp
 * through compareVersion and isMajorUpdate. An ignored optional version is recorded through
 * DBHelper and read back on the next check.
 */
package com.bribero.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.data.ServiceInfo;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Logger;
import com.bribero.android.util.RealTimeUtil;
import com.bribero.android.util.Settings;
import com.bribero.android.util.UpgradeUtil;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DHCUtil {

	private static final String TAG = "DHCUtil";

	/**
	 * Static so that repeated isHoliday calls show at most one notice while one is on screen; it
	 * keeps the dialog built with the activity of the last notice.
	 */
	private static Dialog mHolidayDialog;

	/**
	 * The amount with the currency sign and two decimals, e.g. "¥12.50". A null amount counts
	 * as 0.
	 */
	public static CharSequence formatRMB(Context context, BigDecimal value) {
		if (value == null) {
			value = BigDecimal.ZERO;
		}
		// HALF_UP rounding: 12.345 becomes 12.35 and 12.344 becomes 12.34.
		return "\u00a5" + value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * yyyy-MM-dd HH:mm:ss, the form OnlinePayActivity parses back.
	 */
	public static String formatDateTime(Context context, Date date) {
		// date must not be null, because getTime is called on it directly.
		return RealTimeUtil.getDate(date.getTime(), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * False when the restaurant's cart already holds items of another restaurant.
	 */
	public static boolean availableInsertFoodToCart(Activity activity, String restaurantId) {
		Basket basket = BasketManager.getInstance().getCart(restaurantId);
		// The checks short-circuit in this order, so getRestaurant is known to be non-null before
		// getId is read; only a filled basket tied to a different restaurant id yields false.
		return basket == null || basket.getItems().size() == 0 || basket.getRestaurant() == null
				|| basket.getRestaurant().getId().equals(restaurantId);
	}

	/**
	 * Service-wide holiday mode, from the last service info (false while none is known). When
	 * true and the context is a running activity, a notice is shown (at most one at a time).
	 */
	public static boolean isHoliday(Context context) {
		ServiceInfo info = DHChinaApp.serviceInfo;
		boolean holiday = info != null && info.getHoliday() != 0;
		// The notice needs a live activity window. It is skipped for other contexts and while an
		// earlier notice still shows, but the holiday result is returned either way.
		if (holiday && context instanceof Activity && !((Activity) context).isFinishing()
				&& (mHolidayDialog == null || !mHolidayDialog.isShowing())) {
			mHolidayDialog = new AlertDialog.Builder(context).setTitle(R.string.yogiyo)
					.setMessage(R.string.holiday_restaurant)
					.setPositiveButton(R.string.alert_dialog_ok, null).create();
			mHolidayDialog.show();
		}
		return holiday;
	}

	/**
	 * True when the service names a version newer than this app's.
	 */
	public static boolean needUpdate() {
		// appVersion is null before onCreate and recentVersion is null before the first service
		// info reply, so no update is offered then.
		if (DHChinaApp.recentVersion == null || DHChinaApp.appVersion == null) {
			return false;
		}
		// Example: recent "2.0" against app "1.9.3" compares 2 with 1 in the first part and
		// returns 1, so an update is needed.
		return compareVersion(DHChinaApp.recentVersion, DHChinaApp.appVersion) > 0;
	}

	/**
	 * Offers the update when needUpdate(). A newer major version is required: the dialog cannot
	 * be dismissed and is shown every time. Otherwise it is optional and not shown again for a
	 * version the user chose to ignore. The APK comes from the service info's download URL, or,
	 * without one, from the app store.
	 */
	public static void showUpdateAlertDialog(final Activity activity) {
		if (activity == null || activity.isFinishing() || !needUpdate()) {
			return;
		}
		final String version = DHChinaApp.recentVersion;
		// Only the first dotted part counts here: 2.0 over 1.9 is required, while 1.10 over 1.9 is
		// optional.
		final boolean required = isMajorUpdate(version, DHChinaApp.appVersion);
		// An ignored version is stored by its version string, so a later, newer version is offered
		// again.
		if (!required && DBHelper.getInstance().existAppId_UpgradeTable(version)) {
			return;
		}
		ServiceInfo info = DHChinaApp.serviceInfo;
		final String url = info == null ? null : info.getDownload_url();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.app_upgrade)
				.setMessage(required ? R.string.upgrade_required : R.string.upgrade_available)
				.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With a download URL, the APK is installed if it is already downloaded.
						// Otherwise a download starts, and the isDownloading check keeps a second
						// tap from starting another download.
						if (CommonUtil.isNotNull(url)) {
							if (UpgradeUtil.isLatestApkExist(url)) {
								UpgradeUtil.install(activity, url);
							} else {
								UpgradeUtil upgradeUtil = UpgradeUtil.getInstance(activity.getApplicationContext());
								if (!upgradeUtil.isDownloading()) {
									upgradeUtil.getLatestApk(url);
								}
							}
						} else {
							CommonUtil.goToReview(activity);
						}
					}
				});
		// Only optional updates get an ignore button; the check above reads the version it stores.
		if (!required) {
			builder.setNegativeButton(R.string.btn_ignore, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DBHelper.getInstance().insertAppVersion_UpgradeTable(version);
				}
			});
		}
		AlertDialog dialog = builder.create();
		// Neither the back key nor a touch outside can close a required update dialog.
		dialog.setCancelable(!required);
		dialog.show();
	}

	/**
	 * Registers the stored push id with the server, off the UI thread. Nothing is sent while no
	 * push id is stored.
	 */
	public static void registerPushToken(Context context) {
		// The id is read on the calling thread. The request then runs on a new thread; an
		// ApiException is only logged, so the caller never learns of a failure.
		final String token = Settings.getPUSH_USER_ID(context);
		if (CommonUtil.isNull(token)) {
			Logger.i(TAG, "registerPushToken: no push id");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					DHChinaApp.getInstance().request.pushRegister(token);
				} catch (ApiException e) {
					Logger.e(TAG, "pushRegister error : " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Unregisters the stored push id, off the UI thread.
	 */
	public static void unregisterPushToken(Context context) {
		// Same pattern as registerPushToken: one attempt with no retry, and failures are only
		// logged.
		final String token = Settings.getPUSH_USER_ID(context);
		if (CommonUtil.isNull(token)) {
			Logger.i(TAG, "unregisterPushToken: no push id");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					DHChinaApp.getInstance().request.pushUnregister(token);
				} catch (ApiException e) {
					Logger.e(TAG, "pushUnregister error : " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Removes every notification this app has posted, not just one; a null context is ignored.
	 */
	public static void cancelNotification(Context context) {
		if (context == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	/**
	 * The items whose name contains the keyword, ignoring case. Never null.
	 */
	public static List<RestaurantMenuItem> searchRestaurantMenuItem(List<RestaurantMenuItem> items, String keyword) {
		// An empty list is returned for null input, so callers can iterate the result without a
		// null check.
		List<RestaurantMenuItem> result = new ArrayList<RestaurantMenuItem>();
		if (items == null || keyword == null) {
			return result;
		}
		// Example: the keyword " Rice " becomes "rice" and matches an item named "Fried Rice".
		String key = keyword.trim().toLowerCase();
		for (RestaurantMenuItem item : items) {
			// Items with a null name are skipped rather than matched.
			if (item.getName() != null && item.getName().toLowerCase().contains(key)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * trackEvent, trackTiming and the activity start and end hooks only write a debug log line.
	 */
	public static void trackEvent(String category, String action, String label) {
		Logger.d(TAG, "trackEvent " + category + " / " + action + " / " + label);
	}

	public static void trackTiming(String category, String name, long millis) {
		Logger.d(TAG, "trackTiming " + category + " / " + name + " : " + millis);
	}

	public static void trackActivityStart(Class<?> cls) {
		Logger.d(TAG, "trackActivityStart " + cls.getSimpleName());
	}

	public static void trackActivityEnd(Class<?> cls) {
		Logger.d(TAG, "trackActivityEnd " + cls.getSimpleName());
	}

	public static void trackPurchase(Intent intent, Basket basket) {
		// Logs only the ORDERID extra; the basket is not read.
		Logger.d(TAG, "trackPurchase " + (intent == null ? null : intent.getStringExtra("ORDERID")));
	}

	public static void trackPurchaseByUmeng(Context context, Intent intent, Basket basket) {
		// Reports a bare Purchase event to the analytics library; neither the intent nor the
		// basket is read.
		MobclickAgent.onEvent(context, "Purchase");
	}

	/**
	 * Compares dotted versions part by part by their leading digits, e.g. "1.10" > "1.9".
	 */
	private static int compareVersion(String v1, String v2) {
		// split takes a regular expression, hence the escaped dot.
		String[] p1 = v1.split("\\.");
		String[] p2 = v2.split("\\.");
		// A missing part counts as 0, so "1.0" equals "1" and "1.0.1" is newer than "1".
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			// Through leadingNumber, "3-beta" counts as 3 and a part with no leading digit counts
			// as 0.
			int n1 = i < p1.length ? leadingNumber(p1[i]) : 0;
			int n2 = i < p2.length ? leadingNumber(p2[i]) : 0;
			if (n1 != n2) {
				return n1 < n2 ? -1 : 1;
			}
		}
		return 0;
	}

	private static boolean isMajorUpdate(String recent, String current) {
		// Uses only the part before the first dot; for example "2.0" against "1.9.3" compares 2
		// with 1.
		return leadingNumber(recent.split("\\.")[0]) > leadingNumber(current.split("\\.")[0]);
	}

	private static int leadingNumber(String s) {
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		// With no leading digit the result is 0, so "beta" counts as 0.
		if (i == 0) {
			return 0;
		}
		try {
			// A digit run too long for an int throws NumberFormatException, which also yields 0.
			return Integer.parseInt(s.substring(0, i));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
