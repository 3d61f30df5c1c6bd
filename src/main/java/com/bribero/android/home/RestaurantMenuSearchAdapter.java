/*
 * Renders menu search results, one row per RestaurantMenuItem. Each row shows the name, the
 * description, the price, the quantity already in the basket for restaurantId, and the sale count.
 * No row is enabled, so the only interaction is through the price view's touch listener, which
 * draws the pressed state and turns a release inside the view into performClick(). Tags link each
 * row's menu_item to its price view and the price view to its item, so a click handler can reach
 * the item.
 */
package com.bribero.android.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.basket.Basket;
import com.bribero.android.basket.BasketItem;
import com.bribero.android.basket.BasketManager;
import com.bribero.android.network.data.RestaurantMenuItem;
import com.bribero.android.util.CommonUtil;

import java.util.List;

public class RestaurantMenuSearchAdapter extends ArrayAdapter<RestaurantMenuItem> {
	private Context mContext;
	private int mLayoutId;
	/**
	 * This is the same list given to super; getView reads from it directly by position.
	 */
	private List<RestaurantMenuItem> mResultList;
	String restaurantId;
	
	/**
	 * Caches a row's child views so a recycled row skips findViewById; top is never assigned here.
	 */
	static class ChildViewHolder {
		TextView item_title2 = null;
		TextView item_title2_description=null;
		View menu_item=null;
		TextView item_money2 = null;
		TextView quantity = null;
		TextView top = null;
		TextView saleCount;
	}
	
	static class ViewHolder {		
		LinearLayout searchlist_divider;
		TextView item_title2;
		TextView item_title2_description;
		View menu_item=null;
		TextView item_money2;
	}
	
	public RestaurantMenuSearchAdapter(Context context, int textViewResourceId,
			List<RestaurantMenuItem> objects,String restaurantId) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mLayoutId = textViewResourceId;
		mResultList = objects;
		this.restaurantId=restaurantId;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row reports disabled, so the ListView does not treat rows as clickable or
		// selectable items.
		return false;
	}
		
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		RestaurantMenuItem item = mResultList.get(position);
			
			ChildViewHolder childViewHolder;
			
			// Inflates and caches views only for a new row, while a recycled row v already carries
			// its holder as its tag.
			if (v == null)
			{	
				LayoutInflater inflater = LayoutInflater.from(mContext);
				v = inflater.inflate(mLayoutId, null);	
				childViewHolder = new ChildViewHolder();
				childViewHolder.item_title2=(TextView)v.findViewById(R.id.item_title2);
				childViewHolder.item_title2_description=(TextView)v.findViewById(R.id.item_title2_description);
				childViewHolder.menu_item=v.findViewById(R.id.menu_item);
				childViewHolder.item_money2=(TextView)v.findViewById(R.id.item_money2);
				childViewHolder.quantity = (TextView)v.findViewById(R.id.quantity);
				childViewHolder.saleCount = (TextView)v.findViewById(R.id.sale_count);
				v.setTag(childViewHolder);	
				
			}
			childViewHolder=(ChildViewHolder)v.getTag();
			childViewHolder.item_title2.setText(item.getName());
			
			// A row whose item has no option sets loses the title's compound drawable.
			if (item.getOptionSets().size() <= 0) {
				childViewHolder.item_title2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			if(CommonUtil.isNotNull(item.getDescription())) {
				childViewHolder.item_title2_description.setText(item.getDescription());
				childViewHolder.item_title2_description.setVisibility(View.VISIBLE);
			}else {
				childViewHolder.item_title2_description.setVisibility(View.GONE);
			}
			// Adds up the quantities of every basket entry with the same item id. For example,
			// entries of 2 and 1 show "x3", and a missing cart or a sum of zero shows empty text.
			Basket basket = BasketManager.getInstance().getCart(restaurantId);
			int qunatity = 0;
			if (basket != null) {
				List<BasketItem> list =  basket.getItems();
				for (BasketItem i : list) {
					if (i.getItem().getId().equals(item.getId())) {
						qunatity += i.getQuantity();
						// not considering the option now
					}
				}
			}
			childViewHolder.quantity.setText(qunatity > 0 ? "x" + qunatity : "");
			
			childViewHolder.item_money2.setText(CommonUtil.formatMoney(DHCUtil.formatRMB(mContext, item.getPrice()).toString()));
			// Chain of tags: menu_item → price view → item, so a click on either view can find the
			// item.
			childViewHolder.item_money2.setTag(item);
			childViewHolder.menu_item.setTag(childViewHolder.item_money2);
			// Touch handling: a press shows the pressed style, and a release or cancel restores
			// the normal one. Only an ACTION_UP inside the bounds clicks; for example, with width
			// 120, lifting at x=130 does not click. Returning true consumes every event, so the
			// view's own click handling never runs twice.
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
			
			// The sale count appears only for a positive order count and is formatted through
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
