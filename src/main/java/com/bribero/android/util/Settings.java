/*
 * Persists the app's user and UI state as static getters and setters over one private
 * SharedPreferences file, whose name is the YOGIYO_SETTING constant. Each method opens that file,
 * then either reads a key with a fixed fallback or writes it through an editor whose commit()
 * writes synchronously before returning. Most methods take a caller's Context, while the login and
 * guest-token methods fetch an application-wide context themselves. Several values are stored as
 * groups of keys and rebuilt into objects on read: search location, order location, city and login
 * info. The one-way flags and counters have no reset method here, so a key stays set until the
 * file is cleared.
 */
package com.bribero.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bribero.android.DHChinaApp;
import com.bribero.android.network.data.City;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.LoginInfo;

public class Settings {
	/**
	 * Static and mutable, and separate from the persisted SHORTCUT_VERSION key, which
	 * setSHORTCUT_VERSION increments from 0 on its own.
	 */
	public static int SHORTCUT_VERSION = 1;
	/**
	 * Kept in memory only; the guest token that survives restarts is stored under
	 * PREF_KEY_GUEST_TOKEN.
	 */
	public static String mGuestToken = "";

	/**
	 * Name of the single preferences file that every method in this class opens in MODE_PRIVATE;
	 * renaming it would orphan all values stored so far.
	 */
	public static final String YOGIYO_SETTING = "YOGIYO_SETTING";
	
	/**
	 * Search location is stored as three keys (id, label, city code) and rebuilt into a Location
	 * by getSEARCH_LOCATION; the id key alone decides whether a location exists.
	 */
	private static final String PREF_KEY_SEARCH_LOCATIONID = "SEARCH_LOCATIONID";
	private static final String PREF_KEY_SEARCH_LOCATIONLABEL = "SEARCH_LOCATIONLABEL";
	private static final String PREF_KEY_SEARCH_CITY = "SEARCH_CITY";

	/**
	 * City is stored field by field under these four keys; getCity needs the first three present.
	 */
	private static final String PREF_KEY_CITY_ID = "CITY_ID";
	private static final String PREF_KEY_CITY_CODE = "CITY_CODE";
	private static final String PREF_KEY_CITY_NAME = "CITY_NAME";
	private static final String PREF_KEY_CITY_NAME_EN = "CITY_NAME_EN";

	/**
	 * Order location mirrors the search location keys but under separate names, so the two
	 * locations are stored independently.
	 */
	private static final String PREF_KEY_ORDER_LOCATIONID = "LOCATIONID";
	private static final String PREF_KEY_ORDER_LOCATIONLABEL = "LOCATIONLABEL";
	private static final String PREF_KEY_ORDER_CITY = "ORDER_CITY";

	/**
	 * Used only as a prefix: the real keys are this string plus "_" plus a location id, so the
	 * stored spelling must stay unchanged for saved addresses to be found.
	 */
	public static final String PREF_KEY_ORDER_DELIVERYADDRESS = "ORDER_DELIVERYADDERESS";

	public static final String PREF_KEY_ORDER_PHONE = "ORDER_PHONE";

	public static final String PREF_KEY_EMAIL = "EMAIL";
	public static final String PREF_KEY_SMS_CHECK = "SMS_CHECK";
	public static final String PREF_KEY_EMAIL_CHECK = "EMAIL_CHECK";

	public static final String PREF_KEY_POLL = "POLL";
	public static final String PREF_KEY_VIEW_APP_PAGE = "VIEW_APP_PAGE";

	/**
	 * Holds a millisecond timestamp written by setREORDER_REFRESHTIME.
	 */
	public static final String PREF_REORDER_REFRESHTIME = "REORDER_REFRESHTIME";

	public static final String PREF_KEY_SHORTCUT_VERSION = "SHORTCUT_VERSION";

	public static final String PREF_KEY_CHECK_PUSH = "CHECK_PUSH";
	public static final String PREF_KEY_PUSH_USER_ID = "PUSH_USER_ID";

	public static final String PREF_KEY_USER_TOKEN = "USER_TOKEN";
	public static final String PREF_KEY_USER_ID = "USER_ID";
	public static final String PREF_KEY_USER_NAME = "USER_NAME";
	public static final String PREF_KEY_USER_NICK_NAME = "USER_NICK_NAME";
	public static final String PREF_KEY_USER_PASSWORD = "USER_PASSWORD";	
	public static final String PREF_KEY_RE_VISITOR = "RE_VISITOR";

