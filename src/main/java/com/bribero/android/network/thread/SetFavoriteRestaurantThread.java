/*
 * Sets or clears a restaurant's favorite flag on the server in the background, with no Handler
 * involved. Only a failure reaches the user, as a short toast.
 */
package com.bribero.android.network.thread;

import android.content.Context;
import android.widget.Toast;

import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

public class SetFavoriteRestaurantThread  extends  Thread{
	Context context;
	String restaurantId;
	String favorite;
	public SetFavoriteRestaurantThread(Context context,String restaurantId,String favorite){
		this.context = context;
		this.restaurantId = restaurantId;
		this.favorite = favorite;
	}
	@Override
	public void run() {
		try {
			DHChinaApp.getInstance().request.setFavorite(restaurantId, favorite);
		} catch (ApiException e) {
			Logger.e("SetFavoriteRestaurantThread error : " + e.getMessage());
			// A favorite value of "1" picks the favorite-failed text, any other non-null value
			// picks the cancel-failed text, and null shows nothing.
			if (favorite != null) {
				CommonUtil.showToast(context, favorite.equals("1") ? R.string.toast_favorite_failed
						: R.string.toast_favorite_cancel_failed, Toast.LENGTH_SHORT);
			}
		}
	}
}
