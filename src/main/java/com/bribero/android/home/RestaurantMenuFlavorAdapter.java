/*
 * Draws a menu item's option groups as group rows and their choices as child rows in an
 * ExpandableListView. Group and child counts, group titles and group summaries come from the
 * item's option sets. Selection state, the mandatory flag and the choice list for each position
 * come from the FlavorManager it shares with the activity. Mandatory groups get a single-choice
 * marker and a red suffix, and optional groups get a multi-choice marker. Each child's container
 * is tagged with its {group, child} position so the activity's click handler can find the choice.
 * The adapter never changes selections itself; the activity calls notifyDataSetChanged after each
 * change.
 */
package com.bribero.android.home;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.data.RestaurantMenuItemChoice;
import com.bribero.android.network.data.RestaurantMenuItemChoiceItem;

import java.math.BigDecimal;
import java.util.List;

public class RestaurantMenuFlavorAdapter extends BaseExpandableListAdapter {

	Context mContext;
	LayoutInflater mInflater;
	FlavorManager mFlavorManager;
	/**
	 * Drives getGroupCount and getChildrenCount and supplies group titles plus the desc and total
	 * price the activity writes; it must stay index-aligned with the FlavorManager's groups, since
	 * child views read choices from there.
	 */
	List<RestaurantMenuItemChoice> mFlavorList;
	RestaurantMenuItem mMenuItem = null;

