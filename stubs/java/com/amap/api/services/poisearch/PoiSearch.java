// Stand-in for the AMap search SDK's com.amap.api.services.poisearch.PoiSearch: asks the
// replacement server's place search over HTTP,
//   GET <maps.url>/place/search?keywords=..&city=..&page_size=..&page_num=..
// where maps.url is a system property (default: the map host the app names). The answer is
// {"status":"ok","pois":[{"title":..,"snippet":..,"lat":..,"lng":..}]}.
package com.amap.api.services.poisearch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiSearch {

	/** errCode of onPoiSearched when the request or its answer failed. */
	private static final int ERROR = 1;

	private final Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	/** Runs the search on a background thread and calls back on the main looper. */
	public void searchPOIAsyn() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				PoiResult result = null;
				int errCode;
				try {
					result = new PoiResult(query, search());
					errCode = 0;
				} catch (Exception e) {
					errCode = ERROR;
				}
				final PoiResult r = result;
				final int code = errCode;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPoiSearched(r, code);
						}
					}
				});
			}
		}.start();
	}

	private ArrayList<PoiItem> search() throws Exception {
		String url = System.getProperty("maps.url", "http://maps.google.com") + "/place/search?keywords="
				+ URLEncoder.encode(query.getQueryString(), "UTF-8")
				+ "&city=" + URLEncoder.encode(query.getCity(), "UTF-8")
				+ "&page_size=" + query.getPageSize() + "&page_num=" + query.getPageNum();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(out.toString("UTF-8"));
			if (!"ok".equals(json.getString("status"))) {
				throw new Exception("status " + json.getString("status"));
			}
			ArrayList<PoiItem> items = new ArrayList<PoiItem>();
			JSONArray pois = json.getJSONArray("pois");
			for (int i = 0; i < pois.length(); i++) {
				JSONObject poi = pois.getJSONObject(i);
				items.add(new PoiItem(new LatLonPoint(poi.getDouble("lat"), poi.getDouble("lng")),
						poi.getString("title"), poi.getString("snippet")));
			}
			return items;
		} finally {
			conn.disconnect();
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int errCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int errCode);
	}

	public static class Query {

		private final String queryString;
		/**
		 * category is kept but never sent in this stub, unlike the SDK, which filters the search
		 * by this type.
		 */
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String query, String category, String city) {
			this.queryString = query;
			this.category = category;
			this.city = city;
		}

		public String getQueryString() {
			return queryString;
		}

		public String getCity() {
			return city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public int getPageNum() {
			return pageNum;
		}
	}
}
