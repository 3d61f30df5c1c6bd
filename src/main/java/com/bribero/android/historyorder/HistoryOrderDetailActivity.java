/*
 * Shows a single past order. setView reads the HistoryOrderInfo passed in the launching intent
 * under "order_info", fills the header fields, coupon and failure rows, and inflates one row per
 * basket item. The order is kept in mOrder, which the options menu and the phone action read
 * later, so setView must run in onCreate before the menu is built. Orders with status 200 that
 * came from the history list get a pay button, which hands the basket and order to
 * OnlinePayActivity and closes this screen. The phone menu item dials the restaurant directly when
 * it has one number, or offers a chooser dialog when it has several.
 */
package com.bribero.android.historyorder;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.home.OnlinePayActivity;
import com.bribero.android.network.data.CouponInfo;
import com.bribero.android.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

public class HistoryOrderDetailActivity extends DHCBaseActivity {


	/**
	 * The order being shown. It is set once in setView from the intent and read again by the menu
	 * and call handlers.
	 */
	private HistoryOrderInfo mOrder;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		setView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page timing is paired: it starts on resume and ends on pause, under the same
		// page name.
		MobclickAgent.onPageStart("HistoryOrderIntro");
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HistoryOrderIntro");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.order_detail_menu, menu);

		// The phone item starts hidden and is shown only if the order's restaurant lists at least
		// one phone number, so the call action is reachable only when there is a number to dial.
		final MenuItem phoneItem = menu.findItem(R.id.action_phone);
		phoneItem.setVisible(false);

