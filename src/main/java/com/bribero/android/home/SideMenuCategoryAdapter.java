/*
 * Reduces a flat, section-ordered list of menu items to one row per section and renders those
 * rows. The constructor keeps the first item of each run of equal section numbers. setSectionIndex
 * moves the highlight, but the rows only change after the caller calls notifyDataSetChanged.
 */
package com.bribero.android.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.network.data.RestaurantMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Side index of the flat menu list: one row per menu section (the first item of each section gives
 * the label, getMenuTag). Each row's section_tv holds the section number as plain text, which the
 * activity parses back on a tap. The row of the current section is highlighted.
 */
public class SideMenuCategoryAdapter extends BaseAdapter {

	private Context mContext;
	private List<RestaurantMenuItem> mSections = new ArrayList<RestaurantMenuItem>();
	/**
	 * Holds a section number, not a row position; getView compares it with each row item's
	 * getMenuSection.
	 */
	private int mSectionIndex = 0;

	public SideMenuCategoryAdapter(Context context, List<RestaurantMenuItem> list) {
		mContext = context;
		// Items come in category (= section) order, so a section starts wherever the number changes.
		for (int i = 0; i < list.size(); i++) {
			RestaurantMenuItem item = list.get(i);
			// Example: sections [1, 1, 2, 2, 2, 3] keep the items at indexes 0, 2 and 5.
			// Non-adjacent repeats of a number each get their own row.
			if (i == 0 || list.get(i - 1).getMenuSection() != item.getMenuSection()) {
				mSections.add(item);
			}
		}
		// An empty list leaves no rows and keeps the index at 0.
		if (mSections.size() > 0) {
			mSectionIndex = mSections.get(0).getMenuSection();
		}
	}

	/**
	 * Does not refresh the rows by itself.
	 */
	public void setSectionIndex(int section) {
		mSectionIndex = section;
	}

	@Override
	public int getCount() {
		return mSections.size();
	}

	@Override
	public Object getItem(int position) {
		return mSections.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row views are recycled; the holder saves the findViewById lookups on rebinding.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_side_menu_category, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.section = (TextView) convertView.findViewById(R.id.section_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RestaurantMenuItem item = mSections.get(position);
		holder.title.setText(item.getMenuTag());
		holder.section.setText(String.valueOf(item.getMenuSection()));

		boolean selected = item.getMenuSection() == mSectionIndex;
		// Both colours are set on every bind, because a recycled row still carries the highlight
		// from its previous position.
		convertView.setBackgroundColor(selected ? Color.WHITE : Color.parseColor("#F2F2F2"));
		holder.title.setTextColor(selected ? Color.parseColor("#E5383B") : Color.parseColor("#4C4C4C"));
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView section;
	}
}
