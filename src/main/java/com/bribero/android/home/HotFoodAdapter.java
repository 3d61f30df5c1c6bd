/*
 * Binds each RestaurantMenuItem to a recycled hot_food_item row, caching the row's child views in
 * a HolderView stored as the view tag. Each row shows the dish name, an optional prefixed
 * restaurant name, a line of sale count plus price with only the price coloured red, and a logo
 * fetched by one ImageDownloader shared across all rows. The logo view is hidden when the item has
 * no logo URL.
 */
package com.bribero.android.home;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.data.RestaurantMenuItem;

import java.util.List;

public class HotFoodAdapter extends ArrayAdapter<RestaurantMenuItem> {

	public HotFoodAdapter(Context context, int textViewResourceId,
			List<RestaurantMenuItem> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
	}

	private Context mContext;
	
	/**
	 * One downloader instance serves every row this adapter binds.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RestaurantMenuItem item = getItem(position);

		// The holder is built only when a new row is inflated. Recycled rows already carry theirs
		// in the tag, which the next step reads back in both cases.
		if (convertView == null) {
			HolderView holder = new HolderView();
			v = LayoutInflater.from(mContext).inflate(R.layout.hot_food_item,
					null);
			holder.img = (ImageView) v.findViewById(R.id.img);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.price = (TextView) v.findViewById(R.id.price);
			holder.restaurantName = (TextView) v
					.findViewById(R.id.restaurant_name);
			v.setTag(holder);
		} 
		HolderView holder = (HolderView) v.getTag();
		
		holder.name.setText(item.getName());
		if (item.getRestaurant() != null) {
			holder.restaurantName.setText(mContext.getString(
					R.string.restaurant_prefix, item.getRestaurant().getName()));
		} else {
			// This is cleared explicitly so a recycled row never keeps the previous item's
			// restaurant name.
			holder.restaurantName.setText("");
		}
		String saleCount = mContext.getString(R.string.sale_count,
				item.getOrderCount());
		CharSequence price = DHCUtil.formatRMB(mContext, item.getPrice());
		// The price is always the suffix of desc. For example, with 5 orders desc is saleCount,
		// two spaces, then the price. With 0 orders desc is just the price. Either way, the span
		// below runs from desc.length() - price.length() to the end and colours exactly the price.
		String desc =  ((item.getOrderCount() > 0) ? (saleCount + "  "): "")+ price;
		SpannableString msp = new SpannableString(desc);
		msp.setSpan(new ForegroundColorSpan(Color.RED), 
				desc.length() - price.length(), desc.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.price.setText(msp);
		if (!TextUtils.isEmpty(item.getLogoUrl())) {
			holder.img.setVisibility(View.VISIBLE);
			imageDownloader.download(item.getLogoUrl(), holder.img);
		} else {
			// GONE, rather than leaving the view alone, stops a recycled row from showing an
			// earlier item's logo.
			holder.img.setVisibility(View.GONE);
		}
		return v;
	}

	static class HolderView {
		ImageView img;
		TextView name;
		TextView price;
		TextView restaurantName;
	}
}
