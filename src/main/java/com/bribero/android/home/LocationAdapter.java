/*
 * Binds Location entries to location_list_item rows, recycling views through a HolderView kept in
 * each row's tag. Each row shows the location label, a distance formatted in kilometres or metres
 * (hidden when negative), and the restaurant count.
 */
package com.bribero.android.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.network.data.Location;

import java.util.List;

public class LocationAdapter extends ArrayAdapter<Location>{

	public LocationAdapter(Context context, int textViewResourceId,
			List<Location> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}
	
	private Context context;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			HolderView holder = new HolderView();
			v = LayoutInflater.from(context).inflate(R.layout.location_list_item, null);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			holder.num = (TextView) v.findViewById(R.id.number);
			v.setTag(holder);
		}
		HolderView holder = (HolderView) v.getTag();
		Location item = getItem(position);
		holder.name.setText(getItem(position).getLabel());
		// recycled rows may have been hidden by a previous negative distance
		holder.distance.setVisibility(View.VISIBLE);
		if (item.getDistance() >= 1000) {
			// Distances of 1000 or more use the kilometre string with one decimal. For example,
			// 2345 divided by 100 rounds to 23, and dividing by 10.0 gives 2.3.
			holder.distance.setText(context.getString(R.string.kilometer, Math.round(item.getDistance() / 100) / 10.0));
		} else if (item.getDistance() < 0) {
			// A negative distance uses INVISIBLE, so the text is hidden but still takes its space
			// in the row.
			holder.distance.setVisibility(View.INVISIBLE);
		} else {
			// Values from 0 up to 999 are shown unchanged with the meter string.
			holder.distance.setText(context.getString(R.string.meter, item.getDistance()));
		}
		holder.num.setText(context.getString(R.string.restaurant_num, getItem(position).getRestaurantNum()));
		return v;
	}
	
	class HolderView {
		TextView name;
		TextView distance;
		TextView num;
	}
}
