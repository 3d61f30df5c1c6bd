/*
 * Shows one restaurant's menu as a scrolling item list beside a category list, with a header for
 * delivery fee, score and delivery time, a category title that sticks to the top of the list, and
 * a cart overlay. initViews starts two background threads, one for the menu and one for the
 * favorite state. They report back through mHandler with message 10000, message 11111 or an
 * ApiException code. Case 10000 sets mMenu and mRestaurant, syncs the basket and builds both
 * adapters, and all list, header and ordering code depends on that having happened. Adding an item
 * runs checkPreorder, then checkBasket, then handleItem, which either adds it straight to the cart
 * or opens the flavor screen, whose result comes back in onActivityResult.
 */
package com.bribero.android.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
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
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.data.ApiException;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.thread.GetWhetherFavoriteRestaurantThread;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SectionIndexer over menuList, where a section is each item's menu section number. It
 * also handles item button clicks, and it is passed to the list adapter as the last constructor
 * argument.
 */
public class RestaurantMenuActivityNew extends DHCBaseActivity implements
		SectionIndexer, View.OnClickListener {

	/**
	 * Draws inside mRootLayout and stays hidden from initViews until the menu has loaded.
	 */
	private Cart mCart;

	private ListView menuListView;

	private ListView sideMenuListView;

	private RestaurantMenuListAdapterNew adapter;

	private SideMenuCategoryAdapter sideAdapter;
	private FrameLayout mRootLayout;
	/**
	 * Starts as an empty list and is replaced by the loaded menu's own list. The scroll listener
	 * and the SectionIndexer methods read it, so it must never be null.
	 */
	private List<RestaurantMenuItem> menuList;

	/**
	 * Written by the worker runnable and read on the main thread after message 10000. It is
	 * fetched only while null, so a retry after a later error reuses a menu that has already
	 * loaded.
	 */
	private RestaurantMenu mMenu;
	/**
	 * Set from message 11111 and passed on to the restaurant info screen.
	 */
	private boolean isFavorite = false;

	/**
	 * mRestaurant is the full record taken from the loaded menu and stays null until message 10000
	 * arrives. mSimpleRestaurant comes from the intent and supplies the id and title before that.
	 */
	Restaurant mRestaurant;
	Restaurant mSimpleRestaurant;
	private View mNetworkErrorView;
	private View mLoadingView;
	private TextView mTitleView;

	/**
	 * Becomes true once the user accepts the closed-restaurant dialog, so that dialog appears at
	 * most once for each instance of this activity.
	 */
	private boolean canOrder = false;

	private final ImageDownloader imageDownloader = new ImageDownloader();

	private LinearLayout titleLayout;
	private TextView title;
	/**
	 * Starts at -1, which no list position can equal, so the first onScroll call always sets up
	 * the sticky title.
	 */
	private int lastFirstVisibleItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant_menu_new);
		// The restaurant extra is required: initActionBar and initViews call methods on it right
		// away, so a missing extra throws.
		mSimpleRestaurant = (Restaurant) getIntent().getSerializableExtra(
				"EXTRA_RESTAURANT");
		initActionBar();
		initViews();
	}

	private void initActionBar() {

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(mSimpleRestaurant.getName());
	}

	private void initViews() {
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		title = (TextView) findViewById(R.id.title_layout_catalog);
		menuListView = (ListView) findViewById(R.id.menu_lvmenu);
		sideMenuListView=(ListView)findViewById(R.id.side_menu_lv);
		// Each side row carries its section number as text in section_tv, which parseInt needs to
		// be an integer. If no menu item has that section, location is -1 and the list does not
		// move, but the side highlight still changes.
		sideMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			TextView section_tv=(TextView)view.findViewById(R.id.section_tv);
			int sectionIndex=Integer.parseInt(section_tv.getText().toString());
			int location=adapter.getPositionForSection(sectionIndex);
			if(location!=-1){
				menuListView.setSelection(location);
			}
			sideAdapter.setSectionIndex(sectionIndex);
			sideAdapter.notifyDataSetChanged();
			sideMenuListView.requestFocusFromTouch();
			}
			
		});

		mRootLayout = (FrameLayout) findViewById(R.id.restaurantmenu_new);

		// The cart is built on the root FrameLayout and keyed by the restaurant id from the
		// intent.
		mCart = new Cart(this, mRootLayout, mSimpleRestaurant,
				mSimpleRestaurant.getId());
		mCart.hide();
		mLoadingView = findViewById(R.id.progressbar_new);
		mNetworkErrorView = findViewById(R.id.network_timeout_layout);

		menuList = new ArrayList<RestaurantMenuItem>();

		// mMenu is always null when initViews runs from onCreate, so the first branch runs. Like
		// getData, it also fetches the favorite state.
		if (mMenu == null) {
			showNetworkError(false);
			showProgress(true);
			new GetWhetherFavoriteRestaurantThread(mHandler,
					mSimpleRestaurant.getId()).start();
			// The two threads run at the same time, so messages 11111 and 10000 can arrive in
			// either order. Only message 10000 changes the UI.
			new Thread(mRestaurantsMenuThread).start();
		} else {
			showNetworkError(true);
		}
	}

	/**
	 * Needs mRestaurant to be set, so it is only called from the 10000 branch of mHandler, after
	 * mRestaurant is assigned there.
	 */
	private void initHeader() {
		// 配送费
		TextView deliveryFeeView = (TextView) findViewById(R.id.item_delivery_new);
		TextView overDeliveryFeeView = (TextView) findViewById(R.id.reach_free_delivery_fee_new);
		// compareTo is used because BigDecimal.equals also compares scale: a fee of 0.00 is not
		// equals to BigDecimal.ZERO but compares as 0, so it still shows as free.
		if (mRestaurant.getDeliveryFee().compareTo(BigDecimal.ZERO) == 0) {
			deliveryFeeView.setText(getResources().getString(R.string.free));
			deliveryFeeView.setTextColor(Color.rgb(107, 179, 245));
			overDeliveryFeeView.setVisibility(View.GONE);
		} else {
			if (mRestaurant.getFreeDeliveryThreshold() != null) {
				deliveryFeeView.setVisibility(View.VISIBLE);
				// the leading currency symbol is drawn smaller than the amount
				String deliveryFee = DHCUtil.formatRMB(this, mRestaurant.getDeliveryFee())
						.toString();
				SpannableString msp = new SpannableString(deliveryFee);
				msp.setSpan(new RelativeSizeSpan(0.6f), 0, 1,
				        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				deliveryFeeView.setText(msp);
				
				overDeliveryFeeView.setVisibility(View.VISIBLE);
				overDeliveryFeeView
						.setText(getString(
								R.string.over_free,
								DHCUtil.formatRMB(this,
										mRestaurant.getFreeDeliveryThreshold())));
				deliveryFeeView.setTextColor(getResources().getColor(R.color.holo_orange_light));
				overDeliveryFeeView.setTextColor(Color.parseColor("#4d4d4d"));
			} else {
				// With no threshold, the fee is shown but the over-threshold label keeps whatever
				// visibility it already had.
				deliveryFeeView.setVisibility(View.VISIBLE);
				
				// the leading currency symbol is drawn smaller than the amount
				String deliveryFee = DHCUtil.formatRMB(this, mRestaurant.getDeliveryFee())
						.toString();
				SpannableString msp = new SpannableString(deliveryFee);
				msp.setSpan(new RelativeSizeSpan(0.6f), 0, 1,
				        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				deliveryFeeView.setText(msp);
				
				deliveryFeeView.setTextColor(getResources().getColor(R.color.holo_orange_light));
				overDeliveryFeeView.setTextColor(Color.parseColor("#4d4d4d"));

			}
		}

		TextView resScoreView = (TextView) findViewById(R.id.restaurant_score);
		// A total star value of 0 shows the "nothing" string in place of a score.
		if (mRestaurant.getTotalStar() == 0) {
			resScoreView.setText(getResources().getString(R.string.nothing));
			resScoreView.setTextColor(Color.rgb(155, 206, 91));

		} else {
			String scoreText = mRestaurant.getTotalStar() + getResources().getString(R.string.score);
			SpannableString msp = new SpannableString(scoreText);
			// Only the last character, the suffix taken from R.string.score, is drawn at 60%. For
			// example, a score of 4 and a one-character suffix give a length of 2 and a span from
			// 1 to 2.
			msp.setSpan(new RelativeSizeSpan(0.6f), scoreText.length()-1, scoreText.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			resScoreView.setText(msp);
			resScoreView.setTextColor(Color.rgb(155, 206, 91));
		}

		TextView deliveryTimeView = (TextView) findViewById(R.id.delivery_time_new);
		if (mRestaurant.getDeliveryTimeAverage() > 0) {
			
			String deliveryTime =  mRestaurant.getDeliveryTimeAverage() + getResources().getString(R.string.minutes);
			SpannableString msp = new SpannableString(deliveryTime);
			// The last two characters are drawn at 60%. For an average of 30 and a two-character
			// suffix, the length is 4 and the span runs from 2 to 4. If the average is 0 or less,
			// the view keeps its layout text.
			msp.setSpan(new RelativeSizeSpan(0.6f), deliveryTime.length()-2, deliveryTime.length(),
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			deliveryTimeView.setText(msp);
			deliveryTimeView.setTextColor(Color.rgb(51, 187, 160));
		}

	}

	private void showNetworkError(boolean show) {
		mNetworkErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void showProgress(boolean show) {
		// Guards against a layout without the progress view, since findViewById returns null when
		// the id is absent.
		if (mLoadingView != null) {
			mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The retry path. Unlike initViews, it checks connectivity first and shows the error view
	 * instead of starting the threads.
	 */
	private void getData() {
		if (CommonUtil.isNetworkAvailable(this)) {
			showNetworkError(false);
			showProgress(true);
			new GetWhetherFavoriteRestaurantThread(mHandler,
					mSimpleRestaurant.getId()).start();
			new Thread(mRestaurantsMenuThread).start();
		} else {
			showNetworkError(true);
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread and may touch views. Any exception inside it is logged and dropped, which leaves the
	 * progress and error views as they were.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 10000: // menu loaded
					showProgress(false);
					mCart.show();
					
					// Looks up the basket by the id from the intent and updates it from the menu
					// only when it has no restaurant yet or holds the same restaurant. That is
					// also the only case in which the sold-out or removed toast is shown.
					Basket basket = BasketManager.getInstance().getCart(
							mSimpleRestaurant.getId());
					mRestaurant = mMenu.getRestaurant();
					if(basket.getRestaurant()==null|| basket.getRestaurant()
							.getId().equals(mRestaurant.getId())){
						basket.updateBasket(mMenu);
						showChangedInfo();
						basket.setPreorderTimes(mMenu.getPreorderTimes());
					}
					
					

					initHeader();

					// Clears the old list object before the field switches to the menu's list, so
					// nothing keeps the stale items.
					menuList.clear();
					menuList = mMenu.getMenuItemList();
					adapter = new RestaurantMenuListAdapterNew(
							getApplicationContext(), menuList, mMenu.getRestaurant().getId(),
							RestaurantMenuActivityNew.this);
					sideAdapter= new SideMenuCategoryAdapter(getApplicationContext(),menuList);
					menuListView.setAdapter(adapter);
					sideMenuListView.setAdapter(sideAdapter);
					// The scroll listener is attached only after both adapters exist, because
					// onScroll calls sideAdapter.
					menuListView.setOnScrollListener(mOnScrollListener);
					break;
				case 11111: // favorite state loaded
					// arg1 == 1 means the restaurant is a favorite; any other value means it is
					// not.
					isFavorite = (msg.arg1 == 1);
					break;
				// Any other what value is an ApiException code, with the message in obj or a
				// generic text in its place. The dialog cannot be cancelled: Retry calls getData
				// and Cancel closes the activity.
				default:
					showProgress(false);
					String text = (String) msg.obj;
					if (text == null) {
						text = getString(R.string.unknow_error);
					}

					new AlertDialog.Builder(RestaurantMenuActivityNew.this)
							.setTitle(getString(R.string.yogiyo))
							.setMessage(text)
							.setPositiveButton(getString(R.string.retry),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											getData();
										}
									})
							.setNegativeButton(getString(R.string.btn_cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).setCancelable(false).create().show();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	};

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		// Remembers the first visible row from the latest header update, so that
		// onScrollStateChanged can decide whether to hide or show the menu header.
		private int firstItemIndex = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Sticky category header. Whenever the first visible row changes, the header is reset
			// to margin 0, shows the tag of the first row of the current section, and the side
			// list highlights that section. An empty menu has no rows and no header.
			if (menuList.isEmpty()) {
				return;
			}
			int section = getSectionForPosition(firstVisibleItem);

			int nextFirstVisibleItem = firstVisibleItem + 1;
			// Past the last row there is no next section, and -1 matches no row.
			int nextSection = nextFirstVisibleItem < menuList.size() ? getSectionForPosition(nextFirstVisibleItem) : -1;
			int nextSecPosition = getPositionForSection(nextSection);

			if (firstVisibleItem != lastFirstVisibleItem) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
						.getLayoutParams();
				params.topMargin = 0;
				titleLayout.setLayoutParams(params);
				title.setText(menuList.get(getPositionForSection(section))
						.getMenuTag());
				sideAdapter.setSectionIndex(section);
				sideAdapter.notifyDataSetChanged();
				sideMenuListView.requestFocusFromTouch();
				firstItemIndex = firstVisibleItem;
			}
			// When the next row starts a new section, the title is pushed up by the overlap. For
			// example, with a 40 px title and a first child whose bottom is at 25, topMargin
			// becomes -15. Once the bottom is at 40 or more, the margin goes back to 0.
			if (nextSecPosition == firstVisibleItem + 1) {
				View childView = view.getChildAt(0);

				if (childView != null) {
					int titleHeight = titleLayout.getHeight();
					int bottom = childView.getBottom();
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
							.getLayoutParams();
					if (bottom < titleHeight) {
						params.topMargin = bottom - titleHeight;
						titleLayout.setLayoutParams(params);
					} else {
						if (params.topMargin != 0) {
							params.topMargin = 0;
							titleLayout.setLayoutParams(params);
						}
					}
				}
				firstItemIndex = firstVisibleItem;
			}
			lastFirstVisibleItem = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				// When scrolling stops past row 1, the visible menu header scales out and becomes
				// GONE when the animation ends. At row 1 or above, a GONE header is made visible
				// again and scales in.
				if (firstItemIndex > 1 && findViewById(R.id.menu_header).getVisibility() == View.VISIBLE) {
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.activity_scale_out_anim);
					findViewById(R.id.menu_header).setAnimation(animation);
					findViewById(R.id.menu_header).startAnimation(animation);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							findViewById(R.id.menu_header).setVisibility(View.GONE);
						}
					});
					
				} else if(firstItemIndex <=1 && findViewById(R.id.menu_header).getVisibility() == View.GONE){
					Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.activity_scale_in_anim);
					findViewById(R.id.menu_header).setAnimation(animation);
					findViewById(R.id.menu_header).startAnimation(animation);
					findViewById(R.id.menu_header).setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		for (int i = 0; i < menuList.size(); i++) {
			int section = menuList.get(i).getMenuSection();
			if (section == sectionIndex) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return menuList.get(position).getMenuSection();
	}

	/**
	 * Runs on a plain worker thread, so it only fetches data and posts to mHandler. It sends
	 * message 10000 even when mMenu was already loaded, so the UI is rebuilt from the cached menu.
	 */
	private Runnable mRestaurantsMenuThread = new Runnable() {

		@Override
		public void run() {
			try {

				String restaurant_id = mSimpleRestaurant.getId();
				if (mMenu == null) {
					mMenu = DHChinaApp
							.getInstance()
							.request
							.restaurantsMenu(
									Settings
											.getSEARCH_LOCATIONID(
													RestaurantMenuActivityNew.this), restaurant_id);
				}

				mHandler.sendEmptyMessage(10000);
			} catch (ApiException e) {
				Message msg = mHandler.obtainMessage();
				msg.obj = e.getMessage();
				msg.what = e.getCode();
				mHandler.sendMessage(msg);
			}
		}
	};

	// show a toast when basket items were sold out or removed from the menu
	private void showChangedInfo() {
		Basket basket = BasketManager.getInstance().getCart(
				mSimpleRestaurant.getId());
		List<BasketItem> soldoutItem = basket.getSoldoutItems();
		List<BasketItem> removedItem = basket.getRemovedItems();
		// With no removed items, one sold-out item shows its name, and more than one shows a
		// generic message. When any item was removed, the menu-changed message is shown instead.
		// For example, 2 sold out and 0 removed give many_soldout, while 0 sold out and 1 removed
		// give menu_changed.
		int soldoutCount = soldoutItem.size() + removedItem.size();

		if (removedItem.size() == 0) {
			if (soldoutItem.size() == 1) {
				CommonUtil.showToast(this,
						getString(R.string.soldout, soldoutItem.get(0)

						.getName()), Toast.LENGTH_LONG);
			} else if (soldoutItem.size() > 1) {
				CommonUtil.showToast(this, getString(R.string.many_soldout),
						Toast.LENGTH_LONG);
			}
		} else {
			if (soldoutCount > 0) {
				CommonUtil.showToast(this, R.string.menu_changed,
						Toast.LENGTH_LONG);
			}
		}

		// The cart is refreshed whether or not a toast was shown.
		mCart.updateUI();
	}

	/**
	 * Dispatches by view id: the cart layout opens the cart only while CommonUtil reports the
	 * restaurant as available, and the timeout view retries the load.
	 */
	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.menu_cart_Layout:
			if (CommonUtil.isRestaurantAvailable(this, mRestaurant, mMenu)) {
				if (mCart != null) {
					mCart.btnClick(v);
				}
			}

			break;
		case R.id.network_timeout:
			getData();
			break;
		}
	}

	/**
	 * For a closed restaurant the user must confirm once. OK sets canOrder and continues to
	 * checkBasket, and cancel drops the add.
	 */
	private void checkPreorder(final View v, final RestaurantMenuItem menuItem) {
		if (!mRestaurant.isOpen() && !canOrder) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.yogiyo))
					.setMessage(getString(R.string.restaurant_close_info))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									canOrder = true;
									checkBasket(v, menuItem);
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
		} else {
			checkBasket(v, menuItem);
		}
	}

	/**
	 * If DHCUtil does not allow adding this restaurant's food to the current cart, the user is
	 * asked to empty the cart first.
	 */
	private void checkBasket(final View v, final RestaurantMenuItem menuItem) {
		if (DHCUtil.availableInsertFoodToCart(this, mRestaurant.getId())) {
			handleItem(v, menuItem);
		} else {
			createWarningRestaruantIdDialog(v, menuItem).show();
		}
	}

	/**
	 * Items with option sets open the flavor screen with request code 1000, passing the item and
	 * restaurant as serialized byte arrays and the menu as an extra. Other items go straight into
	 * the cart, and the list redraws when the cart reports that it has finished.
	 */
	private void handleItem(View v, RestaurantMenuItem menuItem) {
		if (menuItem.isOptionSets()) {
			Intent intent = new Intent(this,
					RestaurantMenuFlavorActivity.class);
			byte[] data = CommonUtil.serialize(menuItem);
			intent.putExtra("menu_item", data);
			byte[] data1 = CommonUtil.serialize(mRestaurant);
			intent.putExtra("restaurant", data1);
			intent.putExtra("isTopCategory", menuItem.isTopCategory());
			intent.putExtra("restaurant_menu", mMenu);
			startActivityForResult(intent, 1000);
		} else {

			mCart.addToCart(v, menuItem, mRestaurant);
			addPreorderTime();

			mCart.setOnAddToCartListener(new Cart.OnAddToCartListener() {
				@Override
				public void onFinish() {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Copies the menu's preorder times into the basket only when the basket holds at least one
	 * item.
	 */
	private void addPreorderTime() {

		Basket basket = BasketManager.getInstance().getCart(
				mSimpleRestaurant.getId());
		if (basket.getItemQuantity() > 0) {
			basket.setPreorderTimes(mMenu.getPreorderTimes());
		}
	}

	/**
	 * OK clears the basket for this restaurant id, refreshes the cart and retries the add. Cancel
	 * leaves the basket untouched.
	 */
	private Dialog createWarningRestaruantIdDialog(final View v, final RestaurantMenuItem menuItem){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.yogiyo));
        builder.setMessage(getString(R.string.order_wrn_different_restaurant));
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int whichButton) {
                    	
                    	//delete all item in cart 
                    	Basket basket = BasketManager.getInstance().getCart(mSimpleRestaurant.getId());
                    	basket.clearItems();
                    	mCart.updateUI();
                    	handleItem(v, menuItem);
                    }
                });
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        
        return builder.create();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1000 is used by both the flavor and the info screens. A successful result
		// refreshes the cart and the list.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			if (mCart != null) {
				mCart.updateUI();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		// These two result codes are passed on to this activity's caller, and the activity then
		// closes.
		if (resultCode == 1111 || resultCode == 1112) {
			setResult(resultCode);
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 has an empty title and is shown only as an icon. onOptionsItemSelected matches
		// on that id.
		MenuItem resDetail = menu.add(0, 1, 0, "");
		resDetail.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		resDetail.setIcon(R.drawable.restaurant_detail);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			MobclickAgent.onEvent(RestaurantMenuActivityNew.this,"Restaurant info entry");
			DHCUtil.trackEvent("click/go_to_restaurant_info",
					"click go_to_restaurant_info", "");
			// The info screen opens only after the menu has loaded, because it needs both mMenu
			// and mRestaurant.
			if (mMenu != null && mRestaurant != null) {
				Intent intent = new Intent(RestaurantMenuActivityNew.this,
						RestaurantInfoActivity.class);
				intent.putExtra("EXTRA_RESTAURANT", mRestaurant);
				intent.putExtra("EXTRA_MENU", mMenu);
				intent.putExtra("is_favorite", isFavorite);
				startActivityForResult(intent, 1000);
			}
			break;
		case android.R.id.home:
			 finish();
		}
		return super.onOptionsItemSelected(item);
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
	 * Shared with the detail dialog's listeners, which must change it. It holds the quantity shown
	 * in the dialog, seeded from the basket when the dialog opens.
	 */
	private int count;
	@Override
	public void onClick(View v) {
		// Needs the menu to have loaded, because mRestaurant is only set then.
		final Basket basket = BasketManager.getInstance().getCart(mRestaurant.getId());
		switch (v.getId()) {
		case R.id.menu_item1_new:
		case R.id.image_view_increase1:
		case R.id.image_view_increase2:
			if (CommonUtil.isRestaurantAvailable(this, mRestaurant, mMenu)) {
				// The clicked view's tag is a View, and that view's tag is the RestaurantMenuItem.
				View view = (View) v.getTag();
				
				RestaurantMenuItem menuItem = (RestaurantMenuItem) view.getTag();
				
				if (v.getId() == R.id.menu_item1_new) {
					// A whole-row click passes the row's increase button on as the view, and the
					// increase buttons pass themselves.
					checkPreorder(v.findViewById(R.id.image_view_increase1), menuItem);
				} else {
					checkPreorder(v, menuItem);
				}
			}
			break;
		case R.id.image_view_reduce1:
		case R.id.image_view_reduce2:
			View view = (View) v.getTag();
			RestaurantMenuItem menuItem = (RestaurantMenuItem) view.getTag();

			// Removes every basket entry whose item id matches, saves the basket, and refreshes
			// the cart and list after each removal.
			List<BasketItem> basketItems = basket.getItems();
			for (BasketItem i : basketItems) {
				if (i.getItem().getId().equals(menuItem.getId())) {

					basket.removeItem(i);
					BasketManager.getInstance().saveDataToDB();
					mCart.updateUI();
					adapter.notifyDataSetChanged();
				}
			}

			break;
		case R.id.menu_item2_new:
			View view1 = (View) v.getTag();
			final RestaurantMenuItem menuItem1 = (RestaurantMenuItem) view1.getTag();
			final View detailView = LayoutInflater.from(this).inflate(R.layout.menu_image_detail, null);
			((TextView) detailView.findViewById(R.id.title_img)).setText(menuItem1.getName());
			imageDownloader.download(menuItem1.getLogoUrl(), (ImageView) detailView.findViewById(R.id.menu_logo_img));
			((TextView) detailView.findViewById(R.id.desc_img)).setText(menuItem1.getDescription());
			((TextView) detailView.findViewById(R.id.item_money_img))
					.setText(menuItem1.getPrice().toString());
			final ImageButton reduceImgBtn = (ImageButton)detailView.findViewById(R.id.btn_img_reduce);
			final ImageButton increaceImgBtn = (ImageButton)detailView.findViewById(R.id.btn_img_increase);
			
			
			List<BasketItem> basketItems1 = basket.getItems();
			int quantity = 0;
			// Adds up the quantities of all basket entries with this item's id, since one item can
			// have several entries. Entries of 2 and 1 give 3.
			for (BasketItem i : basketItems1) {
				if (i.getItem().getId().equals(menuItem1.getId())) {
					
						quantity+=i.getQuantity();
				}
			}
			
			if (quantity>0) {
				((TextView) detailView.findViewById(R.id.quantity_img)).setText(String.valueOf(quantity));
				reduceImgBtn.setVisibility(View.VISIBLE);
				increaceImgBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_increase_focus));
				
			} else {
				((TextView) detailView.findViewById(R.id.quantity_img)).setText("");
				reduceImgBtn.setVisibility(View.GONE);
				increaceImgBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_increase));
			}
			

			count = quantity;
			reduceImgBtn.setTag(v.getTag());
			reduceImgBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					View view = (View) v.getTag();
					RestaurantMenuItem menuItem = (RestaurantMenuItem) view.getTag();

					List<BasketItem> basketItems = basket.getItems();
					for (BasketItem i : basketItems) {
						if (i.getItem().getId().equals(menuItem.getId())) {

							basket.removeItem(i);
							BasketManager.getInstance().saveDataToDB();
							mCart.updateUI();
							adapter.notifyDataSetChanged();
						}
					}
					// Decreases the shown count by one per tap, however many entries were removed.
					// At 0 or below, the count is cleared and the reduce button is hidden.
					count--;
					if (count<=0) {
						
						((TextView) detailView.findViewById(R.id.quantity_img)).setText("");
						reduceImgBtn.setVisibility(View.GONE);
						increaceImgBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_increase));
					} else {
						((TextView) detailView.findViewById(R.id.quantity_img)).setText(String.valueOf(count));
					}
				}
			});
			
			increaceImgBtn.setTag(v.getTag());
			increaceImgBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					View view = (View) v.getTag();
					RestaurantMenuItem menuItem = (RestaurantMenuItem) view.getTag();
					checkPreorder(v, menuItem);
					((TextView) detailView.findViewById(R.id.quantity_img)).setText(String.valueOf(++count));
					if (reduceImgBtn.getVisibility()==View.GONE) {
						reduceImgBtn.setVisibility(View.VISIBLE);
						increaceImgBtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_increase_focus));
					}
				}
			});
			
			// The dialog is created from the inflated view and shown before the close button is
			// wired, which is fine because the listener is only used on a later tap.
			final AlertDialog dialog =  new AlertDialog.Builder(this).setView(detailView).create();
			dialog.show();
			
			 
			ImageButton btnClose = (ImageButton)detailView.findViewById(R.id.btn_close_img);
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	}
}
