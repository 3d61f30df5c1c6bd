/*
 * Static helpers used across the app: byte serialization, unit and money formatting, login state
 * read from Settings on every call, soft keyboard control, connectivity checks, toasts and
 * dialogs. Several checks also show user feedback and return false, so a caller can simply stop
 * when it gets false. No state is kept here beyond constants; login answers always come from
 * Settings.getLOGIN_INFO() and Settings.getTOKEN() at the moment of the call.
 */
package com.bribero.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.network.data.LoginInfo;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.usercenter.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Pattern;

public class CommonUtil {

	private static final String TAG = "CommonUtil";

	/** Values of the "lang" request parameter. */
	private static final String LANG_EN = "en";
	private static final String LANG_ZH = "zh";

	/**
	 * Compiled once and shared. A Pattern is immutable, so matcher() may be called from any
	 * thread. The pattern is anchored: "+8613800000000" and "1380000000" (10 digits) both fail.
	 */
	private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

	/**
	 * Java serialization; null gives null.
	 */
	public static byte[] serialize(Object obj) {
		if (obj == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			// Closing before toByteArray flushes the object stream's buffered block data; reading
			// bos earlier could give truncated bytes.
			oos.close();
			return bos.toByteArray();
		} catch (Exception e) {
			// Any failure, such as NotSerializableException from a non-Serializable field, is
			// logged and mapped to null, so callers cannot tell a failure from a null input.
			Logger.e(TAG, "serialize error : " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reverse of serialize; null or unreadable bytes give null.
	 */
	public static Object deserialize(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			// readObject needs a compatible class for the stored object; an incompatible class
			// change ends in the catch and yields null.
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			Logger.e(TAG, "deserialize error : " + e.getMessage(), e);
			return null;
		}
	}

	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.0, so 5, where a plain cast would give 4.
		return (int) (dp * density + 0.5f);
	}

	public static float pxToSp(Context context, float px) {
		// scaledDensity includes the user's font scale, so 30 px at a scaledDensity of 3 gives 10
		// sp.
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Drops zero decimals from a formatted amount: "¥12.50" gives "¥12.5", "¥12.00" gives "¥12".
	 */
	public static String formatMoney(String money) {
		// Without a '.', trailing zeros are integer digits and must stay, so "¥120" is returned
		// unchanged.
		if (money == null || money.indexOf('.') < 0) {
			return money;
		}
		int end = money.length();
		// The loop stops at the first non-zero character, so integer zeros survive: for "¥10.00",
		// end goes from 6 to 4, leaving "¥10.", and the dot is removed next.
		while (end > 0 && money.charAt(end - 1) == '0') {
			end--;
		}
		// The dot is removed only when every decimal was zero; "¥12.50" stops at '5' and keeps it.
		if (end > 0 && money.charAt(end - 1) == '.') {
			end--;
		}
		return money.substring(0, end);
	}

	public static String formatMoney(Context context, BigDecimal money) {
		// The text produced by DHCUtil.formatRMB is trimmed by the String overload above.
		return formatMoney(DHCUtil.formatRMB(context, money).toString());
	}

	public static String formatTimeMillis(long millis, String pattern) {
		return RealTimeUtil.getDate(millis, pattern);
	}

	/**
	 * Height of the action bar in px; 0 without one.
	 */
	public static int getActionBarHeight(Activity activity) {
		if (activity.getActionBar() == null) {
			return 0;
		}
		int height = activity.getActionBar().getHeight();
		// getHeight() is 0 before the action bar is laid out, so the theme's actionBarSize value
		// is used instead. When that attribute does not resolve, 0 is returned.
		if (height == 0) {
			TypedValue tv = new TypedValue();
			if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				// Converts the attribute's dimension into pixels using the current display
				// metrics.
				height = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
			}
		}
		return height;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, e.getMessage(), e);
			// DHChinaApp.appVersion is the fallback when the package lookup fails.
			return DHChinaApp.appVersion;
		}
	}

	/**
	 * "en" when the UI is English, else "zh".
	 */
	public static String getLanguage() {
		return isEnglish() ? LANG_EN : LANG_ZH;
	}

	public static boolean isEnglish() {
		// Only the language code is compared, so en_US and en_GB both count as English; every
		// other locale makes getLanguage return "zh".
		return Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/**
	 * A user (not guest) token is stored.
	 */
	public static boolean haveLogined() {
		LoginInfo loginInfo = Settings.getLOGIN_INFO();
		// An empty token counts the same as none, so login info stored with empty fields means
		// logged out.
		return loginInfo != null && isNotNull(loginInfo.getToken());
	}

	/**
	 * True when logged in. Otherwise asks the user to log in; the positive button opens
	 * LoginActivity with "login_type" = loginType for request 123.
	 */
	public static boolean haveLoginWithDialog(final Activity activity, final int loginType) {
		if (haveLogined()) {
			return true;
		}
		// The dialog is shown and false is returned at once. A successful login arrives later in
		// the activity's onActivityResult with request code 123, so the caller must retry its
		// action there.
		new AlertDialog.Builder(activity).setMessage(R.string.login_prompt)
				.setPositiveButton(R.string.signin_signout, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, LoginActivity.class);
						intent.putExtra("login_type", loginType);
						activity.startActivityForResult(intent, 123);
					}
				}).setNegativeButton(R.string.btn_cancel, null).create().show();
		return false;
	}

	/**
	 * Neither a user token nor a guest token is stored.
	 */
	public static boolean isTokenNull() {
		return isNull(Settings.getTOKEN());
	}

	/**
	 * The login name (phone or e-mail); null when not logged in.
	 */
	public static String getUserName() {
		LoginInfo loginInfo = Settings.getLOGIN_INFO();
		// Because of the short-circuit, loginInfo is non-null before getUserName() is called. A
		// name stored without a token is reported as null.
		if (!haveLogined() || isNull(loginInfo.getUserName())) {
			return null;
		}
		return loginInfo.getUserName();
	}

	/**
	 * The stored nickname; null when none.
	 */
	public static String getNickName() {
		LoginInfo loginInfo = Settings.getLOGIN_INFO();
		// Unlike getUserName, there is no token check, so a stored nickname is returned even when
		// logged out.
		if (loginInfo == null || isNull(loginInfo.getNickName())) {
			return null;
		}
		return loginInfo.getNickName();
	}

	public static void hideSoftInputWindow(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view, the decor view supplies the same window's token, so the keyboard
		// is still hidden.
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		hideSoftInputWindow(view);
	}

	public static void hideSoftInputWindow(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showSoftInputWindow(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// showSoftInput acts only on the view the input method is serving, so the view takes
			// focus first.
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static boolean isSoftInputActive(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// True only while this view is the input method's current target.
		return imm != null && imm.isActive(view);
	}

	/**
	 * When offline, tells the user to check the network settings.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		if (isNetworkAvailableNoDialog(context)) {
			return true;
		}
		showToast(context, R.string.setting_network, Toast.LENGTH_SHORT);
		return false;
	}

	public static boolean isNetworkAvailableNoDialog(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isNull(String str) {
		// Only null or "" count as empty; " " returns false.
		return str == null || str.length() == 0;
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/**
	 * Whether dishes can be put in the cart now. A busy or holiday restaurant cannot take orders;
	 * a closed one only when it offers preorder times. Otherwise the reason is shown. False before
	 * the menu is loaded.
	 */
	public static boolean isRestaurantAvailable(Context context, Restaurant restaurant, RestaurantMenu menu) {
		if (restaurant == null || menu == null) {
			return false;
		}
		// An online restaurant passes without any dialog.
		if (restaurant.isOnline()) {
			return true;
		}
		int resId;
		// The order of checks matters: a busy restaurant is refused even when it has preorder
		// times, and a holiday is checked before preorder.
		if (restaurant.isBusy()) {
			resId = R.string.restaurant_busy_prompt_info;
		} else if (restaurant.isHoliday()) {
			resId = R.string.restaurant_holiday_prompt_info;
		} else if (menu.getPreorderTimes() != null && menu.getPreorderTimes().size() > 0) {
			return true;
		} else {
			resId = R.string.restaurant_close_prompt_info;
		}
		// An AlertDialog needs an Activity context, so callers must pass one when the restaurant
		// may be unavailable.
		new AlertDialog.Builder(context).setTitle(R.string.yogiyo).setMessage(resId)
				.setPositiveButton(R.string.alert_dialog_ok, null).create().show();
		return false;
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isValidePhoneNumber(String phone) {
		return phone != null && PHONE_PATTERN.matcher(phone).matches();
	}

	/**
	 * Safe from any thread: the toast is shown on the main thread.
	 */
	public static void showToast(final Context context, final String msg, final int duration) {
		if (context == null) {
			return;
		}
		// On the main thread the toast is shown directly. From any other thread, a main-looper
		// Handler posts it, and the Runnable captures context, msg and duration.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, duration).show();
				}
			});
		}
	}

	public static void showToast(Context context, int resId, int duration) {
		if (context == null) {
			return;
		}
		// The string is resolved on the caller's thread before the hand-off.
		showToast(context, context.getString(resId), duration);
	}

	/**
	 * Opens this app's page in the app store; a toast when no store app is installed.
	 */
	public static void goToReview(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
		// otherwise Android throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			showToast(context, R.string.not_found_market, Toast.LENGTH_SHORT);
			return;
		}
		context.startActivity(intent);
	}
}
