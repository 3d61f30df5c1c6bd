/*
 * Hosts the login and registration pages in a ViewPager with a tab strip. MyPagerAdapter hands out
 * the two fragments built in onCreate, and after re-creation it points the fields at the ones the
 * pager restores. btnClick then forwards clicks to the fragment on the current page. complete ends
 * the screen with result 1111, opening DHCHomeActivity first unless the screen was started for the
 * favorite flow, and a 1114 result from any launched activity also calls complete. Page start and
 * end are reported to MobclickAgent in onResume and onPause.
 */
package com.bribero.android.usercenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.R;
import com.bribero.android.customview.PagerSlidingTabStrip;
import com.bribero.android.home.DHCHomeActivity;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends DHCBaseActivity {
	private MyPagerAdapter mAdapter;
	private ViewPager mViewPager;
	public PagerSlidingTabStrip mTabs;

	private LoginFragment mLoginFragment;
	private RegisteFragment mRegisterFragment;
	
	
	/**
	 * Read from the "login_type" extra, and an absent extra means TYPE_LOGIN. Only callers passing
	 * 0, such as LoginEntranceActivity, skip the home screen in complete.
	 */
	private int mLoginType = TYPE_LOGIN;
	
	public static final int TYPE_LOGIN = 1;
	public static final int TYPE_LOGIN_FOR_FAVORITE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_signup_main);
		mLoginType = getIntent().getIntExtra("login_type", TYPE_LOGIN);
		initActionBarView();

		mLoginFragment = new LoginFragment();
		mRegisterFragment = new RegisteFragment();

		String[] tabTitles = { getString(R.string.login, ""), getString(R.string.registe, "") };

		mAdapter = new MyPagerAdapter(getSupportFragmentManager(), tabTitles);

		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mTabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.common_textsize_small_2));
		mTabs.setTextColorResource(R.color.dhc_txt_black);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// All three callbacks are empty, so page changes trigger nothing here.
		mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		mViewPager.setAdapter(mAdapter);

		// Converts 4 dp to pixels for the current screen, for example 8 px at density 2.0.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mViewPager.setPageMargin(pageMargin);
		mTabs.setViewPager(mViewPager);
		// Sets the starting page from "tab_index": 0, the default, is login and 1 is registration.
		// LoginEntranceActivity passes 1 from its register button.
		mViewPager.setCurrentItem(getIntent().getIntExtra("tab_index", 0));

		mTabs.setIndicatorColor(Color.RED);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same page name, so the tracked period covers
		// the time this screen is in front.
		MobclickAgent.onPageStart("LoginAndRegister");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginAndRegister");
	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.signin_signout));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Both branches return 1111 to the caller and close. Only TYPE_LOGIN also launches
	 * DHCHomeActivity with enter_ui_index 2 and close_menu set.
	 */
	public void complete() {
		if(mLoginType == TYPE_LOGIN_FOR_FAVORITE) {
			setResult(1111);
			finish();
		} else {
			Intent intent = new Intent(this, DHCHomeActivity.class);
			intent.putExtra("enter_ui_index", 2);
			intent.putExtra("close_menu", true);
			startActivity(intent);
			setResult(1111);
			finish();
		}
	}

	public void btnClick(View v) {
		// Page 0 is the login fragment and any other page is the registration one, matching
		// getItem. A fragment that is not visible receives nothing, so the click is dropped.
		if (mViewPager.getCurrentItem() == 0) {
			if (mLoginFragment != null && mLoginFragment.isVisible()) {
				mLoginFragment.btnClick(v);
			}
		} else {
			if (mRegisterFragment != null && mRegisterFragment.isVisible()) {
				mRegisterFragment.btnClick(v);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code counts here: a 1114 result from any child activity completes the login.
		if (resultCode == 1114) {
			complete();
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		private String[] mTitles;

		public MyPagerAdapter(FragmentManager fm, String[] titles) {
			super(fm);
			this.mTitles = titles;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		@Override
		public int getCount() {
			// Two pages, one per title.
			return mTitles.length;
		}

		@Override
		public Fragment getItem(int i) {
			// Called only when the fragment manager has no fragment for the position yet, which is
			// why instantiateItem also updates the fields.
			return i == 0 ? mLoginFragment : mRegisterFragment;
		}

		/**
		 * After the screen is recreated the pager reuses the restored fragments, not those built in
		 * onCreate: the fields follow the ones it shows, so btnClick reaches them.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				mLoginFragment = (LoginFragment) f;
			} else {
				mRegisterFragment = (RegisteFragment) f;
			}
			return f;
		}
	}
}
