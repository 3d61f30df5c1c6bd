/*
 * Renders the items of one category, numbers top-category rows, shows the basket quantity, price,
 * logo and sale count, and can click one row automatically. clickHotDish() stores an item, raises
 * a one-shot flag and refreshes the list. The next getView() for a row whose item equals the
 * stored one clears the flag and, after 500 ms, performs that row's menu_item click. The price
 * view's touch listener draws the pressed state and clicks only when the finger is released inside
 * the view.
 */
package com.bribero.android.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.util.CommonUtil;

import java.util.List;

public class RestaurantRecommendedMenuListAdapter extends ArrayAdapter<RestaurantMenuItem> {
	
	private Context mContext;
	private LayoutInflater	mInflater;
	private int resId;

	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	
	public RestaurantRecommendedMenuListAdapter(Context context, int textViewResourceId,
			List<RestaurantMenuItem> objects,String restaurantId) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mInflater =  LayoutInflater.from(context);
		resId = textViewResourceId;
		// Stored in the field declared further down; it picks the basket cart whose quantities are
		// shown.
		this.restaurantId=restaurantId;
	}
	

	/*
	 * 只有在点击热门menu 并且传过来hotdish类型，并且数据存在时
	 * 才用
	 */
	private RestaurantMenuItem mHotDishItem; 
	/**
	 * One-shot flag, set by clickHotDish and cleared by the first getView that matches
	 * mHotDishItem, so redraws do not click again.
	 */
	private boolean mAllowClickHotDish;

    /**
     * 几个地方共用一个adapter， <br/>
     * 几个地方一起点击，应设置allow。
     * 只有第一个点击的进行响应
     * @param item
     */
	void clickHotDish(RestaurantMenuItem item) {
		// A null item is ignored, so the flag and the stored item stay as they were.
		if (item != null) {
			mAllowClickHotDish = true;
			mHotDishItem = item;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Cached child views of a row, stored as the row's tag so a recycled row skips the lookups.
	 */
	public static class ChildViewHolder {
		ImageView menuLogo;
		TextView saleCount;
		TextView item_title2 = null;
		TextView item_title2_description=null;
		View menu_item=null;
		TextView item_money2 = null;
		TextView quantity = null;
		TextView top = null;
	}
	
	String restaurantId;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ChildViewHolder childViewHolder = null;
		RestaurantMenuItem item = getItem(position);
		
		if(convertView == null){	
			childViewHolder = new ChildViewHolder();
			v = mInflater.inflate(resId, null);
			childViewHolder.menuLogo = (ImageView) v.findViewById(R.id.menu_logo);	
			childViewHolder.saleCount = (TextView)v.findViewById(R.id.sale_count);
			childViewHolder.top = (TextView)v.findViewById(R.id.top);
			childViewHolder.item_title2=(TextView)v.findViewById(R.id.item_title2);
			childViewHolder.item_title2_description=(TextView)v.findViewById(R.id.item_title2_description);
			childViewHolder.menu_item=v.findViewById(R.id.menu_item);
			childViewHolder.item_money2=(TextView)v.findViewById(R.id.item_money2);
			childViewHolder.quantity = (TextView)v.findViewById(R.id.quantity);
			
			v.setTag(childViewHolder);	
		}	
		
		childViewHolder=(ChildViewHolder)v.getTag();
		
		if (item.isTopCategory()) {
			// In a top category, positions 0 to 2 get a visible label: position 0 shows "Top1."
			// and the plain name. Later rows hide the label and number the title, so position 3
			// shows "4." followed by the name.
			if(position >= 0 && position <= 2) {
				childViewHolder.top.setVisibility(View.VISIBLE);
				childViewHolder.top.setText("Top" + (position + 1) + ".");
				childViewHolder.item_title2.setText(item.getName());
			}else {
				childViewHolder.top.setVisibility(View.GONE);
				childViewHolder.item_title2.setText((position + 1) + "." + item.getName());
			}
		}else {
			childViewHolder.top.setVisibility(View.GONE);
			childViewHolder.item_title2.setText(item.getName());
		}
		if (item.getOptionSets().size() <= 0) {
			childViewHolder.item_title2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		if(CommonUtil.isNotNull(item.getDescription())) {
			childViewHolder.item_title2_description.setText(item.getDescription());
			childViewHolder.item_title2_description.setVisibility(View.VISIBLE);
		}else {
			childViewHolder.item_title2_description.setVisibility(View.GONE);
		}
		
		Basket basket = BasketManager.getInstance().getCart(restaurantId);
		int qunatity = 0;
		
		// Assumes a cart already exists for restaurantId, because the result is used directly.
		List<BasketItem> list =  basket.getItems();
		for (BasketItem i : list) {
			// Counts a basket entry only when the ids match and both items have the same
			// top-category flag. For example, an item in the basket as top with quantity 2 and as
			// non-top with quantity 1 shows x2 in a top row and x1 in another row.
			if (i.getItem().getId().equals(item.getId()) && !(i.getItem().isTopCategory() ^ item.isTopCategory())) {
				qunatity += i.getQuantity();
				// not considering the option now
			}
		}
		
		
		childViewHolder.quantity.setText(qunatity > 0 ? "x" + qunatity : "");
		childViewHolder.item_money2.setText(CommonUtil.formatMoney(DHCUtil.formatRMB(mContext, item.getPrice()).toString()));
		item.setIsTopCategory(getItem(position).isTopCategory());
		childViewHolder.item_money2.setTag(item);
		childViewHolder.menu_item.setTag(childViewHolder.item_money2);
		// A final copy, so the delayed Runnable can reach this row's views.
		final ChildViewHolder childViewHolder2=childViewHolder;
		
		// 处理来自热门菜单点击，jumpToHotDishMenu
		if (mAllowClickHotDish && mHotDishItem != null && mHotDishItem.equals(getItem(position))) {
			mAllowClickHotDish = false;
			new Handler().postDelayed(new Runnable(){ 
                public void run() { 
                	childViewHolder2.menu_item.performClick();
               } 
       }, 500L); 
			
		}
		
		
		// Consumes every touch on the price view. The pressed style is set on ACTION_DOWN, and on
		// release or cancel the normal style returns, but only an ACTION_UP within 0..width and
		// 0..height calls performClick.
		childViewHolder.item_money2.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							((TextView) v).setTextColor(Color.WHITE);
							((TextView) v).setBackgroundResource(R.drawable.menu_border_pressed);
						break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							((TextView) v).setTextColor(Color.RED); //Red색은 변수로 만들고 getresource().getcolor(R.color.red) 사용하자
							((TextView) v).setBackgroundResource(R.drawable.menu_border_normal);
							
							if( event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()) {
								v.performClick();
							}
						break;
					}
					return true;
				}	
			});
		// The logo is requested again on every bind, including for recycled rows.
		imageDownloader.download(item.getLogoUrl(), childViewHolder.menuLogo);
		
		// A zero or negative order count hides the sale count; a positive one is formatted with
		// R.string.sale_count.
		if (item.getOrderCount() > 0) {
			childViewHolder.saleCount.setVisibility(View.VISIBLE);
			childViewHolder.saleCount.setText(mContext.getString(R.string.sale_count, item.getOrderCount()));
		} else {
			childViewHolder.saleCount.setVisibility(View.GONE);
		}
		return v;
	}
	
}
