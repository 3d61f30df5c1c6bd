/*
 * Describes a promotion with logo, description, name and id. It is built from JSON, from fields
 * that Restaurant passes in, or from a name and URL. Equality compares ids only.
 */
package com.bribero.android.network.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements Serializable {

	public String logoUrl;
	public String desc;
	public String name;
	public int id;

	public Promotion(JSONObject jsonObj) throws JSONException {
		// A JSON null or absent key yields "" for the text fields, and 0 for the id, instead of an
		// exception.
		logoUrl = jsonObj.isNull("logo_url") ? "" : jsonObj
				.getString("logo_url");
		desc = jsonObj.isNull("description") ? "" : jsonObj
				.getString("description");
		name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
		id = jsonObj.isNull("id") ? 0 : jsonObj.getInt("id");

	}

	/**
	 * Leaves desc null and id 0, so it is equal to every other promotion whose id is 0.
	 */
	public Promotion(String promotionName, String targetUrl) {
		this.logoUrl = targetUrl;
		this.name = promotionName;
	}

	public Promotion(String logoUrl, String desc, String name, int id) {
		this.logoUrl = logoUrl;
		this.desc = desc;
		this.name = name;
		this.id = id;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null || !(obj instanceof Promotion)) {
			return false;
		} else {
			return id == ((Promotion) obj).id;

		}
	}
}