	public static final String PREF_KEY_GUEST_TOKEN = "GUEST_TOKEN";

	public static final String PREF_KEY_APP_STARTTIME = "APP_STARTTIME";
	public static final String PREF_KEY_APP_EXECUTE_COUNT = "APP_EXECUTE_COUNT";

	public static final String PREF_KEY_GEOLOCATION_STARTTIME = "GEOLOCATION_STARTTIME";
	public static final String PREF_KEY_LOCATION_AGREEMENT = "LOCATION_AGREEMENT";

	public static final String PREF_KEY_REG_PUSH_AGAIN_YOGIYO = "REG_PUSH_AGAIN_YOGIYO";

	public static final String PREF_KEY_FIRST_LAUNCH_LATEST_APP = "FIRST_LAUNCH_LATEST_APP";

	public static final String PREF_KEY_PUSH_MSG_COUNT = "PUSH_MSG_COUNT";

	/**
	 * Unlike most keys this one is private, so it is reachable only through setSHOW_PROMPT_ANIM
	 * and getSHOW_PROMPT_ANIM.
	 */
	private static final String SHOW_PROMPT_ANIM = "SHOW_PROMPT_ANIM";
	
	public static final String PREF_KEY_MENU_LIST_OPEN_COUNT = "MENU_LIST_OPEN_COUNT";
	public static final String PREF_KEY_HOME_MENU_LIST_OPEN_COUNT = "HOME_MENU_LIST_OPEN_COUNT";
	
	public static final String PREF_KEY_FIRST_LAUNCH_FLOAT = "FIRST_LAUNCH_FLOAT";
	public static final String PREF_KEY_DEFAULT_CITY = "DEFAULT_CITY";

	public static final String PREF_KEY_OPERITE_GUIDE_RESTAURANT_LIST = "OPERITE_GUIDE_RESTAURANT_LIST";
	public static final String PREF_KEY_OPERITE_GUIDE_RESTAURANT_MENU = "OPERITE_GUIDE_RESTAURANT_MENU";

	public static final String PREF_KEY_FIRST_ORDER_COMPLETE = "FIRST_ORDER_COMPLETE";

	/**
	 * Value written by setFIRST_LAUNCH_LATEST_APP; a stored value equal to 3 shows the launch was
	 * recorded for this version, while -1 shows it was never recorded.
	 */
	public static final int WELCOME_VERSION = 3;

	/**
	 * 1000 * 60 * 5 = 300000 milliseconds, used as the look-back for an unset reorder refresh
	 * time.
	 */
	public static final int FIVE_MIN = 1000 * 60 * 5; // 5분

	/**
	 * Writes id, label and city code in one commit so the three keys change together; a null
	 * context skips the write, while a null location or a location without a city throws
	 * NullPointerException.
	 */
	public static void setSEARCH_LOCATION(Context context, Location location) {
		if(context != null) {
			SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();

			editor.putString(PREF_KEY_SEARCH_LOCATIONID, location.getLocationId());
			editor.putString(PREF_KEY_SEARCH_LOCATIONLABEL, location.getLabel());
			editor.putString(PREF_KEY_SEARCH_CITY, location.getCity().getCode());
			editor.commit();
		}
	}

	/**
	 * Clears only the id, to an empty string; getSEARCH_LOCATION treats an empty id as absent, so
	 * the stale label and city code left behind are ignored.
	 */
	public static void deleteSEARCH_LOCATION(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		preference.edit().putString(PREF_KEY_SEARCH_LOCATIONID, "").commit();		
	}

	/**
	 * Returns null if never set and "" after deleteSEARCH_LOCATION, so callers have to handle
	 * both.
	 */
	public static String getSEARCH_LOCATIONID(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getString(PREF_KEY_SEARCH_LOCATIONID, null);
	}

	/**
	 * Reads all three keys but returns a Location only when the id is neither null nor empty; the
	 * city is looked up from the stored code through the application class, never stored as an
	 * object.
	 */
	public static Location getSEARCH_LOCATION(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		String locationId = preference.getString(PREF_KEY_SEARCH_LOCATIONID, null);
		String locationLabel = preference.getString(PREF_KEY_SEARCH_LOCATIONLABEL, null);
		String cityCode = preference.getString(PREF_KEY_SEARCH_CITY , null);

		if (!TextUtils.isEmpty(locationId)) {
			return new Location(locationId, locationLabel, DHChinaApp.getCityByCode(cityCode));
		} else {
			return null;
		}
	}

