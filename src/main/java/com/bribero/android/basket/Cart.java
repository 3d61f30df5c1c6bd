/*
 * Drives the floating cart bar on a restaurant menu screen. The bar shows a badge with the item
 * count, the total, and a hint strip colored by how far the basket is from the minimum order and
 * from free delivery. addToCart flies a bitmap from the tapped view toward the cart icon. Only
 * when the vertical animation ends is the item added to the Basket from BasketManager, the UI
 * refreshed, the listener told and the map saved. Tapping the bar opens BasketActivity when the
 * basket holds items.
 */
package com.bribero.android.basket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.customview.BadgeView;
import com.bribero.android.network.data.Location;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Settings;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;

public class Cart
{
	private ViewGroup mRootLayout;
	private Activity mActivity;

	private ImageView mHintView;
	private BadgeView mBadgeView;
	private ImageView mBgView;
	private TextView mHintTxt;
	private TextView mMoneyTxt;

	private View mCartContainer;
	private View mTxtContainer;

	private Restaurant mRestaurant;
	private String mRestaurantId;

	/**
	 * restaurantId keys the basket used by updateUI, updateHintStatus and btnClick; addToBasket
	 * instead uses the id of the restaurant passed with the item.
	 */
	public Cart(Activity activity, ViewGroup rootLayout, Restaurant restaurant, String restaurantId)
	{
		this.mRootLayout = rootLayout;
		this.mActivity = activity;
		mCartContainer = mRootLayout.findViewById(R.id.menu_cart_Layout);
		mTxtContainer=mRootLayout.findViewById(R.id.txt_container);
		mHintView = (ImageView) mRootLayout.findViewById(R.id.cart_hint_icon);
		mBadgeView = new BadgeView(activity, mHintView);
		mBadgeView.setBadgePosition(2);
		mBadgeView.setBadgeMargin(15, 10);
		mBadgeView.setBadgeBackgroundColor(Color.parseColor("#0FB012"));
		
		mBgView=(ImageView) mRootLayout.findViewById(R.id.cart_bg);
		mHintTxt=(TextView) mRootLayout.findViewById(R.id.cart_hint_txt);
		mMoneyTxt=(TextView) mRootLayout.findViewById(R.id.cart_money_txt);

		mRestaurant = restaurant;
		mRestaurantId = restaurantId;
	}

	public void updateUI()
	{
		// getCart returns null for an empty id, so mRestaurantId must be non-empty here.
		Basket basket = BasketManager.getInstance().getCart(mRestaurantId);
		int count = basket.getItemQuantity();
		// A count of exactly one plays a bounce slide-in from 100 px left over 1000 ms. Larger
		// counts only update the badge text. Zero hides the badge and the hint strip.
		if (count == 1)
		{
			mBadgeView.setText(String.valueOf(count));
			TranslateAnimation anim = new TranslateAnimation(-100, 0, 0, 0);
			anim.setInterpolator(new BounceInterpolator());
			anim.setDuration(1000);
			mBadgeView.show(anim);
			mTxtContainer.setVisibility(View.VISIBLE);
			updateHintStatus(true);
		}
		else if (count > 1)
		{
			mBadgeView.setText(String.valueOf(count));
			mBadgeView.show();
			mTxtContainer.setVisibility(View.VISIBLE);
			updateHintStatus(true);
		}
		else
		{
			mBadgeView.hide();
			mTxtContainer.setVisibility(View.GONE);
		}
		// The total is set in every case, including an empty basket.
		mMoneyTxt.setText(mActivity.getString(R.string.flavor_total_money, DHCUtil.formatRMB(mActivity, basket.getItemsPrice())));
	}
	
	public void show()
	{
		mCartContainer.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		mCartContainer.setVisibility(View.INVISIBLE);
	}
	
	private void updateHintStatus(boolean needShow)
	{
		Basket basket = BasketManager.getInstance().getCart(mRestaurantId);
		// Picks one of three states in priority order: a minimum-order shortfall gives red, a
		// free-delivery shortfall gives yellow, and anything else gives green. A null or
		// non-positive diff falls through to the next check; for example, a minimum diff of 5
		// gives red with 5 formatted as money.
		BigDecimal diff = basket.getMinimunOrderPriceDiff();
		
		if ((diff != null) && (diff.compareTo(BigDecimal.ZERO) > 0))
		{
			mTxtContainer.setBackgroundResource(R.drawable.txt_bg_cart_red);
			mHintTxt.setTextColor(0XFFFFFFFF);
			mHintTxt.setText(mActivity.getString(R.string.price_diff_delivery, DHCUtil.formatRMB(mActivity, diff)));
			mHintTxt.setVisibility(View.VISIBLE);
			
			mMoneyTxt.setTextColor(0XFFFFFFFF);
			mBadgeView.setTextColor(0XFFFFFFFF);
			mBadgeView.setBadgeBackgroundColor(Color.parseColor("#ff0000"));
		} 
		else 
		{
			diff = basket.getFreeDeliveryThresholdDiff();
			if ((diff != null) && (diff.compareTo(BigDecimal.ZERO) > 0))
			{
				mTxtContainer.setBackgroundResource(R.drawable.txt_bg_cart_yellow);
				mHintTxt.setText(mActivity.getString(R.string.price_diff_no_delivery_fee, DHCUtil.formatRMB(mActivity, diff)));
				mHintTxt.setTextColor(0XFF000000);
				mHintTxt.setVisibility(View.VISIBLE);
				
				mMoneyTxt.setTextColor(0XFF000000);
				mBadgeView.setTextColor(0XFF000000);
				mBadgeView.setBadgeBackgroundColor(Color.parseColor("#FFEA00"));
			}
			else
			{
				// In the green state the background and badge colors change only when items exist,
				// while the hint is hidden either way.
				if(basket.getItemQuantity() > 0){
					mTxtContainer.setBackgroundResource(R.drawable.txr_bg_cart_green);
					mBadgeView.setTextColor(0XFFFFFFFF);
					mBadgeView.setBadgeBackgroundColor(Color.parseColor("#0FB012"));
				}
				
				mMoneyTxt.setTextColor(0XFFFFFFFF);
				mHintTxt.setVisibility(View.GONE);
			}
		}
	}
	

