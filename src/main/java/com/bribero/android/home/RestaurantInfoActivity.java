/*
 * Shows one restaurant's details. onCreate reads a Restaurant and a RestaurantMenu from the
 * launching intent, and initView fills the layout from them. The Restaurant supplies the logo,
 * promotion stickers, cuisine, name, fees, minimum order, delivery time and description, while the
 * menu supplies the rating, open hours and review count. The action bar's star item flips the
 * favorite flag and broadcasts the new state; when the network is up it also sends the state to
 * the server on a SetFavoriteRestaurantThread. The logo overlay's status text comes from
 * RestaurantListAdapter.getStatusText, so the list and this screen label a restaurant the same
 * way.
 */
package com.bribero.android.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribero.android.DHCBaseActivity;
import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.data.Promotion;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.network.data.RestaurantMenu;
import com.bribero.android.network.thread.SetFavoriteRestaurantThread;
import com.bribero.android.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 餐厅简介
 *
 */
public class RestaurantInfoActivity extends DHCBaseActivity {
	
	/**
	 * Menu data passed as "EXTRA_MENU". initView reads it for the star rating, open hours and
	 * review count, so it must be set before initView runs.
	 */
	private RestaurantMenu mMenu;

	private TextView mRestaurantNameTxt;
    private TextView mRestaurantTelTxt;
	
    private View mRootContainer;
	private final ImageDownloader mImageDownloader = new ImageDownloader();
	private Restaurant mRestaurant;
    private Stars mStars;
    /**
     * Favorite state shown by this screen. It starts from the "is_favorite" extra, falls back to
     * the restaurant's own flag when that extra is absent, and is flipped locally by the star
     * item.
     */
    private boolean isFavorite=false;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order here matters: the layout goes first, then the intent extras, then
        // initActionBarView and initView, which both depend on the fields set here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_info);
        
