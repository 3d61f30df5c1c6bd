/*
 * Shows the option groups of one menu item in an expandable list, lets the user tick choices,
 * keeps a running price, and adds the item with its choices to the restaurant's basket. onCreate
 * rebuilds the menu item and restaurant from serialized intent extras and wraps the item in a
 * FlavorManager that it shares with the list adapter. Each tap on a choice row goes through
 * dialogCheckListener, which toggles that choice in the shared FlavorManager, recomputes each
 * group's summary and the total, re-checks the mandatory groups and refreshes the list. The
 * confirm button adds to the basket, sets RESULT_OK and closes only once every mandatory group has
 * a selection.
 */
package com.bribero.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.network.data.RestaurantMenuItemChoiceItem;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Settings;

import java.math.BigDecimal;
import java.util.ArrayList;

public class RestaurantMenuFlavorActivity extends DHCBaseActivity {

	private ExpandableListView mListView;
	private RestaurantMenuFlavorAdapter mListAdapter;

	FlavorManager mFlavorManager;
	RestaurantMenuItem mMenuItem = null;

	private Restaurant restaurant;

	/**
	 * Base price of the item plus the price of every selected choice; each updateContent call
	 * resets it to the base price and adds the choices again.
	 */
	private BigDecimal mTotalMoney = BigDecimal.ZERO;
	private TextView mTotalMoneyTextView;
	private Button mConfirmBtn;
	/**
	 * True only when every mandatory group has at least one selection; btnClick checks this flag
	 * before anything is added to the basket.
	 */
	private boolean isAddFlavorEnable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restaurantmenu_flavor_main);

		// The extras are serialized byte arrays; the menu item must be read before setView,
		// because the action bar title and the adapter both use it.
		byte b[] = getIntent().getByteArrayExtra("menu_item");
		mMenuItem = (RestaurantMenuItem) CommonUtil.deserialize(b);
		mFlavorManager = new FlavorManager(mMenuItem);
		// The total starts at the base price, and choices are counted from the first tap on.
		mTotalMoney = mMenuItem.getPrice();

		byte b2[] = getIntent().getByteArrayExtra("restaurant");
		restaurant = (Restaurant) CommonUtil.deserialize(b2);
		setView();
	}

	private void setView() {
		initActionBarView();
		mListView = (ExpandableListView) findViewById(R.id.expandableListView);
		mListView.setGroupIndicator(null);
		mListView.setChildIndicator(null);

		mListAdapter = new RestaurantMenuFlavorAdapter(
				RestaurantMenuFlavorActivity.this, mMenuItem, mFlavorManager);
		mListView.setFooterDividersEnabled(false);
		mListView.setAdapter(mListAdapter);
		mListView.expandGroup(0);

		mTotalMoneyTextView = (TextView) findViewById(R.id.basket_total);
		mTotalMoneyTextView.setText(getResources().getString(
				R.string.flavor_total_money,
				DHCUtil.formatRMB(this, mTotalMoney)));

		mConfirmBtn = (Button) findViewById(R.id.basket_btn);
		// Run once at start so the button already follows the mandatory rule before any tap.
		updateAddFlavorBtnStatus();

	}

	public void initActionBarView() {
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(mMenuItem.getName());
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public void dialogCheckListener(View v) {
		// The tag is the {group, child} pair that the adapter stores on each row's container, so v
		// must be that container view.
		int position[] = (int[]) v.getTag();
		FlavorData flavor = mFlavorManager.getFlavorList().get(position[0]);
		RestaurantMenuItemChoiceItem item = flavor
				.getItems().get(position[1]);
		// Toggle: the new state is the opposite of the current state for this choice id.
		boolean selected = !flavor.isSelected(item.getId());

		// a mandatory flavor cannot be deselected
		if (selected || !flavor.isMandatory())
			flavor.setSelected(item.getId(), selected);

		updateContent(position[0]);
		updateAddFlavorBtnStatus();

		mListAdapter.notifyDataSetChanged();
	}

	public void btnClick(View v) {

		switch (v.getId()) {
		case R.id.basket_btn:
			if (isAddFlavorEnable) {
				// Passes the same FlavorManager the list edited, so the basket item carries the
				// current selections.
				addToCart(mFlavorManager.getMenuItem(), mFlavorManager);
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Rebuilds each group's summary from scratch: the selected choices' names joined by '/', and
	 * their summed price. Example: base 10, group A with X at 2 and Y at 3 selected, group B with
	 * nothing selected: A gets desc "X/Y" and price 5, B gets "" and 0, and the total is 15.
	 */
	private void updateContent(int groupPosition) {

		ArrayList<FlavorData> list = mFlavorManager.getFlavorList();
		mTotalMoney = mMenuItem.getPrice();
		String desc = "";
		BigDecimal totalPrice;
		RestaurantMenuItemChoiceItem item;

		for (FlavorData flavor : list) {
			desc = "";
			totalPrice = BigDecimal.ZERO;

			// Clearing first leaves an unselected group with an empty desc, which the adapter uses
			// to hide that group's summary row.
			flavor.getChoice().setDesc("");
			flavor.getChoice().setTotalPrice("");

			if (flavor.isSelected()) {
				for (int i = 0; i < flavor.getSelectedItems().size(); i++) {
					item = flavor
							.getSelectedItems().get(i);

					mTotalMoney = mTotalMoney.add(item.getPrice());
					desc += (i == 0 ? "" : "/") + item.getName();
					totalPrice = totalPrice.add(item.getPrice());
				}
			}

			flavor.getChoice().setDesc(desc);
			// Stored as formatted text, because the adapter's group view shows it as it is.
			flavor.getChoice().setTotalPrice(DHCUtil.formatRMB(this, totalPrice).toString());
		}

		mTotalMoneyTextView.setText(getResources().getString(
				R.string.flavor_total_money,
				DHCUtil.formatRMB(this, mTotalMoney)));
	}

	/*******************************************************************************
	 * Description: 更加是不是必填的风味来确定添加风味按钮是否可以使用
	 *******************************************************************************/
	private void updateAddFlavorBtnStatus() {
		ArrayList<FlavorData> list = mFlavorManager.getFlavorList();
		boolean enable = true;

		for (FlavorData flavor : list) {
			// The loop has no break, but a single mandatory group with no selection is enough to
			// disable the button.
			if (flavor.isMandatory() && !flavor.isSelected()) {
				enable = false;
			}
		}
		isAddFlavorEnable = enable;
		if (!isAddFlavorEnable) {
			mConfirmBtn.setEnabled(false);
			mConfirmBtn.setTextColor(Color.WHITE);
			mConfirmBtn.setBackgroundResource(R.drawable.btn_white_n);
		} else {
			mConfirmBtn.setEnabled(true);
			mConfirmBtn.setBackgroundResource(R.drawable.btn_green_s);
		}
	}

	private void addToCart(RestaurantMenuItem item, FlavorManager flavorManager) {
		Location location;

		// The search location is copied into the order location before the basket is touched.
		location = Settings.getSEARCH_LOCATION(this);
		// 设置当前的order location
		Settings.setORDER_LOCATION(this, location);

		// 将菜添加到购物车里面
		Basket basket = BasketManager.getInstance().getCart(restaurant.getId());
		// Baskets are keyed by restaurant id, and setting the restaurant here links the basket to
		// the restaurant shown.
		basket.setRestaurant(restaurant);

		BasketItem basketItem = new BasketItem(item);

		if (flavorManager != null)
			for (FlavorData flav : flavorManager.getFlavorList())
				basketItem.addFlavor(flav);

		basket.addItem(basketItem);

		// Called after addItem, so the quantity check inside it counts the item just added.
		addPreorderTime();
		BasketManager.getInstance().saveDataToDB();
	}

	private void addPreorderTime() {
		Basket basket = BasketManager.getInstance().getCart(restaurant.getId());

		if (basket.getItemQuantity() > 0) {
			// Unlike the other extras, this one is read as a Serializable and not as a byte array;
			// if it is absent, the basket's preorder times stay as they were.
			RestaurantMenu menu = (RestaurantMenu) getIntent()
					.getSerializableExtra("restaurant_menu");
			if (menu != null) {
				basket.setPreorderTimes(menu.getPreorderTimes());
			}
		}
		
	}

	@Override
	public void finish() {
		super.finish();

	}

}