	public RestaurantMenuFlavorAdapter(Context context,
			RestaurantMenuItem menuItem, FlavorManager mFlavorManager) {
		this.mContext = context;
		this.mMenuItem = menuItem;
		this.mFlavorList = mMenuItem.getOptionSets();
		this.mInflater = LayoutInflater.from(mContext);
		this.mFlavorManager = mFlavorManager;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows can't be selected through the list itself; taps on choices are read through the
		// position tag on each row's container.
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		ChildViewHolder holder;
		// Views are inflated and looked up only when no recycled row is given; recycled rows reuse
		// the holder kept in their tag.
		if (v == null) {
			v = mInflater
					.inflate(R.layout.restaurantmenu_flavor_child, null);
			holder = new ChildViewHolder();
			holder.container = v.findViewById(R.id.item_container);
			holder.titleView = (TextView) v.findViewById(R.id.item_title);
			holder.descView = (TextView) v.findViewById(R.id.item_title_description);
			holder.moneyView = (TextView) v.findViewById(R.id.item_money);
			holder.chbView = (ImageView) v.findViewById(R.id.item_chb);
			holder.chbMultiView = (ImageView) v.findViewById(R.id.item_chb_multi);
			holder.headDivider = v.findViewById(R.id.head_divider);
			v.setTag(holder);
		} else {
			holder = (ChildViewHolder) v.getTag();
		}

		holder.headDivider.setVisibility(View.GONE);

		FlavorData data = mFlavorManager.getFlavorData(groupPosition);
		
		ImageView mainChb;
		// Optional groups allow several choices, so they show the multi-choice marker; mandatory
		// groups show the single marker.
		if (!data.isMandatory()) {
			holder.chbView.setVisibility(View.GONE);
			holder.chbMultiView.setVisibility(View.VISIBLE);
			mainChb = holder.chbMultiView;
		} else {
			holder.chbView.setVisibility(View.VISIBLE);
			holder.chbMultiView.setVisibility(View.GONE);
			mainChb = holder.chbView;
		}

		// the click handler reads the group/child position from this tag
		int position[] = new int[] { groupPosition, childPosition };
		holder.container.setTag(position);

		// The choice comes from FlavorData's item list while the row count comes from the option
		// set, so both lists must have the same order and size.
		RestaurantMenuItemChoiceItem item = data.getItems().get(childPosition);
		holder.titleView.setText(item.getName().trim());
		// A price of zero or below shows the free label instead of an amount.
		if (item.getPrice().compareTo(BigDecimal.ZERO) <= 0) {
			holder.moneyView.setText(R.string.menu_flav_free);
		} else {
			holder.moneyView.setText(DHCUtil.formatRMB(mContext, item.getPrice()));
		}

		// Set on every bind, because a recycled row still carries the marker state of the row it
		// last showed.
		mainChb.setSelected(data.isSelected(item.getId()));

		// The description line is hidden when it is null or empty, so rows without one don't keep
		// blank space.
		if (item.getDescription() != null && !item.getDescription().equals("")) {
			holder.descView.setVisibility(View.VISIBLE);
			holder.descView.setText(item.getDescription());
		} else {
			holder.descView.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View v = convertView;
		RestaurantMenuItemChoice item = mFlavorList.get(groupPosition);
		GroupViewHolder groupViewHolder;
		if (convertView == null) {
			groupViewHolder = new GroupViewHolder();
			v = mInflater.inflate(R.layout.restaurantmenu_flavor_group, null);

			groupViewHolder.titleView = (TextView) v.findViewById(R.id.item_title);
			groupViewHolder.arrow = (ImageView) v.findViewById(R.id.arrow);
			groupViewHolder.description = (TextView) v.findViewById(R.id.description);
			groupViewHolder.price = (TextView) v.findViewById(R.id.price);
			groupViewHolder.descLayout = v.findViewById(R.id.desc_layout);
			groupViewHolder.line = v.findViewById(R.id.line);
			groupViewHolder.divider = v.findViewById(R.id.group_divider);

			v.setTag(groupViewHolder);

		} else {
			groupViewHolder = (GroupViewHolder) v.getTag();
		}

		FlavorData data = mFlavorManager.getFlavorData(groupPosition);

		// Visible when the group has any selection; INVISIBLE keeps its space so the layout
		// doesn't shift.
		groupViewHolder.line.setVisibility(data.isSelected() ? View.VISIBLE : View.INVISIBLE);

		if (data.isMandatory()) {
			String str = item.getName()
					+ mContext.getString(R.string.required);

			// show the "required" suffix in red
			SpannableString msp = new SpannableString(item.getName()
					+ mContext.getString(R.string.required));
			// The span starts right after the name, so only the suffix turns red; for example, a
			// 4-character name with a 4-character suffix colours characters 4 to 8.
			msp.setSpan(new ForegroundColorSpan(Color.RED),
					item.getName().length(), (str.length()),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			groupViewHolder.titleView.setText(msp);
		} else {
			groupViewHolder.titleView.setText(item.getName());
		}

		groupViewHolder.description.setText(item.getDesc());
		groupViewHolder.price.setText(item.getTotalPrice());
		// Slashes become spaces before the trim, so a summary made only of separators counts as
		// empty and the summary row is hidden.
		if (item.getDesc() == null || item.getDesc().replace('/', ' ').trim().equals("")) {
			groupViewHolder.descLayout.setVisibility(View.GONE);
		} else {
			groupViewHolder.descLayout.setVisibility(View.VISIBLE);
		}

		if (isExpanded) {
			groupViewHolder.arrow
					.setImageResource(R.drawable.flavorgroup_indicator_expand_s);
		} else {
			groupViewHolder.arrow
					.setImageResource(R.drawable.flavorgroup_indicator_closed_s);
		}

		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Ids aren't stable: every group and child reports id 0.
		return false;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mFlavorList.get(groupPosition).getItems().size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns null; the views read their data straight from the lists and don't use this
		// method.
		return null;
	}

	@Override
	public int getGroupCount() {
		return mFlavorList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * Caches a child row's views so recycled rows skip findViewById.
	 */
	static class ChildViewHolder {
		View container;
		TextView titleView;
		TextView descView;
		TextView moneyView;
		ImageView chbView;
		ImageView chbMultiView;
		View headDivider;
	}

	static class GroupViewHolder {
		View divider;
		View line;
		TextView titleView = null;
		ImageView arrow = null;
		TextView description = null;
		View descLayout = null;
		TextView price = null;
	}
}
