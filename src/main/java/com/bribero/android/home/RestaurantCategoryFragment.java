/*
 * Shows a menu's categories in a list and forwards taps. onCreate reads the RestaurantMenu from
 * the "EXTRA_MENU" argument, and onCreateView builds the adapter from its categories. Each tap
 * calls the registered listener and then redraws the rows. The host activity must be a
 * RestaurantMenuActivity, because the adapter is built with it.
 */
package com.bribero.android.home;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bribero.android.R;
import com.bribero.android.network.data.RestaurantMenu;

/**
 * Category list of the menu screen's right drawer, one row per menu category (rows by
 * RestaurantCategoryListAdapter: selection marker, basket count per category). A tap reports the
 * row's position to the OnCategoryItemSelectedListener.
 */
public class RestaurantCategoryFragment extends Fragment {

	public interface OnCategoryItemSelectedListener {
		void onCategoryItemSelected(int position);
	}

	private RestaurantMenu mMenu;
	private ListView mListView;
	private RestaurantCategoryListAdapter mAdapter;
	private OnCategoryItemSelectedListener mOnCategoryItemSelectedListener;

	public RestaurantCategoryFragment() {
	}

	/**
	 * Can be set at any time. A tap with no listener only redraws the rows.
	 */
	public void setOnCategoryItemSelectedListener(OnCategoryItemSelectedListener listener) {
		mOnCategoryItemSelectedListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment needs an arguments bundle holding the menu; without one, getArguments
		// returns null and this line throws.
		mMenu = (RestaurantMenu) getArguments().getSerializable("EXTRA_MENU");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_restaurant_category, container, false);
		mListView = (ListView) v.findViewById(R.id.listview);
		// Throws ClassCastException if the fragment is hosted by any other activity.
		mAdapter = new RestaurantCategoryListAdapter((RestaurantMenuActivity) getActivity(),
				R.layout.fragment_restaurant_category_item, mMenu.getCategories());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnCategoryItemSelectedListener != null) {
					mOnCategoryItemSelectedListener.onCategoryItemSelected(position);
				}
				// Redraws after the listener has run, so the rows show whatever selection or
				// counts it changed.
				notifyDataSetChanged();
			}
		});
		return v;
	}

	/**
	 * Redraws the rows (selected category, basket counts). May be called before the view exists.
	 */
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
