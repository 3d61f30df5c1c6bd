/*
 * Renders one row per menu category with its title, an optional description, a top-category icon,
 * a selected marker and a badge counting its items in the cart. Each time a row is bound it reads
 * the activity's mSelectedPosition and mSimpleRestaurant and looks up that restaurant's cart in
 * the BasketManager singleton, so notifyDataSetChanged after either change refreshes markers and
 * counts. Child views are reused through a GroupViewHolder kept in each row's tag.
 */
package com.bribero.android.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.network.data.RestaurantMenuCategory;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.util.CommonUtil;

import java.util.List;

public class RestaurantCategoryListAdapter extends ArrayAdapter<RestaurantMenuCategory> {

	/**
	 * Layout inflated for every row; it must contain every id the holder looks up.
	 */
	int resId = 0;

	RestaurantMenuActivity mActivity = null;

	public RestaurantCategoryListAdapter(RestaurantMenuActivity context, int textViewResourceId,
			List<RestaurantMenuCategory> objects) {
		super(context, textViewResourceId, objects);

		mActivity = context;
		resId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		final RestaurantMenuCategory item = getItem(position);

		// A recycled view without a holder tag is inflated afresh rather than reused.
		if (convertView == null || v.getTag() == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			GroupViewHolder groupViewHolder = new GroupViewHolder();
			v = vi.inflate(resId, null);
			groupViewHolder.bg_container = (LinearLayout) v.findViewById(R.id.bg_container);
			groupViewHolder.topIcon = (ImageView) v.findViewById(R.id.topItemsIcon);
			groupViewHolder.item_title = (TextView) v.findViewById(R.id.item_title);
			groupViewHolder.seletedImg = (ImageView) v.findViewById(R.id.selected_img);
			groupViewHolder.description = (TextView) v.findViewById(R.id.description);
			groupViewHolder.quantity= (TextView) v.findViewById(R.id.category_quantity);

			v.setTag(groupViewHolder);
		}
		final GroupViewHolder groupViewHolder = (GroupViewHolder) v.getTag();
		boolean bTopItems = item.isTopCategory();
		groupViewHolder.topIcon.setVisibility(bTopItems ? View.VISIBLE : View.GONE);

		groupViewHolder.item_title.setText(item.getName());
		if (CommonUtil.isNotNull(item.getDescription())) {
			groupViewHolder.description.setText(item.getDescription());
			groupViewHolder.description.setVisibility(View.VISIBLE);
		} else {
			groupViewHolder.description.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the marker's space reserved in unselected rows.
		groupViewHolder.seletedImg.setVisibility((mActivity.mSelectedPosition == position) ? View.VISIBLE : View.INVISIBLE);
		int quantity = 0;
		
		Basket basket = BasketManager.getInstance().getCart(mActivity.mSimpleRestaurant.getId());
		List<BasketItem> basketItems = basket.getItems();
		List<RestaurantMenuItem> menuItems = item.getItems();
		// Each cart entry whose item id matches one in this category adds its quantity, but the
		// negated XOR lets it through only when both isTopCategory flags are equal, so an entry
		// added from a top category counts only toward top categories. Example: two of item A plus
		// one of item B gives a badge of 3.
		for (RestaurantMenuItem menuItem : menuItems) {
			for(BasketItem i : basketItems) {
				if(i.getItem().getId().equals(menuItem.getId())) {
					if(!(i.getItem().isTopCategory() ^ menuItem.isTopCategory())) {
						quantity += i.getQuantity();
					}
				}
			}
		}
		
		if(quantity > 0) {
			groupViewHolder.quantity.setVisibility(View.VISIBLE);
			groupViewHolder.quantity.setText(String.valueOf(quantity));
		}
		else
			groupViewHolder.quantity.setVisibility(View.GONE);

		return v;

	}

	/**
	 * Caches a row's child views so a reused row skips the findViewById lookups.
	 */
	static class GroupViewHolder {
		LinearLayout bg_container = null;
		ImageView topIcon = null;
		TextView item_title = null;
		ImageView seletedImg = null;
		TextView description = null;
		TextView quantity = null;
	}
}
