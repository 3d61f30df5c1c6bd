/*
 * Shows the cart for one restaurant as hand-built rows, lets the user change quantities or delete
 * rows, and hands off to the order screen. onCreate looks up the Basket in BasketManager by the
 * "restaurant_id" extra, may merge its top-category items, and copies its item references into
 * mListViewItems. onResume then rebuilds every row and the summary from that list. Each quantity
 * change or deletion goes through itemListener or deleteItem, and then updateUI refreshes the
 * threshold, minimum-order, total and fee views. The exits that save call divideTopCategoryItem
 * and then saveDataToDB before finishing, and result codes 1111 and 1112 from the order screen are
 * passed on to this screen's caller.
 */
package com.bribero.android.basket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.DBHelper;
import com.bribero.android.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BasketActivity extends DHCBaseActivity {

	private Basket basket;
	private TextView mTotalMoneyView;
	private TextView mFreeDeliveryThresholdDiffView;
	private TextView mDeliveryFeeView;
	private Button mConfirmBtn;
	private LinearLayout mContentLayout;
	private View mEmptyView;
	/**
	 * Holds the same BasketItem objects as the Basket's own list, so quantity changes made through
	 * it are seen by the Basket. Removals must be made on both lists, as deleteItem does.
	 */
	private List<BasketItem> mListViewItems = new ArrayList<BasketItem>();
	private ViewGroup mContainerView;
	/**
	 * Read only by onCreateOptionsMenu. Callers change it and then call invalidateOptionsMenu, so
	 * the clear-basket item is rebuilt with the new visibility.
	 */
	private boolean mShowDeleteAllBtn = true;

	@Override
	public void onBackPressed() {
		// Same order as the other exits that save: divideTopCategoryItem first, then persist, then
		// return RESULT_OK.
		basket.divideTopCategoryItem();
		BasketManager.getInstance().saveDataToDB();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basket);
		String restaurantId = getIntent().getStringExtra("restaurant_id");
		basket = BasketManager.getInstance().getCart(restaurantId);
		// The merge happens only when the caller passes merge_topcategory=true, and it must run
		// before the copy below so the rows show the merged items.
		if(getIntent().getBooleanExtra("merge_topcategory", false)){
			basket.mergeTopCategoryItem();
		}
		for(int i=0;i<basket.getItems().size(); i++){
			mListViewItems.add(basket.getItems().get(i));
		}
		
		// Runs once per creation, not on every resume.
		showChangedInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setView();
		MobclickAgent.onPageStart("Cart");
	}
	
	private void showChangedInfo() {
		List<BasketItem> changedItem = basket.getChangedItems();
		// Any changed item gives one long toast. The change marks are then cleared and saved, so
		// the same notice is not shown again on the next visit.
		if (changedItem.size() > 0) {
			CommonUtil.showToast(this, R.string.menu_price_name_changed,
					Toast.LENGTH_LONG);
			basket.cleanChangedItem();
			BasketManager.getInstance().saveDataToDB();
		}
	}

	/**
	 * Called on every resume, so all rows are inflated again from mListViewItems. removeAllViews
	 * keeps rows from doubling when the user returns from the order screen.
	 */
	private void setView() {
		initActionBarView();
		mTotalMoneyView = (TextView) findViewById(R.id.basket_total);
		mFreeDeliveryThresholdDiffView = (TextView) findViewById(R.id.price_diff_no_delivery_fee);
		mDeliveryFeeView = (TextView) findViewById(R.id.delivery_fee);
		updateDeliveryFee();
		mConfirmBtn = (Button)findViewById(R.id.basket_btn);
		mContentLayout = (LinearLayout) findViewById(R.id.content_layout);
		mEmptyView = findViewById(R.id.emptyView);
		mContainerView = (ViewGroup) findViewById(R.id.container);
		mContainerView.removeAllViews();
		for (int i = 0; i < mListViewItems.size(); i++) {
			addItem(i);
		}
		// The empty view is chosen by whether the Basket has a restaurant, not by the item count.
		if (basket.getRestaurant() == null) {
			mShowDeleteAllBtn = false;
			mContentLayout.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mShowDeleteAllBtn = true;
			mContentLayout.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
		setTotalMoneyView();
		updateUI();
	}

	private void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.cart));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Id 1 is the value matched in onMenuItemSelected. The empty title is replaced just below.
		MenuItem deleteAll = menu.add(Menu.NONE, 1, Menu.NONE, "");
		deleteAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		deleteAll.setIcon(R.drawable.delete);
		deleteAll.setTitle(getString(R.string.clear_basket));
		deleteAll.setVisible(mShowDeleteAllBtn);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case 1:
			// Asks for confirmation only when there are rows, and deleteAll runs only on the
			// positive button.
			if(mListViewItems.size() != 0) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.yogiyo)
			.setMessage(getString(R.string.confirm_delete_all))
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteAll();
				}
			}).setNegativeButton(getString(R.string.btn_cancel), null).show();
			}
			break;
		case android.R.id.home:
			basket.divideTopCategoryItem();
			BasketManager.getInstance().saveDataToDB();
			setResult(RESULT_OK);
			finish();
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The total is the items price plus the delivery fee, but only when the fee is positive. For
	 * example, items 30 with fee 5 shows 35, while a null or zero fee shows 30.
	 */
	private void setTotalMoneyView() {
		BigDecimal total = basket.getItemsPrice();
		BigDecimal deliveryFee = basket.getCalculatedDeliveryFee();
		if (deliveryFee != null && deliveryFee.compareTo(BigDecimal.ZERO) > 0) {
			total = total.add(deliveryFee);
		}
		mTotalMoneyView.setText(getString(R.string.subtotal, CommonUtil
				.formatMoney(DHCUtil.formatRMB(this, total).toString())));
	}

	public void itemListener(View parent, View v, BasketItem item) {
		// BasketItem does not override equals, so indexOf finds this exact instance. It gives -1
		// once the item has been removed.
		int position = mListViewItems.indexOf(item);
		switch (v.getId()) {
		case R.id.item_btn_minus:
			if (position >= 0) {
				// Minus on a quantity of 1 drops it to 0 and deletes the row; for example 3 to 2
				// only refreshes totals. If no rows are left, the activity finishes with
				// RESULT_OK.
				if ((mListViewItems.get(position).getQuantity() - 1) <= 0) {
					mListViewItems.get(position).setQuantity(mListViewItems.get(position).getQuantity()-1);
					if(mListViewItems.get(position).getQuantity() <= 0){
						deleteItem(parent, position);
					}
					
					if (mListViewItems.size() == 0) {
						mShowDeleteAllBtn = false;
						setResult(RESULT_OK);
						finish();
					} else {
						mShowDeleteAllBtn = true;
						mContentLayout.setVisibility(View.VISIBLE);
						mEmptyView.setVisibility(View.GONE);
					}
					invalidateOptionsMenu();
					updateUI();
				} else {
					mListViewItems.get(position).setQuantity(mListViewItems.get(position).getQuantity()-1);
					setTotalMoneyView();
					updateUI();
				}
			}
			break;
		case R.id.item_btn_plus:
			// The row's count text is set by the click listener in addItem after this returns.
			mListViewItems.get(position).setQuantity(mListViewItems.get(position).getQuantity()+1);
			setTotalMoneyView();
			updateUI();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Cart");
		
	}

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.basket_btn:
			// Checkout starts only when DHCUtil.isHoliday returns false.
			if(!DHCUtil.isHoliday(BasketActivity.this)) {
				btnOrderData();
				MobclickAgent.onEvent(this, "Check out");
			}
			break;
		case R.id.check_nearby_restaurant:
			basket.divideTopCategoryItem();
			BasketManager.getInstance().saveDataToDB();
			// Returns 1111 after saving, the same code that onActivityResult passes on from the
			// order screen.
			setResult(1111);
			finish();
			break;
		}
	}

	/**
	 * Clears the DB cart table, the local list and the Basket, then saves. The list has just been
	 * emptied, so the first branch runs and the activity finishes with RESULT_OK.
	 */
	private void deleteAll() {
		DHCUtil.trackEvent("click/deleteAll", "delete all menu item", "");
		DBHelper.getInstance().deleteCART_TABLE();
		mListViewItems.clear();
		basket.clearItems();
		BasketManager.getInstance().saveDataToDB();
		if (mListViewItems.size() == 0) {
			mShowDeleteAllBtn = false;
			setResult(RESULT_OK);
			finish();
		} else {
			mShowDeleteAllBtn = true;
			mContentLayout.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
		invalidateOptionsMenu();
	}

	private void btnOrderData() {
		gotoBasketOrderActivity();
	}

	private void gotoBasketOrderActivity() {
		Logger.v("goto order activity");
		Intent intent = new Intent(BasketActivity.this,
				BasketOrderActivity.class);
		// Passes on the restaurant and restaurant_id extras this screen was started with. Request
		// code 1000; the results are handled in onActivityResult.
		intent.putExtra("restaurant", getIntent().getSerializableExtra("restaurant"));
		intent.putExtra("restaurant_id", getIntent().getStringExtra("restaurant_id"));
		startActivityForResult(intent, 1000);
	}

	private void updateUI() {
		
		// 무료배달 최소 금액
		BigDecimal freeDeliveryThresholdDiff = basket.getFreeDeliveryThresholdDiff();
		if (freeDeliveryThresholdDiff != null
				&& freeDeliveryThresholdDiff.compareTo(BigDecimal.ZERO) > 0) {
			mFreeDeliveryThresholdDiffView
					.setText(getResources()
							.getString(
									R.string.price_diff_no_delivery_fee,
									CommonUtil.formatMoney(DHCUtil
											.formatRMB(this, freeDeliveryThresholdDiff)
											.toString())));
			mFreeDeliveryThresholdDiffView.setVisibility(View.VISIBLE);
		} else {
			mFreeDeliveryThresholdDiffView.setVisibility(View.GONE);
		}
		
		// 0이 아니면 최소주문금액 표시
		BigDecimal minimunOrderPriceDiff = basket.getMinimunOrderPriceDiff();
		// While the basket is below the minimum order (for example a shortfall of 5), the confirm
		// button shows the shortfall and is disabled. Otherwise it shows submit and is enabled.
		if (minimunOrderPriceDiff != null && minimunOrderPriceDiff.compareTo(BigDecimal.ZERO) > 0) {
			mConfirmBtn.setText(getResources().getString(R.string.price_diff_delivery, CommonUtil.formatMoney(DHCUtil
					.formatRMB(this, minimunOrderPriceDiff)
					.toString())));
			mConfirmBtn.setEnabled(false);
			mConfirmBtn.setTextColor(Color.WHITE);
			mConfirmBtn.setBackgroundResource(R.drawable.btn_white_n);
		} else {
			mConfirmBtn.setText(getResources().getString(R.string.submit));
			mConfirmBtn.setEnabled(true);
			mConfirmBtn.setBackgroundResource(R.drawable.btn_green_s);
			
		}
		
		// Ends by refreshing the total and the fee, so each quantity change updates all four
		// views.
		setTotalMoneyView();
		updateDeliveryFee();
	}

	/**
	 * Builds one row bound to the item captured here. The listeners look up the item's current
	 * index with indexOf rather than using position, because deleting earlier rows shifts indexes.
	 */
	private void addItem(int position) {
		final BasketItem item = mListViewItems.get(position);
		final ViewGroup v = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.basket_item, mContainerView, false);
		v.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				new AlertDialog.Builder(BasketActivity.this)
				.setTitle(R.string.yogiyo)
				.setMessage(R.string.confirm_delete_item)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The index is found when the user confirms, not when the row was built.
						deleteItem(v, mListViewItems.indexOf(item));
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.create().show();
				return true;
			}
		});
		final BasketAdapter.ViewHolder holder = new BasketAdapter.ViewHolder();
		holder.nameView = (TextView) v.findViewById(R.id.item_name);
		holder.descView = (TextView) v.findViewById(R.id.item_flavor);
		holder.priceView = (TextView) v.findViewById(R.id.item_price);
		holder.countView = (EditText) v.findViewById(R.id.item_count);
		holder.minusView = (ImageButton) v.findViewById(R.id.item_btn_minus);
		holder.plusView = (ImageButton) v.findViewById(R.id.item_btn_plus);
		holder.minusView.setTag(position);
		holder.minusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				itemListener(v, view, item);
				// The setText here also fires the watcher below, which applies the same quantity
				// again.
				holder.countView.setText(item.getQuantity() + "");
			}
		});
		holder.plusView.setTag(position);
		holder.plusView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				itemListener(v, view, item);
				holder.countView.setText(item.getQuantity() + "");
			}
		});
		holder.nameView.setText(item.getName());
		String flavor = item.getSelectedFlavorString();
		if (flavor.equals("")) {
			holder.descView.setVisibility(View.GONE);
		} else {
			holder.descView.setVisibility(View.VISIBLE);
			holder.descView.setText(flavor);
		}
		holder.priceView.setText(CommonUtil.formatMoney(DHCUtil
				.formatRMB(this, item.getItemPrice())
				.toString()) + " x");
		holder.countView.setText(item.getQuantity() + "");
		holder.countView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable edt) {
				String temp = edt.toString();

				// A leading '0' is removed, and text longer than three characters is cut to three,
				// e.g. "1234" to "123". Each deletion calls afterTextChanged again, and that later
				// pass sets the quantity: "05" becomes "5" and sets 5, while "0" becomes "" and
				// sets nothing.
				if (temp.length() > 0 && temp.charAt(0) == '0') {
					edt.delete(0, 1);
				}else if (temp.length() > 3) {
					edt.delete(3, temp.length());
				}else if(!temp.equals("")){
					item.setQuantity(Integer.valueOf(temp));
					updateUI();
				}
			}
		});
		// Taken when the row is built. When the field loses focus while empty, it is refilled with
		// this value, which the watcher then applies as the quantity.
		final int backupCount = item.getQuantity();
		holder.countView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					if(holder.countView.getEditableText().toString().equals("")) {
						holder.countView.setText(backupCount+"");
					}
				}
			}
		});
		mContainerView.addView(v);
	}

	private void deleteItem(View parent, int position) {
		DHCUtil.trackEvent("click/deleteItem", "delete menu item", "");
		
		// The quantity is zeroed before the Basket drops the item, and the row view is removed
		// from the container by reference.
		mListViewItems.get(position).setQuantity(0);
		basket.deleteItem(mListViewItems.get(position));
		mListViewItems.remove(mListViewItems.get(position));
		setTotalMoneyView();
		mContainerView.removeView(parent);
		
		// When the last row goes, deleteAll clears storage and finishes; otherwise only the
		// summary views are refreshed.
		if(mListViewItems.size() <= 0){
			deleteAll();
		} else{
			updateUI();
		}
		BasketManager.getInstance().saveDataToDB();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only 1111 and 1112 from the order screen close this screen, and only 1112 saves first.
		// Any other result leaves the cart open.
		if (resultCode == 1111) {
			setResult(1111);
			finish();
		} else if (resultCode == 1112) {
			basket.divideTopCategoryItem();
			BasketManager.getInstance().saveDataToDB();
			setResult(1112);
			finish();
		}

	}

	private void updateDeliveryFee() {
		BigDecimal deliveryFee = basket.getCalculatedDeliveryFee();
		// The fee line is shown only for a positive fee.
		if (deliveryFee != null && deliveryFee.compareTo(BigDecimal.ZERO) > 0) {
			mDeliveryFeeView.setVisibility(View.VISIBLE);
			mDeliveryFeeView.setText(getResources().getString(R.string.bakset_delivery_fee, CommonUtil.formatMoney(DHCUtil
					.formatRMB(this, deliveryFee)
					.toString())));
		} else {
			mDeliveryFeeView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			System.out.println("down");
			// A down touch that reaches the activity hides the soft keyboard when some view has
			// focus with a window token.
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				CommonUtil.hideSoftInputWindow(this);
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every finish call, including those in the handlers above, uses the closing animation.
		overridePendingTransition(R.anim.activity_close_in_anim, R.anim.activity_close_out_anim);
	}
	
}
