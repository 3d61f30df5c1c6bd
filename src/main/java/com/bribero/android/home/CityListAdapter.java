/*
 * Binds City entries to rows, showing currentName() in item_title2 and hiding the title, the
 * address line and the delete button. Rows are recycled through a ViewHolder stored in the row's
 * tag. Any exception while binding is printed, and null is returned for that row.
 */
package com.bribero.android.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.network.data.City;

import java.util.List;

public class CityListAdapter extends ArrayAdapter<City> {
	private Context mContext;
	private int mLayoutId;
	private List<City> mItems;

	// View lookup cache
	static class ViewHolder {
		TextView titleView;
		TextView title2View;
		TextView addressView;
		Button btn_delete;
	}

	public CityListAdapter(Context context, int textViewResourceId,
			List<City> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		this.mLayoutId = textViewResourceId;
		this.mItems = objects;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		try {
			final City item = mItems.get(position);

			// Check if an existing view is being reused, otherwise inflate the
			// view
			ViewHolder viewHolder; // view lookup cache stored in tag

			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				v = inflater.inflate(mLayoutId, null);

				viewHolder = new ViewHolder();

				viewHolder.titleView = (TextView) v
						.findViewById(R.id.item_title);

				viewHolder.title2View = (TextView) v
						.findViewById(R.id.item_title2);

				viewHolder.addressView = (TextView) v
						.findViewById(R.id.item_address);

				// The cast needs a Button at btn_delete in the layout. Any other view type throws
				// ClassCastException, which the catch below turns into a null row.
				viewHolder.btn_delete = (Button) v
						.findViewById(R.id.btn_delete);

				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			viewHolder.titleView.setVisibility(View.GONE);
			// The hidden title keeps the City as its tag for click handlers to read.
			viewHolder.titleView.setTag(item);

			viewHolder.title2View.setVisibility(View.VISIBLE);
			viewHolder.title2View.setText(item.currentName());

			// Visibilities are reset on every bind because recycled rows keep their earlier state.
			viewHolder.addressView.setVisibility(View.GONE);

			viewHolder.btn_delete.setVisibility(View.INVISIBLE);
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
