// Stand-in for the AMap search SDK's com.amap.api.services.core.PoiItem: one place found by
// PoiSearch (title, snippet = address text, coordinates).
package com.amap.api.services.core;

public class PoiItem {

	private final String title;
	private final String snippet;
	private final LatLonPoint latLonPoint;

	/**
	 * The SDK's constructor also takes a POI id first.
	 */
	public PoiItem(LatLonPoint latLonPoint, String title, String snippet) {
		this.latLonPoint = latLonPoint;
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	@Override
	public String toString() {
		return title;
	}
}
