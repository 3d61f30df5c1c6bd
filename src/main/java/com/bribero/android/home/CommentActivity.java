/*
 * Hosts two CommentFragment pages for the restaurant id passed in the intent, behind a tab strip
 * over a ViewPager. The first page is built with show_all_comment false and the second with true.
 * Tab titles start with an empty count. Each fragment later rewrites its own tab through the
 * public mTabs, so the tab order must match the fragment order.
 */
package com.bribero.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.customview.PagerSlidingTabStrip;

public class CommentActivity extends DHCBaseActivity {
	public PagerSlidingTabStrip mTabs;
	private ViewPager mViewPager;
	/**
	 * The index equals the pager position; getItem hands out these prebuilt instances.
	 */
	private CommentFragment[] mFragments = new CommentFragment[2];

	private MyPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.comment_main);
		initActionBarView();

		mFragments[0] = new CommentFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("show_all_comment", false);
		arg.putString("restaurant_id", getIntent().getStringExtra("restaurant_id"));
		mFragments[0].setArguments(arg);

		mFragments[1] = new CommentFragment();
		arg = new Bundle();
		arg.putBoolean("show_all_comment", true);
		arg.putString("restaurant_id", getIntent().getStringExtra("restaurant_id"));
		mFragments[1].setArguments(arg);

		// "" fills the count argument until a fragment reports the total.
		String[] tabTitles = new String[] {
				getString(R.string.have_conent_comment, ""),
				getString(R.string.all_comment, "") };
		mAdapter = new MyPagerAdapter(getSupportFragmentManager(), tabTitles);
		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		mTabs.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.common_textsize_small_2));
		mTabs.setTextColorResource(R.color.dhc_txt_black);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

		});
		mViewPager.setAdapter(mAdapter);
		// 4 dp is turned into pixels for the current screen; at density 2.0 this gives 8 px.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		mViewPager.setPageMargin(pageMargin);

		mTabs.setViewPager(mViewPager);
		mTabs.setIndicatorColor(Color.RED);

	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.user_comment));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The page count comes from the title array, so it must not exceed the two entries of
	 * mFragments.
	 */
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

		@Override
		public int getCount() {
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks for an item only when it holds no fragment for that
			// position yet.
			return mFragments[position];
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home icon, enabled as up in initActionBarView, closes the screen.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
