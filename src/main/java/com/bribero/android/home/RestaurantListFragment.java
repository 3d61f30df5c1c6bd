/*
 * Runs the home screen's restaurant list: it finds the device's position or asks for an address,
 * turns coordinates into a chosen delivery location, downloads every page of restaurants for that
 * location, and shows them sorted and filtered by the order, cuisine and promotion tab menus.
 * Worker threads report back through mHandler, whose message codes drive each next step (0 a page,
 * 1985 a timeout, 1986 a filtered list ready, 1987 a located position, 1990 a token ready), while
 * CreateLocationTask handles its own result in onPostExecute. Fetched pages gather in mTotalItems,
 * handleItems copies them into mTmpItems off the UI thread for sorting and filtering, and case
 * 1986 copies the result into mHandleItems, which the list adapter shows. switchStatus swaps the
 * empty, error and no-address panels, and setTitleText stores the title that isLocationNull later
 * reads to decide whether a location has been chosen.
 */
package com.bribero.android.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseFragment;
import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.RequestGateWay;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.Cuisine;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.LocationList;
import com.bribero.android.network.data.Pagenated;
import com.bribero.android.network.data.Promotion;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantFilterData;
import com.bribero.android.network.thread.DeviceRegisterThread;
import com.bribero.android.network.thread.GetTokenThread;
import com.bribero.android.network.thread.ServiceCitiesThread;
import com.bribero.android.network.thread.ServiceInfoThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.DHCLocationManager;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;
import com.manuelpeinado.quickreturnheader.QuickReturnHeaderHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing SwipeRefreshLayout.OnRefreshListener makes the pull gesture call onRefresh. The
 * fragment must sit in a DHCHomeActivity, because many methods cast getActivity() to it without
 * checking the type.
 */
