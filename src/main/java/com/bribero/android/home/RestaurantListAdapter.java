/*
 * Binds a list of Restaurant objects to list rows, storing a ViewHolder as each row's tag so view
 * lookups happen once per inflated row. On every call, getView resets each per-row view, because a
 * recycled row still carries the previous restaurant's state. It then fills the logo, status
 * overlay, up to five promotion stickers, fees, minimum order, rating, favorite mark, sale count
 * and cart count. Cart counts come from the BasketManager singleton, and the favorite mark depends
 * on CommonUtil's login state. The static getStatusText maps a restaurant's status to an overlay
 * label and is shared with RestaurantInfoActivity.
 */
package com.bribero.android.home;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.data.Promotion;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.util.CommonUtil;
import com.bribero.android.util.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 餐厅适配器
 *
 */
public class RestaurantListAdapter extends BaseAdapter {
	
	public static final int ADDRESSMODE_RESTAURANT=0;
	public static final int ADDRESSMODE_INFO=1;
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * The backing list is held by reference, and getItems returns this same list.
	 */
	private List<Restaurant> mItems;
	private Activity mContext;
	/**
	 * Row layout resource inflated for each new row; it must contain every id looked up in
	 * getView.
	 */
	private int mLayoutId;
	
	public RestaurantListAdapter(Activity context, int textViewResourceId, List<Restaurant> objects,int addressMode) {

		mContext = context;
		mLayoutId = textViewResourceId;
		mItems = objects;
	}
	
	public List<Restaurant> getItems() {
		return mItems;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return mItems == null ? 0 : mItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		// There is no bounds handling here: an out-of-range position throws from the list.
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Restaurant item = null;
		// If the item at this position can't be read, the error is logged and the passed view,
		// which may be null, is returned unchanged.
		try {
			item = mItems.get(position);
		}
		catch (Exception e)
		{
			Logger.e("RestaurantListAdapter's getView's item is null, position=" + position);

			return v;
		}
		// A new row is inflated and its ViewHolder built only when there is no view to recycle;
		// recycled rows reuse the holder from their tag.
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			
			v = inflater.inflate(mLayoutId, null);
			ViewHolder holder = new ViewHolder();
			
			holder.item_container = v.findViewById(R.id.item_container1);
			holder.imgView = (ImageView) v.findViewById(R.id.item_thumb);
			holder.imgOverlay = (TextView) v.findViewById(R.id.item_overlay);
			holder.titleView = (TextView) v.findViewById(R.id.item_title);
			holder.minimumOrderView = (TextView) v.findViewById(R.id.item_minimum);
			holder.minimumOrderViewDivider = v.findViewById(R.id.item_minimum_divider);
			holder.deliveryFeeView = (TextView) v.findViewById(R.id.item_delivery);
            holder.deliveryFeeFreeView=(TextView)v.findViewById(R.id.item_delveryfee_free);
			holder.cuisineView = (TextView) v.findViewById(R.id.item_category);
			holder.saleCountDivider=v.findViewById(R.id.sale_count_divider);
			holder.saleCountTxt=(TextView)v.findViewById(R.id.sale_count);
			holder.basketContainer=v.findViewById(R.id.basket_container);
			holder.basketCountTxt=(TextView)v.findViewById(R.id.basket_count);

			holder.splitSticker = v.findViewById(R.id.split_sticker);
			holder.stickerContainer =(ViewGroup) v.findViewById(R.id.sticker_container);
			holder.stickers_container[0]=v.findViewById(R.id.sticker_container0);
			holder.stickers_container[1]=v.findViewById(R.id.sticker_container1);
			holder.stickers_container[2]=v.findViewById(R.id.sticker_container2);
			holder.stickers_container[3]=v.findViewById(R.id.sticker_container3);
			holder.stickers_container[4]=v.findViewById(R.id.sticker_container4);			
			holder.stickers[0]=(ImageView) v.findViewById(R.id.sticker0);
			holder.stickers[1]=(ImageView) v.findViewById(R.id.sticker1);
			holder.stickers[2]=(ImageView) v.findViewById(R.id.sticker2);
			holder.stickers[3]=(ImageView) v.findViewById(R.id.sticker3);
			holder.stickers[4]=(ImageView) v.findViewById(R.id.sticker4);	
			holder.stickers_text[0]=(TextView) v.findViewById(R.id.sticker0_text);
			holder.stickers_text[1]=(TextView) v.findViewById(R.id.sticker1_text);
			holder.stickers_text[2]=(TextView) v.findViewById(R.id.sticker2_text);
			holder.stickers_text[3]=(TextView) v.findViewById(R.id.sticker3_text);
			holder.stickers_text[4]=(TextView) v.findViewById(R.id.sticker4_text);	
			holder.favoriteSticker=(ImageView) v.findViewById(R.id.favorite_sticker);
            holder.distance=(TextView) v.findViewById(R.id.item_distance);
            holder.whiteShadow=v.findViewById(R.id.white_shadow);
            holder.stars = new Stars(v);

			v.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) v.getTag();

