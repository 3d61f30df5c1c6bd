/*
 * Immutable service city, built either directly or from a JSON item, with a shared default for
 * when no city is resolved. currentName picks the display name by UI language and falls back to
 * the Chinese name.
 */
package com.bribero.android.network.data;

import com.bribero.android.util.CommonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service city. The code is what locations, orders and the location search carry.
 */
public class City implements Serializable {

	private static final long serialVersionUID = 5385532760441378601L;

	/**
	 * The primary service city, used when no city is known.
	 */
	private static final City DEFAULT_CITY = new City("1", "sh", "上海", "Shanghai");

	private final String id;
	private final String code;
	private final String name;
	private final String nameEn;

	public City(String id, String code, String name, String nameEn) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.nameEn = nameEn;
	}

	/**
	 * Reads "id", "code", "name" and "name_en"; absent keys become "".
	 */
	City(JSONObject jsonObj) throws JSONException {
		// isNull is true for both a missing key and a JSON null, so either one becomes an empty
		// string instead of a JSONException.
		id = jsonObj.isNull("id") ? "" : jsonObj.getString("id");
		code = jsonObj.isNull("code") ? "" : jsonObj.getString("code");
		name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
		nameEn = jsonObj.isNull("name_en") ? "" : jsonObj.getString("name_en");
	}

	public static City defaultCity() {
		return DEFAULT_CITY;
	}

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getNameEn() {
		return nameEn;
	}

	/**
	 * The English name when the UI is English, else the Chinese name.
	 */
	public String currentName() {
		// Example: with an English UI and nameEn "" (absent in the JSON), the check falls through
		// and the Chinese name is shown.
		return CommonUtil.isEnglish() && nameEn != null && nameEn.length() > 0 ? nameEn : name;
	}

	@Override
	public String toString() {
		return "City [id=" + id + ", code=" + code + ", name=" + name + ", nameEn=" + nameEn + "]";
	}
}