public class RestaurantListFragment extends DHCBaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Page size sent with each list request. With a page total of 3, the list thread runs three
     * times and gathers at most 60 restaurants before anything is sorted.
     */
    private static final int OBJECTS_PER_PAGE = 20;

    /**
     * Panel states for switchStatus. mUIStatus holds the current one, and switchStatus hides that
     * state's panels before showing the panels of the next.
     */
    private static final int STATUS_NORMAL = 0;
    private static final int STATUS_NETWORK_ERROR = 1;
    private static final int STATUS_NO_RESTAURANT = 2;
    private static final int STATUS_NO_ADDRESS = 3;
    private static final int STATUS_NO_SUIT_RESTAURANT = 4;
    private RequestGateWay request;
    private View root;
    private View mTopBtn;
    private View mShadowView;
    private View mNoRestaurantView;
    private View mNoSuitableRestaurantView;
    private View mNetworkTimeoutView;
    private View mNetworkTimeoutTextView;
    private View mNoAddressLayout;
    private View mLoadingView;
    private TextView mLoadingTxt;
    /**
     * Set by setNeedLoadData when a new location makes the list stale. onSelected reloads only
     * while it is true, and GetRestaurantListThread clears it as soon as a load starts.
     */
    private boolean mNeedLoadData = false;
    /**
     * One-based page for the next list request. getData and refreshData reset it to 1 and
     * getDataNext increments it; case 0 in mHandler clears mTotalItems only while it is 1.
     */
    private int listPage = 1;
    /**
     * True from getServiceInfo until mHandler handles message 15 or a default-case message.
     */
    private boolean mLoadingServiceInfo;
    /**
     * Fills the placeholder of the address_notfound string in the dialog of case 2 in mHandler.
     */
    private String address_name = "";
    /**
     * Last title accepted by setTitleText. onResume re-applies it, and isLocationNull treats null
     * or either placeholder title as "no location chosen".
     */
    private String mActionBarText = null;

    public RestaurantListFragment(){

    }

    /**
     * Runs before any view exists. It counts the launch, starts the service-city, service-info and
     * device-register threads, builds the shared popup and the filter rows, and registers the
     * favourite-change receiver that onDestroy unregisters. processServiceInfoData, run on message
     * 15, later turns the service info into the cuisine and promotion menus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.i("Home onCreate");
        super.onCreate(savedInstanceState);
        ((DHCHomeActivity)getActivity()).setHomeFragmentSearchItemVisible(false);

        Settings.addAPP_EXECUTE_COUNT(getActivity());
        Settings.setFIRST_LAUNCH_LATEST_APP(getActivity());
        DHCUtil.trackEvent("run_count", "run count", ""+Settings.getAPP_EXECUTE_COUNT(getActivity()));

        Settings.setREFRESH_REORDER(getActivity());

        getServiceCities();
        DHCUtil.cancelNotification(getActivity());
        new ServiceInfoThread(mHandler).start();
        new DeviceRegisterThread().start();
        initPopupWindow();
        initFilterData();

        // MyReceiver reorders the shown list when a restaurant's favourite flag changes on another
        // screen. It is registered on the activity, so the unregister in onDestroy must always
        // pair with this call.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.deliveryherochina.android.RESTAURANT_FLAVORITE_STATUS_CHANGED");
        mReceiver = new MyReceiver();
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the receiver registration made in onCreate.
        getActivity().unregisterReceiver(mReceiver);
    }
    /**
     * Marks the list stale and shows the spinner at once, so the list stays hidden until the next
     * load finishes and dissmissProgress runs.
     */
    public void setNeedLoadData(boolean needLoad) {
        mNeedLoadData = needLoad;
        showProgress();
    }
    /**
     * Reloads only when setNeedLoadData(true) has marked the list stale since the last load
     * started.
     */
    public void onSelected() {
        if (mNeedLoadData) {
            getData();
        }
    }
    /**
     * Builds five order rows and six promotion rows from string arrays. Each order row's position
     * is the mOrderSelectID value that sort() maps to a comparator (1 minimum order, 2 sales, 3
     * delivery time, 4 review), so the order array must keep that sequence. If an array is shorter
     * than expected, the exception is logged and the lists keep the rows already added.
     */
    private void initFilterData() {
        mOrderFilterData = new ArrayList<RestaurantFilterData>();
        mActivityFilterData = new ArrayList<RestaurantFilterData>();

        try {
            String[] orderArray = getActivity().getResources().getStringArray(R.array.order);
            mOrderFilterData.add(new RestaurantFilterData(R.drawable.filter_all, orderArray[0], 0));
            mOrderFilterData.add(new RestaurantFilterData(R.drawable.filter_delivery_price, orderArray[1], 0));
            mOrderFilterData.add(new RestaurantFilterData(R.drawable.filter_sales, orderArray[2], 0));
            mOrderFilterData.add(new RestaurantFilterData(R.drawable.filter_delivery_time, orderArray[3], 0));
            mOrderFilterData.add(new RestaurantFilterData(R.drawable.filter_comment, orderArray[4], 0));

            String[] activityArray = getActivity().getResources().getStringArray(R.array.activity);
            String[] activityArrayDesc = getActivity().getResources().getStringArray(R.array.activity_desc);
            // Each promotion label joins the name and the description found at the same index of
            // the two parallel arrays.
            mActivityFilterData.add(new RestaurantFilterData(R.drawable.filter_all,
                    activityArray[0] + activityArrayDesc[0], 0));
            mActivityFilterData.add(new RestaurantFilterData(R.drawable.sticker_coupon,
                    activityArray[1] + activityArrayDesc[1], 0));
            mActivityFilterData.add(new RestaurantFilterData(R.drawable.sticker_7yuan,
                    activityArray[2] + activityArrayDesc[2], 0));
            mActivityFilterData.add(new RestaurantFilterData(R.drawable.sticker_discount,
                    activityArray[3] + activityArrayDesc[3], 0));
            mActivityFilterData.add(new RestaurantFilterData(R.drawable.sticker_gift,
                    activityArray[4] + activityArrayDesc[4], 0));
            mActivityFilterData.add(new RestaurantFilterData(R.drawable.sticker_drink,
                    activityArray[5] + activityArrayDesc[5], 0));
        } catch(Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * A fresh root is inflated each time. setView must run first, because initView reads
     * mTabContainer and refetchData needs mListView and the status panels that setView assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.restaurantlist, null);
        setView(root);
        initView();
        refetchData();
        return root;
    }

    /**
     * Creates the one shared PopupWindow lazily, and the three tab menus reuse it by swapping its
     * content view. However it is dismissed, the listener fades the shadow out and turns all three
     * tab arrows back down.
     */
    private void initPopupWindow() {
        if ( mPopWindow == null ) {
            try {
                mPopWindow = new PopupWindow(getActivity());
                mPopWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPopWindow.setFocusable(true);
                mPopWindow.setTouchable(true);
                mPopWindow.setOutsideTouchable(true);
                mPopWindow.setBackgroundDrawable(new PaintDrawable());
                mPopWindow.setAnimationStyle(R.style.AnimationPopup);
                mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        hideShadow();
                        mOrderImg.setBackgroundResource(R.drawable.arrow_home_tab_down);
                        mCuisineImg.setBackgroundResource(R.drawable.arrow_home_tab_down);
                        mActivityImg.setBackgroundResource(R.drawable.arrow_home_tab_down);
                    }
                });
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    }
    /**
     * Looks up every view the fragment uses, builds the three restaurant lists and the list
     * adapter, and hooks up the scroll, click and refresh listeners. The network-error panel shows
     * at once if the previous status was a network error or no network is available.
     */
    private void setView(View root){
        // Labels each Category button found in this layout. A category whose button id is absent
        // from the layout is skipped.
        for (Category cat : Category.values()) {
            Button button = (Button)root.findViewById(cat.getButtonId());
            if (button != null) {
                button.setText(getString(cat.getLabelId()));
            }
        }
        mListRecentAdapter = new AddressRecentAdapter(getActivity(), R.layout.home_address_item, new ArrayList<Location>());
        
        mTopBtn = root.findViewById(R.id.btn_top);
        mTopBtn.setVisibility(View.GONE);

        mShadowView = root.findViewById(R.id.shadow);
        mShadowView.setVisibility(View.GONE);

        mNoRestaurantView = root.findViewById(R.id.home_no_restaurant);
        mNoSuitableRestaurantView = root.findViewById(R.id.no_suitable_restaurant);
        mNetworkTimeoutView = root.findViewById(R.id.network_timeout_layout);
        mNoAddressLayout = root.findViewById(R.id.home_no_address_layout);

        mNetworkTimeoutTextView = root.findViewById(R.id.network_timeout);
        mNetworkTimeoutTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mNetworkTimeoutTextView.setBackgroundResource(R.drawable.retry_pressed);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mNetworkTimeoutTextView.setBackgroundResource(R.drawable.retry);
                    break;
                }
                return false;
            }
        });
        // mUIStatus is a field and outlives the recreated views, so an earlier network-error state
        // is shown again on the new panels.
        if (mUIStatus == STATUS_NETWORK_ERROR) {
            showNetworkErrorUI(true);
        } else if (!CommonUtil.isNetworkAvailableNoDialog(getActivity())) {
            showNetworkErrorUI(true);
        }

        tvPullDiscription = (TextView) root.findViewById(R.id.pull_descrition);
        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);

        // The tab strip is detached from the helper-built view before it is added to root, because
        // addView refuses a view that still has a parent.
        final QuickReturnHeaderHelper helper = new QuickReturnHeaderHelper(getActivity(), R.layout.activity_listview, R.layout.tab_home);
        mTabContainer = helper.createView().findViewById(R.id.tab_home);
        ((ViewGroup) mTabContainer.getParent()).removeView(mTabContainer);
        ((ViewGroup) root).addView(mTabContainer);
        mListView = (ListView) root.findViewById(R.id.listview);
        // mTotalItems collects every fetched page, mTmpItems is the working copy that is sorted
        // and filtered off the UI thread, and mHandleItems is the list the adapter shows.
        mTotalItems = new ArrayList<Restaurant>();
        mHandleItems = new ArrayList<Restaurant>();
        mTmpItems = new ArrayList<Restaurant>();
        // The adapter reads mHandleItems in place, so changes to that list appear after
        // notifyDataSetChanged or when a new adapter is set.
        if (mListViewAdapter == null) {
            mListViewAdapter = new RestaurantListAdapter(getActivity(), R.layout.restaurantlist_item, mHandleItems, 1);
        }
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adp, View v, int position, long id) {
                try {
                    Logger.i("position=" + position + ", list header count=" + mListView.getHeaderViewsCount());
                    goToRestaurantMenuActivity((Restaurant) mListView.getAdapter().getItem(position),
                            v);
                    MobclickAgent.onEvent(getActivity(), "Restaurant menu entry");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Both this top callback and onScroll below switch the same two things: the back-to-top
        // button, and pull-to-refresh, which is enabled only at the top so that the gesture cannot
        // start in the middle of the list.
        helper.setOnSnappedChangeListener(new QuickReturnHeaderHelper.OnSnappedChangeListener() {
            @Override
            public void onSnappedChange(boolean snapped) {
            }

            @Override
            public void onScrollTop(boolean top) {
                mTopBtn.setVisibility(top ? View.GONE : View.VISIBLE);
                swipeLayout.setEnabled(top);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: after a scroll to row 5, firstVisibleItem is 5, so the back-to-top
                // button appears and swipe refresh is disabled until row 0 is visible again.
                if (firstVisibleItem != 0) {
                    mTopBtn.setVisibility(View.VISIBLE);
                    swipeLayout.setEnabled(false);
                } else {
                    mTopBtn.setVisibility(View.GONE);
                    swipeLayout.setEnabled(true);
                }
            }
        });

        mLoadingView = root.findViewById(R.id.progressbar);
        mLoadingTxt = (TextView) root.findViewById(R.id.progresstxt);
    }

    /**
     * Marks service info as loading, then requests it again with replies going to mHandler.
     */
    private void getServiceInfo() {
        mLoadingServiceInfo = true;
        new ServiceInfoThread(mHandler).start();
    }

    /**
     * The what code is passed on to GetTokenThread. This fragment always passes 1990, the case in
     * mHandler that resumes location creation or refetching once a token exists.
     */
    private void getToken(int what) {
        new GetTokenThread(mHandler, what).start();
    }
    /**
     * Synchronized accessors for mCheckLocation, which records that a location lookup is pending.
     * Case 1989 and the dialogs act only while it is true.
     */
    private synchronized void setCheckLocation(boolean value) {
        mCheckLocation = value;
    }
    private synchronized boolean isCheckLocation() {
        return mCheckLocation;
    }

    /**
     * Does nothing on a holiday. Without network it clears the pending-lookup flag and returns.
     * Otherwise it sets the flag and asks DHCLocationManager to report to mHandler; when that call
     * returns false, message 3 sets the locating title and the spinner shows.
     */
    private void getAddressFromProvider(boolean showAddress) {

        if (!DHCUtil.isHoliday(getActivity())) {

            if (!CommonUtil.isNetworkAvailable(getActivity())) {
                setCheckLocation(false);
                return;
            } else {
                setCheckLocation(true);

                // use baidu location at first
                boolean getData = DHCLocationManager.getInstance(getActivity().getApplicationContext()).
                        getLocationData(mHandler);
                if (!getData) {
                    mHandler.sendEmptyMessage(3);
                    showProgress(R.string.locationing);
                }
            }
        }
    }

    // if location data is not found, go to addressActivity
    public void gotoAddressActivity(boolean checkAmap) {
        // On a holiday no address screen opens. Network is required only when checkAmap is true
        // outside English mode; in every other case the screen opens even offline. Request code
        // 1000 comes back through onActivityResult.
        if(!DHCUtil.isHoliday(getActivity())) {

            boolean amap = false;
            if(checkAmap && !CommonUtil.isEnglish()) {
                amap = true;
            }
            if (!amap || CommonUtil.isNetworkAvailable(getActivity())) {
                Intent intent;
                if(CommonUtil.isEnglish()) {
                    intent = new Intent(getActivity(), EnglishAddressActivity.class);
                } else {
                    // Starts loading the service cities, unless they are already loaded or
                    // loading, before the non-English address screen opens.
                    getServiceCities();
                    intent = new Intent(getActivity(), AddressActivity.class);
                }
                getActivity().startActivityForResult(intent, 1000);
            }
        }
    }

    /**
     * Turns coordinates into candidate addresses, with three outcomes: no token (while allowed)
     * caches the values and asks for one; network plus token shows the no-address panel and
     * spinner while CreateLocationTask runs; anything else shows the network-error panel. Case
     * 1990 calls back with allowRefetch false, so a token that is still missing ends in the
     * network-error branch instead of another token request.
     */
    private void getLocation(final double latitude, final double longitude, final String label, boolean isSearching, String city, boolean allowRefetch) {
        // With no token, the coordinates and label are cached and a token is requested under what
        // 1990. Case 1990 in mHandler goes on with the cached values.
        if(CommonUtil.isTokenNull() && allowRefetch) {
            cacheLat = latitude;
            cacheLong = longitude;
            cacheAddress = label;
            cacheIsSearching = isSearching;
            getToken(1990);
            switchStatus(STATUS_NORMAL);
            return;
        } else if (CommonUtil.isNetworkAvailable(getActivity()) && !CommonUtil.isTokenNull()) {
            if(getActivity() == null) {
                return;
            }

            // Title and status read "no address" until a candidate is picked. Both home pages are
            // marked stale so that each reloads for the new location.
            setTitleText(R.string.enter_address_ui);
            switchStatus(STATUS_NO_ADDRESS);
            showProgress();
            setNeedLoadData(true);
            DHCHomeActivity home = (DHCHomeActivity)getActivity();
            if(home!=null && home.mHomeFragment!=null && home.mHomeFragment.mHotFoodFragment!=null) {
                home.mHomeFragment.mHotFoodFragment.setNeedLoadData(true);
            }
            Logger.print("create location be: " + System.currentTimeMillis());
            new CreateLocationTask(latitude, longitude, label, isSearching, city).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            dissmissProgress();
            showNetworkErrorUI(true);
        }
    }
    /**
     * Stores the picked location in Settings, from which the list thread reads the search location
     * id, and updates the current city. mLocationCreateSuccess lets refetchData call getData from
     * now on. The label becomes the title unless it is blank, which also makes isLocationNull
     * return false.
     */
    public void setLocation(Location location) {

        Settings.setSEARCH_LOCATION(getActivity(), location);
        DHChinaApp.setCurrentCity(location.getCity());

        mLocationCreateSuccess = true;
        setTitleText(location.getLabel());
        ((DHCHomeActivity)getActivity()).setHomeFragmentSearchItemVisible(true);
    }

    /**
     * Restores the stored title, keeps the spinner up if a load is still running, and hands
     * mHandler to the app for foreground work. Rows are redrawn because MyReceiver may have
     * changed favourite flags while the fragment was paused.
     */
    @Override
    public void onResume() {
        Logger.i("Home onResume");
        super.onResume();

        if (mActionBarText != null) {
            setTitleText(mActionBarText);
        }

        if(mLoading) {
            showProgress();
        }
        DHChinaApp.getInstance().enterForeground(mHandler);
        if(mListViewAdapter!=null) {
            mListViewAdapter.notifyDataSetChanged();
        }
        MobclickAgent.onPageStart("RestaurantList"); //统计页面
        showOperiteGuide();
    }

    /**
     * Mirrors onResume: the app goes to background mode and the analytics page ends.
     */
    @Override
    public void onPause() {
        super.onPause();
        DHChinaApp.getInstance().enterBackground();
        MobclickAgent.onPageEnd("RestaurantList");
    }

    void showOperiteGuide() {
    }
    /**
     * Rebuilds the cuisine and promotion menus from DHChinaApp.serviceInfo. An "all" entry is put
     * at index 0 of both, but only when cuisines exist, and the server's items follow it. Nothing
     * changes and false is returned while service info is absent. On a holiday it also ends any
     * pending location lookup and hides the spinner.
     */
    private boolean processServiceInfoData() {

        boolean result = false;
        if (DHChinaApp.serviceInfo != null) {
            mCusines.clear();
            mActivitys.clear();
            if (DHChinaApp.serviceInfo.getCuisines().size() > 0) {
                Cuisine all = new Cuisine(getActivity().getString(R.string.all_cuisine), "");
                mCusines.add(all);
                Promotion allPromotion = new Promotion(getActivity().getString(R.string.all_restaurant), "");
                mActivitys.add(allPromotion);
            }
            for (Cuisine cuisine : DHChinaApp.serviceInfo.getCuisines()) {
                mCusines.add(cuisine);
            }
            for (Promotion promotion : DHChinaApp.serviceInfo.getPromotions()) {
                mActivitys.add(promotion);
            }

            DHCUtil.showUpdateAlertDialog(getActivity());

            if (DHCUtil.isHoliday(getActivity())) {
                setCheckLocation(false);
                dissmissProgress();
            }

            return true;
        }
        return result;
    }
    
    /**
     * Each time the fragment leaves the screen, the spinner is hidden and location updates stop;
     * refetchData or a retry starts the lookup again.
     */
    @Override
    public void onStop() {
        Logger.i("Home onStop");
        dissmissProgress();

        DHCLocationManager.getInstance(getActivity().getApplicationContext()).stopLocation();

        super.onStop();
    }

    /**
     * Click handler for the back-to-top button, the retry text and the three tab headers, chosen
     * by view id.
     */
    public void btnClick(View v) {
        switch(v.getId()) {

        case R.id.btn_top:
            MobclickAgent.onEvent(getActivity(), "To the top");
            // Posted to the list so the scroll runs after any pending layout.
            // smoothScrollToPositionFromTop with a duration needs API 11, so older devices toggle
            // stack-from-bottom instead.
            mListView.post(new Runnable() {
                @Override
                @SuppressLint("NewApi")
                public void run() {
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
            break;
        // Retry does nothing while the device is still offline. Online, it clears the error panel,
        // asks for service info again if it never arrived, then either fetches a token (case 1990
        // resumes the flow) or refetches directly.
        case R.id.network_timeout:
            DHCUtil.trackEvent("click/retry", "network error click retry", "");
            if(CommonUtil.isNetworkAvailable(getActivity())) {
                showNetworkErrorUI(false);

                if (DHChinaApp.serviceInfo == null) {
                    new ServiceInfoThread(mHandler).start();
                }
                if(CommonUtil.isTokenNull()) {
                    showProgress();
                    getToken(1990);
                } else {
                    refetchData();
                }
            }
            break;
        case R.id.tab_order:
            makePopupWindow(getActivity(), v, mOrderFilterData);
            break;
        case R.id.tab_hot_dish:
            makeCuisinePopupWindow(getActivity(), v);
            break;
        case R.id.tab_activity:
            makeActivityPopupWindow(getActivity(), v);
            break;
        }
    }

    /**
     * Hides the list and shows the spinner. mLoading is set only when the spinner view exists, so
     * the flag stays unchanged before onCreateView.
     */
    private void showProgress() {
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            mLoading = true;
        }
    }

    /**
     * Inverse of showProgress: the list comes back and mLoading clears.
     */
    private void dissmissProgress() {
        if (mListView != null) {
            mListView.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
            mLoading = false;
        }
    }

    /**
     * Shows the spinner in the same way as showProgress().
     */
    private void showProgress(int txtId) {
        if (mListView != null) {
            mListView.setVisibility(View.GONE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
            mLoading = true;
        }
    }

    /**
     * Chooses the next load step. Offline gives the network-error panel; no chosen location, per
     * isLocationNull, starts a position lookup on the UI thread; a created location loads page 1.
     * A set title with mLocationCreateSuccess still false does nothing.
     */
    void refetchData() {
        if (CommonUtil.isNetworkAvailable(getActivity())) {
            if (isLocationNull()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAddressFromProvider(true);
                    }
                });
            } else if (isLocationCreateSuccess()) {
                getData();
            }
        } else {
            dissmissProgress();
            switchStatus(STATUS_NETWORK_ERROR);
        }
    }

    /**
     * Dialog offering manual entry or a retry. The manual path ends the pending lookup, shows the
     * no-address panel and opens the address screen with checkAmap true.
     */
    private void showOpenLocationGuide() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.open_location_title)
                .setMessage(R.string.open_location_guide)
                .setPositiveButton(R.string.mannul_input, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isCheckLocation()) {
                    setCheckLocation(false);
                }
                dissmissProgress();
                setTitleText(R.string.enter_address_ui);
                switchStatus(STATUS_NO_ADDRESS);
                gotoAddressActivity(true);
            }
        }).setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refetchData();
            }
        }).create().show();
    }

    /**
     * Deletes a recent address. The row's tag must hold its Location, which is removed from the
     * database first and then from mListRecentAdapter.
     */
    public void btnListener(View v) {
        switch (v.getId()) {
        case R.id.btn_delete:
            Location item = (Location) v.getTag();
            DBHelper.getInstance().deleteLOCATION(item);
            mListRecentAdapter.remove(item);
            break;
        }
    }

    /**
     * RESULT_OK is handled only for request 1000. Result code 1111 collapses the search view; 1112
     * collapses it and reloads the list, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i("HomeActivity", "onActivityResult():requestCode=" + requestCode + ", resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                // Request 1000 returns the picked location under "location". It is saved, the
                // cached lists are cleared and the visible page reloads.
                // A GPS fix from EnglishAddressActivity comes as "lat;lng;address": offer its areas.
                if (data.getSerializableExtra("location") instanceof String) {
                    // Splitting with a limit of 3 keeps any ';' inside the address:
                    // "31.2;121.5;A;B" gives 31.2, 121.5 and "A;B". allowRefetch true lets
                    // getLocation ask for a token if none exists.
                    String[] fix = data.getStringExtra("location").split(";", 3);
                    getLocation(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), fix[2],
                            data.getBooleanExtra("isSearching", false), null, true);
                    return;
                }
                Location location = (Location) data.getSerializableExtra("location");
                setLocation(location);
                switchStatus(STATUS_NORMAL);
                setNeedLoadData(true);
                // mHandleItems is the list the current adapter shows, so clearing it empties the
                // rows until the reload arrives.
                mHandleItems.clear();
                DHCHomeActivity home = (DHCHomeActivity) getActivity();
                if (home != null && home.mHomeFragment != null && home.mHomeFragment.mHotFoodFragment != null) {
                    home.mHomeFragment.mHotFoodFragment.setNeedLoadData(true);
                    home.mHomeFragment.mHotFoodFragment.clearData();
                }
                // Only the pager page now showing reloads: item 0 gets this list's getData, any
                // other item the hot-food page's loadData. The other page keeps its stale flag for
                // later.
                if (home != null && home.mHomeFragment != null && home.mHomeFragment.mViewPager != null) {
                    if (home.mHomeFragment.mViewPager.getCurrentItem() == 0) {
                        getData();
                    } else if (home.mHomeFragment.mHotFoodFragment != null) {
                        home.mHomeFragment.mHotFoodFragment.loadData(true);
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == 1111) {
            if (getActivity() != null && ((DHCHomeActivity) getActivity()).isSearchViewExpand()) {
                ((DHCHomeActivity) getActivity()).setSearchViewExpand(false);
            }
        } else if (resultCode == 1112) {
            if (getActivity() != null && ((DHCHomeActivity) getActivity()).isSearchViewExpand()) {
                ((DHCHomeActivity) getActivity()).setSearchViewExpand(false);
            }
            getData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Restores the three tab labels from the saved selection indices, so a recreated view shows
     * the previous choices. A non-zero cuisine or promotion index must still lie inside mCusines
     * or mActivitys. It also fetches the arrow images that the popup methods turn.
     */
    private void initView() {
        mCuisineText = (TextView) mTabContainer.findViewById(R.id.hot_dish);
        String s = mCuisineSelectID > 0 ? mCusines.get(mCuisineSelectID).name : "";
        mCuisineText.setText(mCuisineSelectID == 0 ? getResources().getString(R.string.hot_dish) : s);
        mActivityText = (TextView) mTabContainer.findViewById(R.id.activity);
        String s1 = mActivitySelectID > 0 ? mActivitys.get(mActivitySelectID).name : "";
        mActivityText.setText(mActivitySelectID == 0 ? getResources().getString(R.string.activity) : s1);
        mOrderText = (TextView) mTabContainer.findViewById(R.id.home_tab_order);
        mOrderText.setText(mOrderSelectID == 0 ? getResources().getString(R.string.home_tab_order)
                : getResources().getStringArray(R.array.order)[mOrderSelectID]);
        mOrderImg = (ImageView) mTabContainer.findViewById(R.id.order_img);
        mCuisineImg = (ImageView) mTabContainer.findViewById(R.id.hot_dish_img);
        mActivityImg = (ImageView) mTabContainer.findViewById(R.id.activity_img);
    }

    /**
     * Opens the order menu below the tapped tab, but not before a location is chosen. A fresh list
     * fills the shared popup, the current mOrderSelectID row is checked and marked, and the order
     * arrow points up until the dismiss listener resets it.
     */
    private void makePopupWindow(Context cx, View v, List<RestaurantFilterData> obj) {
        if (isLocationNull()) {
            return;
        }
        initPopupWindow();
        dismissPopWindow();
        LinearLayout main = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pop_window_list, null);
        ListView listView = (ListView) main.findViewById(R.id.list);
        PopupAdapter adapter = new PopupAdapter(getActivity(), obj);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(mOrderSelectID, true);
        adapter.setSelectedPos(mOrderSelectID);
        mOrderImg.setBackgroundResource(R.drawable.arrow_home_tab_up);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), "Sorted");
                DHCUtil.trackEvent("click/home_tab_order", "click home tab order", "");
                mOrderSelectID = position;
                mOrderText.setText(position == 0 ? getResources().getString(R.string.home_tab_order)
                        : getResources().getStringArray(R.array.order)[position]);
                dismissPopWindow();
                // handleItems rebuilds from mTotalItems, so a new order keeps any cuisine or
                // promotion filter in force.
                handleItems(true);
                switch (position) {
                case 0:
                    MobclickAgent.onEvent(getActivity(), "Sorted-minimum price");
                    break;
                case 1:
                    MobclickAgent.onEvent(getActivity(), "Sorted-sales");
                    break;
                case 2:
                    MobclickAgent.onEvent(getActivity(), "Sorted-speed");
                    break;
                case 3:
                    MobclickAgent.onEvent(getActivity(), "Sorted-rating");
                    break;
                }
            }
        });
        mPopWindow.setContentView(main);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.showAsDropDown(v);
    }

    /**
     * Opens the promotion menu. The adapter is built on mActivitys before that list is refilled
     * from the latest service info; both are the same list object, so the adapter shows the
     * refilled rows.
     */
    private void makeActivityPopupWindow(Context cx, View v) {
        if (isLocationNull()) {
            return;
        }
        initPopupWindow();
        dismissPopWindow();
        LinearLayout main = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pop_window_list, null);
        ListView listView = (ListView) main.findViewById(R.id.list);
        ActivityAdapter adapter = new ActivityAdapter(getActivity(), mActivitys);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        // refill the promotions from the latest service info
        if (DHChinaApp.serviceInfo != null && DHChinaApp.serviceInfo.getPromotions() != null) {
            mActivitys.clear();
            mActivitys.add(new Promotion(getString(R.string.all_restaurant), ""));
            for (Promotion promotion : DHChinaApp.serviceInfo.getPromotions()) {
                mActivitys.add(promotion);
            }
        }
        if (mCusines.size() <= 0) {
            listView.setVisibility(View.GONE);
            main.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        } else {
            main.findViewById(R.id.progressbar).setVisibility(View.GONE);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(mActivitySelectID, true);
        adapter.setSelectedPos(mActivitySelectID);
        mActivityImg.setBackgroundResource(R.drawable.arrow_home_tab_up);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), "Promotion");
                DHCUtil.trackEvent("click/home_tab_activity", "click home tab activity", "");
                mActivitySelectID = position;
                String name = mActivitys.get(position).name;
                mActivityText.setText(position == 0 ? getResources().getString(R.string.activity) : name);
                dismissPopWindow();
                handleItems(true);
            }
        });
        mPopWindow.setContentView(main);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.showAsDropDown(v);
    }

    /**
     * Grid of cuisines. Choosing the current cuisine again only closes the popup, while a new
     * choice updates the label and filters again. It relies on the mPopWindow made in onCreate, as
     * it does not call initPopupWindow.
     */
    private void makeCuisinePopupWindow(Context cx, View v) {
        if (isLocationNull()) {
            return;
        }
        dismissPopWindow();
        LinearLayout main = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pop_window_cuisine, null);
        GridView gridview = (GridView) main.findViewById(R.id.gridview);
        gridview.setAdapter(new CuisineAdapter(getActivity(), mCusines));
        if (mCusines.size() <= 0) {
            gridview.setVisibility(View.GONE);
            main.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        } else {
            main.findViewById(R.id.progressbar).setVisibility(View.GONE);
        }
        mCuisineImg.setBackgroundResource(R.drawable.arrow_home_tab_up);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                MobclickAgent.onEvent(getActivity(), "Cuisine");
                DHCUtil.trackEvent("click/home_tab_cuisine", "click home tab cuisine", "");
                dismissPopWindow();
                if (mCuisineSelectID != position) {
                    mCuisineSelectID = position;
                    String name = mCusines.get(position).name;
                    mCuisineText.setText(position == 0 ? getResources().getString(R.string.hot_dish) : name);
                    handleItems(true);
                }
            }
        });
        mPopWindow.setContentView(main);
        mPopWindow.showAsDropDown(v);
    }

    /**
     * Fetches page listPage for the stored search location and posts it as message 0, with arg1 1
     * when more pages follow and 0 on the last or an empty page. Example: a page total of 3 with
     * listPage 2 gives arg1 1, so case 0 appends and asks for page 3. API errors post 1984 for
     * code -1002, handled like the timeout, and 999 otherwise, which reaches the default case.
     */
    private class GetRestaurantListThread extends Thread {
        /**
         * Set by startRestaurantListThread when a newer load replaces this one. It is checked
         * before every post, so a replaced thread that has not yet posted stays silent.
         */
        private boolean interrupt = false;
        @Override
        public void run() {
            try {
                // Cleared at the start, so onSelected does not begin a second load for the same
                // stale state.
                mNeedLoadData = false;
                RequestGateWay gateWay = ((DHChinaApp)getActivity().getApplication()).request;
                Pagenated<List<Restaurant>> pagenation= gateWay.restaurantList(Settings.getSEARCH_LOCATIONID(getActivity()),
                        null,
                        "",
                        listPage,
                        OBJECTS_PER_PAGE);
                List<Restaurant> items = pagenation.getData();
                if(!interrupt) {
                    Logger.print("af res list: " + System.currentTimeMillis());
                    Message msg;
                    if(items.size()>0) {
                        Logger.i("*** restaurant size = " + items.size());
                        msg = new Message();
                        msg.what = 0;
                        if (pagenation.getPageTotal() == listPage) {
                            msg.arg1 = 0;
                        } else {
                            msg.arg1 = 1;
                        }
                        msg.obj = items;
                        mHandler.sendMessage(msg);

                        endTimeForListing = System.currentTimeMillis();
                        Logger.d("first page listing time(pagenation) = " + (endTimeForListing - startTimeForListing) + "ms");
                    } else {
                        msg = new Message();
                        msg.what = 0;
                        msg.arg1 = 0;
                        msg.obj = items;
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (ApiException ex) {
                if(!interrupt) {
                    ex.printStackTrace();
                    Bundle data = new Bundle();
                    data.putString("MSG", ex.getMessage());
                    Message msg = new Message();
                    msg.setData(data);
                    if (ex.getCode() == -1002) {
                        msg.what = 1984;
                    } else {
                        msg.what = 999;
                    }
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    private List<RestaurantFilterData> mOrderFilterData;
    private List<RestaurantFilterData> mActivityFilterData;
    private int[] mOrderFilterIcons = {
        0,
        R.drawable.filter_arrow_up,
        R.drawable.filter_arrow_down,
        R.drawable.filter_arrow_down,
        R.drawable.filter_arrow_down
    };
    private ArrayList<Cuisine> mCusines = new ArrayList<Cuisine>();
    private ArrayList<Promotion> mActivitys = new ArrayList<Promotion>();

    /**
     * Rows of the order menu. selectedPos paints the chosen row's divider red. The left icon is
     * applied only when its id is non-zero, and the right icon view is hidden when its id is 0.
     */
    private class PopupAdapter extends BaseAdapter {
        Context mContext;
        List<RestaurantFilterData> objs;
        int selectedPos = 0;

        public PopupAdapter(Context context, List<RestaurantFilterData> objs) {
            mContext = context;
            this.objs = objs;
        }

        public void setSelectedPos(int position) {
            this.selectedPos = position;
        }

        @Override
        public int getCount() {
            return objs == null ? 0 : objs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RestaurantFilterData item = objs.get(position);

            if(convertView==null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_list_item, null);
                PopupViewHolder viewHolder = new PopupViewHolder();
                viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.title);
                viewHolder.iconImageView = (ImageView)convertView.findViewById(R.id.icon);
                viewHolder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(viewHolder);
            }

            PopupViewHolder viewHolder = (PopupViewHolder) convertView.getTag();
            viewHolder.divider.setBackgroundColor(selectedPos == position ? Color.RED :
                    getResources().getColor(R.color.restaurant_menu_list_pressed));
            viewHolder.titleTextView.setText(item.getText());
            if(item.getLeftIcon()!=0) {
                viewHolder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(item.getLeftIcon(), 0, 0, 0);
            }
            if(item.getRightIcon()!=0) {
                viewHolder.iconImageView.setVisibility(View.VISIBLE);
                viewHolder.iconImageView.setBackgroundResource(item.getRightIcon());
            } else {
                viewHolder.iconImageView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
    /**
     * Row views cached in the convertView tag and shared by all three adapters; CuisineAdapter
     * leaves divider unset.
     */
    private class PopupViewHolder {
        TextView titleTextView;
        ImageView iconImageView;
        View divider;
    }

    /**
     * Promotion rows shown as "name: desc" with the description in a separate colour, plus the
     * promotion logo or a default icon when logoUrl is empty.
     */
    public class  ActivityAdapter extends BaseAdapter {
        private ArrayList<Promotion> objs;
        private Context mContext;
        int selectedPos = 0;

        private final ImageDownloader imageDownloader = new ImageDownloader();

        public ActivityAdapter(Context context, ArrayList<Promotion> objs) {
            this.objs = objs;
            mContext = context;
        }

        public void setSelectedPos(int position) {
            this.selectedPos = position;
        }

        @Override
        public int getCount() {
            return objs.size();
        }

        @Override
        public Object getItem(int position) {
            return objs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Promotion item = objs.get(position);

            if(convertView==null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_list_item_1, null);
                PopupViewHolder viewHolder = new PopupViewHolder();
                viewHolder.titleTextView = (TextView)convertView.findViewById(R.id.title);
                viewHolder.iconImageView = (ImageView)convertView.findViewById(R.id.icon);
                viewHolder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(viewHolder);
            }

            PopupViewHolder viewHolder = (PopupViewHolder) convertView.getTag();
            viewHolder.divider.setBackgroundColor(selectedPos == position ? Color.RED :
                    getResources().getColor(R.color.restaurant_menu_list_pressed));
            // Example: name "Gift" and desc "with order" give "Gift: with order", and the colour
            // span covers index 4 to the end. With desc null the title is the name alone, the span
            // range is empty, and setSpan rejects a zero-length exclusive span, so the catch sets
            // plain text.
            String title = item.name + (item.desc==null ? "" : (": "+item.desc));
            try {
                SpannableString msp = new SpannableString(title);
                msp.setSpan(new ForegroundColorSpan(Color.parseColor("#b2b2b2")), item.name.length(), title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.titleTextView.setText(msp);
            } catch (Exception e) {
                viewHolder.titleTextView.setText(title);
            }

            // An empty logoUrl selects the built-in icon; otherwise ImageDownloader loads the logo
            // into the reused image view.
            if(item.logoUrl.length()>0) {
                imageDownloader.download(item.logoUrl, viewHolder.iconImageView);
            } else {
                viewHolder.iconImageView.setImageResource(R.drawable.filter_all);
            }

            return convertView;
        }
    }

    /**
     * Follows the push setting: registers for push when it is on, unregisters otherwise.
     */
    private void registerPushToken() {
         if(Settings.getCHECK_PUSH(getActivity())) {
             DHCUtil.registerPushToken(getActivity());
         } else {
             DHCUtil.unregisterPushToken(getActivity());
         }

    }

    /**
     * 用于显示吃什么的项目列表
     */
    public class CuisineAdapter extends BaseAdapter {
        /**
         * Grid cells of the cuisine menu. The highlighted cell follows the fragment's
         * mCuisineSelectID, not a position stored in the adapter.
         */
        private ArrayList<Cuisine> objs;
        private Context mContext;
        private final ImageDownloader imageDownloader = new ImageDownloader();

        public CuisineAdapter(Context context, ArrayList<Cuisine> objs) {
            this.objs = objs;
            mContext = context;
        }
        @Override
        public int getCount() {
            return objs.size();
        }

        @Override
        public Object getItem(int position) {
            return objs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            Cuisine item = (Cuisine) getItem(position);

            if (v == null) {
                PopupViewHolder viewHolder = new PopupViewHolder();
                v = LayoutInflater.from(mContext).inflate(R.layout.cuisine_item, null);
                viewHolder.titleTextView = (TextView)v.findViewById(R.id.txt);
                viewHolder.iconImageView = (ImageView)v.findViewById(R.id.img);
                v.setTag(viewHolder);
            }
            PopupViewHolder viewHolder = (PopupViewHolder) v.getTag();
            if(item.logoUrl.length()>0) {
                imageDownloader.download(item.logoUrl, viewHolder.iconImageView);
            } else {
                viewHolder.iconImageView.setImageResource(R.drawable.cuisine_all);
            }
            viewHolder.titleTextView.setText(item.name);

            // Highlight follows the selection: the cell at mCuisineSelectID gets the pressed
            // colour and every other cell white, so reused cells are repainted each time.
            v.setBackgroundColor(mCuisineSelectID == position ? mContext.getResources().getColor(R.color.restaurant_menu_list_pressed) : Color.WHITE);
            return v;
        }
    }

    /**
     * Does nothing if the popup was never created; otherwise the dismiss listener resets the
     * shadow and arrows.
     */
    public void dismissPopWindow() {
        if(mPopWindow!=null) {
            mPopWindow.dismiss();
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest value by adding 0.5 before truncating: 10.3
     * dp at density 2.0 gives 20.6 + 0.5 = 21.1, so 21.
     */
    public int dipToPixel(float dipValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int)(dipValue * scale + 0.5f);
    }

    /**
     * Selected row indices of the cuisine, promotion and order menus. Index 0 is the "all" row,
     * which turns that filter or sort off.
     */
    private int mCuisineSelectID;
    private int mActivitySelectID;
    private int mOrderSelectID;
    /**
     * Set once setLocation stores a picked location; refetchData loads data only after that.
     */
    private boolean mLocationCreateSuccess = false;
    PopupWindow mPopWindow;

    private int mUIStatus = STATUS_NORMAL;

    private View mTabContainer;
    private ImageView mOrderImg;
    private ImageView mCuisineImg;
    private ImageView mActivityImg;
    private TextView mCuisineText;
    private TextView mActivityText;
    private TextView mOrderText;

    /**
     * Full reload from page 1 behind the spinner. Any page reaching case 0 cancels the 1985
     * timeout; if none arrives in time, 1985 shows the network-error panel.
     */
    public void getData() {
        showProgress(R.string.loading_restaurant_list);
        startTimeForListing = System.currentTimeMillis();
        listPage = 1;
        // time out after 30 seconds
        mHandler.sendEmptyMessageDelayed(1985, 30000);
        startRestaurantListThread();
    }

    private GetRestaurantListThread mGetRestaurantListThread;

    /**
     * An alive previous thread is flagged and interrupted before the new one starts, so the older
     * thread skips posting if it has not posted yet.
     */
    private void startRestaurantListThread() {
        if(mGetRestaurantListThread!=null && mGetRestaurantListThread.isAlive()) {
            mGetRestaurantListThread.interrupt = true;
            mGetRestaurantListThread.interrupt();
            mGetRestaurantListThread = null;
        }
        mGetRestaurantListThread = new GetRestaurantListThread();
        mGetRestaurantListThread.start();
    }

    /**
     * Pull-to-refresh reload. Unlike getData it shows no spinner, so the current rows stay
     * visible, and it needs a token, failing straight to the network-error panel without one.
     */
    private void refreshData() {
        if(CommonUtil.isTokenNull()) {
            showNetworkErrorUI(true);
            stopRefresh();
            return;
        }
        listPage = 1;
        mHandler.sendEmptyMessageDelayed(1985, 30000);
        startRestaurantListThread();
    }

    /**
     * Re-applies the panels of the current status and reattaches mListViewAdapter to mListView.
     */
    public void revertData() {
        switchStatus(mUIStatus);
        if(mListView!=null && mListViewAdapter!=null) {
            mListView.setAdapter(mListViewAdapter);
        }
    }

    /**
     * Fades the shadow out over 300 ms and only then sets it GONE; the animation is cleared first
     * so that the finished fade no longer holds the view.
     */
    private void hideShadow() {
        if(mShadowView!=null) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mShadowView.clearAnimation();
                    mShadowView.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationStart(Animation animation) {}
            });
            mShadowView.startAnimation(animation);
        }
    }
    /**
     * Groups the fetched list in place by status once every page is in, before handleItems copies
     * it.
     */
    private void sortTotalItems() {
        sortRestaurantByStatusAndFavorite(mTotalItems);
    }
    /**
     * Rebuilds mTmpItems on a new thread and posts 1986 for the UI thread to show the result. With
     * showProgress true the spinner goes up first and the thread waits 600 ms before rebuilding;
     * after a network load the wait is skipped.
     */
    private void handleItems(final boolean showProgress) {
        if (showProgress) {
            showProgress();
        }
        new Thread() {
            @Override
            public void run() {
                if (showProgress) {
                    try {
                        sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The order matters. The working copy is rebuilt from the full mTotalItems on
                // every run, then sorted, then filtered, so a previous cuisine or promotion filter
                // never carries over. One rebuild runs at a time, and none while mHandler handles
                // a message, which may refill mTotalItems or copy mTmpItems.
                synchronized (mHandler) {
                    reloadHandleItems();
                    sort();
                    filterCuisine();
                    filterActivity();
                    mHandler.sendEmptyMessage(1986);
                }
            }
        }.start();
    }
    /**
     * Copies references only, so sorting and filtering mTmpItems leaves mTotalItems in its grouped
     * order.
     */
    private void reloadHandleItems() {
        mTmpItems.clear();
        for (int i=0; i<mTotalItems.size(); i++) {
            mTmpItems.add(mTotalItems.get(i));
        }
    }
    /**
     * Applies the comparator for the chosen order, then regroups by status; grouping appends in
     * list order, so the comparator's order survives inside each group. Example with sales: A
     * online and open with 50 orders, B busy with 100, C online and open with 10 sort to B, A, C
     * and regroup to A, C, B. Order 0 does nothing here, as mTotalItems was already grouped.
     */
    private void sort() {
        if (mOrderSelectID != 0) {
            Comparator comparator = null;
            if(mOrderSelectID == 1) {
                comparator = new ComparatorMinimumOrderAmount();
            } else if (mOrderSelectID == 2) {
                comparator = new ComparatorSales();
            } else if (mOrderSelectID == 3) {
                comparator = new ComparatorDeliveryTime();
            } else if (mOrderSelectID == 4) {
                comparator = new ComparatorReview();
            }
            Collections.sort(mTmpItems, comparator);
            sortRestaurantByStatusAndFavorite(mTmpItems);
        }
    }

    /**
     * 用于按吃什么条件过滤Items
     */
    private void filterCuisine() {
        // Keeps only restaurants whose main cuisine equals the selected cuisine's name.
        // Non-matching ones are collected first and removed afterwards, so the loop never removes
        // from the list it is walking.
        if(mCuisineSelectID!=0) {
            List<Restaurant> tmp = new ArrayList<Restaurant>();
            for(int i=0;i<mTmpItems.size(); i++) {
                Restaurant restaurant = mTmpItems.get(i);
                boolean isCsn = false;
                if(mCusines.get(mCuisineSelectID).name.equals(restaurant.getMainCuisine())) {
                    isCsn = true;
                }
                if(!isCsn) {
                    tmp.add(restaurant);
                }
            }
            for(Restaurant restaurant : tmp) {
                mTmpItems.remove(restaurant);
            }
        }
    }
    /**
     * 用于按活动条件过滤Items
     */
    private void filterActivity() {
        // Keeps restaurants whose promotion list contains the selected Promotion, matched by
        // contains and so by Promotion.equals.
        if(mActivitySelectID!=0) {
            List<Restaurant> tmp = new ArrayList<Restaurant>();
            for(int i=0;i<mTmpItems.size(); i++) {
                Restaurant restaurant = mTmpItems.get(i);
                boolean isPromotion = restaurant.getPromotionList().contains(mActivitys.get(mActivitySelectID));
                if(!isPromotion) {
                    tmp.add(restaurant);
                }
            }
            for(Restaurant restaurant : tmp) {
                mTmpItems.remove(restaurant);
            }
        }
    }

    /**
     * Groups the restaurants by status (status 9 open, status 9 closed, status 2, status 1, others);
     * with no order selected, favourites go first within each group.
     */
    private void sortRestaurantByStatusAndFavorite(List<Restaurant> list) {
        // Sorts in place: the buckets are filled, the list cleared and refilled, so anyone holding
        // the same list, such as the adapter in MyReceiver, sees the new order. Inside a bucket
        // the incoming order is kept, apart from the favourite move when no order is chosen.
        // Closed and unknown statuses share the last bucket.
        if (list == null) {
            return;
        }

        ArrayList<Restaurant> openList = new ArrayList<Restaurant>();
        ArrayList<Restaurant> closeList = new ArrayList<Restaurant>();
        ArrayList<Restaurant> waitingList = new ArrayList<Restaurant>();
        ArrayList<Restaurant> finishList = new ArrayList<Restaurant>();
        ArrayList<Restaurant> restList = new ArrayList<Restaurant>();

        for (Restaurant restaurant : list) {
            int status = restaurant.getStatus();
            boolean isOpen = restaurant.isOpen();
            switch (status) {
                case Restaurant.STATUS_CLOSED:
                    restList.add(restaurant);
                    break;
                case Restaurant.STATUS_ONLINE:
                    if (isOpen) {
                        openList.add(restaurant);
                    } else {
                        closeList.add(restaurant);
                    }
                    break;
                case Restaurant.STATUS_BUSY:
                    waitingList.add(restaurant);
                    break;
                case Restaurant.STATUS_HOLIDAY:
                    finishList.add(restaurant);
                    break;
                default:
                    restList.add(restaurant);
                    break;
            }
        }

        list.clear();

        if (mOrderSelectID == 0) {
            sortListByFavorite(openList);
        }
        for (Restaurant restaurant : openList) {
            list.add(restaurant);
        }
        if (mOrderSelectID == 0) {
            sortListByFavorite(closeList);
        }
        for (Restaurant restaurant : closeList) {
            list.add(restaurant);
        }
        if (mOrderSelectID == 0) {
            sortListByFavorite(waitingList);
        }
        for (Restaurant restaurant : waitingList) {
            list.add(restaurant);
        }
        if (mOrderSelectID == 0) {
            sortListByFavorite(finishList);
        }
        for (Restaurant restaurant : finishList) {
            list.add(restaurant);
        }

        if (mOrderSelectID == 0) {
            sortListByFavorite(restList);
        }
        for (Restaurant restaurant : restList) {
            list.add(restaurant);
        }
    }
    /**
     * Null or blank text is ignored and the old title stays. The text is stored even while the
     * fragment is detached, so onResume can re-apply it and isLocationNull can read it.
     */
    private void setTitleText(String text) {
        if(text==null || text.trim().equals("")) {
            return;
        }

        if(getActivity()!=null) {
            ((DHCHomeActivity) getActivity()).setTitle(text);
        }

        mActionBarText = text;
    }

    /**
     * Needs an attached activity to resolve the string.
     */
    private void setTitleText(int resId) {
        setTitleText(getActivity().getResources().getString(resId));
    }

    /**
     * Opens the menu screen with the tapped Restaurant under EXTRA_RESTAURANT and request code 0,
     * which onActivityResult passes to super unless the result code is 1111 or 1112.
     */
    void goToRestaurantMenuActivity(Restaurant item, View v) {
        Logger.i("restaurant info=" + item.toString());
        Intent intent = new Intent(getActivity(), RestaurantMenuActivityNew.class);
        intent.putExtra("EXTRA_RESTAURANT", item);
        startActivityForResult(intent, 0);
    }

    /**
     * Moves on to the next page; case 0 calls this while arg1 says more pages remain.
     */
    private void getDataNext() {
        listPage++;
        startRestaurantListThread();
    }

    /**
     * The no-argument Handler binds to the looper of the thread building the fragment, where every
     * case below runs. handleMessage is synchronized on the handler, the same lock handleItems
     * takes, so list copies never overlap. Messages that arrive while the fragment is detached are
     * dropped.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){

        @Override
        public synchronized void handleMessage(Message msg) {

            if (getActivity() != null) {
                try {
                    switch (msg.what) {
                    case 0:
                        // one page of the restaurant list
                        showNetworkErrorUI(false);
                        // Any arriving page cancels the 30-second timeout posted by getData or
                        // refreshData.
                        mHandler.removeMessages(1985);
                        List<Restaurant> items = (ArrayList<Restaurant>)msg.obj;
                        Logger.i("handler 0 's size = " + items.size());

                        // Page 1 starts a fresh collection; later pages append to it.
                        if (listPage == 1) {
                            mTotalItems.clear();
                        }
                        if(items.size()==0) {
                            mTopBtn.setVisibility(View.GONE);
                            switchStatus(STATUS_NO_RESTAURANT);
                        } else {
                            mTopBtn.setVisibility(View.VISIBLE);
                            switchStatus(STATUS_NORMAL);
                            // arg1 1 means more pages: append and fetch the next. arg1 0 marks the
                            // last page, so the collection is grouped and handed to handleItems
                            // without the progress wait.
                            if (msg.arg1 == 1) {
                                for(int i=0; i<items.size(); i++) {
                                    mTotalItems.add(items.get(i));
                                }
                                getDataNext();
                            } else {
                                for(int i=0; i<items.size(); i++) {
                                    mTotalItems.add(items.get(i));
                                }
                                sortTotalItems();
                                handleItems(false); // 增加餐厅排序
                            }
                        }
                        break;
                    case 2:
                        dissmissProgress();
                        // address not found: offer to enter one
                        try {
                            // The dialog's yes button opens AddressActivity with request 1000 from
                            // this fragment; an exception while building or showing the dialog is
                            // dropped.
                            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                            dlg.setMessage(getString(R.string.address_notfound, address_name));
                            dlg.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getServiceCities();
                                    Intent intent = new Intent(getActivity(), AddressActivity.class);
                                    startActivityForResult(intent, 1000);
                                }
                            });
                            dlg.setNegativeButton(R.string.btn_no, null);
                            dlg.show();
                        } catch (Exception e) {}
                        break;
                    // 1984, for API code -1002, is handled exactly like the 30-second timeout.
                    case 1984:
                    case 1985:
                        Logger.print("time out.");
                        showNetworkErrorUI(true);
                        dissmissProgress();
                        stopRefresh();
                        break;
                    case 3:
                        // location address
                        setTitleText(R.string.locationing);
                        break;
                    case 4:
                        setTitleText((String)msg.obj);
                        break;
                    case 15:
                        // Service info has arrived: the loading flag clears and the tab menus are
                        // rebuilt from it.
                        mLoadingServiceInfo = false;
                        processServiceInfoData();
                        break;
                    case 1986:
                        // sorted and filtered items are ready
                        mHandleItems.clear();
                        for (Restaurant restaurant : mTmpItems) {
                            mHandleItems.add(restaurant);
                        }
                        if (mHandleItems.size() <= 0) {
                            switchStatus(STATUS_NO_SUIT_RESTAURANT);
                            mTopBtn.setVisibility(View.GONE);
                        } else {
                            switchStatus(STATUS_NORMAL);
                            mTopBtn.setVisibility(View.VISIBLE);
                        }
                        // The tab strip is made visible once a list has been built.
                        mTabContainer.setVisibility(View.VISIBLE);
                        // Replaces mListViewAdapter, so later notifyDataSetChanged calls and
                        // MyReceiver act on this adapter.
                        mListViewAdapter = new RestaurantListAdapter(getActivity(), R.layout.restaurantlist_item, mHandleItems, 1);
                        mListView.setAdapter(mListViewAdapter);
                        stopRefresh();
                        dissmissProgress();
                        if (isVisible()) {
                            showOperiteGuide();
                        }
                        break;
                    case 1987:
                        {
                        // location result
                        Bundle bundle = msg.getData();
                        double latitude = bundle.getDouble("latitude");
                        double longitude = bundle.getDouble("longitude");

                        cacheLat = latitude;
                        cacheLong = longitude;
                        cacheAddress = bundle.getString("address");
                        Logger.print("Get location done." + "cacheLong: " + cacheLong + "cacheLat: " + cacheLat + " address:" + cacheAddress);

                        // A position with no address goes to 1989, the no-location path.
                        if (cacheAddress == null || cacheAddress.length() <= 0) {
                            mHandler.sendEmptyMessage(1989);
                            break;
                        }

                        // In English mode the label starts empty, and reverseGeocoding, on its own
                        // thread, later posts the title as message 4. Otherwise the address
                        // becomes lastLabel, which CreateLocationTask restores if the lookup
                        // returns no candidates.
                        if (CommonUtil.isEnglish() || bundle.getString("address").equals("")) {
                                getLocation(latitude, longitude, "", false, bundle.getString("city"), true);

                                new Thread(){
                                    @Override
                                    public void run() {
                                        reverseGeocoding(latitude+"", longitude+"");
                                    }
                                }.start();
                        } else {
                            Logger.print("getLocation be" + System.currentTimeMillis());
                            lastLabel = bundle.getString("address");
                            setTitleText(bundle.getString("address"));
                            getLocation(latitude, longitude, bundle.getString("address"), false, bundle.getString("city"), true);
                            Logger.print("getLocation af" + System.currentTimeMillis());

                            DHCHomeActivity home = (DHCHomeActivity)getActivity();
                            home.setHomeFragmentSearchItemVisible(true);
                            Logger.print("getLocation ed" + System.currentTimeMillis());
                        }
                    }
                        break;
                    case 1988:
                        Logger.i("Get token success.");
                        break;
                    case 1989:
                        // no location available
                        if (isCheckLocation()) {
                            setCheckLocation(false);
                            CommonUtil.showToast(getActivity(), R.string.no_gps_msg, Toast.LENGTH_SHORT);
                            dissmissProgress();
                            setTitleText(R.string.enter_address_ui);
                            switchStatus(STATUS_NO_ADDRESS);
                            gotoAddressActivity(true);
                        }
                        break;
                    // Token ready: resume with the cached position and allowRefetch false, so a
                    // token that is still missing cannot loop back here.
                    case 1990:
                       if (cacheAddress == null) { refetchData(); break; } // Retry before any fix: locate first
                       getLocation(cacheLat, cacheLong, cacheAddress, cacheIsSearching, null, false);
                       break;
                    // Reached by 999 (any other API error) and every code not listed above: the
                    // MSG text is shown as a toast and the network-error panel appears.
                    default:
                         mLoadingServiceInfo = false;
                         Logger.print("default:" + msg.getData().getString("MSG"));
                         dissmissProgress();
                         try {
                             Toast.makeText(getActivity(), msg.getData().getString("MSG"), Toast.LENGTH_SHORT).show();
                             showNetworkErrorUI(true);
                             stopRefresh();
                         } catch (Exception e) {}
                         break;
                    }
                } catch(Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        }
    };

    /**
     * 用于创建位置
     */
    private class CreateLocationTask extends AsyncTask<Void, Void, LocationList> {

        /**
         * Arguments of one lookup. errorMessage keeps the failure text for the log line in
         * onPostExecute.
         */
        double latitude;
        double longitude;
        String label;
        String city;
        boolean isSearching;
        String errorMessage = null;

        public CreateLocationTask(double latitude, double longitude, String label, boolean isSearching, String city) {
            Logger.print("create location cr: " + System.currentTimeMillis());
            this.isSearching = isSearching;
            this.latitude = latitude;
            this.longitude = longitude;
            this.label = label;
            this.city = city;
        }

        @Override
        protected LocationList doInBackground(Void... params) {
            if(getActivity()==null) {
                return null;
            }
            Logger.print("create location st: " + System.currentTimeMillis());
            request = ((DHChinaApp)(getActivity().getApplication())).request;
            LocationList location = null;
            try {
                location = request.getLocationList(latitude, longitude);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            return location;
        }

        @Override
        protected void onPostExecute(final LocationList location) {
            if(getActivity()==null) {
                super.onPostExecute(location);
                return;
            }

            if (location != null) {
                dissmissProgress();
                if(location!=null && location.getLocationList()!=null && location.getLocationList().size()>0) {
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.location_list, null);
                    ListView listView = (ListView)v.findViewById(R.id.listview);
                    final ImageButton btnClose = (ImageButton)v.findViewById(R.id.btn_close);

                    // More than 8 candidates fixes the container height at 365 dp in pixels plus 8
                    // px, so the list scrolls inside the dialog.
                    if(location.getLocationList().size()>8) {
                        View container = v.findViewById(R.id.container);
                        container.getLayoutParams().height = CommonUtil.dip2px(getActivity(), 365)+8;
                    }

                    LocationAdapter adapter = new LocationAdapter(getActivity(), 0,
                            location.getLocationList());
                    listView.setAdapter(adapter);

                    final AlertDialog dialog = (new AlertDialog.Builder(getActivity())).setView(v).create();
                    dialog.show();
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dialog.dismiss();
                            // Only a searched location is saved to the local address table, and
                            // only then does the pending lookup end here.
                            if(isSearching) {
                                setCheckLocation(false);
                                DBHelper.getInstance().insertLOCATION(location.getLocationList().get(position));
                            }
                            setLocation(location.getLocationList().get(position));
                            Logger.print("crate locat done.");

                            DHCHomeActivity home = (DHCHomeActivity)getActivity();
                            if (home!=null && home.mHomeFragment != null && home.mHomeFragment.mViewPager!=null) {
                                if (home.mHomeFragment.mViewPager.getCurrentItem()==0) {
                                    getData();
                                } else if(home.mHomeFragment.mHotFoodFragment!=null) {
                                    home.mHomeFragment.mHotFoodFragment.loadData(true);
                                }
                            }
                        }
                    });
                } else {
                    // No candidates: the title goes back to the last located address and the
                    // no-restaurant panel shows.
                    setTitleText(lastLabel);
                    switchStatus(STATUS_NO_RESTAURANT);
                }
            } else {
                Logger.e("location is null, " + errorMessage);
                dissmissProgress();
                switchStatus(STATUS_NETWORK_ERROR);
            }
            super.onPostExecute(location);
        }
    }

    /**
     * Ascending by minimum order amount, compared as floats; mSortType is never changed from 1
     * here. Equal amounts return 0, and Collections.sort is stable, so such restaurants keep their
     * previous order.
     */
    public class ComparatorMinimumOrderAmount implements Comparator<Restaurant> {
        public static final int ASCENDING_ORDER = 1;
        public static final int DECENDING_ORDER = 2;

        private int mSortType = 1;

        @Override
        public int compare(Restaurant s1, Restaurant s2) {
            int result = 0;
            switch(mSortType) {
            case ASCENDING_ORDER:
                if(s1.getMinimumOrderAmount().floatValue()>s2.getMinimumOrderAmount().floatValue()) {
                    result = 1;
                } else if (s1.getMinimumOrderAmount().floatValue()==(s2.getMinimumOrderAmount().floatValue())) {
                    result = 0;
                } else {
                    result = -1;
                }
                break;
            case DECENDING_ORDER:
                if(s1.getMinimumOrderAmount().floatValue()<s2.getMinimumOrderAmount().floatValue()) {
                    result = 1;
                } else if (s1.getMinimumOrderAmount().floatValue()==(s2.getMinimumOrderAmount().floatValue())) {
                    result = 0;
                } else {
                    result = -1;
                }
                break;
            }
            return result;
        }
    }

    /**
     * Descending by order count: 120 orders sort before 45.
     */
    public class ComparatorSales implements Comparator<Restaurant> {

        @Override
        public int compare(Restaurant s1, Restaurant s2) {
            int result = 0;
            if(s1.getOrderCount()<s2.getOrderCount()) {
                result = 1;
            } else if (s1.getOrderCount()==(s2.getOrderCount())) {
                result = 0;
            } else {
                result = -1;
            }
            return result;
        }
    }

    /**
     * Ascending by average delivery time, so the fastest comes first.
     */
    public class ComparatorDeliveryTime implements Comparator<Restaurant> {

        @Override
        public int compare(Restaurant s1, Restaurant s2) {
            int result = 0;
            if(s1.getDeliveryTimeAverage()>s2.getDeliveryTimeAverage()) {
                result = 1;
            } else if (s1.getDeliveryTimeAverage()==(s2.getDeliveryTimeAverage())) {
                result = 0;
            } else {
                result = -1;
            }
            return result;
        }
    }

    /**
     * Descending by total stars, so the best rated comes first.
     */
    public class ComparatorReview implements Comparator<Restaurant> {

        @Override
        public int compare(Restaurant s1, Restaurant s2) {
            int result = 0;
            if(s1.getTotalStar()<s2.getTotalStar()) {
                result = 1;
            } else if (s1.getTotalStar()==(s2.getTotalStar())) {
                result = 0;
            } else {
                result = -1;
            }
            return result;
        }
    }

    List<Restaurant> mTotalItems;
    private List<Restaurant> mHandleItems;
    private List<Restaurant> mTmpItems;
    /**
     * Last position waiting for a token. Case 1990 reads these values; cacheAddress null there
     * means no position was ever cached, so it refetches instead.
     */
    private String cacheAddress;
    private double cacheLat;
    private double cacheLong;
    private boolean cacheIsSearching;
    private long startTimeForListing;
    private ListView mListView;
    private RestaurantListAdapter mListViewAdapter;
    /**
     * Starts true; getAddressFromProvider sets it again at each lookup.
     */
    boolean mCheckLocation = true;
    private boolean mLoading = false;
    /**
     * Guard for onRefresh, cleared only by stopRefresh.
     */
    private boolean mSwipRefresing = false;
    MyReceiver mReceiver;
    private long endTimeForListing;
    private AddressRecentAdapter mListRecentAdapter;
    /**
     * Address from the last position that came with one; restored as the title when a lookup finds
     * no candidates.
     */
    private String lastLabel = null;


    /**
     * Sets the new favourite flag on every shown restaurant with the broadcast id, then regroups
     * the adapter's list in place. Favourites move up inside their status group only when no order
     * is chosen.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.deliveryherochina.android.RESTAURANT_FLAVORITE_STATUS_CHANGED")) {
                String restaurantId = intent.getStringExtra("restaurant_id");
                boolean favorite = intent.getBooleanExtra("favorite", false);
                for (Restaurant restaurant : mHandleItems) {
                    if (restaurant.getId().equals(restaurantId)) {
                        restaurant.setFavorite(favorite);
                    }
                }

                if(mListView!=null) {
                    sortRestaurantByStatusAndFavorite(mListViewAdapter.getItems());
                    mListViewAdapter.notifyDataSetChanged();
                }
            }

        }


    }
    /**
     * Moves favourites to the front while both parts keep their order: [a, F1, b, F2] gives tmp
     * [F1, F2] and, after removal, [a, b]; inserting F2 then F1 at 0 yields [F1, F2, a, b].
     */
    private void sortListByFavorite(List<Restaurant> obj) {
        if(obj!=null && obj.size()>0) {
            List<Restaurant> tmp = new ArrayList<Restaurant>();
            for (Restaurant restaurant : obj) {
                if(restaurant.isFavorite()) {
                    tmp.add(restaurant);
                }
            }
            for (Restaurant restaurant : tmp) {
                obj.remove(restaurant);
            }
            for(int i=tmp.size()-1; i>=0; i--) {
                obj.add(0, tmp.get(i));
            }
        }
    }

    private boolean isLoadingServiceInfo() {
        return mLoadingServiceInfo;
    }

    /**
     * Blocking HTTP call for a worker thread, which case 1987 starts. The base URL can be replaced
     * through the maps.url system property. The first result's formatted_address, if present, is
     * posted as message 4 and becomes the title; an exception is logged and a non-200 status shows
     * a toast, and neither posts anything.
     */
    public void reverseGeocoding(String lat, String lng) {
        final String REVERSE_URL = System.getProperty("maps.url", "http://maps.google.com") + "/maps/api/geocode/json?latlng=%s,%s&sensor=true";
        HttpGet httpRequest = new HttpGet(String.format(REVERSE_URL, lat, lng));
        String strResult = null;
        try {
            // Send get request
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String body = EntityUtils.toString(httpResponse.getEntity());
                Logger.print("reverse geocoding:" + body);
                JSONObject j = new JSONObject(body);
                // parse json
                JSONArray array = j.getJSONArray("results");
                if(array != null && array.length()>0) {
                    strResult = array.getJSONObject(0).getString("formatted_address");
                }
            } else {
                CommonUtil.showToast(getActivity(), R.string.reverse_geocoding_fail, Toast.LENGTH_SHORT);
            }
        } catch (ClientProtocolException e) {
            Logger.e("reverse geocoding error:" + e.getMessage());
        } catch (IOException e) {
            Logger.e("reverse geocoding error:" + e.getMessage());
        } catch(Exception e) {
            Logger.e("reverse geocoding error:" + e.getMessage());
        }

        if (strResult != null) {
            Message msg = mHandler.obtainMessage();
            msg.obj = strResult;
            msg.what = 4;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * false means a return to the normal status, not only hiding the error panel.
     */
    private void showNetworkErrorUI(boolean b) {
        switchStatus(b?STATUS_NETWORK_ERROR:STATUS_NORMAL);
    }

    /**
     * A location counts as chosen only through the title: null, the enter-address prompt or the
     * locating text all mean none.
     */
    private boolean isLocationNull() {
        return mActionBarText == null || mActionBarText.equals(getActivity().getResources().getString(R.string.enter_address_ui)) ||
                mActionBarText.equals(getActivity().getResources().getString(R.string.locationing));
    }
    private boolean isLocationCreateSuccess() {
        return mLocationCreateSuccess;
    }

    /**
     * Two passes: the exit switch hides the panels of the state in mUIStatus, and the entry switch
     * shows the new state's panels. Example: network error to no restaurant hides the timeout
     * view, then shows the no-restaurant view and hides the no-suitable one. Entering normal or
     * no-address also tells the hot-food page whether an address is missing.
     */
    private void switchStatus(int status) {
        /**
         * exit code segment
         */
        switch (mUIStatus) {
        case STATUS_NORMAL:
            if (mNoAddressLayout != null) {
                mNoAddressLayout.setVisibility(View.GONE);
            }
            if (mNoRestaurantView != null) {
                mNoRestaurantView.setVisibility(View.GONE);
            }
            if (mNoSuitableRestaurantView != null) {
                mNoSuitableRestaurantView.setVisibility(View.GONE);
            }
            if (mNetworkTimeoutView != null) {
                mNetworkTimeoutView.setVisibility(View.GONE);
            }
            if (getActivity() != null) {
                DHCHomeActivity home = (DHCHomeActivity)getActivity();
                if (home.mHomeFragment!=null && home.mHomeFragment.mHotFoodFragment!=null) {
                    home.mHomeFragment.mHotFoodFragment.noAddress(false);
                }
            }
            break;
        case STATUS_NETWORK_ERROR:
            if (mNetworkTimeoutView != null) {
                mNetworkTimeoutView.setVisibility(View.GONE);
            }
            break;
        case STATUS_NO_RESTAURANT:
            if (mNoRestaurantView != null) {
                mNoRestaurantView.setVisibility(View.GONE);
            }
            if (mNoSuitableRestaurantView != null) {
                mNoSuitableRestaurantView.setVisibility(View.GONE);
            }
            break;
        case STATUS_NO_ADDRESS:
            if (mNoAddressLayout != null) {
                mNoAddressLayout.setVisibility(View.GONE);
            }
            if (getActivity() != null) {
                DHCHomeActivity home = (DHCHomeActivity)getActivity();
                if (home.mHomeFragment!=null && home.mHomeFragment.mHotFoodFragment!=null) {
                    home.mHomeFragment.mHotFoodFragment.noAddress(true);
                }
            }
            break;
        case STATUS_NO_SUIT_RESTAURANT:
            if (mNoSuitableRestaurantView != null) {
                mNoSuitableRestaurantView.setVisibility(View.GONE);
            }
            if (mNoRestaurantView != null) {
                mNoRestaurantView.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }

        /**
         * entry code segment
         */
        mUIStatus = status;
        switch (mUIStatus) {
        case STATUS_NORMAL:
            if (mNoAddressLayout != null) {
                mNoAddressLayout.setVisibility(View.GONE);
            }
            if (mNoRestaurantView != null) {
                mNoRestaurantView.setVisibility(View.GONE);
            }
            if (mNoSuitableRestaurantView != null) {
                mNoSuitableRestaurantView.setVisibility(View.GONE);
            }
            if (mNetworkTimeoutView != null) {
                mNetworkTimeoutView.setVisibility(View.GONE);
            }
            if (getActivity() != null) {
                DHCHomeActivity home = (DHCHomeActivity)getActivity();
                if (home.mHomeFragment!=null && home.mHomeFragment.mHotFoodFragment!=null) {
                    home.mHomeFragment.mHotFoodFragment.noAddress(false);
                }
            }
            break;
        case STATUS_NETWORK_ERROR:
            if (mNetworkTimeoutView != null) {
                mNetworkTimeoutView.setVisibility(View.VISIBLE);
            }
            break;
        case STATUS_NO_RESTAURANT:
            if (mNoRestaurantView != null) {
                mNoRestaurantView.setVisibility(View.VISIBLE);
            }
            if (mNoSuitableRestaurantView != null) {
                mNoSuitableRestaurantView.setVisibility(View.GONE);
            }
            break;
        case STATUS_NO_ADDRESS:
            if (mNoAddressLayout != null) {
                mNoAddressLayout.setVisibility(View.VISIBLE);
            }
            if (getActivity() != null) {
                DHCHomeActivity home = (DHCHomeActivity)getActivity();
                if (home.mHomeFragment!=null && home.mHomeFragment.mHotFoodFragment!=null) {
                    home.mHomeFragment.mHotFoodFragment.noAddress(true);
                }
            }
            break;
        case STATUS_NO_SUIT_RESTAURANT:
            if (mNoSuitableRestaurantView != null) {
                mNoSuitableRestaurantView.setVisibility(View.VISIBLE);
            }
            if (mNoRestaurantView != null) {
                mNoRestaurantView.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

    /**
     * App-wide flags make the fetch run once: it starts only when the cities are neither loaded
     * nor loading, and the loading flag is set before the thread starts. synchronized stops two
     * callers on this fragment from both passing the check.
     */
    private synchronized void getServiceCities() {

        DHChinaApp app = DHChinaApp.getInstance();
        if(!app.isServiceCityed() && !app.isServiceCitying()) {
            app.setIsServiceCitying(true);
            new Thread(new ServiceCitiesThread(mHandler)).start();
        }
    }

    /**
     * Ends the swipe spinner, hides its caption and clears mSwipRefresing. It needs the views
     * assigned in setView.
     */
    private void stopRefresh() {
        tvPullDiscription.setVisibility(View.GONE);
        swipeLayout.setRefreshing(false);
        mSwipRefresing = false;
    }

    private SwipeRefreshLayout swipeLayout;
    private TextView tvPullDiscription;

    /**
     * Pull-to-refresh callback; offline it only stops the spinner.
     */
    @Override
    public void onRefresh() {
        if (CommonUtil.isNetworkAvailable(getActivity())) {
            // Blocks a second refresh while one is running. stopRefresh clears the guard when case
            // 1986 lands, when the load fails or times out, or when the token is missing.
            if (!mSwipRefresing) {
                refreshData();
                // 显示网络加个数据Loading提示
                tvPullDiscription.setVisibility(View.VISIBLE);
                mSwipRefresing = true;
            }
        } else {
            stopRefresh();
        }
    }
}
