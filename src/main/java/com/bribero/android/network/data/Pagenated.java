/*
 * Wraps one page of results of type T together with the paging counts of the reply. The JSON
 * constructor reads those counts from a nested "pagination" object, while the caller parses the
 * payload itself and passes it in. The other constructor describes a lone result as page 1 of 1.
 */
package com.bribero.android.network.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Pagenated<T> {
	final int pageTotal;
	final int pageCurrent;
	final int objectsTotal;
	final int objectsPerPage;
	final T obj;
	/**
	 * Not read from JSON; stays 0 until setUnreviewOrderCount is called after construction.
	 */
	int unReviewedOrderCount;
		
	public Pagenated(JSONObject jsonObj, T obj) throws JSONException {
		// getJSONObject and getInt throw JSONException when the block or any of the four counts is
		// missing, so a reply without paging data fails here.
		final JSONObject jsonPage = jsonObj.getJSONObject("pagination");
		pageTotal = jsonPage.getInt("total_pages");
		pageCurrent = jsonPage.getInt("current_page");
		objectsTotal = jsonPage.getInt("total_objects");
		objectsPerPage = jsonPage.getInt("objects_per_page");
		
		this.obj = obj;
	}
	
	public Pagenated(T obj){
		pageTotal = 1;
		pageCurrent = 1;
		objectsTotal = 1;
		objectsPerPage = 1;
		this.obj = obj;
	}

	public int getPageTotal() {
		return pageTotal;
	}

	public int getPageCurrent() {
		return pageCurrent;
	}

	public int getObjectsTotal() {
		return objectsTotal;
	}

	public int getObjectsPerPage() {
		return objectsPerPage;
	}

	public T getData() {
		return obj;
	}
	
	public void setUnreviewOrderCount(int unReviewCount){
		this.unReviewedOrderCount = unReviewCount;
	}
	
	public int getUnReviewedOrderCount(){return unReviewedOrderCount;}
	
	@Override
	public String toString() {
		String str = "restaurantsMenuItem [pageCurrent=" + pageCurrent
				+ ", pageTotal=" + pageTotal + ", objectsTotal="
				+ objectsTotal + ", objectsPerPage=" + objectsPerPage
				+ ", data=" + obj + "]";
		return str+"]";
	}
}