        mRestaurant=(Restaurant)getIntent().getSerializableExtra("EXTRA_RESTAURANT");
        isFavorite=getIntent().getBooleanExtra("is_favorite",mRestaurant.isFavorite());
        mMenu=(RestaurantMenu)getIntent().getSerializableExtra("EXTRA_MENU");
        initActionBarView();
        initView();
    }
    @Override
    protected void onResume() {
    	super.onResume();
        // Umeng page timing. onPause ends the same "RestaurantIntro" page name, so the two strings
        // must stay equal.
        MobclickAgent.onPageStart("RestaurantIntro");
    	
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("RestaurantIntro");
    }
    @SuppressWarnings("deprecation")
    public void initActionBarView() {
        getActionBar().setIcon(R.drawable.icon_actionbar_home);
        getActionBar().setTitle(getString(R.string.restaurant_desc));
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }
    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
       	// Home closes the screen and the star item toggles the favorite. Both cases fall through
       	// to the superclass call below, whose result is returned.
       	switch (item.getItemId()) {
		case android.R.id.home:
	    	finish();
			break;
        case R.id.action_star:
            DHCUtil.trackEvent("click/restaurant_menu_favorite_icon", "click restaurant_menu_favorite_icon", "");
            // Nothing changes unless CommonUtil.haveLoginWithDialog returns true.
            if (CommonUtil.haveLoginWithDialog(this,0)) {
                isFavorite=!isFavorite;
                // The broadcast carries the restaurant id and the new state. It is sent before the
                // network check, so receivers see the change even when the device is offline and
                // the server call is skipped.
                Intent intent=new Intent("com.deliveryherochina.android.RESTAURANT_FLAVORITE_STATUS_CHANGED");
                intent.putExtra("restaurant_id",mRestaurant.getId());
                intent.putExtra("favorite",isFavorite);
                sendBroadcast(intent);
                if (!CommonUtil.isNetworkAvailableNoDialog(RestaurantInfoActivity.this)){
                    CommonUtil.showToast(RestaurantInfoActivity.this, R.string.setting_network, Toast.LENGTH_SHORT);
                }else {
                    // The server receives "1" for favorite and "0" otherwise.
                    new SetFavoriteRestaurantThread(this,mRestaurant.getId(),isFavorite?"1":"0").start();
                }

                // Rebuilds the action bar menu so it reflects the flipped state.
                invalidateOptionsMenu();
            }

            break;
		default:
			break;

		}
       	
	return super.onMenuItemSelected(featureId, item);
    }
	/**
	 * Replaces the menu item's view with an animated ImageView, picking the frame animation by the
	 * current favorite state, then rebuilds the menu after a delay. The delay is frame 0's
	 * duration times the frame count, so 8 frames at 50 ms give 400 ms; this equals the full run
	 * when every frame has the same duration.
	 */
	private void showRefreshAnimation(MenuItem item) {

		
    	ImageView iv = (ImageView)getLayoutInflater().inflate(R.layout.actionbar_imageview, null);
    	iv.setImageResource(isFavorite?R.anim.progressbar_star_1:R.anim.progressbar_star_2);
    	item.setActionView(iv);
    	
    	AnimationDrawable anim = (AnimationDrawable)iv.getDrawable();
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){
			@Override
			public void run() {				
		    	invalidateOptionsMenu();
			}	    		
    	}, anim.getDuration(0)*anim.getNumberOfFrames());
    	
	}
	private void initView() {
		mRootContainer = findViewById(R.id.restaurant_info);

		ImageView imgView = (ImageView) findViewById(R.id.item_thumb);
		TextView imgOverlay = (TextView) findViewById(R.id.item_overlay);
		// The overlay starts hidden and is shown again below only when there is status text.
		imgOverlay.setVisibility(View.GONE);


		// An empty logo URL gets the bundled placeholder image; any other URL is handed to the
		// image downloader for the thumbnail.
		if(mRestaurant.getLogoUrl().length()==0){
			imgView.setImageResource(R.drawable.no_restaurant_image_200x200px);
		}else{
			mImageDownloader.download(mRestaurant.getLogoUrl(), imgView);
		}

        String strStatus = RestaurantListAdapter.getStatusText(this, mRestaurant);
        imgOverlay.setText(strStatus);
        // getStatusText returns null for an online, open restaurant, so the overlay stays GONE in
        // that case; every other status shows its label.
        imgOverlay.setVisibility(strStatus == null || strStatus.length() <= 0 ? View.GONE : View.VISIBLE);
		ImageView[] stickers=new ImageView[5];
		ViewGroup stickerContainer =(ViewGroup) findViewById(R.id.sticker_container);
		stickers[0]=(ImageView) findViewById(R.id.sticker0);
		stickers[1]=(ImageView) findViewById(R.id.sticker1);
		stickers[2]=(ImageView) findViewById(R.id.sticker2);
		stickers[3]=(ImageView) findViewById(R.id.sticker3);
		stickers[4]=(ImageView) findViewById(R.id.sticker4);
		ArrayList<Promotion> promotions=mRestaurant.getPromotionList();	
		int i;
		// All five fixed sticker slots are hidden first, and only those that match a promotion are
		// shown again below.
		for (i=0;i<5;i++){
			stickers[i].setVisibility(View.GONE);
		}
		// keep the five fixed stickers, drop any extra ones added before
		if (stickerContainer.getChildCount()>5){
			stickerContainer.removeViews(5,stickerContainer.getChildCount()-5);
		}
		if (promotions!=null){
            // Fills at most five fixed slots: with 3 promotions, slots 0 to 2 show; with 8
            // promotions, all five show.
            for (i=0;i< (promotions.size()>5?5:promotions.size());i++){
                Promotion promotion=promotions.get(i);
                stickers[i].setVisibility(View.VISIBLE);
				mImageDownloader.download(promotion.logoUrl, stickers[i]);
            }

			// Each promotion past the fifth gets a new 12 dp ImageView with a 5 dp left margin,
			// appended to the container. For example, 8 promotions add three views after the fixed
			// five. These added children are what the trimming step above removes.
			if (promotions.size()>5){
				for (i=5;i<promotions.size();i++){
					Promotion promotion=promotions.get(i);
					ImageView image=new ImageView(this);
					mImageDownloader.download(promotion.logoUrl, image);
					LinearLayout.LayoutParams layoutparam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutparam.leftMargin=CommonUtil.dip2px(this, 5);
					layoutparam.width=CommonUtil.dip2px(this, 12);
					layoutparam.height=CommonUtil.dip2px(this, 12);
					stickerContainer.addView(image, layoutparam);
				}
			}
		}

	    TextView cuisineView = (TextView) findViewById(R.id.cuisine);
        cuisineView.setText(mRestaurant.getMainCuisine());
		mRestaurantNameTxt = (TextView) findViewById(R.id.item_title);
        mRestaurantNameTxt.setText(mRestaurant.getName());

        
        mStars = new Stars(mRootContainer);
        // The rating comes from the menu, not from the restaurant.
        mStars.setRating(mMenu.getTotalStar());

        TextView deliveryFeeView = (TextView) findViewById(R.id.item_delivery);
        TextView overDeliveryFeeView = (TextView) findViewById(R.id.reach_free_delivery_fee);
        TextView minimumOrderView = (TextView) findViewById(R.id.item_minimum);
        // Uses compareTo rather than equals because BigDecimal.equals also compares scale and
        // would treat 0.00 as different from 0. A zero fee shows the free label in green and hides
        // the threshold line. A nonzero fee shows the formatted amount, and adds the threshold
        // line only when a free-delivery threshold exists.
        if(mRestaurant.getDeliveryFee().compareTo(BigDecimal.ZERO)==0){
        	deliveryFeeView.setText(getResources().getString(R.string.free));
        	deliveryFeeView.setTextColor(getResources().getColor(R.color.green));
            overDeliveryFeeView.setVisibility(View.GONE);

        }
        else if(mRestaurant.getFreeDeliveryThreshold()!=null)
		{
            deliveryFeeView.setVisibility(View.VISIBLE);
            String deliveryFee= DHCUtil.formatRMB(this, mRestaurant.getDeliveryFee()).toString();
            SpannableString msp = new SpannableString(deliveryFee);
            // Shrinks only the first character of the formatted amount to 60% of the text size;
            // the rest stays at full size.
            msp.setSpan(new RelativeSizeSpan(0.6f), 0, 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            deliveryFeeView.setText(msp);
            overDeliveryFeeView.setVisibility(View.VISIBLE);
            overDeliveryFeeView.setText(getString(R.string.over_free,DHCUtil.formatRMB(this, mRestaurant.getFreeDeliveryThreshold())));
            deliveryFeeView.setTextColor(Color.parseColor("#4d4d4d"));
            overDeliveryFeeView.setTextColor(Color.parseColor("#4d4d4d"));
        }else{
            deliveryFeeView.setVisibility(View.VISIBLE);
            String deliveryFee= DHCUtil.formatRMB(this, mRestaurant.getDeliveryFee()).toString();
            SpannableString msp = new SpannableString(deliveryFee);
            msp.setSpan(new RelativeSizeSpan(0.6f), 0, 1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            deliveryFeeView.setText(msp);
            deliveryFeeView.setTextColor(Color.parseColor("#4d4d4d"));
        }
        // A zero minimum order shows the "nothing" string instead of an amount. Otherwise the
        // amount gets the same first-character shrink.
        if(mRestaurant.getMinimumOrderAmount().compareTo(BigDecimal.ZERO)==0){
        	minimumOrderView.setText(getResources().getString(R.string.nothing));
        }else{
            String minimum= DHCUtil.formatRMB(this, mRestaurant.getMinimumOrderAmount()).toString();
            SpannableString msp = new SpannableString(minimum);
            msp.setSpan(new RelativeSizeSpan(0.6f), 0,1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            minimumOrderView.setText(msp);
        }

        TextView deliveryTimeView=(TextView) findViewById(R.id.delivery_time);
        // Only a positive average is shown; zero or less leaves the layout's default text. The
        // last two characters are shrunk, so 30 followed by a two-character minutes suffix renders
        // 30 at full size and the suffix at 60%.
        if(mRestaurant.getDeliveryTimeAverage()>0){
            String deliveryTime=mRestaurant.getDeliveryTimeAverage()+getResources().getString(R.string.minutes);
            SpannableString msp = new SpannableString(deliveryTime);
            msp.setSpan(new RelativeSizeSpan(0.6f), deliveryTime.length()-2, deliveryTime.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	deliveryTimeView.setText(msp);
        	
        }
        
        TextView storeDescView=(TextView) findViewById(R.id.restaurant_desc);
        // An empty description leaves the layout's default text in place.
        if(mRestaurant.getDescription().length()>0){
        	storeDescView.setText(mRestaurant.getDescription());
        }
        TextView openTimeView=(TextView) findViewById(R.id.open_time);
        openTimeView.setText(mMenu.getOpenHours());
        
        //user evaluate
        View evaluateItemContainer = findViewById(R.id.user_evaluate_item_container);
        TextView evaluateItemTextView = (TextView)findViewById(R.id.user_evaluate_num);
        int evaluateNum = mMenu.getReviewCount();

        // The evaluate row is always hidden here, though its count text is still filled in below.
        evaluateItemContainer.setVisibility(View.GONE);

        evaluateItemTextView.setText(getString(R.string.user_evaluate_num, evaluateNum));


	}

	/**
	 * Click handler that takes the clicked view. Only the evaluate row's id reacts: it logs the
	 * event and opens CommentActivity for this restaurant with request code 1.
	 */
	public void btnClick(View v) {
		switch (v.getId()) {
		// 商家评论功能
		case R.id.user_evaluate_item_container:
			DHCUtil.trackEvent("click/user_comment", "click user_comment", "");
			Intent commentIntent = new Intent(this, CommentActivity.class);
			commentIntent.putExtra("restaurant_id", mRestaurant.getId());
			startActivityForResult(commentIntent, 1);
			break;
		default:
			break;
		}
	}
}