		imageDownloader.download(item.getLogoUrl(), holder.imgView);
		holder.titleView.setText(item.getName());
		
		item.getReviewState();
		
		// Null for an online, open restaurant, which hides the overlay below.
		String strState = getStatusText(mContext, item);

        holder.imgOverlay.setText(strState);
		if (strState != null && strState.length() > 0) {
            // An online restaurant that is not open gets a translucent red background, and other
            // labelled statuses use the overlay drawable. Both branches set the background because
            // a recycled row may still have the other one.
            if (item.getStatus() == Restaurant.STATUS_ONLINE && item.isOpen() == false) {
                holder.imgOverlay.setBackgroundColor(Color.parseColor("#d0ff0000"));
            } else {
                holder.imgOverlay.setBackgroundResource(R.drawable.overlay);
            }
			holder.imgOverlay.setVisibility(View.VISIBLE);
		} else {
			holder.imgOverlay.setVisibility(View.GONE);
			
		}

        // The white shadow covers every row whose status is not online; INVISIBLE keeps its layout
        // space.
        holder.whiteShadow.setVisibility(item.getStatus() != Restaurant.STATUS_ONLINE ? View.VISIBLE : View.INVISIBLE);
        holder.splitSticker.setVisibility(View.GONE);
		ArrayList<Promotion> promotions=item.getPromotionList();		
		int i;
		// All five slots, images and texts are hidden first, so a recycled row shows none of the
		// previous restaurant's promotions.
		for (i=0;i<5;i++){
			holder.stickers_container[i].setVisibility(View.GONE);
			holder.stickers[i].setVisibility(View.GONE);	
			holder.stickers_text[i].setVisibility(View.GONE);	
		}
		// Children past the five fixed slots are removed, matching the trimming in
		// RestaurantInfoActivity.
		if (holder.stickerContainer.getChildCount()>5){
			holder.stickerContainer.removeViews(5, holder.stickerContainer.getChildCount()-5);
		}
		if (promotions!=null){
            // The divider before the stickers shows only when there is at least one promotion; a
            // null list leaves it hidden.
            holder.splitSticker.setVisibility(promotions.size()>0?View.VISIBLE:View.GONE);

			// Shows min(size, 5) slots, each with its promotion's logo and description; promotions
			// past the fifth are not shown in the list.
			for (i=0;i< (promotions.size()>5?5:promotions.size());i++){
				Promotion promotion=promotions.get(i);
				holder.stickers_container[i].setVisibility(View.VISIBLE);
				holder.stickers[i].setVisibility(View.VISIBLE);
				holder.stickers_text[i].setVisibility(View.VISIBLE);
				imageDownloader.download(promotion.logoUrl, holder.stickers[i]);

				holder.stickers_text[i].setText(promotion.desc);
            }
		}
        holder.cuisineView.setText(item.getMainCuisine());
        // The threshold text is built only when a threshold exists. It is appended, after a space,
        // to a nonzero fee; with a null threshold nothing is appended.
        String freedeliveryThreashold=null;
		if (item.getFreeDeliveryThreshold()!=null) {
            freedeliveryThreashold = mContext.getString(R.string.order_delivery_value_free,DHCUtil.formatRMB(mContext, item.getFreeDeliveryThreshold()));
        }else{
            holder.deliveryFeeFreeView.setVisibility(View.GONE);
        }
        holder.deliveryFeeView.setVisibility(View.VISIBLE);
        // compareTo treats 0 and 0.00 alike. A zero fee shows the free-delivery string alone,
        // without any threshold text.
        if (item.getDeliveryFee().compareTo(BigDecimal.ZERO)==0){
            holder.deliveryFeeView.setText(R.string.order_delivery_free);

        }else{
            holder.deliveryFeeView.setText(
                    new StringBuilder(mContext.getString(R.string.order_delivery_value_short,DHCUtil.formatRMB(mContext, item.getDeliveryFee()))).append(freedeliveryThreashold==null?"":(" "+freedeliveryThreashold)).toString()
            );

        }
        holder.minimumOrderView.setVisibility(View.VISIBLE);
        // The divider's visibility follows the order count, so it shows only when the sale count
        // below is shown.
        holder.minimumOrderViewDivider.setVisibility(item.getOrderCount()>0?View.VISIBLE:View.GONE);
        // A null minimum-order string clears the text, so a recycled row does not keep the
        // previous value.
        if(item.getMinOrderStr() != null)
            holder.minimumOrderView.setText(item.getMinOrderStr());
        else
            holder.minimumOrderView.setText("");
		holder.stars.setRating(item.getTotalStar());