	public void addToCart(View v, final RestaurantMenuItem menuItem, final Restaurant restaurant)
	{
		final ImageView img = new ImageView(mActivity);

		int[] addLoc = new int[2];
		v.getLocationInWindow(addLoc);
		// Subtracting the action bar height puts the start point in the same coordinates as
		// getCartY.
		addLoc[1] -= CommonUtil.getActionBarHeight(mActivity);
		
		Bitmap bitmap = ((BitmapDrawable) v.getResources().getDrawable(R.drawable.bg_food_count)).getBitmap();
		
		img.setImageBitmap(bitmap);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Inserting at childCount - 1 places the flying image before the last child, so the last
		// child draws on top of it.
		mRootLayout.addView(img, mRootLayout.getChildCount() - 1, params);
		final float startX = addLoc[0] + 36 - img.getWidth() / 2;
		final float startY = addLoc[1] - v.getHeight() / 2 + img.getHeight() / 2;
		final float stopX = getCartX();
		final float stopY = getCartY();

		// With shareInterpolator false, each child keeps its own interpolator: linear for X and
		// anticipate for Y, which curves the path.
		AnimationSet set = new AnimationSet(false);

		TranslateAnimation translateAnimationX = new TranslateAnimation(startX, stopX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, startY, stopY);
		translateAnimationY.setInterpolator(new AnticipateInterpolator());
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		// Longer flight the further the item starts from the bottom
		long duration = (mRootLayout.getHeight() - addLoc[1]) * 200 / mRootLayout.getHeight() + 300;
		// For example, with a layout height of 1000 and a start y of 200: (800*200/1000)+300 = 460
		// ms. Starts within the layout give 300 to 500 ms, with integer division.
		set.setDuration(duration);

		// The listener sits on the Y child only, which shares the set's duration.
		translateAnimationY.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				img.clearAnimation();
				img.setVisibility(View.GONE);
				// Posting defers removing the view and updating the basket until after the
				// animation callback returns.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						mRootLayout.removeView(img);
						addToBasket(menuItem, restaurant);
					}
				});
			}
		});

		// The animation starts when the view is next drawn.
		img.setAnimation(set);
	}
	
	public int getCartX()
	{
		int[] location = new int[2];
		mHintView.getLocationOnScreen(location);
		return location[0];
	}

	public int getCartY()
	{
		int[] location = new int[2];
		mHintView.getLocationOnScreen(location);
		// Subtracts the same action bar offset as addToCart, so both ends of the flight match.
		return location[1] - CommonUtil.getActionBarHeight(mActivity);
	}

	private void addToBasket(RestaurantMenuItem menuItem, Restaurant restaurant)
	{
		Location location = Settings.getSEARCH_LOCATION(mActivity);
		// The current search location becomes the order location on every add.
		Settings.setORDER_LOCATION(mActivity, location);
		
		Basket basket = BasketManager.getInstance().getCart(restaurant.getId());
		basket.setRestaurant(restaurant);
		BasketItem item = new BasketItem(menuItem);
		basket.addItem(item);
		updateUI();
		// setOnAddToCartListener must be called before an add finishes, since the listener is
		// called without a null check.
		mListener.onFinish();
		
		// Stamping the save time makes BasketManager's seven-day pruning count from the last add.
		basket.setSaveTime(System.currentTimeMillis());
		BasketManager.getInstance().saveDataToDB();
	}
	
	OnAddToCartListener mListener;

	public void setOnAddToCartListener(OnAddToCartListener l)
	{
		mListener = l;
	}

	public interface OnAddToCartListener
	{
		void onFinish();
	}

	private void goToBasketActivity()
	{
		Intent intent = new Intent(mActivity, BasketActivity.class);
		// SINGLE_TOP reuses a BasketActivity already on top; request code 1000 returns its result
		// to mActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("merge_topcategory",true);
		intent.putExtra("restaurant", mRestaurant);
		intent.putExtra("restaurant_id", mRestaurantId);
		mActivity.startActivityForResult(intent, 1000);
	}

	public void btnClick(View v)
	{
		switch (v.getId())
		{
		case R.id.menu_cart_Layout:
			Basket cart = BasketManager.getInstance().getCart(mRestaurantId);
			// Taps on an empty cart are ignored.
			if (cart.getItemQuantity() > 0) {
				MobclickAgent.onEvent(mActivity, "Shopping cart");
				goToBasketActivity();
			}
			break;
		default:
			break;
		}
	}
}
