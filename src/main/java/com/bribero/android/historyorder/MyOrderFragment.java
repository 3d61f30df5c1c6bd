/*
 * Shows the logged-in user's order history as a list that loads ten orders per page as the user
 * scrolls, with pull-to-refresh and a search overlay. Every request runs on a
 * GetUserOrderListThread, which posts its reply to MyHandler; the handler passes it to
 * handleMessage on the main thread. handleMessage updates the order list, the page counter, the
 * total count and the loadingData flag that the scroll listener checks. Broadcasts for order
 * updates and login changes reset to page one and reload. The hosting activity is cast to
 * DHCHomeActivity throughout, and onCreate must run before onCreateView because the list and its
 * adapter are built there.
 */
package com.bribero.android.historyorder;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.home.DHCHomeActivity;
import com.bribero.android.network.data.UserOrderList;
import com.bribero.android.network.thread.GetUserOrderListThread;
import com.bribero.android.usercenter.LoginActivity;
import com.bribero.android.usercenter.UserSettingsActivity;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DialogUtil;
import com.bribero.android.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyOrderFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Reply code for search requests; it differs from GET_USER_ORDER_LIST_DONE so handleMessage
	 * can tell search results from order list pages.
	 */
	private static final int GET_SEARCH_LIST_DONE = 100001; 
	
	private static final int GET_USER_ORDER_LIST_DONE = 10000;

	private View mContainer;
	
	/**
	 * True from the start of an order list request until its reply or failure is handled; the
	 * scroll listener checks it so that only one page request runs at a time, and searches never
	 * set it.
	 */
	private boolean loadingData;
	private DialogUtil dialogUtil;
	private ListView mListView;
	private View mFooterView;
	private View mEmptyView;
	private View mLoginPromptView;
	private View mProgressBar;
	
	private RelativeLayout mSearchContainer;
	private ListView mSearchListView;
	private View mSearchProgressBar;
	
	private View mNetworkErrorView;
	private MyHandler mHandler;
	
	private SwipeRefreshLayout swipeLayout;
	
	private TextView tvPullDiscription;
	
	/**
	 * Built once in onCreate and shared with mListViewAdapter, so it is changed in place and
	 * followed by notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<HistoryOrderInfo> mHistoryOrderInfoList;
	private HistoryOrderListAdapter mListViewAdapter;
	
	/**
	 * Stays null until the first non-empty search result, when showSearchResult builds a new
	 * adapter for every result set.
	 */
	private HistoryOrderListAdapter mSearchAdapter;
	private List<HistoryOrderInfo> mSearchResultData;
	private MyBroadcastReceiver mReceiver;
	
	/**
	 * Set by the review buttons and read later by goToHistoryOrderCommentActivity and
	 * onActivityResult, so it must still point at the tapped order when the comment screen
	 * returns.
	 */
	private HistoryOrderInfo mReviewingHistoryOrderInfo = null;
	
	private static final int PAGE_SIZE = 10;
	/**
	 * Pages are numbered from 1. loadMoreItems raises this before it sends a request, and a failed
	 * later page lowers it again.
	 */
	private int mCurrentPage = 1;
	/**
	 * Total reported by the last successful reply; comparing it with the loaded count decides
	 * whether more pages exist.
	 */
	private int mOrdersTotalCount = 0;
	private TextView mSearchEmptyTxt;
	
	/**
	 * Both actions reload the list from page one, and a login change also closes the search
	 * overlay.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.deliveryherochina.android.USER_ORDER_UPDATE") 
					|| intent.getAction().equals("com.deliveryherochina.android.LOGIN_STATUS_CHANGED")) {
				updateData();
				if (intent.getAction().equals("com.deliveryherochina.android.LOGIN_STATUS_CHANGED")) {
					hideSearchLayout();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dialogUtil = new DialogUtil(getActivity());
		mHandler = new MyHandler(this);
		mHistoryOrderInfoList = new ArrayList<HistoryOrderInfo>();
		mListViewAdapter = new HistoryOrderListAdapter(getActivity(),
				R.layout.history_order_list_item, mHistoryOrderInfoList);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.deliveryherochina.android.USER_ORDER_UPDATE");
		filter.addAction("com.deliveryherochina.android.LOGIN_STATUS_CHANGED");
		mReceiver = new MyBroadcastReceiver();
		// Registered on the activity here and unregistered in onDestroy, so the two calls stay
		// paired over the fragment's lifetime.
		getActivity().registerReceiver(mReceiver, filter);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HistoryOrder");
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HistoryOrder");
	}


	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start so the search item and login prompt follow the current list and
		// login state, for example after returning from another screen.
		updateUI();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	private void updateUI() {
		if (mHistoryOrderInfoList != null && mHistoryOrderInfoList.size() > 0) {
			((DHCHomeActivity)getActivity()).setMyOrderFragmentSearchItemVisible(true);
		} else {
			((DHCHomeActivity)getActivity()).setMyOrderFragmentSearchItemVisible(false);
		}
		if (CommonUtil.haveLogined()) {
			showLoginPrompt(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContainer = inflater.inflate(R.layout.activity_my_order_main, null);
		initActionbarView();
		
        swipeLayout = (SwipeRefreshLayout) mContainer.findViewById(R.id.swipe_container);
        tvPullDiscription = (TextView) mContainer.findViewById(R.id.pull_descrition);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        
		mListView = (ListView) mContainer.findViewById(R.id.listview);
		mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.comment_fragment_footer, null);
		mFooterView.setVisibility(View.GONE);
		mListView.addFooterView(mFooterView);
		mListView.setAdapter(mListViewAdapter);
		
		mEmptyView = mContainer.findViewById(R.id.emptyView);
		// The view can be rebuilt while the list kept from onCreate still holds orders, so the
		// empty view follows the data rather than always starting visible.
		mEmptyView.setVisibility(mHistoryOrderInfoList.size() > 0 ? View.GONE : View.VISIBLE); 

		mLoginPromptView = mContainer.findViewById(R.id.login_prompt);
		mProgressBar = mContainer.findViewById(R.id.progressbar);
		mNetworkErrorView = mContainer.findViewById(R.id.network_timeout_layout);
		
		// A request started before the view was rebuilt may still be running, and its progress bar
		// has to show again on the new view.
		if (loadingData) {
			showProgress();
		}
		
		// Load the next page near the end of the list; allow pull-to-refresh only at the top
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer counts as an item. With 10 orders and the footer, totalItemCount is
				// 11; if the first visible row is 3 and 6 rows are visible, 11 - 9 = 2 < 3, so the
				// next page loads if fewer orders are loaded than the total.
				if (totalItemCount > PAGE_SIZE
						&& (totalItemCount - (firstVisibleItem + visibleItemCount)) < 3) {
					if (!loadingData && mHistoryOrderInfoList != null && mHistoryOrderInfoList.size() < mOrdersTotalCount) {
						loadMoreItems();
					}
				}
				
                // Pull-to-refresh is enabled only while the first row sits at the top, so a pull
                // made while scrolled down moves the list instead of starting a refresh.
                if (firstVisibleItem == 0 &&  mListView.getChildAt(0) != null &&  
                		mListView.getChildAt(0).getTop() >= 0) {  
                	swipeLayout.setEnabled(true);
                }  
                else {  
                	swipeLayout.setEnabled(false);
                } 
			}
		});
		
		mSearchContainer = (RelativeLayout) mContainer.findViewById(R.id.search_layout);
		mSearchContainer.setVisibility(View.GONE);
		
		mSearchContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((DHCHomeActivity)getActivity()).setSearchViewExpand(false);
			}
		});
		
		mSearchResultData = new ArrayList<HistoryOrderInfo>();
		mSearchListView = (ListView) mContainer.findViewById(R.id.search_listview);
		mSearchListView.setBackgroundColor(Color.parseColor("#f6f4f2"));
		mSearchEmptyTxt = (TextView) mContainer.findViewById(R.id.search_result_empty);
		// On the first build this sets a null adapter; when the view is rebuilt it attaches the
		// last search adapter again.
		mSearchListView.setAdapter(mSearchAdapter);
		mSearchProgressBar = mContainer.findViewById(R.id.search_progress);
		
		// Every view build starts again from page one and asks for it, with progress shown.
		mCurrentPage = 1;
		
		getHistoryOrderInfoList(true);
		
		// getHistoryOrderInfoList also shows the prompt when logged out, so this call only settles
		// the final state and the search item.
		showLoginPrompt(!CommonUtil.haveLogined());
		return mContainer;
	}
	
	/**
	 * The home activity's search item shows only with the prompt hidden and orders listed.
	 */
	private void showLoginPrompt(boolean show) {
		mLoginPromptView.setVisibility(show ? View.VISIBLE : View.GONE);
		DHCHomeActivity home = (DHCHomeActivity)getActivity();
		home.setMyOrderFragmentSearchItemVisible(!show && !mHistoryOrderInfoList.isEmpty());
	}
	
	private void loadMoreItems() {
		if (CommonUtil.haveLogined()) {
			// The page number goes up before the request; if that page fails, handleMessage lowers
			// it again, for example from 2 back to 1, so the next scroll asks for the same page.
			mCurrentPage++;
			loadingData = true;
			// The empty keyword asks for the plain order list rather than a search.
			new GetUserOrderListThread(mHandler, GET_USER_ORDER_LIST_DONE, "", false, mCurrentPage, PAGE_SIZE).start();
		}
	}
	
	private void showNetworkError(boolean show) {
		mNetworkErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private void initActionbarView() {
		((DHCHomeActivity)getActivity()).setMyOrderFragmentSearchItemVisible(false);
	}
	
	public void goToUserSettingsActivity() {
		if (CommonUtil.haveLogined()) {
			Intent intent = new Intent(getActivity(),
					UserSettingsActivity.class);
			// Request code 0 falls into the last branch of onActivityResult, which only hides the
			// login prompt.
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Dispatches clicks by view id. Order rows and their buttons carry their HistoryOrderInfo in
	 * the view tag, and a null tag makes that click do nothing.
	 */
	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra("login_type", LoginActivity.TYPE_LOGIN_FOR_FAVORITE);
			// Request code 123 makes onActivityResult reload the list once the user is logged in.
			startActivityForResult(intent, 123);
			break;

		case R.id.item_container1:
			DHCUtil.trackEvent("click/order_detail", "click order detail button", "");
			HistoryOrderInfo tag = (HistoryOrderInfo)v.getTag();
			if (tag != null) {
				Intent intent1 = new Intent(getActivity(), HistoryOrderDetailActivity.class);
				intent1.putExtra("order_info", tag);
				startActivityForResult(intent1, 0);
			}
			
			break;

		case R.id.review_btn:
			// The review flow continues only when this login check returns true.
			if (CommonUtil.haveLoginWithDialog(getActivity(), 1)) {
				mReviewingHistoryOrderInfo = (HistoryOrderInfo)v.getTag();
				if (mReviewingHistoryOrderInfo != null) {
					// Delivery already done?
					if (!mReviewingHistoryOrderInfo.isFinished()) {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.confirm_delivery_done)
							.setPositiveButton(R.string.btn_delivery_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											
											goToHistoryOrderCommentActivity();
										}
									}
									)
							.setNegativeButton(R.string.btn_delivery_no, null)
							.create().show();
					} else {
						goToHistoryOrderCommentActivity();
					}
				}
			}
			break;
			
		case R.id.check_review_btn:
			if (CommonUtil.haveLoginWithDialog(getActivity(), 1)) {
				mReviewingHistoryOrderInfo = (HistoryOrderInfo)v.getTag();
				if (mReviewingHistoryOrderInfo != null) {
					Intent intent2 = new Intent();
					intent2.putExtra("order_id", mReviewingHistoryOrderInfo.getOrderId());
					intent2.putExtra("restaurant_name", mReviewingHistoryOrderInfo.getRestaurant().getName());
					intent2.setClass(getActivity(), HistoryOrderCheckCommentActivity.class);
					// Request code 1 falls into the last branch of onActivityResult.
					startActivityForResult(intent2, 1);
					MobclickAgent.onEvent(getActivity(), "Check review");
				}
			}
			break;
			
		case R.id.network_timeout:
			// Retries from the network error view ask for the current page again, with progress
			// shown.
			getHistoryOrderInfoList(true);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Needs mReviewingHistoryOrderInfo to be set. Request code 1000 is the one onActivityResult
	 * matches to mark the order as reviewed.
	 */
	private void goToHistoryOrderCommentActivity() {
		Intent intent2 = new Intent();
		intent2.putExtra("order_id", mReviewingHistoryOrderInfo.getOrderId());
		intent2.putExtra("restaurant_name", mReviewingHistoryOrderInfo.getRestaurant().getName());
		intent2.setClass(getActivity(), HistoryOrderCommentActivity.class);
		startActivityForResult(intent2, 1000);
		MobclickAgent.onEvent(getActivity(), "Review entry");
	}
	
	public void showSearchLayout() {
		// The list and empty text stay hidden until a search result arrives, and INVISIBLE keeps
		// their space in the layout.
		mSearchContainer.setVisibility(View.VISIBLE);
		mSearchListView.setVisibility(View.INVISIBLE);
		mSearchEmptyTxt.setVisibility(View.INVISIBLE);
	}

	public boolean onBackPressed() {
		// Returns true only when an open search overlay was closed, so the caller knows the back
		// press was used up.
		return hideSearchLayout();
	}
	
	public boolean hideSearchLayout() {
		boolean handled = false;
		if (mSearchContainer != null && mSearchContainer.getVisibility() == View.VISIBLE) {
			mSearchContainer.setVisibility(View.GONE);
			handled = true;
		}
		return handled;
	}

	/**
	 * Created in onCreate on the main thread, so messages from worker threads are handled there
	 * and the fragment can touch its views.
	 */
	static class MyHandler extends Handler {

		MyOrderFragment mFragment;

		MyHandler(MyOrderFragment fragment) {
			mFragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mFragment != null) {
				mFragment.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Clears the old orders at once so they vanish before the reload, then asks for page one with
	 * progress shown.
	 */
	private void updateData() {
		if (mHistoryOrderInfoList != null) {
			mHistoryOrderInfoList.clear();
		}
		if (mListViewAdapter != null) {
			mListViewAdapter.notifyDataSetChanged();
		}
		if (mFooterView != null) {
			mFooterView.setVisibility(View.GONE);
		}
		
		mCurrentPage = 1;
		getHistoryOrderInfoList(true);
	}

	/**
	 * There are three outcomes: logged out shows the login prompt, no network shows the error
	 * view, and otherwise the page in mCurrentPage is requested. The first two also stop any
	 * pull-to-refresh spinner.
	 */
	private void getHistoryOrderInfoList(boolean isShowProgress) {
		if (CommonUtil.haveLogined()) {
			if(CommonUtil.isNetworkAvailable(getActivity())) {
				showNetworkError(false);
				loadingData = true;
				if (isShowProgress) {
					showProgress();
				}
				new GetUserOrderListThread(mHandler, GET_USER_ORDER_LIST_DONE, "", false, mCurrentPage, PAGE_SIZE).start();
			} else {
				showNetworkError(true);
				stopRefresh();
			}
		} else {
			showLoginPrompt(true);
			stopRefresh();
		}
	}

	private void setAdapter() {
		if (mHistoryOrderInfoList.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
			((DHCHomeActivity) getActivity()).setMyOrderFragmentSearchItemVisible(true);
			
			if (CommonUtil.haveLogined()) {
				// With 25 orders in total, page 2 gives 20 < 25, so the footer shows; page 3 gives
				// 30 >= 25, so it hides.
				if (mCurrentPage * PAGE_SIZE >= mOrdersTotalCount) {
					mFooterView.setVisibility(View.GONE);
				} else {
					mFooterView.setVisibility(View.VISIBLE);
				}
			} else {
				mFooterView.setVisibility(View.GONE);
			}
			
			mListViewAdapter.notifyDataSetChanged();
		} else {
			((DHCHomeActivity) getActivity()).setMyOrderFragmentSearchItemVisible(false);
			mEmptyView.setVisibility(View.VISIBLE); 
			mFooterView.setVisibility(View.GONE);
			
			Logger.e("history order is empty.");
		}
	}

	private void showProgress() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		Logger.print("show progrss:" + mProgressBar);
	}

	private void dismissProgress() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
		Logger.print("dismissProgress progrss:" + mProgressBar);
	}
	
	/**
	 * Only the item text is lowercased, so the keyword must already be lowercase to match. The
	 * name or the selected flavor text may match, and the loop stops at the first item that does.
	 */
	private boolean isBasketContainKeyword(Basket basket, String keyword) {
		List<BasketItem> basketItems = basket.getItems();
		boolean isContained = false; 
		for (int i = 0 ; i < basketItems.size() ; i++) {
			BasketItem bi = basketItems.get(i);
			if (bi.getName().toLowerCase().contains(keyword) || 
					bi.getSelectedFlavorString().toLowerCase().contains(keyword)) {
				isContained = true;
				break;
			}
		}
		return isContained;
	}
	
	public void clearSearchData() {
		if (mSearchListView != null) {
			mSearchListView.setVisibility(View.INVISIBLE);
		}
		
		if (mSearchEmptyTxt != null) {
			mSearchEmptyTxt.setVisibility(View.INVISIBLE);
		}
		
		if (mSearchResultData != null) {
			mSearchResultData.clear();
		}
		
		if (mSearchAdapter != null) {
			mSearchAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null or empty keyword clears the results instead of sending a request; otherwise the
	 * keyword goes to the order request with page and size set to 0.
	 */
	public void getSearchResulData(String keyword) {
		if (CommonUtil.isNull(keyword)) {
			clearSearchData();
			return;
		} 
		showSearchProgressBar(true);
		new GetUserOrderListThread(mHandler, GET_SEARCH_LIST_DONE, keyword, false, 0, 0).start();
	}
	
	private void showSearchProgressBar (boolean show) {
		mSearchProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A new adapter is built for each non-empty result because the list view's old adapter may be
	 * null.
	 */
	private void showSearchResult() {
		if (mSearchResultData.size() == 0) {
			// show 'search return null' label
			mSearchListView.setVisibility(View.INVISIBLE);
			mSearchEmptyTxt.setVisibility(View.VISIBLE);
			mSearchEmptyTxt.setText(getString(R.string.no_search_result2));
		} else {
			mSearchListView.setVisibility(View.VISIBLE);
			mSearchEmptyTxt.setVisibility(View.INVISIBLE);
			mSearchAdapter = new HistoryOrderListAdapter(getActivity(), R.layout.history_order_list_item, mSearchResultData);
			mSearchListView.setAdapter(mSearchAdapter);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			
			case GET_USER_ORDER_LIST_DONE:
				stopRefresh();
				loadingData = false;
				dismissProgress();
				UserOrderList list = (UserOrderList)msg.obj;
				if (list != null) {
					mOrdersTotalCount = list.getTotalCount();
					// Page one replaces the list, which is how refreshes drop old orders; later
					// pages are appended.
					if (mCurrentPage == 1) {
						mHistoryOrderInfoList.clear();
					}
					HistoryOrderInfo hoi;
					for (int i = 0; i < list.getUserOrders().size(); i++) {
						hoi = list.getUserOrders().get(i);
						mHistoryOrderInfoList.add(hoi);
					}
					setAdapter();
				} else if (mCurrentPage > 1) {
					// The next page is asked for again by the next scroll.
					mCurrentPage--;
				}
				break;

			case GET_SEARCH_LIST_DONE:
				showSearchProgressBar(false);
				UserOrderList searchList = (UserOrderList) msg.obj;
				// Old results are cleared first, so a null reply ends with the empty-result label.
				clearSearchData();
				HistoryOrderInfo hoi;
				for (int i = 0; searchList != null && i < searchList.getUserOrders().size(); i++) {
					hoi = searchList.getUserOrders().get(i);
					mSearchResultData.add(hoi);
				}
				showSearchResult();
				break;
				
			// Replaces the whole list with the sent orders without touching the page counter, the
			// total or the refresh spinner.
			case 9999:
				loadingData = false;
				dismissProgress();
				ArrayList<HistoryOrderInfo> obj = (ArrayList<HistoryOrderInfo>) msg.obj;
				mHistoryOrderInfoList.clear();
				for (HistoryOrderInfo info : obj) {
					mHistoryOrderInfoList.add(info);
				}
				setAdapter();
				break;
				
			default:
				dismissProgress();
				// A failed order list request ends as a finished one does, and a failed next page is
				// asked for again by the next scroll.
				if (loadingData) {
					loadingData = false;
					stopRefresh();
					if (mCurrentPage > 1) {
						mCurrentPage--;
					}
				}
				showSearchProgressBar(false);
				// A null message falls back to a generic text; an object of another type throws,
				// and the catch below logs it.
				String text = (String) msg.obj;
				if (text == null) {
					text = getString(R.string.unknow_error);
				}
				CommonUtil.showToast(getActivity(), text, Toast.LENGTH_SHORT);
				break;
			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000) {
			// Result 1000 from the comment screen marks the order reviewed, redraws the search
			// rows, reloads the list and collapses an open search view.
			if (resultCode == 1000) {
				if (mReviewingHistoryOrderInfo != null) {
					mReviewingHistoryOrderInfo.setReviewed(true);
				}
				if (mSearchAdapter != null) {
					mSearchAdapter.notifyDataSetChanged();
				}
				updateData();
				if (((DHCHomeActivity)getActivity()).isSearchViewExpand()) {
					((DHCHomeActivity)getActivity()).setSearchViewExpand(false);
				}
			}
		} else if (requestCode == 123){
			if (CommonUtil.haveLogined()) {
				showLoginPrompt(false);
				getHistoryOrderInfoList(true);
			}
		} else {
			if (CommonUtil.haveLogined()) {
				showLoginPrompt(false);
			}
		}
	}
	
	/**
	 * Hides the pull hint and stops the spinner; it is called on every list reply or failure, so
	 * the spinner never keeps spinning after a request ends.
	 */
	private void stopRefresh() {
		tvPullDiscription.setVisibility(View.GONE);
		swipeLayout.setRefreshing(false);
	}


	@Override
	public void onRefresh() {
		// No progress bar is shown because the swipe spinner already shows the refresh, and page
		// one replaces the list when it arrives.
		tvPullDiscription.setVisibility(View.VISIBLE);
		mCurrentPage = 1;
		getHistoryOrderInfoList(false);
	}

}
