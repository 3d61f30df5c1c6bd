/*
 * Builds the home screen: a ViewPager whose adapter reports a single page holding the restaurant
 * list fragment, plus a search overlay that filters restaurants the list fragment has already
 * loaded. The host activity drives the search through showSearchLayout, searchLocalRestaurant and
 * hideSearchLayout, and onBackPressed closes the overlay. Filtering runs on the calling thread,
 * and the view update goes through mHandler as message 9. Clicks, address navigation and activity
 * results are forwarded to the restaurant list fragment.
 */
package com.bribero.android.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.R;
import com.bribero.android.customview.PagerSlidingTabStrip;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends DHCBaseFragment {
	private View mView;

	RestaurantListFragment mRestaurantListFragment;
	HotFoodFragment mHotFoodFragment;
	public PagerSlidingTabStrip mTabs;
	private MyPagerAdapter mAdapter;

	ViewPager mViewPager;
	private String keywordForSearch = null;
	private RelativeLayout mSearchContainer;
	private ListView mSearchListView;
	private TextView mSearchResultEmptyTxt;
	private RestaurantListAdapter mSearchAdapter;
	private List<Restaurant> mSearchResultData;
	private View mSearchingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per fragment instance, so the same list fragment is reused when the view is
		// rebuilt.
		if (mRestaurantListFragment == null) {
			mRestaurantListFragment = new RestaurantListFragment();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls. A reused view is first detached
		// from its old parent, since a view can have only one parent, and the setup branch is
		// skipped.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		} else {
			mView = inflater.inflate(R.layout.swip_tab, null);
			String[] tabTitles = new String[] { getString(R.string.nearby_restaurant, ""),
					getString(R.string.nearby_hot_suisine, "") };

			if (mAdapter == null) {
				mAdapter = new MyPagerAdapter(getChildFragmentManager(), tabTitles);
			}

			mTabs = (PagerSlidingTabStrip) mView.findViewById(R.id.tabs);
			// The strip is hidden but still relays page changes to the listener set below.
			mTabs.setVisibility(View.GONE);
			mTabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.common_textsize_normal));
			mTabs.setTextColor(Color.parseColor("#4c4c4c"));
			mViewPager = (ViewPager) mView.findViewById(R.id.pager);
			mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				// The host activity must be a DHCHomeActivity; its search item is shown only on
				// the first page.
				@Override
				public void onPageSelected(int position) {
					((DHCHomeActivity) getActivity()).setHomeFragmentSearchItemVisible(position == 0);
					if (position == 0) {
						if (mRestaurantListFragment != null && mRestaurantListFragment.isVisible()) {
							mRestaurantListFragment.showOperiteGuide();
							mRestaurantListFragment.onSelected();
						}
					} else {
						if (mHotFoodFragment != null && mHotFoodFragment.isVisible()) {
							mHotFoodFragment.onSelected();
						}
					}
				}
			});
			mViewPager.setAdapter(mAdapter);
			// 设置pagerTab之间的距离为4dp
			int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
					.getDisplayMetrics());
			mViewPager.setPageMargin(pageMargin);
			mTabs.setViewPager(mViewPager);

			// 搜索结果界面
			mSearchContainer = (RelativeLayout) mView.findViewById(R.id.search_layout);
			mSearchContainer.setVisibility(View.GONE);
			// Tapping the overlay area outside the results collapses the activity's search view.
			mSearchContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点击取消搜索
					((DHCHomeActivity) getActivity()).setSearchViewExpand(false);
				}
			});
			// 等待动画
			mSearchingView = mView.findViewById(R.id.search_progress);
			// 搜索结果列表
			mSearchResultData = new ArrayList<Restaurant>();
			mSearchListView = (ListView) mView.findViewById(R.id.search_listview);
			mSearchListView.setFooterDividersEnabled(true);
			mSearchResultEmptyTxt = (TextView) mView.findViewById(R.id.search_result_empty);
			// The adapter is backed by mSearchResultData, which searchLocalRestaurant refills in
			// place, so notifyDataSetChanged is enough to refresh it.
			mSearchAdapter = new RestaurantListAdapter(getActivity(), R.layout.restaurantlist_item,
					mSearchResultData, 1);
			mSearchListView.setAdapter(mSearchAdapter);
			mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adp, View v, int position, long id) {
					// The position indexes mSearchResultData directly; opening the menu is
					// delegated to the list fragment.
					if (mRestaurantListFragment != null) {
						// 进入餐厅点菜界面
						mRestaurantListFragment.goToRestaurantMenuActivity(mSearchResultData.get(position), v);
					}
				}

			});
		}
		return mView;
	}

	public void gotoAddressActivity(boolean checkAmap) {
		if (mRestaurantListFragment != null) {
			mRestaurantListFragment.gotoAddressActivity(checkAmap);
		}
	}

	public void btnClick(View v) {
		// Clicks are handled only while the first page is current.
		if (mViewPager.getCurrentItem() == 0) {
			if (mRestaurantListFragment != null) {
				mRestaurantListFragment.btnClick(v);
			}
		}
	}

	/**
	 * Returns true only when, on the first page, it hid a visible overlay; false leaves back
	 * handling to the caller.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (mViewPager.getCurrentItem() == 0 && mRestaurantListFragment != null) {
			if (mSearchContainer.getVisibility() == View.VISIBLE) {
				handled = true;
				mSearchContainer.setVisibility(View.GONE);
			}
		}
		return handled;
	}

	/**
	 * Runs a case-insensitive substring match on restaurant names, so keyword "zz" matches "Pizza
	 * House". A keyword that CommonUtil.isNull accepts only hides the list. If the list fragment
	 * has no items, earlier results stay, but message 9 is still sent.
	 */
	public void searchLocalRestaurant(String keyword) {
		Logger.i("keyword=" + keyword);
		if (CommonUtil.isNull(keyword)) {
			if (mSearchListView != null) {
				mSearchListView.setVisibility(View.INVISIBLE);
			}
		} else {
			if (mRestaurantListFragment != null && mRestaurantListFragment.mTotalItems != null) {
				keywordForSearch = keyword;
				mSearchResultData.clear();
				for (Restaurant restaurant : mRestaurantListFragment.mTotalItems) {
					if (restaurant.getName().toLowerCase().contains(keyword.toLowerCase())) {
						mSearchResultData.add(restaurant);
					}
				}
			}
			mHandler.sendEmptyMessage(9);
		}
	}

	/**
	 * Opens the overlay blank; results appear only after searchLocalRestaurant posts message 9.
	 */
	public void showSearchLayout() {
		mSearchContainer.setVisibility(View.VISIBLE);
		mSearchListView.setVisibility(View.INVISIBLE);
		mSearchResultEmptyTxt.setVisibility(View.INVISIBLE);
	}

	public void hideSearchLayout() {
		mSearchContainer.setVisibility(View.GONE);
	}

	private void showSearchingProgress() {
		if (mSearchResultEmptyTxt != null) {
			mSearchResultEmptyTxt.setVisibility(View.INVISIBLE);
		}
		if (mSearchListView != null) {
			mSearchListView.setVisibility(View.INVISIBLE);
		}
		if (mSearchingView != null) {
			mSearchingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows both the list and the empty text; the message 9 handler then hides whichever does not
	 * apply.
	 */
	private void dismissSearchingProgress() {
		if (mSearchResultEmptyTxt != null) {
			mSearchResultEmptyTxt.setVisibility(View.VISIBLE);
		}
		if (mSearchListView != null) {
			mSearchListView.setVisibility(View.VISIBLE);
		}
		if (mSearchingView != null) {
			mSearchingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handles only message 9, showing either the empty text or the refreshed list. Any exception
	 * during the update is discarded.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 9:// 本地搜索结果
					dismissSearchingProgress();
					if (mSearchResultData.size() == 0) {
						mSearchListView.setVisibility(View.INVISIBLE);
						mSearchResultEmptyTxt.setVisibility(View.VISIBLE);
					} else {
						mSearchListView.setVisibility(View.VISIBLE);
						mSearchResultEmptyTxt.setVisibility(View.INVISIBLE);
						mSearchAdapter.notifyDataSetChanged();
					}
					break;
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed on to the list fragment unfiltered.
		super.onActivityResult(requestCode, resultCode, data);
		if (mRestaurantListFragment != null) {
			mRestaurantListFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		private String[] mTitles;

		public MyPagerAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			mTitles = titles;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		/**
		 * Only one page is exposed, so getItem is asked only for position 0 and the second title
		 * is never used.
		 */
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			return (position == 0) ? mRestaurantListFragment : mHotFoodFragment;
		}
	}
}
