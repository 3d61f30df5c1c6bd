/*
 * Shows LocationResult labels in rows inflated from the given layout, recycling rows through a
 * cached holder. Each title view carries its LocationResult as a tag, so a click handler can read
 * the item back from the view. The row's delete button is always hidden. If binding throws, the
 * stack trace is printed and null is returned for that row.
 */
package com.bribero.android.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.network.data.LocationResult;

import java.util.List;

public class AddressLocationResultAdapter extends ArrayAdapter<LocationResult> {

	private List<LocationResult> mItems;
	private int mLayoutId;
	private Context mContext;
	
	public AddressLocationResultAdapter(Context context,
			int textViewResourceId, List<LocationResult> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mLayoutId = textViewResourceId;
		// The same list passed to the super constructor, so a position indexes the same items the
		// adapter counts.
		mItems = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			final LocationResult item = mItems.get(position);

			if (convertView == null) {

				LayoutInflater inflater = LayoutInflater
						.from(mContext);
				convertView = inflater.inflate(mLayoutId, null);

				final ViewHolder holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.item_title);
				holder.btn_delete = convertView.findViewById(R.id.btn_delete);
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.titleView.setText(item.getLabel());
			holder.titleView.setTag(item);
			// INVISIBLE rather than GONE keeps the button's space, so titles line up with layouts
			// where it is shown.
			holder.btn_delete.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return convertView;
	}

	static class ViewHolder {
		TextView titleView;
		View btn_delete;
	}
}