        // Shown only for a logged-in user and a favorite restaurant; INVISIBLE rather than GONE
        // keeps the sticker's space.
        holder.favoriteSticker.setVisibility(CommonUtil.haveLogined()&&item.isFavorite()?View.VISIBLE:View.INVISIBLE);

		if (item.getOrderCount()>0) {
            holder.saleCountTxt.setVisibility(View.VISIBLE);
			holder.saleCountTxt.setText(mContext.getString(R.string.sale_count_order,item.getOrderCount()));
        }else{
            holder.saleCountTxt.setVisibility(View.GONE);
        }
        Basket basket= BasketManager.getInstance().queryCart(item.getId());
        // The cart count shows only when a basket exists for this id and that basket's restaurant
        // id matches the row's id.
        if (basket!=null&&basket.getRestaurant()!=null&&basket.getRestaurant().getId().equals(item.getId())){
            holder.basketContainer.setVisibility(View.VISIBLE);
            holder.basketCountTxt.setText(String.valueOf(basket.getItemQuantity()));
        } else{
            holder.basketContainer.setVisibility(View.GONE);
        }

        // Distances of 1000 or more are shown in kilometres to one decimal: 1234 divided by 100
        // and rounded gives 12, then 12 / 10.0 gives 1.2. Negative distances make the view
        // INVISIBLE, and the rest are shown in metres.
        if (item.getDistance() >= 1000) {
            holder.distance.setText(mContext.getString(R.string.kilometer, (Math.round((item.getDistance() / 100)) / 10.0)));
        } else if (item.getDistance() < 0) {
            holder.distance.setVisibility(View.INVISIBLE);
        } else {
            holder.distance.setText(mContext.getString(R.string.meter, item.getDistance()));
        }
        // The distance view is then set GONE for every row, so the text chosen above is not
        // displayed.
        holder.distance.setVisibility(View.GONE);
		return v;
	}
    public static String getStatusText(Activity act, Restaurant item) {
        // A null activity or restaurant gives null, which both callers treat as no label.
        if (act == null || item == null)
            return null;

        int status = item.getStatus();
        boolean isOpen = item.isOpen();

        String strStatus = null;
        switch (status) {
            case Restaurant.STATUS_CLOSED:
                strStatus = act.getString(R.string.restaurant_closed);
                break;
            case Restaurant.STATUS_HOLIDAY:
                strStatus = act.getString(R.string.restaurant_holiday);
                break;
            case Restaurant.STATUS_BUSY:
                strStatus = act.getString(R.string.restaurant_busy);
                break;
            // An online restaurant gets a label only when it is not open, and that label is the
            // preorder text.
            case Restaurant.STATUS_ONLINE:
                strStatus = isOpen ? null : act.getString(R.string.restaurant_preorder);
                break;
            // Any status code not listed above is labelled as closed.
            default:
                strStatus = act.getString(R.string.restaurant_closed);
                break;
        }
        return strStatus;
    }

	/**
	 * Caches one row's views. The three arrays hold exactly five entries, one per fixed sticker
	 * slot looked up in getView.
	 */
	static class ViewHolder {
		View item_container;
		ImageView imgView;
		TextView imgOverlay;
		TextView titleView;
		TextView minimumOrderView;
		TextView deliveryFeeView;
        TextView deliveryFeeFreeView;
		TextView cuisineView;
        View minimumOrderViewDivider;
        View saleCountDivider;
		TextView saleCountTxt;
		View basketContainer;
		TextView basketCountTxt;
		ImageView favoriteSticker;
		View[] stickers_container=new View[5];
		ImageView[] stickers=new ImageView[5];
		TextView[] stickers_text=new TextView[5];
		Stars stars; 
		TextView distance;
		View splitSticker;
		ViewGroup stickerContainer;
        View whiteShadow;
	}
}
