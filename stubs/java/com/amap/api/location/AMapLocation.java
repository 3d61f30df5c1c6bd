// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocation: a fix handed on from
// Android's LocationManager. The address text, if any, is the "desc" string of the extras.
package com.amap.api.location;

import android.location.Location;

/**
 * Lacks the SDK's getters such as getCity; only the Location fields and extras are here.
 */
public class AMapLocation extends Location {

	public AMapLocation(Location location) {
		super(location);
	}
}
