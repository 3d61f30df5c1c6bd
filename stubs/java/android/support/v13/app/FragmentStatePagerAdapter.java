// Stand-in for the support-v13 library's android.support.v13.app.FragmentStatePagerAdapter: a
// support-v4 PagerAdapter whose pages are framework (android.app) Fragments, added to and
// removed from the given android.app.FragmentManager as the ViewPager needs them.
package android.support.v13.app;

import java.util.ArrayList;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the library's adapter, this stub overrides neither saveState nor restoreState, so no page
 * state survives a restore.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mCurrentPrimaryItem = null;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/** The fragment shown at that position. */
	public abstract Fragment getItem(int position);

	private FragmentTransaction transaction() {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		return mCurTransaction;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = position < mFragments.size() ? mFragments.get(position) : null;
		if (fragment == null) {
			fragment = getItem(position);
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			mFragments.set(position, fragment);
		}
		if (!fragment.isAdded()) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
			transaction().add(container.getId(), fragment);
		} else if (fragment.getView() == null || fragment.getView().getParent() != container) {
			// Still added from a pager whose view was re-created: build its view again here.
			transaction().detach(fragment);
			transaction().attach(fragment);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The library saves the fragment's instance state here for when the page returns; this
		// stub drops it, so a returning page starts fresh.
		Fragment fragment = (Fragment) object;
		if (position < mFragments.size()) {
			mFragments.set(position, null);
		}
		transaction().remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
