/*
 * Shows the order-complete screen. On creation it reports the purchase from the intent's "BASKET"
 * extra, and the time since app start, to analytics. It shows a review prompt while
 * Settings.getFIRST_ORDER_COMPLETE is true and wires the share button to ShareManager. Key presses
 * and activity results go to ShareManager first. The "check your order" button opens
 * HistoryOrderDetailActivity with the intent's "order_info" extra, and a result code of 1111
 * closes this screen.
 */
package com.bribero.android.basket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.historyorder.HistoryOrderDetailActivity;
import com.bribero.android.mypage.ShareManager;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

public class BasketOrderCompleteActivity extends DHCBaseActivity
{
	/**
	 * Created at the end of onCreate; onKeyDown, onActivityResult and the share click all use it
	 * without a null check.
	 */
	ShareManager mShareManger;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_complete);
		
		Intent intent = getIntent();
		Basket basket = (Basket) intent.getSerializableExtra("BASKET");
		
		DHCUtil.trackPurchase(intent,basket);
		DHCUtil.trackPurchaseByUmeng(this,intent,basket);
		
		// Milliseconds elapsed since the start time kept in Settings.
		DHCUtil.trackTiming("start_till_order", "time until order", System.currentTimeMillis() - Settings.getAPP_STARTTIME(this));
		initActionBarView();

		// Both dialog buttons call Settings.setFIRST_ORDER_COMPLETE, and setCancelable(false)
		// stops the dialog from closing any other way.
		if (Settings.getFIRST_ORDER_COMPLETE(this)) {
			showShareDialog();
		}

		final TextView shareTxt = (TextView) findViewById(R.id.share_txt);
		final View shareContainer = findViewById(R.id.share_container);
		// Gives pressed feedback: white text and the pressed border on down, and red text and the
		// normal border on up, on cancel, or when the finger drags outside the view. Returning
		// false lets the click listener still get the event.
		shareContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					shareTxt.setTextColor(0XFFFFFFFF);
					shareTxt.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_share_left, 0, 0, 0);
					shareContainer
							.setBackgroundResource(R.drawable.auto_location_border_pressed);
					break;
				case MotionEvent.ACTION_MOVE:
					// Coordinates are relative to the view; for example, with a width of 200, an x
					// of 230 counts as outside and restores the normal look.
					if (event.getX()<0||event.getX()>shareContainer.getWidth()||event.getY()<0||event.getY()>shareContainer.getHeight()) {//拖出边界
						shareTxt.setTextColor(0XFFFF0000);
						shareTxt.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_share_left, 0, 0, 0);
						shareContainer
								.setBackgroundResource(R.drawable.auto_location_border_normal);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					shareTxt.setTextColor(0XFFFF0000);
					shareTxt.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_share_left, 0, 0, 0);
					shareContainer
							.setBackgroundResource(R.drawable.auto_location_border_normal);
					break;

				default:
					break;
				}
				return false;
			}
		});

		shareContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(BasketOrderCompleteActivity.this, "Order complete share");
				DHCUtil.trackEvent("click/order_complete_share", "order_complete_share", "");
				mShareManger.share();
			}
		});

		mShareManger = new ShareManager(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If ShareManager consumes the key, the default handling, such as back, is skipped.
		if (mShareManger.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showShareDialog() {

		new AlertDialog.Builder(this)
				.setMessage(R.string.rate_prompt)
				.setPositiveButton(R.string.share_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CommonUtil
										.goToReview(BasketOrderCompleteActivity.this);
								Settings.setFIRST_ORDER_COMPLETE(BasketOrderCompleteActivity.this);
							}
						})
				.setNegativeButton(R.string.share_reject,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Settings.setFIRST_ORDER_COMPLETE(BasketOrderCompleteActivity.this);
							}
						}).setCancelable(false).create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DonePage"); // 统计页面
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with onPageStart in onResume under the same page name.
		MobclickAgent.onPageEnd("DonePage");
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// After finish the call still falls through to the superclass handler.
			finish();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	public void initActionBarView()
	{
		getActionBar().setIcon(R.drawable.icon_actionbar_home);
		getActionBar().setTitle(getResources().getString(R.string.order_complete_title));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void btnClick(View v)
	{
		switch (v.getId())
		{
		case R.id.check_your_order:
			Intent intent = new Intent(this, HistoryOrderDetailActivity.class);
			// The order extra is passed on as received; request code 0 brings the result back to
			// onActivityResult.
			intent.putExtra("order_info", getIntent().getSerializableExtra("order_info"));
			intent.putExtra("form_history_order_list", false);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to ShareManager whatever its request code.
		mShareManger.callBack(requestCode, resultCode, data);
		if(resultCode == 1111) {
			finish();
		}
	}
}