		if (mOrder.getRestaurant() != null) {
			if (mOrder.getRestaurant().getRestaurantPhones() != null && mOrder.getRestaurant().getRestaurantPhones().size() > 0) {
				phoneItem.setVisible(true);
			}
		}
		return true;
	}

	private void setView() {
		initActionBarView();
		
		// Every read below depends on this extra being present in the launching intent.
		mOrder = (HistoryOrderInfo) getIntent().getSerializableExtra("order_info");
		Basket basket = mOrder.getBasket();
		CouponInfo coupon = mOrder.getCoupon();
		BigDecimal totalPrice = basket.getTotalPrice();
		// The displayed total is the basket total minus the coupon discount, floored at zero. A
		// total of 30 with a discount of 10 shows 20; with a discount of 40 it would be -10, so it
		// becomes 0.
		if(null != coupon) {
			totalPrice = totalPrice.subtract(coupon.getDiscount());
			if(totalPrice.signum() == -1) {
				totalPrice = BigDecimal.ZERO;
			}
		}
		// When the extra is absent it defaults to true. Only callers that explicitly pass false
		// get the fixed waiting-confirmation text instead of the server's status message.
		boolean isFromHistoryOrderList = getIntent().getBooleanExtra("form_history_order_list", true);

		((TextView)findViewById(R.id.restaurant_name)).setText(basket.getRestaurantName());
		((TextView)findViewById(R.id.order_number)).setText(mOrder.getOrderId());
		((TextView)findViewById(R.id.address)).setText(mOrder.getAddress());
		((TextView)findViewById(R.id.tel)).setText(mOrder.getPhone() + (TextUtils.isEmpty(mOrder.getBackupPhone()) ? "":"/"+mOrder.getBackupPhone()));
		((TextView)findViewById(R.id.total)).setText(getResources().getString(R.string.total_summary,basket.getItemQuantity(),DHCUtil.formatRMB(this, totalPrice)));
		((TextView)findViewById(R.id.delivery_fee)).setText(DHCUtil.formatRMB(this, basket.getCalculatedDeliveryFee()));

		if (TextUtils.isEmpty(mOrder.getComment())) {
			findViewById(R.id.order_note_container).setVisibility(View.GONE);
		} else {
			findViewById(R.id.order_note_container).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.order_note)).setText(mOrder.getComment());
		}

		final TextView orderTimeField = (TextView) findViewById(R.id.order_type);
		final TextView orderStatusField = (TextView) findViewById(R.id.order_status);

		if (!isFromHistoryOrderList) {
			orderStatusField.setText(getString(R.string.wait_confirm));
		} else {
			orderStatusField.setText(mOrder.getOrderStatusMsg());

			// The pay button is made visible only for orders opened from the history list whose
			// status is 200.
			if (mOrder.getOrderStatus() == 200) {
				Button topay_btn = (Button) findViewById(R.id.topay_btn);
				topay_btn.setVisibility(View.VISIBLE);
				topay_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Both the basket and the full order are passed on, then this screen
						// finishes, so going back does not return to this detail page.
						Intent intent = new Intent(HistoryOrderDetailActivity.this, OnlinePayActivity.class);
						intent.putExtra("BASKET",mOrder.getBasket());
						intent.putExtra("order_info",mOrder);
						startActivity(intent);
						HistoryOrderDetailActivity.this.finish();
					}
				});
			}
		}
		// getOrderType always returns "1" or "0", so this comparison never sees a raw server
		// value. The paid badge shows for type "1" with a pay status of "1" or "3".
		if((mOrder.getOrderType()).equals("1"))
		{
			
			if((mOrder.getPayStatus()).equals("1") || (mOrder.getPayStatus()).equals("3") ){
				findViewById(R.id.haspay_tv).setVisibility(View.VISIBLE);
			}
			
		} 
		
		orderTimeField.setText(mOrder.getOrderTime());

		// The coupon row is shown only for a non-null coupon with a non-zero discount; otherwise
		// both the row and its divider are hidden.
		if (null != coupon && coupon.getDiscount().compareTo(BigDecimal.ZERO) != 0) {
			findViewById(R.id.coupon_container).setVisibility(View.VISIBLE);
			// Shows the amount actually deducted, as a negative value. Normally this is the full
			// discount, but it is capped at the basket total when the discount exceeds it: a total
			// of 30 with a discount of 40 shows -30 rather than -40.
			BigDecimal couponPrice = basket.getTotalPrice().subtract(coupon.getDiscount()).signum() == -1 ? basket.getTotalPrice().negate() : coupon.getDiscount().negate();
			((TextView)findViewById(R.id.coupon)).setText(DHCUtil.formatRMB(this, couponPrice));
		} else {
			findViewById(R.id.coupon_divider).setVisibility(View.GONE);
			findViewById(R.id.coupon_container).setVisibility(View.GONE);
		}

		// The failure reason is shown only when there is text and the status equals ORDER_FAILED.
		if (!TextUtils.isEmpty(mOrder.getFailedReason()) && mOrder.getOrderStatus() == HistoryOrderInfo.ORDER_FAILED) {
			findViewById(R.id.fail_note_container).setVisibility(View.VISIBLE);
			TextView failNote = (TextView) findViewById(R.id.fail_note);
			failNote.setText(mOrder.getFailedReason());
		} else {
			findViewById(R.id.fail_note_container).setVisibility(View.GONE);
		}

		final ViewGroup itemContainer = (ViewGroup) findViewById(R.id.item_container);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < basket.getItems().size(); i++) {
			BasketItem item = basket.getItems().get(i);
			// Each basket item gets its own inflated row, appended to item_container in basket
			// order.
			View orderItem = inflater.inflate(R.layout.order_detail_item, null);

			final TextView quantity = (TextView) orderItem.findViewById(R.id.quantity);
			final TextView itemName = (TextView) orderItem.findViewById(R.id.item_name);
			final TextView itemDesc = (TextView) orderItem.findViewById(R.id.item_desc);
			final TextView totalPriceView = (TextView) orderItem.findViewById(R.id.subtotal);

			String unit = "";
			if (!TextUtils.isEmpty(item.getUnit())) {
				unit = item.getUnit();
			}
			// Quantity and unit are joined with no space; a missing or empty unit adds nothing.
			quantity.setText(item.getQuantity() + unit);
			itemName.setText(item.getName());
			String selectedFlavorString = item.getSelectedFlavorString();
			// The description keeps its layout visibility unless the item has a non-empty flavor
			// string.
			if(selectedFlavorString!=null && !selectedFlavorString.equals("")){
				itemDesc.setVisibility(View.VISIBLE);
				itemDesc.setText(selectedFlavorString);
			}
			totalPriceView.setText(DHCUtil.formatRMB(this, item.getTotalPrice()));

			// The last row drops its divider so the list ends without a trailing line.
			if (i == basket.getItems().size()-1) {
				orderItem.findViewById(R.id.divider).setVisibility(View.GONE);
			}

			itemContainer.addView(orderItem);
		}
	}

	public void initActionBarView() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.icon_actionbar_home);
		actionBar.setTitle(getResources().getString(R.string.order_detail));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home finishes the screen and the phone item starts the call flow. Every case still falls
		// through to the superclass handler.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.action_phone:
				callRestaurant();
				break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * With one number, the dialer opens for it directly. With several, they are copied into an
	 * array for a chooser dialog whose click opens the dialer with the chosen number. ACTION_DIAL
	 * only prefills the number; the user still places the call.
	 */
	private void callRestaurant() {
		try {
			final List<String> phones = mOrder.getRestaurant().getRestaurantPhones();
			Dialog dialog;
			if (phones.size() == 1) {
				dialog = null;
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mOrder.getRestaurant().getRestaurantPhones().get(0))));
			} else {
				final String[] items = new String[phones.size()];
				for (int i = 0; i < items.length; i++) {
					items[i] = phones.get(i);
				}
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.select_phone)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + items[item])));
							}
						})
						.create();
				dialog.show();
			}
		} catch (Exception e) {
			// Any exception here, such as from a missing restaurant, is only logged, so the tap
			// has no visible effect.
			Logger.e(e.getMessage());
		}
	}
}
