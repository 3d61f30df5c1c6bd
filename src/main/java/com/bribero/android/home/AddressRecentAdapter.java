/*
 * Binds Location entries to rows of the layout passed to the constructor, writing each label into
 * item_title. The Location is stored as the tag of both the title and the delete button, so click
 * handlers attached elsewhere can read which entry a tapped row shows. Rows are recycled, and
 * their looked-up views are kept in a ViewHolder on the row's tag.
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

public class AddressRecentAdapter extends ArrayAdapter<Location> {
	private Context mContext;
	private int mLayoutId;
	private List<Location> mItems;

	// View lookup cache
	static class ViewHolder {
		TextView titleView;
		View btn_delete;
	}

	public AddressRecentAdapter(Context context, int textViewResourceId,
			List<Location> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		this.mLayoutId = textViewResourceId;
		this.mItems = objects;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		try {
			final Location item = mItems.get(position);

			// Check if an existing view is being reused, otherwise inflate the
			// view
			ViewHolder viewHolder; // view lookup cache stored in tag

			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				v = inflater.inflate(mLayoutId, null);

				viewHolder = new ViewHolder();

				viewHolder.titleView = (TextView) v
						.findViewById(R.id.item_title);

				viewHolder.btn_delete = v.findViewById(R.id.btn_delete);

				v.setTag(viewHolder);
			} else {
				// A recycled row carries the holder that was set when it was inflated above.
				viewHolder = (ViewHolder) v.getTag();
			}

			viewHolder.titleView.setText(item.getLabel());

			viewHolder.titleView.setTag(item);

			// Tags are reset on every bind because a recycled row still holds its previous entry.
			viewHolder.btn_delete.setTag(item);
			return v;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
