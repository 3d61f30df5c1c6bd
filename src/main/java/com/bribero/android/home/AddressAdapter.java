/*
 * Shows saved addresses, one row per AddressInfo, in either a pick mode or an edit mode. setData
 * supplies the list, and setEditMode switches the mode and redraws. Each row is bound through a
 * holder of its child views that is cached on the row. In pick mode a select icon shows whether
 * the entry is the default. In edit mode an edit icon and a remove view appear instead, and the
 * remove view carries its AddressInfo as a tag so a click handler can tell which entry to delete.
 */
package com.bribero.android.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribero.android.R;

import java.util.List;

public class AddressAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<AddressInfo> mObjects;
	private int mResId;
	private boolean mEditMode = false;

	public AddressAdapter(Context context, int textViewResourceId) {
		mContext = context;
		mResId = textViewResourceId;
	}

	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		notifyDataSetChanged();
	}

	public void setData(List<AddressInfo> objects) {
		// The list is kept by reference, so after changing it the caller must call
		// notifyDataSetChanged.
		mObjects = objects;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can be attached before setData is called.
		return mObjects == null ? 0 : mObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddressViewHolder viewHolder = null;
		View mView = convertView;
		AddressInfo obj = mObjects.get(position);

		if (mView == null) {
			mView = LayoutInflater.from(mContext).inflate(mResId, null);
			viewHolder = new AddressViewHolder();
			viewHolder.editIcon = (ImageView) mView.findViewById(R.id.icon_edit);
			viewHolder.selectIcon = (ImageView) mView.findViewById(R.id.icon_select);
			viewHolder.address = (TextView) mView.findViewById(R.id.address);
			viewHolder.contact = (TextView) mView.findViewById(R.id.contact);
			viewHolder.remove = mView.findViewById(R.id.remove);

			mView.setTag(viewHolder);
		}

		// This runs for new and recycled rows alike, so every value below is set on each call;
		// otherwise a recycled row would keep the previous entry's icons and text.
		viewHolder = (AddressViewHolder) mView.getTag();
		viewHolder.editIcon.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
		viewHolder.selectIcon.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
		viewHolder.selectIcon.setSelected(obj.isDefault());

		viewHolder.address.setText(obj.getAddress());

		// Example: username "u1", phone "0101" and backup "0102" give "u1 0101/0102". An empty
		// username and an empty backup give just "0101".
		String contactText = "";
		String username = obj.getUserName();
		if (username != null && username.length() > 0)
			contactText += username + " ";
		contactText = contactText+ obj.getPhone();
		if (!TextUtils.isEmpty(obj.getBackupPhone())) {
			contactText +=  "/" + obj.getBackupPhone();
		}

		viewHolder.contact.setText(contactText);

		viewHolder.remove.setTag(obj);
		viewHolder.remove.setVisibility(mEditMode ? View.VISIBLE : View.GONE);

		return mView;
	}

	static class AddressViewHolder {
		ImageView editIcon;
		ImageView selectIcon;
		TextView address;
		TextView contact;
		View remove;
	}
}
