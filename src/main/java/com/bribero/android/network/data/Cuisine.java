/*
 * Mutable filter option with public fields, created from one JSON item of the service settings or
 * directly from a name and id.
 */
package com.bribero.android.network.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cuisine of the restaurant filter. Restaurants match it when their main cuisine equals name.
 */
public class Cuisine {

	public String id;
	public String name;
	/**
	 * Never null; "" shows the generic cuisine icon.
	 */
	public String logoUrl = "";

	/**
	 * logoUrl keeps its initializer value here.
	 */
	public Cuisine(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Reads "id" and "name", and "logo_url" when present.
	 */
	Cuisine(JSONObject jsonObj) throws JSONException {
		id = jsonObj.isNull("id") ? "" : jsonObj.getString("id");
		name = jsonObj.isNull("name") ? "" : jsonObj.getString("name");
		logoUrl = jsonObj.isNull("logo_url") ? "" : jsonObj.getString("logo_url");
	}
}