	/**
	 * Overwrites all four city keys in one commit; a null city throws NullPointerException before
	 * anything is written.
	 */
	public static void setCity(Context context, City city) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_CITY_ID, city.getId());		
		editor.putString(PREF_KEY_CITY_CODE, city.getCode());	
		editor.putString(PREF_KEY_CITY_NAME, city.getName());	
		editor.putString(PREF_KEY_CITY_NAME_EN, city.getNameEn());	

		editor.commit();
	}

	/**
	 * Returns null unless id, code and name are all present; the English name may be null and is
	 * passed through as is.
	 */
	public static City getCity(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		String id = preference.getString(PREF_KEY_CITY_ID, null);
		String code = preference.getString(PREF_KEY_CITY_CODE, null);
		String name = preference.getString(PREF_KEY_CITY_NAME, null);
		String nameEn = preference.getString(PREF_KEY_CITY_NAME_EN, null);

		if (id != null && code != null && name != null) {
			return new City(id, code, name, nameEn);
		} else {
			return null;
		}
	}

	/**
	 * A null email removes the key, because SharedPreferences treats a null string value as a
	 * removal.
	 */
	public static void setEMAIL(Context context, String email) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_EMAIL, email);

		editor.commit();
	}

	/**
	 * An unset email reads as "" rather than null.
	 */
	public static String getEMAIL(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getString(PREF_KEY_EMAIL, "");
	}

	/**
	 * Stores the four login fields together in one commit using the application-wide context, so
	 * it works without an Activity or Service at hand.
	 */
	public static void setLOGIN_INFO(String token, String user_id, String user_name, String user_nick_name) {
		Context context = DHChinaApp.getContext();
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_USER_TOKEN, token);
		editor.putString(PREF_KEY_USER_ID, user_id);
		editor.putString(PREF_KEY_USER_NAME, user_name);
		editor.putString(PREF_KEY_USER_NICK_NAME, user_nick_name);

		editor.commit();		
	}

	/**
	 * Changes only the nickname, leaving token, id and name as written by setLOGIN_INFO.
	 */
	public static void setNICK_NAME(String user_nick_name) {
		Context context = DHChinaApp.getContext();
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_USER_NICK_NAME, user_nick_name);

		editor.commit();
	}

	/**
	 * Always builds a LoginInfo; a missing key reads as "", so when nobody is logged in every
	 * field is an empty string instead of the method returning null.
	 */
	public static LoginInfo getLOGIN_INFO() {
		Context context = DHChinaApp.getContext();
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		String user_token = preference.getString(PREF_KEY_USER_TOKEN, "");
		String user_id = preference.getString(PREF_KEY_USER_ID, "");
		String user_name = preference.getString(PREF_KEY_USER_NAME, "");
		String user_nick_name = preference.getString(PREF_KEY_USER_NICK_NAME, "");
		
		return new LoginInfo(user_token, user_id, user_name, user_nick_name);
	}

	/**
	 * Stored as given under PREF_KEY_USER_PASSWORD in the same preferences file as everything
	 * else.
	 */
	public static void setUSER_PASSWORD(Context context, String user_pw) {		
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_USER_PASSWORD, user_pw);
		editor.commit();
	}

	public static String getUSER_PASSWORD(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getString(PREF_KEY_USER_PASSWORD, "");
	}

	/**
	 * Keeps one address per location id by building the key from the prefix, for example id "42"
	 * gives key "ORDER_DELIVERYADDERESS_42"; a null id becomes the suffix "_null" through string
	 * concatenation.
	 */
	public static void setORDER_DELIVERYADDRESS(Context context, String order_locationid, String order_deliveryaddress) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_ORDER_DELIVERYADDRESS + "_" + order_locationid, order_deliveryaddress);
		editor.commit();
	}

	/**
	 * Must build the key exactly as setORDER_DELIVERYADDRESS does; an id with no saved address
	 * reads as "".
	 */
	public static String getORDER_DELIVERYADDRESS(Context context, String order_locationid) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getString(PREF_KEY_ORDER_DELIVERYADDRESS + "_" + order_locationid, "");
	}

	/**
	 * Same three-key layout as setSEARCH_LOCATION but with no null check on context, so a null
	 * context or location throws.
	 */
	public static void setORDER_LOCATION(Context context, Location location) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_ORDER_LOCATIONID, location.getLocationId());
		editor.putString(PREF_KEY_ORDER_LOCATIONLABEL, location.getLabel());
		editor.putString(PREF_KEY_ORDER_CITY, location.getCity().getCode());
		editor.commit();
	}

	/**
	 * Tests the id only for null, not for emptiness, so a stored "" id still yields a Location;
	 * the city comes from the stored code through the application class.
	 */
	public static Location getORDER_LOCATION(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		String locationId = preference.getString(PREF_KEY_ORDER_LOCATIONID, null);
		String locationLabel = preference.getString(PREF_KEY_ORDER_LOCATIONLABEL, null);
		String cityCode = preference.getString(PREF_KEY_ORDER_CITY, null);

		if (locationId != null) {
			return new Location(locationId, locationLabel, DHChinaApp.getCityByCode(cityCode));
		} else {
			return null;
		}
	}

	/**
	 * Stores the SMS opt-in flag.
	 */
	public static void setSMS_CHECK(Context context, boolean smscheck) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_SMS_CHECK, smscheck);

		editor.commit();
	}

	/**
	 * Defaults to true, so a user counts as opted in to SMS until setSMS_CHECK(false) is called.
	 */
	public static boolean getSMS_CHECK(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getBoolean(PREF_KEY_SMS_CHECK, true);
	}

	public static void setEMAIL_CHECK(Context context, boolean email_check) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_EMAIL_CHECK, email_check);
		editor.commit();
	}

	/**
	 * Defaults to true, like the SMS flag.
	 */
	public static boolean getEMAIL_CHECK(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getBoolean(PREF_KEY_EMAIL_CHECK, true);
	}

	public static void setORDER_PHONE(Context context, String order_phone) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_ORDER_PHONE, order_phone);
		editor.commit();
	}

	/**
	 * An unset phone number reads as "".
	 */
	public static String getORDER_PHONE(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getString(PREF_KEY_ORDER_PHONE, "");
	}

	/**
	 * One-way flag: it only ever writes true, and no method here clears it.
	 */
	public static void setVIEW_APP_PAGE(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_VIEW_APP_PAGE, true);

		editor.commit();
	}

	/**
	 * False until setVIEW_APP_PAGE has run once.
	 */
	public static boolean getVIEW_APP_PAGE(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getBoolean(PREF_KEY_VIEW_APP_PAGE, false);
	}

	/**
	 * One-way flag like VIEW_APP_PAGE: it always writes true.
	 */
	public static void setPOLL(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_POLL, true);
		editor.commit();

	}

	public static boolean getPOLL(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getBoolean(PREF_KEY_POLL, false);
	}

	/**
	 * Records the current time minus 3000 ms, for example 1,000,000 is stored as 997,000, so the
	 * stored moment is three seconds earlier than the call.
	 */
	public static void setREFRESH_REORDER(Context context) {
		long now = System.currentTimeMillis() - 3000L;

		setREORDER_REFRESHTIME(context, now);
	}

	/**
	 * Logs the value before storing, then saves it as a long under PREF_REORDER_REFRESHTIME.
	 */
	public static void setREORDER_REFRESHTIME(Context context, long now) {
		Logger.i("now=" + now);

		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();		

		editor.putLong(PREF_REORDER_REFRESHTIME, now);
		editor.commit();
	}

	/**
	 * When nothing is stored the default is worked out at read time as now minus FIVE_MIN, for
	 * example 1,000,000 gives 700,000, so an unset value always reads as exactly five minutes old.
	 */
	public static long getREORDER_REFRESHTIME(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getLong(PREF_REORDER_REFRESHTIME, System.currentTimeMillis() - FIVE_MIN);
	}

	/**
	 * Read-then-write increment: reads the stored version (0 if unset) and commits it plus one, so
	 * the first call stores 1, the next 2.
	 */
	public static void setSHORTCUT_VERSION(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putInt(PREF_KEY_SHORTCUT_VERSION, getSHORTCUT_VERSION(context) + 1);
		editor.commit();
	}

	/**
	 * Starts at 0 and is independent of the static SHORTCUT_VERSION field.
	 */
	public static int getSHORTCUT_VERSION(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getInt(PREF_KEY_SHORTCUT_VERSION, 0);
	}

	public static void setCHECK_PUSH(Context context, boolean bCheckPush) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_CHECK_PUSH, bCheckPush);
		editor.commit();
	}

	/**
	 * Defaults to true, so push counts as enabled until setCHECK_PUSH(false) is stored.
	 */
	public static boolean getCHECK_PUSH(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getBoolean(PREF_KEY_CHECK_PUSH, true);
	}

	/**
	 * Kept apart from PREF_KEY_USER_ID, so the push id and the login id can differ.
	 */
	public static void setPUSH_USER_ID(Context context, String user_id) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_PUSH_USER_ID, user_id);
		editor.commit();
	}

	public static String getPUSH_USER_ID(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getString(PREF_KEY_PUSH_USER_ID, "");
	}

	/**
	 * One-way flag that only ever writes true.
	 */
	public static void setREG_PUSH_AGAIN_YOGIYO(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_REG_PUSH_AGAIN_YOGIYO, true);
		editor.commit();
	}

	public static boolean getREG_PUSH_AGAIN_YOGIYO(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getBoolean(PREF_KEY_REG_PUSH_AGAIN_YOGIYO, false);
	}

	/**
	 * Captures System.currentTimeMillis() at the moment of the call rather than taking a time from
	 * the caller.
	 */
	public static void setAPP_STARTTIME(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putLong(PREF_KEY_APP_STARTTIME, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Returns 0 when never set, which is also the start of the epoch, so a caller measuring time
	 * since start sees a very large gap.
	 */
	public static long getAPP_STARTTIME(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getLong(PREF_KEY_APP_STARTTIME, 0);
	}

	/**
	 * Same pattern as setAPP_STARTTIME, under its own key.
	 */
	public static void setGEOLOCATION_STARTTIME(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putLong(PREF_KEY_GEOLOCATION_STARTTIME, System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * 0 when never set, as for the app start time.
	 */
	public static long getGEOLOCATION_STARTTIME(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getLong(PREF_KEY_GEOLOCATION_STARTTIME, 0);
	}

	/**
	 * One-way flag: after the first call getRE_VISITOR returns true for good.
	 */
	public static void setRE_VISITOR(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_RE_VISITOR, true);
		editor.commit();
	}

	public static boolean getRE_VISITOR(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getBoolean(PREF_KEY_RE_VISITOR, false);
	}

	/**
	 * Increments by reading through getAPP_EXECUTE_COUNT and committing the result plus one, so an
	 * unset count becomes 1 on the first call.
	 */
	public static void addAPP_EXECUTE_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putInt(PREF_KEY_APP_EXECUTE_COUNT, getAPP_EXECUTE_COUNT(context) + 1);
		editor.commit();
	}

	public static int getAPP_EXECUTE_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getInt(PREF_KEY_APP_EXECUTE_COUNT, 0);
	}

	/**
	 * Same read-then-increment pattern as the execute count, under its own key.
	 */
	public static void addMENU_LIST_OPEN_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putInt(PREF_KEY_MENU_LIST_OPEN_COUNT, getMENU_LIST_OPEN_COUNT(context) + 1);
		editor.commit();
	}

	public static int getMENU_LIST_OPEN_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getInt(PREF_KEY_MENU_LIST_OPEN_COUNT, 0);
	}

	/**
	 * Same pattern, kept separate from the plain menu-list counter.
	 */
	public static void addHOME_MENU_LIST_OPEN_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putInt(PREF_KEY_HOME_MENU_LIST_OPEN_COUNT, getHOME_MENU_LIST_OPEN_COUNT(context) + 1);
		editor.commit();
	}

	public static int getHOME_MENU_LIST_OPEN_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getInt(PREF_KEY_HOME_MENU_LIST_OPEN_COUNT, 0);
	}

	/**
	 * Records consent only; nothing here sets it back to false.
	 */
	public static void setLOCATION_AGREEMENT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_LOCATION_AGREEMENT, true);
		editor.commit();
	}

	public static boolean getLOCATION_AGREEMENT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getBoolean(PREF_KEY_LOCATION_AGREEMENT, false);
	}

	/**
	 * Inverted flag: the key defaults to true and this setter writes false, so after one call
	 * getSHOW_PROMPT_ANIM returns false for good.
	 */
	public static void setSHOW_PROMPT_ANIM(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(SHOW_PROMPT_ANIM, false);
		editor.commit();
	}

	public static boolean getSHOW_PROMPT_ANIM(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getBoolean(SHOW_PROMPT_ANIM, true);
	}

	/**
	 * Uses the application-wide context like the login methods; this persisted value is separate
	 * from the static mGuestToken field.
	 */
	public static void setGUEST_TOKEN(String guestToken) {
		Context context = DHChinaApp.getContext();
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_GUEST_TOKEN, guestToken);
		editor.commit();
	}

	/**
	 * An unset guest token reads as "".
	 */
	public static String getGUEST_TOKEN() {
		Context context = DHChinaApp.getContext();
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getString(PREF_KEY_GUEST_TOKEN, "");
	}

	/**
	 * Prefers the login token and falls back to the stored guest token when the login token is "",
	 * which is what getLOGIN_INFO yields when no login was saved; both being unset gives "".
	 */
	public static String getTOKEN() {
		LoginInfo loginInfo = Settings.getLOGIN_INFO();
		if(loginInfo == null || loginInfo.getToken().equals("")) {
			Context context = DHChinaApp.getContext();
			SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
			
			return preference.getString(PREF_KEY_GUEST_TOKEN, "");
		} else {
			return loginInfo.getToken();
		}
	}

	/**
	 * Stores WELCOME_VERSION rather than a boolean, so the mark applies to the version in force
	 * when it was written.
	 */
	public static void setFIRST_LAUNCH_LATEST_APP(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putInt(PREF_KEY_FIRST_LAUNCH_LATEST_APP, Settings.WELCOME_VERSION);
		editor.commit();

	}

	/**
	 * -1 when never set, a value WELCOME_VERSION never takes, so it can be told apart from any
	 * recorded version.
	 */
	public static int getFIRST_LAUNCH_LATEST_APP(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);

		return preference.getInt(PREF_KEY_FIRST_LAUNCH_LATEST_APP, -1);
	}

	/**
	 * Read-then-increment counter, starting from 0.
	 */
	public static void addPUSH_MSG_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putInt(PREF_KEY_PUSH_MSG_COUNT, getPUSH_MSG_COUNT(context) + 1);
		editor.commit();
	}

	public static int getPUSH_MSG_COUNT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getInt(PREF_KEY_PUSH_MSG_COUNT, 0);
	}

	/**
	 * Inverted flag like SHOW_PROMPT_ANIM: the default is true and this setter writes false.
	 */
	public static void setFIRST_LAUNCH_FLOAT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_FIRST_LAUNCH_FLOAT, false);
		editor.commit();
	}

	public static boolean getFIRST_LAUNCH_FLOAT(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getBoolean(PREF_KEY_FIRST_LAUNCH_FLOAT, true);
	}

	/**
	 * Stores a plain city code string, separate from the full City kept under the CITY_* keys.
	 */
	public static void setDEFAULT_CITY(Context context, String cityCode) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putString(PREF_KEY_DEFAULT_CITY, cityCode);
		editor.commit();
	}

	/**
	 * An unset default city reads as "".
	 */
	public static String getDEFAULT_CITY(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getString(PREF_KEY_DEFAULT_CITY, "");
	}

	/**
	 * One-way flag: true once the restaurant-list guide has been recorded.
	 */
	public static void setOPERITE_GUIDE_RESTAURANT_LIST(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_OPERITE_GUIDE_RESTAURANT_LIST, true);
		editor.commit();
	}

	public static boolean getOPERITE_GUIDE_RESTAURANT_LIST(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getBoolean(PREF_KEY_OPERITE_GUIDE_RESTAURANT_LIST, false);
	}

	/**
	 * Same one-way pattern under the menu guide key.
	 */
	public static void setOPERITE_GUIDE_RESTAURANT_MENU(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_OPERITE_GUIDE_RESTAURANT_MENU, true);
		editor.commit();
	}

	public static boolean getOPERITE_GUIDE_RESTAURANT_MENU(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getBoolean(PREF_KEY_OPERITE_GUIDE_RESTAURANT_MENU, false);
	}

	/**
	 * Inverted flag: the key defaults to true and this setter writes false.
	 */
	public static void setFIRST_ORDER_COMPLETE(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();

		editor.putBoolean(PREF_KEY_FIRST_ORDER_COMPLETE, false);
		editor.commit();
	}

	/**
	 * Returns true until setFIRST_ORDER_COMPLETE has run, and false after that.
	 */
	public static boolean getFIRST_ORDER_COMPLETE(Context context) {
		SharedPreferences preference = context.getSharedPreferences(Settings.YOGIYO_SETTING, Context.MODE_PRIVATE);
		return preference.getBoolean(PREF_KEY_FIRST_ORDER_COMPLETE, true);
	}
}
