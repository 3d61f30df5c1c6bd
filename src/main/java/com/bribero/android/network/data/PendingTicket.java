/*
 * Holds a ticket string and a duration read from a JSON reply. Both keys are required, so the
 * constructor throws JSONException when either is missing or has the wrong type.
 */
package com.bribero.android.network.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingTicket {
	private String ticket;
	private int duration;

	@Override
	public String toString() {
		return "PendingTicket [ticket=" + ticket + ", duration=" + duration
				+ "]";
	}

	public String getTicket() {
		return ticket;
	}

	public int getDuration() {
		return duration;
	}

	public PendingTicket(JSONObject jsonObj) throws JSONException {
		ticket = jsonObj.getString("ticket");
		duration = jsonObj.getInt("duration");
	}
}
