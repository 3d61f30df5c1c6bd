// Stand-in for the AMap search SDK's com.amap.api.services.poisearch.PoiItemDetail: only a
// parameter type of PoiSearch.OnPoiSearchListener; this stand-in never produces one.
package com.amap.api.services.poisearch;

/**
 * Empty here; the SDK's detail extends PoiItem.
 */
public class PoiItemDetail {
}
