/*
 * Holds the build's install channel as a static field; Campaign pairs a channel id with the source
 * and medium that channel reports.
 */
package com.bribero.android;

/**
 * Build-wide constants. CAMPAIGN is the install channel of this build; Campaign.Dhc is the
 * organic (own) channel, for which no referer fields are sent with an order.
 */
public class Const {

	public enum Campaign {
		Dhc("dhc", "direct", "none");

		public final String id;
		public final String source;
		public final String medium;

		Campaign(String id, String source, String medium) {
			this.id = id;
			this.source = source;
			this.medium = medium;
		}
	}

	/**
	 * Public and not final, so other code may reassign the channel at runtime; it starts as the
	 * organic channel.
	 */
	public static Campaign CAMPAIGN = Campaign.Dhc;
}
