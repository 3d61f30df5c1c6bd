/*
 * Keeps one Basket per restaurant id in a lazily created singleton map that is stored through
 * DBHelper. getCart creates and stores an empty basket when the id is missing, while queryCart
 * only looks one up. getDataFromDB replaces the whole map from storage, drops baskets saved more
 * than seven days ago and writes the pruned map back.
 */
package com.bribero.android.basket;

import android.text.TextUtils;

import com.bribero.android.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BasketManager {
	
	private static BasketManager INSTANCE;
	
	private HashMap<String, Basket> mCartMap = new HashMap<String, Basket>();
	
	private BasketManager() {
		
	}
	
	public static BasketManager getInstance(){
		if (INSTANCE == null) {
			INSTANCE = new BasketManager();
		}
		return INSTANCE;
	}
	
	/**
	 * A null or empty id yields null; any other id always yields a basket, because a missing id
	 * gets a new empty Basket registered under it.
	 */
	public Basket getCart(String restaurantId) {
		Basket basket;
		if (TextUtils.isEmpty(restaurantId)) {
			basket = null;
		}else{
			// The map is reassigned from DBHelper in getDataFromDB, so it is rechecked before use.
			if (mCartMap == null) {
				mCartMap = new HashMap<String, Basket>();
			}
			if (mCartMap.containsKey(restaurantId)) {
				basket = mCartMap.get(restaurantId);
			}else{
				basket = new Basket();
				mCartMap.put(restaurantId, basket);
			}
		}
		
		return basket;
	}
	
	public Basket queryCart(String restaurantId) {
		if (mCartMap == null) {
			mCartMap = new HashMap<String, Basket>();
		}
		if (mCartMap.containsKey(restaurantId)) {
			return mCartMap.get(restaurantId);
		}else{
			return null;
		}
	}
	
	public void saveDataToDB() {
		DBHelper.getInstance().insertCART_MANAGER(mCartMap);
	}
	
	public void getDataFromDB() {
		mCartMap = DBHelper.getInstance().getCART_MANAGER();
		cleanOutdateBasket();
	}
	
	private void cleanOutdateBasket() {
		if (mCartMap != null) {
			Iterator<Map.Entry<String, Basket>> iter = mCartMap.entrySet().iterator();
			ArrayList<String> removeKeys = new ArrayList<String>();
			while (iter.hasNext()) {
				Map.Entry<String, Basket> entry = iter.next();
				String key = entry.getKey();
				Basket val = entry.getValue();
				if (val != null) {
					// Seven days is 7*24*60*60*1000 = 604,800,000 ms; a basket older than that by
					// its save time is dropped, and null values are kept.
					long outofdate = 7*24*60*60*1000l;
					if (System.currentTimeMillis() - val.getSaveTime() > outofdate) {
						removeKeys.add(key);
					}
				}
			}
			// Keys are removed after the loop so the map is not changed while its entry iterator
			// is live.
			for(String key:removeKeys) {
				mCartMap.remove(key);
			}
			
			// The map is written back even when nothing was removed.
			saveDataToDB();
		}
	}

}
