/*
 * Shows one restaurant's menu after loading it over the network, and lets the user search it,
 * browse categories in a right-hand drawer and add dishes to the per-restaurant basket. Loading
 * starts in initView on two background threads, one for the favorite flag and one for the menu.
 * Both report back through mHandler on the main thread, and only after the success message arrives
 * does the activity fill the search list and attach the menu and category fragments. A dish tap
 * runs btnClick, then checkPreorder, checkBasket and handleItem, which either opens the option
 * screen or adds the dish straight to the Cart. Child screens started with request code 1000
 * refresh the cart, pages, search results and categories when they return OK.
 */
package com.bribero.android.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.DHChinaApp;
import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.basket.Cart;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuCategory;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.thread.GetWhetherFavoriteRestaurantThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the category fragment's selection listener, the search box's query listener and the
 * search item's expand/collapse listener, so all three widgets report back to this activity.
 */
public class RestaurantMenuActivity extends DHCBaseActivity
		implements
			RestaurantCategoryFragment.OnCategoryItemSelectedListener,
			SearchView.OnQueryTextListener,
			MenuItem.OnActionExpandListener {
	/**
	 * The right drawer holds the category fragment; initView locks it closed against swipes, so it
	 * opens only through toggle().
	 */
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private SearchView mSearchView;
	private MenuItem mSearchItem;

	private TextView mTitleView;

	/**
	 * Passed in by the caller under EXTRA_RESTAURANT; its id keys the basket, the cart and both
	 * network requests, and its name fills the title before the menu loads.
	 */
	Restaurant mSimpleRestaurant;
	/**
	 * Full restaurant data taken from the loaded menu; it stays null until the success message
	 * arrives, so the title click checks the menu before opening the info screen.
	 */
	Restaurant mRestaurant;
	/**
	 * Dish passed under EXTRA_MENU when the screen is opened from a hot-dish entry; a non-null
	 * value sets fromHotDish and is the target of jumpToHotDishMenu.
	 */
	RestaurantMenuItem mHotDishRestaurantMenuItem;
	/**
	 * Cached menu response; once set, the menu thread skips the network call so a retry reuses it,
	 * and the search item, category item and title click do nothing while it is null.
	 */
	private RestaurantMenu mMenu;

	private RestaurantMenuFragment mMenuFragment;
	private RestaurantCategoryFragment mCategoryFragment;

	private ViewGroup mContainer1;

	private View mLoadingView;

	private RelativeLayout mRootLayout;

	// 주문서 관리
	private Cart mCart;

	private View mNetworkErrorView;

	private boolean canOrder = false; // preorder를 할수 있는지 유무

	int mSelectedPosition = 0;

	private RelativeLayout mSearchContainer;
	private ListView mSearchListView;
	private RestaurantMenuSearchAdapter searchAdapter;

	/**
	 * Flat list of every dish across all categories, rebuilt on each successful load and used as
	 * the source for the search filter.
	 */
	private List<RestaurantMenuItem> menuList;

	private TextView mSearchResultEmptyTxt;

	/**
	 * Set from the favorite-check reply and forwarded to the info screen under is_favorite.
	 */
	private boolean isFavorite = false;

	private boolean fromHotDish = false;
	/**
	 * Becomes true after the first successful jump, so later calls to jumpToHotDishMenu return at
	 * once.
	 */
	private boolean fromHotDishHaveJump = false;

	/**
	 * True while the category drawer is open; onCreateOptionsMenu hides the search item while it
	 * is set, and the drawer's close callback clears it.
	 */
	private boolean isMenuOpen = false;

	/**
	 * True while the search view is expanded; the category menu item is hidden while it is set.
	 */
	private boolean isSearchItemExpand = false;
	private MenuItem mMenuItem;

	/**
	 * Created on the main thread while the activity is built, so messages from the worker threads
	 * are handled on the UI thread. The what code picks the branch: 10000 for a loaded menu, 11111
	 * for the favorite flag, and the default branch for failures.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					// Success path: everything below relies on mMenu, which the menu thread set
					// before posting this code.
					case 10000 : {
						// 隐藏加载进度
						showProgress(false);

						// 显示购物车
						mCart.show();
						// 当前餐厅的购物车
						Basket basket = BasketManager.getInstance().getCart(mSimpleRestaurant.getId());
						// 食堂信息
						mRestaurant = mMenu.getRestaurant();
						// The basket is synced with the fresh menu only when it has no restaurant
						// yet or already belongs to this one; a basket holding another
						// restaurant's dishes is left untouched here.
						if (basket.getRestaurant() == null || basket.getRestaurant().getId().equals(mRestaurant.getId())) {
							basket.updateBasket(mMenu);
							showChangedInfo();
							basket.setPreorderTimes(mMenu.getPreorderTimes());
						}
						// Clearing first keeps a second success message, such as one after a
						// retry, from listing every dish twice in search.
						menuList.clear();

						// 收集所有菜品
						for (RestaurantMenuCategory resMenu : mMenu.getCategories()) {
							List<RestaurantMenuItem> menuItemList = resMenu.getItems();
							for (RestaurantMenuItem menuItem : menuItemList) {
								// Each dish carries its category's top flag so handleItem can pass
								// it to the option screen as isTopCategory.
								menuItem.setIsTopCategory(resMenu.isTopCategory());
								menuList.add(menuItem); // 搜索的菜单列表
							}
						}

						// 准备Fragments
						Bundle bundle = new Bundle();
						bundle.putSerializable("EXTRA_RESTAURANT", mRestaurant);
						bundle.putSerializable("EXTRA_MENU", mMenu);

						// Both fragments share one argument bundle holding the full restaurant and
						// the menu.
						mMenuFragment.setArguments(bundle);
						// The menu fragment goes into container1. The category list replaces the
						// right drawer's content.
						getFragmentManager().beginTransaction().add(R.id.container1, mMenuFragment).commit();
						mCategoryFragment.setArguments(bundle);

						getFragmentManager().beginTransaction().replace(R.id.right_drawer, mCategoryFragment)
								.commit();

						// 新用户操作指南
						if (!fromHotDish) {
							showOperiteGuide();
						}
						break;
					}
					// An arg1 of 1 means favorite; any other value clears the flag.
					case 11111 : {
						isFavorite = msg.arg1 == 1;
						break;
					}
					// Failure path: msg.what holds the ApiException code and msg.obj its message,
					// which may be null.
					default : {
						// 隐藏加载进度
						showProgress(false);

						// 通信错误 获取错误信息
						String s = (String) msg.obj;
						String message;
						if (s == null) {
							message = getString(R.string.unknow_error);
						} else {
							message = s;
						}

						// The dialog cannot be dismissed by back or an outside touch, so the user
						// must either retry, which reruns both background threads, or leave the
						// screen.
						new AlertDialog.Builder(RestaurantMenuActivity.this).setTitle(getString(R.string.yogiyo))
								.setMessage(message)
								.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										getData();
									}
								})
								.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								})
								.setCancelable(false)
								.create()
								.show();
					}
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	};

	/**
	 * Runs on a worker thread started from initView or getData; it touches no views and reports
	 * only through mHandler.
	 */
	private Runnable mRestaurantsMenuThread = new Runnable() {
		public void run() {
			try {
				String restaurant_id = mSimpleRestaurant.getId();
				// Skipped when a menu is already cached, so a retry after success posts 10000
				// again without a second request.
				if (mMenu == null) {
					mMenu = DHChinaApp
							.getInstance().request
							.restaurantsMenu(Settings.getSEARCH_LOCATIONID(RestaurantMenuActivity.this), restaurant_id);
				}

				mHandler.sendEmptyMessage(10000);
			} catch (ApiException e) {
				// The exception's code becomes the what value and its message the payload, so the
				// handler's switch routes the failure by that code.
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Reports what the basket sync found. With no removed dishes, a single sold-out dish is named
	 * in a toast and two or more give a general sold-out toast; any removed dish gives one
	 * menu-changed toast instead. For example, 0 removed and 3 sold out gives the general sold-out
	 * toast, while 1 removed and 3 sold out gives the menu-changed toast. The cart UI is refreshed
	 * in every case.
	 */
	private void showChangedInfo() {
		Basket basket = BasketManager.getInstance().getCart(mSimpleRestaurant.getId());
		List<BasketItem> soldoutItem = basket.getSoldoutItems();
		List<BasketItem> removedItem = basket.getRemovedItems();
		int changedCount = soldoutItem.size() + removedItem.size();

		if (removedItem.size() == 0) {
			if (soldoutItem.size() == 1) {
				CommonUtil.showToast(this, getString(R.string.soldout, soldoutItem.get(0).getName()), Toast.LENGTH_LONG);
			} else if (soldoutItem.size() > 1) {
				CommonUtil.showToast(this, getString(R.string.many_soldout), Toast.LENGTH_LONG);
			}
		} else {
			if (changedCount > 0) {
				CommonUtil.showToast(this, R.string.menu_changed, Toast.LENGTH_LONG);
			}
		}
		mCart.updateUI();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each creation loads the menu again and builds its fragments afresh below, so the saved
		// fragments are not restored.
		savedInstanceState = null;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant_menu);

		mSimpleRestaurant = (Restaurant) getIntent().getSerializableExtra("EXTRA_RESTAURANT");

		mHotDishRestaurantMenuItem = (RestaurantMenuItem) getIntent().getSerializableExtra("EXTRA_MENU");

		// This flag also makes the success handler skip the first-use guide.
		fromHotDish = mHotDishRestaurantMenuItem != null;
		if (savedInstanceState == null) {
			// 创建Fragments
			mMenuFragment = new RestaurantMenuFragment();
			mMenuFragment.setOnMenuPageChangeListener(new RestaurantMenuFragment.OnMenuPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// 当翻动页码时，更新列表相应的选项
					if (mCategoryFragment != null) {
						mCategoryFragment.notifyDataSetChanged();
					}
				}
			});
			mCategoryFragment = new RestaurantCategoryFragment();
			mCategoryFragment.setOnCategoryItemSelectedListener(this);
		}

		initActionBarView();

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Menu");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Menu");
	}

	/**
	 * Runs again after each invalidateOptionsMenu, so the two flags decide which action items
	 * appear: search hides while the drawer is open, and the category item hides while search is
	 * expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.restaurant_menu, menu);

		mSearchItem = menu.findItem(R.id.action_search);
		mSearchItem.setTitle(getString(R.string.search));

		mSearchView = (SearchView) mSearchItem.getActionView();
		mSearchView.setQueryHint(getString(R.string.info_search_menu));
		mSearchView.setOnQueryTextListener(this);
		mSearchItem.setOnActionExpandListener(this);

		mSearchItem.setVisible(!isMenuOpen);

		mMenuItem = menu.findItem(R.id.action_menu);
		mMenuItem.setVisible(!isSearchItemExpand);

		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home :
				finish();
				break;
			// The search overlay only appears once a menu is loaded, because the search list is
			// built from it.
			case R.id.action_search :
				if (mMenu != null) {
					MobclickAgent.onEvent(this, "Search food");
					mSearchContainer.setVisibility(View.VISIBLE);
				}
				break;
			// Marks the drawer open and rebuilds the options menu so the search item disappears;
			// the drawer's close callback reverses this.
			case R.id.action_menu :
				if (mMenu != null) {
					MobclickAgent.onEvent(this, "Food category");
					DHCUtil.trackEvent(
							"click/restaurant_menu_icon",
							"click restaurant_menu_icon", "");
					toggle();
					isMenuOpen = true;
					invalidateOptionsMenu();
				}
				break;
			default :
				break;
		}
		// Every branch still falls through to the superclass, including after finish().
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Replaces the action bar title with a custom clickable view that shows the name passed by the
	 * caller.
	 */
	private void initActionBarView() {
		View titleContainerView = getLayoutInflater().inflate(R.layout.actionbar_customtextview, null);
		mTitleView = (TextView) titleContainerView.findViewById(R.id.title_txt);
		mTitleView.setText(mSimpleRestaurant.getName());
		titleContainerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(RestaurantMenuActivity.this, "Restaurant info entry");
				DHCUtil.trackEvent(
						"click/go_to_restaurant_info",
						"click go_to_restaurant_info", "");
				// Tapping the title before the menu has loaded does nothing beyond the analytics
				// events.
				if (mMenu != null && mRestaurant != null) {
					Intent intent = new Intent(RestaurantMenuActivity.this, RestaurantInfoActivity.class);
					intent.putExtra("EXTRA_RESTAURANT", mRestaurant);
					intent.putExtra("EXTRA_MENU", mMenu);
					intent.putExtra("is_favorite", isFavorite);

					// Request code 1000 makes an OK result refresh the cart and lists in
					// onActivityResult.
					startActivityForResult(intent, 1000);
				}
			}
		});

		ActionBar bar = getActionBar();
		bar.setCustomView(titleContainerView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setLogo(R.drawable.icon_actionbar_home);
	}

	@SuppressLint("InflateParams")
	private void initView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// lock determine if the Layout is swipeable
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// The callbacks keep the action bar in step with the drawer: opening rebuilds the options
		// menu, and closing also clears isMenuOpen so the search item comes back.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				isMenuOpen = false;
				RestaurantMenuActivity.this.invalidateOptionsMenu();

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				RestaurantMenuActivity.this.invalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mRootLayout = (RelativeLayout) findViewById(R.id.restaurantmenu);

		// The cart starts hidden and is shown by the success handler once the menu has arrived.
		mCart = new Cart(this, mRootLayout, mSimpleRestaurant, mSimpleRestaurant.getId());
		mCart.hide(); // 初始化为 Gone

		mContainer1 = (ViewGroup) findViewById(R.id.container1);
		mLoadingView = findViewById(R.id.progressbar);

		mNetworkErrorView = findViewById(R.id.network_timeout_layout);

		// 菜单为空时再请求，不为空不需要请求
		if (mMenu == null) {
			// Like getData, this first load also starts the favorite check.
			if (CommonUtil.isNetworkAvailable(this)) {
				// Same start-up as getData; the menu request itself is made only while mMenu is
				// null.
				showNetworkError(false);
				showProgress(true);
				new GetWhetherFavoriteRestaurantThread(mHandler, mSimpleRestaurant.getId()).start();
				new Thread(mRestaurantsMenuThread).start();
			} else {
				showNetworkError(true);
			}
		}

		// Created after the worker threads start, yet still before their success message is
		// handled, because that message is queued on the main thread that is running this method.
		menuList = new ArrayList<RestaurantMenuItem>();

		mSearchContainer = (RelativeLayout) findViewById(R.id.search_layout);
		mSearchContainer.setVisibility(View.GONE);
		// Tapping the overlay outside the results collapses the search view, and its collapse
		// callback then hides the overlay.
		mSearchContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchViewExpand(false);
			}
		});

		mSearchListView = (ListView) findViewById(R.id.search_listview);

		// The footer's background is made fully transparent so it only adds blank space.
		View searchFooter = LayoutInflater.from(this).inflate(R.layout.restaurantmenu_detail_item_footer, null);
		searchFooter.getBackground().setAlpha(0);
		mSearchListView.addFooterView(searchFooter); // 在购物车最下面添加一段距离，不让其被底部布局遮挡
		mSearchListView.setFooterDividersEnabled(false);
		mSearchListView.setAdapter(searchAdapter);

		mSearchListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adp, View v, int position, long id) {
				if (!CommonUtil.isRestaurantAvailable(RestaurantMenuActivity.this, mRestaurant, mMenu)) {
					return;
				}
			}
		});

		mSearchResultEmptyTxt = (TextView) findViewById(R.id.search_result_empty);
	}

	private void showNetworkError(boolean isShow) {
		mNetworkErrorView.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Expanding or collapsing the action view also fires onMenuItemActionExpand or
	 * onMenuItemActionCollapse, which set the flags and visibility again.
	 */
	public void setSearchViewExpand(boolean isExpand) {
		isSearchItemExpand = isExpand;
		if (!isSearchItemExpand) {
			mSearchItem.collapseActionView();
		} else {
			mSearchItem.expandActionView();
		}
	}

	/**
	 * Retry entry for the error dialog and the network-timeout button; without a network it only
	 * shows the error view.
	 */
	private void getData() {
		if (CommonUtil.isNetworkAvailable(this)) {
			showNetworkError(false);
			showProgress(true);
			// 是否为收藏的餐厅
			new GetWhetherFavoriteRestaurantThread(mHandler, mSimpleRestaurant.getId()).start();
			new Thread(mRestaurantsMenuThread).start();
		} else {
			showNetworkError(true);
		}
	}

	/**
	 * The category drawer sits at the END edge, the same edge used by isDrawerOpen, closeMenu and
	 * onBackPressed.
	 */
	public void toggle() {
		if (isDrawerOpen()) {
			mDrawerLayout.closeDrawer(Gravity.END);
		} else {
			mDrawerLayout.openDrawer(Gravity.END);
		}
	}

	private boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(Gravity.END);
	}

	public void closeMenu() {
		mDrawerLayout.closeDrawer(Gravity.END);
	}

	/**
	 * Shows the full-screen guide image only while the stored flag is unset; the flag is written
	 * before the popup is built, so a popup that fails is not tried again.
	 */
	private void showOperiteGuide() {
		if (!Settings.getOPERITE_GUIDE_RESTAURANT_MENU(this)) {
			try {
				// 不再显示标志
				Settings.setOPERITE_GUIDE_RESTAURANT_MENU(this);

				final PopupWindow popWindow = new PopupWindow(this); // 就是弹出的布局文件的Parent
				popWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				popWindow.setFocusable(true);
				popWindow.setTouchable(true);
				popWindow.setOutsideTouchable(true);

				ColorDrawable dw = new ColorDrawable(0x00000000); // 背景透明
				popWindow.setBackgroundDrawable(dw);
				popWindow.setAnimationStyle(R.style.AnimationPopup);

				ImageView imageView = new ImageView(this);
				imageView.setBackgroundResource(R.drawable.operite_guide_2);
				imageView.setClickable(true);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popWindow.dismiss();
					}
				});

				popWindow.setContentView(imageView);
				// Anchored at the top left of the root layout; a tap on the image dismisses it.
				popWindow.showAtLocation(mRootLayout, Gravity.TOP | Gravity.LEFT, 0, 0);
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	}

	/**
	 * Scrolls the menu to the dish the screen was opened for. It returns false until the menu,
	 * pager, pager adapter and page list view all exist, so it can be called repeatedly; the first
	 * success sets fromHotDishHaveJump.
	 */
	boolean jumpToHotDishMenu() {
		if (!fromHotDish || mHotDishRestaurantMenuItem == null || fromHotDishHaveJump || mMenu == null) {
			return false;
		}

		List<RestaurantMenuCategory> categorys = mMenu.getCategories();

		// Category index i is also the pager page, and item index j is the list row; a dish at
		// position 5 of the third category selects page 2 and row 5.
		for (int i = 0; i < categorys.size(); i++) {
			// 首先选中对应的Category
			RestaurantMenuCategory category = categorys.get(i);

			for (int j = 0; j < category.getItems().size(); j++) {
				RestaurantMenuItem menu = category.getItems().get(j);
				// 遍历所有条目，找到选中项
				if (menu.equals(mHotDishRestaurantMenuItem)) {
					// 1.必须是ViewPage初始化结束后
					if (mMenuFragment != null && mMenuFragment.mPager != null) {
						// 2.对应Category ViewPage选中
						mMenuFragment.mPager.setCurrentItem(i, true);

						// 3.对应listview条目选中
						if (mMenuFragment.mPagerAdapter != null) {
							Fragment fragment = mMenuFragment.mPagerAdapter.getFragment(i);
							// A page is either the recommended fragment or a slide page fragment,
							// and each has its own list view field.
							if (fragment instanceof RestaurantMenuRecommendedFragment) {
								if (((RestaurantMenuRecommendedFragment) fragment).mListView != null) {
									((RestaurantMenuRecommendedFragment) fragment).mListView.setSelection(j);
									fromHotDishHaveJump = true;

									return true;
								}
							} else {
								if (((RestaurantMenuSlidePageFragment) fragment).mListView != null) {
									((RestaurantMenuSlidePageFragment) fragment).mListView.setSelection(j);
									fromHotDishHaveJump = true;
									return true;
								}
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * An empty keyword hides both the results and the empty-result text. A query with no match
	 * shows only that text, and any other query builds a new adapter from the matches.
	 */
	private void getSearchResulData(String keyword) {
		if (CommonUtil.isNull(keyword)) {
			mSearchListView.setVisibility(View.INVISIBLE);
			mSearchResultEmptyTxt.setVisibility(View.INVISIBLE);
		} else {
			List<RestaurantMenuItem> searchResultList = DHCUtil.searchRestaurantMenuItem(menuList, keyword);

			if (searchResultList.size() == 0) {
				mSearchListView.setVisibility(View.INVISIBLE);
				mSearchResultEmptyTxt.setVisibility(View.VISIBLE);
				mSearchResultEmptyTxt.setText(getString(R.string.no_search_result2));
			} else {
				mSearchListView.setVisibility(View.VISIBLE);
				mSearchResultEmptyTxt.setVisibility(View.INVISIBLE);

				// A fresh adapter, keyed by the restaurant id, replaces the previous one on each
				// query, so searchAdapter points at the list on screen.
				searchAdapter = new RestaurantMenuSearchAdapter(this, R.layout.restaurantmenu_detail_item_child, searchResultList,
						mSimpleRestaurant.getId());
				mSearchListView.setAdapter(searchAdapter);
			}
		}
	}

	/**
	 * Shared click handler: the cart button forwards to the Cart, dish and price views start the
	 * add-to-basket chain, and the timeout view retries loading.
	 */
	public void btnClick(View v) {
		switch (v.getId()) {
			case R.id.menu_cart_Layout : {
				// 如果在InActive状态不能移动购物车
				if (!CommonUtil.isRestaurantAvailable(this, mRestaurant, mMenu)) {
					return;
				}
				if (mCart != null) {
					mCart.btnClick(v);
				}
				break;
			}
			case R.id.menu_item1 :
			case R.id.item_money1 :
			case R.id.menu_item2 :
			case R.id.item_money2 : {
				// 如果在InActive状态不能放进购物车
				if (!CommonUtil.isRestaurantAvailable(this, mRestaurant, mMenu)) {
					return;
				}

				// 送货单 对象中保存被点击的Item
				View view = v;
				// For the two menu_item views the tag is another view, and that view's tag holds
				// the dish; the price views carry the dish in their own tag.
				if (v.getId() == R.id.menu_item1 || v.getId() == R.id.menu_item2) {
					view = (View) v.getTag();
				}
				RestaurantMenuItem item = (RestaurantMenuItem) view.getTag();

				checkPreorder(view, item);
				break;
			}
			case R.id.network_timeout : {
				getData();
				break;
			}
			default :
				break;
		}
	}

	/**
	 * When the restaurant is closed, the user is asked whether to preorder. Accepting sets
	 * canOrder for the rest of this screen so the question is not asked again, and cancelling adds
	 * nothing.
	 */
	private void checkPreorder(final View v, final RestaurantMenuItem menuItem) {
		// 未物营时 询问是否预定
		if (!mRestaurant.isOpen() && !canOrder) {
			new AlertDialog.Builder(RestaurantMenuActivity.this).setTitle(getString(R.string.yogiyo))
					.setMessage(getString(R.string.restaurant_close_info))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							canOrder = true;
							checkBasket(v, menuItem);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
		} else {
			checkBasket(v, menuItem);
		}
	}

	/**
	 * If the cart cannot take dishes from this restaurant, the warning dialog offers to empty the
	 * basket before adding.
	 */
	private void checkBasket(final View v, final RestaurantMenuItem menuItem) {
		// 不同餐厅ID
		if (DHCUtil.availableInsertFoodToCart(this, mRestaurant.getId())) {
			handleItem(v, menuItem);

		} else {
			createWarningRestaruantIdDialog(v, menuItem).show();
		}
	}

	/**
	 * Dishes with option sets go to the option screen with the dish and restaurant serialized to
	 * bytes; plain dishes are added at once and the preorder times are copied into the basket.
	 */
	private void handleItem(final View v, final RestaurantMenuItem menuItem) {
		// 是否属于类别选项
		if (menuItem.isOptionSets()) {
			final Intent intent = new Intent(this, RestaurantMenuFlavorActivity.class);

			byte[] data = CommonUtil.serialize(menuItem);
			intent.putExtra("menu_item", data);

			byte[] restaurantData = CommonUtil.serialize(mRestaurant);
			intent.putExtra("restaurant", restaurantData);

			intent.putExtra("isTopCategory", menuItem.isTopCategory());

			intent.putExtra("restaurant_menu", mMenu);

			startActivityForResult(intent, 1000);
		} else {
			mCart.addToCart(v, menuItem, mRestaurant);

			addPreorderTime();

			// The listener refreshes the menu pages, search results and category list once the add
			// finishes.
			mCart.setOnAddToCartListener(new Cart.OnAddToCartListener() {
				@Override
				public void onFinish() {
					// 更新数量等 UI
					if (mMenuFragment != null) {
						mMenuFragment.notifyDataSetChanged();
					}

					if (searchAdapter != null) {
						searchAdapter.notifyDataSetChanged();
					}

					// 更新分类列表
					if (mCategoryFragment != null) {
						mCategoryFragment.notifyDataSetChanged();
					}
				}
			});
		}

	}

	/**
	 * Copies the menu's preorder times into the basket only when it holds at least one item.
	 */
	private void addPreorderTime() {
		Basket basket = BasketManager.getInstance().getCart(mSimpleRestaurant.getId());

		if (basket.getItemQuantity() > 0) {
			basket.setPreorderTimes(mMenu.getPreorderTimes());
		}
	}

	/**
	 * Confirming clears the basket for this restaurant's id, refreshes the cart and then adds the
	 * dish through handleItem; cancelling leaves the basket as it was.
	 */
	private Dialog createWarningRestaruantIdDialog(final View v, final RestaurantMenuItem menuItem) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.yogiyo));

		builder.setMessage(getString(R.string.order_wrn_different_restaurant));
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Basket basket = BasketManager.getInstance().getCart(mSimpleRestaurant.getId());
				basket.clearItems();

				mCart.updateUI();

				handleItem(v, menuItem);
			}
		});
		builder.setNegativeButton(getString(android.R.string.cancel), null);

		return builder.create();
	}

	private void showProgress(boolean show) {
		if (mLoadingView != null) {
			mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Called by the category fragment; the page switch happens first, and the drawer closes
	 * shortly after.
	 */
	@Override
	public void onCategoryItemSelected(int position) {
		mSelectedPosition = position;
		if (mMenuFragment != null) {
			mMenuFragment.setSelectedItem(position);
		}

		// 加点延迟后关闭
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				closeMenu();
			}
		}, 30);
	}

	/**
	 * While the menu container is hidden, back only closes an open drawer and never leaves the
	 * screen; otherwise the default handling applies.
	 */
	@Override
	public void onBackPressed() {
		if (mContainer1.getVisibility() == View.GONE) {
			if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
				mDrawerLayout.closeDrawer(Gravity.END);
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The hardware menu key opens or closes the category drawer, and the event is consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			toggle();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Result codes 1111 and 1112 from any child screen are passed on to this screen's caller and
	 * close it, whatever the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1000 && resultCode == RESULT_OK) {
			// 更新数量等 UI
			if (mCart != null) {
				mCart.updateUI();
			}

			// 更新列表相应的选项
			if (mMenuFragment != null) {
				mMenuFragment.notifyDataSetChanged();
			}

			if (searchAdapter != null) {
				searchAdapter.notifyDataSetChanged();
			}

			if (mCategoryFragment != null) {
				mCategoryFragment.notifyDataSetChanged();
			}
		}

		// 对应几个返回类型
		if (resultCode == 1111 || resultCode == 1112) {
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Returning false lets the SearchView handle submission itself; results are already shown as
	 * the text changes.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		getSearchResulData(newText);
		return false;
	}

	/**
	 * Returning true lets the search item expand; the category item stays hidden until collapse.
	 */
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		isSearchItemExpand = true;
		mMenuItem.setVisible(false);

		return true;
	}

	/**
	 * Collapsing hides the result overlay and brings back the category item.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		mSearchContainer.setVisibility(View.GONE);
		mMenuItem.setVisible(true);

		isSearchItemExpand = false;
		return true;
	}
}
