/*
 * Pages through the categories of a restaurant menu, one child fragment per category, with a row
 * of dot indicators and left/right arrows. onCreate reads the menu from the "EXTRA_MENU" argument,
 * and the pager adapter builds every page fragment up front, using the recommended page type for
 * categories flagged as recommended. When a page is selected, the dots and arrows are updated, the
 * position is written to the host RestaurantMenuActivity and passed to an optional listener, and
 * the page now shown is told to refresh. The host must be a RestaurantMenuActivity, because
 * onPageSelected casts to it.
 */
package com.bribero.android.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bribero.android.R;
import com.bribero.android.network.data.RestaurantMenu;

public class RestaurantMenuFragment extends Fragment {
	/**
	 * The adapter's field initializers read this, so it must be set before the adapter is built in
	 * onCreateView.
	 */
	private RestaurantMenu mMenu;
	private ViewGroup mIndicatorContainer;
	/**
	 * One dot per page, indexed like the pager's pages.
	 */
	private ImageView[] mImageViews;
	ViewPager mPager;
	ScreenSlidePagerAdapter mPagerAdapter;
	ImageView mLeftIndicator;
	ImageView mRightIndicator;

	private OnMenuPageChangeListener mOnMenuPageChangeListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMenu = (RestaurantMenu) getArguments().getSerializable(
				"EXTRA_MENU");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_restaurant_menu_screen_slide, null);

		mPager = (ViewPager) v.findViewById(R.id.pager);
		// The adapter is kept when the view is created again, so its pre-built page fragments are
		// reused.
		if (mPagerAdapter == null) {
			mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
		}
		mPager.setAdapter(mPagerAdapter);
		mPagerAdapter.notifyDataSetChanged();

		/**
		 * 设置ViewPager监听器
		 */
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				// highlight the dot of the selected page, reset the others
				for (int i = 0; i < mImageViews.length; i++) {

					// Marks the selected dot and resets every other index, so after the loop only
					// that dot shows as selected; for example, with 3 pages and position 1, dots 0
					// and 2 become normal.
					mImageViews[ position ]
							.setBackgroundResource(R.drawable.indicator_selected);
					if (position != i) {
						mImageViews[i]
								.setBackgroundResource(R.drawable.indicator_normal);
					}
				}

				((RestaurantMenuActivity) getActivity()).mSelectedPosition = position;

				if (mOnMenuPageChangeListener != null) {
					mOnMenuPageChangeListener.onPageSelected(position);
				}
				// Refreshes the page that has just come into view.
				notifyDataSetChanged();

				// The left arrow hides on the first page and the right arrow on the last; with a
				// single page both stay hidden.
				mLeftIndicator
						.setVisibility(position == 0 ? View.INVISIBLE
								: View.VISIBLE);
				mRightIndicator
						.setVisibility(position == mPagerAdapter.getCount() - 1 ? View.INVISIBLE
								: View.VISIBLE);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		/**
		 * 提供的一个“竖点”的标志
		 */
		mIndicatorContainer = (ViewGroup) v.findViewById(R.id.indicator);
		// The dot count is fixed at the page count when the view is created.
		mImageViews = new ImageView[mPagerAdapter.getCount()];

		for (int i = 0; i < mImageViews.length; i++) {

			ImageView imageView = new ImageView(getActivity());

			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.rightMargin=10;
			ll.gravity = Gravity.CENTER_VERTICAL;
			imageView.setLayoutParams(ll);

			mImageViews[i] = imageView;
			// The first dot starts selected, in step with the left arrow starting hidden.
			if (i == 0) {
				mImageViews[i].setBackgroundResource(R.drawable.indicator_selected);
			} else {
				mImageViews[i] .setBackgroundResource(R.drawable.indicator_normal);
			}

			mIndicatorContainer.addView(imageView);
		}

		mLeftIndicator = (ImageView) v.findViewById(R.id.indicator_left);
		mLeftIndicator.setVisibility(View.INVISIBLE);
		mLeftIndicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = mPager.getCurrentItem();
				// Moves back only when not already on the first page.
				if (position > 0) {
					mLeftIndicator.setVisibility(View.VISIBLE);
					mPager.setCurrentItem(position - 1, true);
				} else {
					mLeftIndicator.setVisibility(View.INVISIBLE);
				}
			}

		});

		mRightIndicator = (ImageView) v.findViewById(R.id.indicator_right);
		// With one page or fewer, the right arrow is removed from the layout.
		mRightIndicator
				.setVisibility(mPagerAdapter.getCount() > 1 ? View.VISIBLE
						: View.GONE);
		mRightIndicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = mPager.getCurrentItem();
				if (position < mPagerAdapter.getCount() - 1) {

					mRightIndicator.setVisibility(View.VISIBLE);
					mPager.setCurrentItem(position + 1, true);
				} else {
					mRightIndicator.setVisibility(View.INVISIBLE);
				}
			}
		});

		return v;
	}

	public void setSelectedItem(int position) {
		// Does nothing before onCreateView has created the pager.
		if (mPager != null)
			mPager.setCurrentItem(position, true);

	}

	public void setOnMenuPageChangeListener(OnMenuPageChangeListener listener) {
		mOnMenuPageChangeListener = listener;
	}

	public interface OnMenuPageChangeListener {
		public void onPageSelected(int position);
	}

	class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Field initializers run before the constructor body, so count and the array are sized
		 * from the outer fragment's mMenu first.
		 */
		private int count = mMenu.getCategoriesCount();
		private Fragment[] fragments = new Fragment[count];

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			for (int i = 0; i < count; i++) {
				if (mMenu.getCategories().get(i).isRecommended()) {
					fragments[i] = RestaurantMenuRecommendedFragment.create(i,
							mMenu);
				} else {
					fragments[i] = RestaurantMenuSlidePageFragment.create(i,
							mMenu);
				}
			}
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the pre-built instance instead of creating a new one.
			return fragments[position];
		}

		@Override
		public int getCount() {
			return count;
		}

		public Fragment getFragment(int position) {
			return fragments[position];
		}
	}

	/**
	 * Refreshes only the page shown now; the category's recommended flag picks which fragment type
	 * to cast to, the same way the adapter chose when it built that page.
	 */
	public void notifyDataSetChanged() {
		if (mPagerAdapter != null) {
			int position = mPager.getCurrentItem();
			if (mMenu.getCategories().get(position).isRecommended()) {
				((RestaurantMenuRecommendedFragment) mPagerAdapter.getFragment(position)).notifyDataSetChanged();
			} else {
				((RestaurantMenuSlidePageFragment) mPagerAdapter.getFragment(position)).notifyDataSetChanged();
			}
		}
	}
}
