/*
 * Shows a swipe-refreshable list of hot dishes for the location ID stored in Settings. The list is
 * fetched on a background AsyncTask into mDishList, which the HotFoodAdapter reads directly. The
 * loadingData flag is set in loadData and cleared in onPostExecute, so only one fetch runs at a
 * time. The progress bar, network-error view and empty view are toggled around each fetch.
 * setNeedLoadData marks a pending reload, onSelected acts on it, and the task clears it once it
 * starts.
 */
package com.bribero.android.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.Pagenated;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HotFoodFragment extends DHCBaseFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private ListView mListView;
	private HotFoodAdapter mListAdapter;
	/**
	 * The adapter holds this same list object. Mutating it and then calling notifyDataSetChanged
	 * is how new rows reach the screen, so changes must happen on the UI thread.
	 */
	List<RestaurantMenuItem> mDishList = new ArrayList<RestaurantMenuItem>();
	private View mEmptyView;
	private View mProgressBar;
	private View mNetWorkErroView;
	private View mNoAddressLayout;
	private SwipeRefreshLayout swipeLayout;
	private ImageButton mTopBtn;
	/**
	 * True from the start of loadData until onPostExecute. While it is set, further loadData calls
	 * do nothing.
	 */
	private boolean loadingData = false;
	/**
	 * Set by setNeedLoadData and read in onSelected. It is reset to false inside the background
	 * task as soon as a fetch actually starts.
	 */
	private boolean mNeedLoadData = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_hot_food, null);
		mEmptyView = v.findViewById(R.id.empty);
		mNetWorkErroView = v.findViewById(R.id.network_timeout_layout);
		mNoAddressLayout = v.findViewById(R.id.home_no_address_layout);
		mListView = (ListView) v.findViewById(R.id.listview);
		mListAdapter = new HotFoodAdapter(getActivity(), 0, mDishList);
		mListView.setAdapter(mListAdapter);
		mProgressBar =  v.findViewById(R.id.progressbar);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(R.color.holo_blue_bright, 
				R.color.holo_green_light, 
				R.color.holo_orange_light, 
				R.color.holo_red_light);
		mTopBtn = (ImageButton) v.findViewById(R.id.btn_top);
		mTopBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListView.post(new Runnable() {					
					@SuppressLint("NewApi") @Override
					public void run() {
						// smoothScrollToPositionFromTop needs API 11, so older devices instead
						// switch stack-from-bottom on and then off to jump back to the top without
						// animation.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							if (!mListView.isStackFromBottom()) {
								mListView.setStackFromBottom(true);
							}
							mListView.setStackFromBottom(false);
						} else {
							mListView.smoothScrollToPositionFromTop(0, 0, 500);
						}
					}
				});
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Pull-to-refresh is enabled only when the first row is fully at the top, so the
				// gesture does not take over ordinary upward scrolling mid-list. With no rows,
				// child 0 is null and refresh stays disabled.
				if (firstVisibleItem == 0
						&& mListView.getChildAt(0) != null
						&& mListView.getChildAt(0).getTop() >= 0) {
					swipeLayout.setEnabled(true);
				} else {
					swipeLayout.setEnabled(false);
				}
				// The back-to-top button is hidden while the first row is the first visible item.
				mTopBtn.setVisibility(firstVisibleItem==0?View.INVISIBLE:View.VISIBLE);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), RestaurantMenuActivity.class);
				intent.putExtra("EXTRA_MENU", mDishList.get(position));
				intent.putExtra("EXTRA_RESTAURANT", mDishList.get(position).getRestaurant());
				startActivityForResult(intent, 123);
			}
		});
		// This runs on every view creation. It does nothing if a load is already running, the
		// fragment is detached, or no location ID is stored.
		loadData(true);
		return v;
	}

	public void setNeedLoadData(boolean needLoad) {
		mNeedLoadData = needLoad;
		// The progress bar is shown immediately, although the load itself waits for onSelected.
		showProgress();
	}
	
	public void onSelected() {
		if (mNeedLoadData) {
			loadData(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// If a fetch is still running, for example one started before the fragment was paused, the
		// progress bar is shown again on return.
		if (loadingData) {
			showProgress();
		}
		MobclickAgent.onPageStart("HotDish");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HotDish"); 
	}
	
	void clearData() {
		// The clear is posted to the UI thread so callers on other threads can use it safely. The
		// adapter is null until onCreateView has run.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mDishList.clear();
				if (mListAdapter != null) {
					mListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.network_timeout:
			// The cast requires the host activity to be a DHCHomeActivity.
			DHCHomeActivity home = (DHCHomeActivity) getActivity();
			if (home != null) {
				home.refetchData();
			}
			break;

		default:
			break;
		}
	}
	
	void loadData(boolean show) {
		if (!loadingData && getActivity() != null && !TextUtils.isEmpty(Settings.getSEARCH_LOCATIONID(getActivity()))) {
			loadingData = true;
			if (show) {
				showProgress();
			}
			// Only a visible load hides the network-error view. A swipe refresh leaves any error
			// view as it was until the result arrives.
			if (show)
				networkError(false);
			new GetDishListTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	void showProgress() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void dismissProgress() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	private void networkError(boolean show) {
		if (mNetWorkErroView != null) {
			mNetWorkErroView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	void noAddress(boolean show) {
		if (mNoAddressLayout != null) {
			mNoAddressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	private void stopRefresh() {
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
        }
	}

	@Override
	public void onRefresh() {
		// When offline, the spinner is stopped without starting a fetch.
		if (CommonUtil.isNetworkAvailable(getActivity())) {
			loadData(false);
		} else {
			stopRefresh();
		}
	}
	
	private class GetDishListTask extends AsyncTask<Void, Void, List<RestaurantMenuItem>> {
		private Exception e;
		@Override
		protected List<RestaurantMenuItem> doInBackground(Void... params) {
			// The fragment may have been detached before the task started. In that case null is
			// returned, which onPostExecute treats as a failure.
			if (getActivity() == null) {
				return null;
			}
			mNeedLoadData = false;
			List<RestaurantMenuItem> list = null;
			try {
				Pagenated<List<RestaurantMenuItem>> page = DHChinaApp.getInstance().request.getDishList(
						Settings.getSEARCH_LOCATIONID(getActivity()), "", "", 0, 0);
				// An ApiException leaves list null and is logged. Other exceptions are not caught
				// here.
				list = page.getData();
			} catch (ApiException e) {
				e.printStackTrace();
				this.e = e;
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<RestaurantMenuItem> result) {
			super.onPostExecute(result);
			// The progress bar, spinner and flag are reset before the detach check, so a detached
			// fragment is never left with loadingData stuck at true.
			dismissProgress();
			stopRefresh();
			loadingData = false;
			if(getActivity() == null) {
				return;
			}
			if(result != null) {
				mDishList.clear();
				mDishList.addAll(result);
				mListAdapter.notifyDataSetChanged();
				// The empty view appears only after a successful fetch that returned zero items.
				mEmptyView.setVisibility(mDishList.size() <= 0 ? View.VISIBLE : View.INVISIBLE);
				networkError(false);
			} else {
				// On a null result the current rows are kept and the network-error view is shown
				// over them.
				networkError(true);
			}
		}
	}
}
