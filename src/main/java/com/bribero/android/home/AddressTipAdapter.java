/*
 * Binds map search results (PoiItem) to rows, showing the title in item_title2 and the snippet in
 * item_address while hiding item_title and the delete button. Rows are recycled through a
 * ViewHolder kept on the row's tag. Each position is read straight from the list given to the
 * constructor.
 */
package com.bribero.android.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.bribero.android.R;

import java.util.List;

public class AddressTipAdapter extends ArrayAdapter<PoiItem> {
	private Context mContext;
	private int mLayoutId;
	private List<PoiItem> mItems;

	// View lookup cache
	static class ViewHolder {
		TextView titleView;
		TextView title2View;
		TextView addressView;
		View btn_delete;
	}

	public AddressTipAdapter(Context context, int textViewResourceId,
			List<PoiItem> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		this.mLayoutId = textViewResourceId;
		this.mItems = objects;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		try {
			final PoiItem item = mItems.get(position);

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

				viewHolder.btn_delete = v.findViewById(R.id.btn_delete);

				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}

			// Visibility is set on every bind, since a recycled row keeps whatever state it last
			// had.
			viewHolder.titleView.setVisibility(View.GONE);
			viewHolder.title2View.setVisibility(View.VISIBLE);
			viewHolder.title2View.setText(item.getTitle());
			// The hidden title view still carries the PoiItem as its tag for click handlers to
			// read.
			viewHolder.titleView.setTag(item);

			viewHolder.addressView.setText(item.getSnippet());
			viewHolder.addressView.setVisibility(View.VISIBLE);

			// INVISIBLE hides the button but keeps its space in the row, unlike GONE.
			viewHolder.btn_delete.setVisibility(View.INVISIBLE);
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
