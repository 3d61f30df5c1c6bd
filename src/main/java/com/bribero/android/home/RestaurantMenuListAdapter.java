/*
 * Shows restaurant menu items in a list, with each row using one of two blocks of the same layout:
 * a text-only block, or an image block whose logo is loaded by the shared downloader. The block is
 * chosen by whether the item has a logo URL. For each row, getView builds the title, appends the
 * unit in grey, and shows the description, price and sales count. It also sums how many of the
 * item are already in this restaurant's basket. The price view is tagged with the item and the
 * block container with the price view, so click handlers can get from the container to the item.
 * clickHotDish marks one item so that, on its next bind, a click on its block is posted once after
 * 500 ms.
 */
package com.bribero.android.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

public class RestaurantMenuListAdapter extends ArrayAdapter<RestaurantMenuItem> {

    /**
     * One downloader for the whole adapter, shared by every row; only the image block uses it.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
    private LayoutInflater mInflater;
    private Context mContext;
    private int resId;

    /**
     * The hot-dish item and its flag work as a one-shot pair: clickHotDish sets both, and getView
     * clears the flag the first time it binds an equal item.
     */
    private RestaurantMenuItem mHotDishItem;
    private boolean mAllowClickHotDish;
    /**
     * Key for BasketManager.getCart, so basket quantities are counted only from this restaurant's
     * cart.
     */
    String restaurantId;

    public RestaurantMenuListAdapter(Context context, int textViewResourceId,
            List<RestaurantMenuItem> objects, String restaurantId) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        resId = textViewResourceId;
        this.restaurantId=restaurantId;
    }

    /**
     * A null dish is ignored and leaves any earlier request pending. The refresh makes the list
     * rebind rows, which is where getView can post the delayed click.
     */
    void clickHotDish(RestaurantMenuItem hotDish){
    	if(hotDish!=null){
    		mAllowClickHotDish = true;
    		mHotDishItem = hotDish;
    		this.notifyDataSetChanged();
    	}
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final RestaurantMenuItem item = getItem(position);
        // Decides which of the two blocks this row shows. Both blocks live in the same inflated
        // layout, so one holder serves either case.
        final boolean haveImage = !TextUtils.isEmpty(item.getLogoUrl());
        // Views are looked up only when a row is first inflated; recycled rows get the holder back
        // from the view's tag.
        if (convertView == null) {
        	ChildViewHolder childViewHolder=new ChildViewHolder();
            v = mInflater.inflate(resId, null);
            childViewHolder.menuLogo=(ImageView) v.findViewById(R.id.menu_logo);
            childViewHolder.top1=(TextView) v.findViewById(R.id.top1);
            childViewHolder.top2=(TextView) v.findViewById(R.id.top2);
            childViewHolder.item_title1=(TextView) v.findViewById(R.id.item_title1);
            childViewHolder.item_title2=(TextView) v.findViewById(R.id.item_title2);
            childViewHolder.item_title1_description=(TextView) v.findViewById(R.id.item_title1_description);
            childViewHolder.item_title2_description =(TextView) v.findViewById(R.id.item_title2_description);
            childViewHolder.menu_item1 =  v.findViewById(R.id.menu_item1);
            childViewHolder.menu_item2 =  v.findViewById(R.id.menu_item2);
            childViewHolder.item_money1 =  (TextView) v.findViewById(R.id.item_money1);
            childViewHolder.item_money2 =  (TextView) v.findViewById(R.id.item_money2);
            childViewHolder.quantity1 =  (TextView) v.findViewById(R.id.quantity1);
            childViewHolder.quantity2 =  (TextView) v.findViewById(R.id.quantity2);
            childViewHolder.saleCount1=(TextView) v.findViewById(R.id.sale_count1);
            childViewHolder.saleCount2=(TextView) v.findViewById(R.id.sale_count2);
        	v.setTag(childViewHolder);
        }
    	final ChildViewHolder childViewHolder=(ChildViewHolder) v.getTag();
        
        // Exactly one block is visible. Both visibilities are set on every bind because a recycled
        // row may last have shown the other block.
        childViewHolder.menu_item1.setVisibility(haveImage?View.GONE:View.VISIBLE);
        childViewHolder.menu_item2.setVisibility(haveImage?View.VISIBLE:View.GONE);
        
        if(!haveImage){
        	if(item.isTopCategory()){
               // The rank comes from the list position, not from the item's place inside its
               // category. For example, a top-category item at position 1 gets a "Top2." label and
               // a plain name, while one at position 5 gets no label and the title "6.Name".
               if(position>=0 && position<=2){
                childViewHolder.top1.setVisibility(View.VISIBLE);
            	childViewHolder.top1.setText("Top"+(position+1)+".");
            	childViewHolder.item_title1.setText(item.getName());
              }else{
                childViewHolder.top1.setVisibility(View.GONE);
                childViewHolder.item_title1.setText((position+1)+"."+item.getName());
              }
            }else{
               childViewHolder.top1.setVisibility(View.GONE);
               childViewHolder.item_title1.setText(item.getName());
        	}
        	if(!TextUtils.isEmpty(item.getUnit())){
        		// The title text set just above is the start of the span, so only the appended
        		// unit part is grey. For example, with the title "Top1.Rice" (9 characters), the
        		// span runs from index 9 to the end.
        		String origin=(String) childViewHolder.item_title1.getText();
        		String unit="\u951b\ufffd"+item.getUnit()+"\u951b\ufffd";
	        	SpannableString msp = new SpannableString(origin+unit);  
	        	msp.setSpan(new ForegroundColorSpan(Color.parseColor("#b2b2b2")),origin.length(), msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	        	childViewHolder.item_title1.setText(msp);  
        	}
        	// Items without option sets have all compound drawables removed from the title; items
        	// with option sets keep whatever drawables the view already has.
        	if (item.getOptionSets().size() <= 0) {
        		childViewHolder.item_title1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        	if(CommonUtil.isNotNull(item.getDescription())){
        		childViewHolder.item_title1_description.setText(item.getDescription());
        		childViewHolder.item_title1_description.setVisibility(View.VISIBLE);
        	}else{
        		childViewHolder.item_title1_description.setVisibility(View.GONE);
        	}
        	// Counts basket lines that have the same id and the same top-category flag, since the
        	// negated XOR is true only when both flags match. For example, non-top lines of
        	// quantity 2 and 1 for this id show "x3", while a top-category line for the same id is
        	// left out of a non-top row.
        	Basket basket = BasketManager.getInstance().getCart(restaurantId);
        	List<BasketItem>  basketItems=basket.getItems();
        	int quantity=0;
        	for(BasketItem i :basketItems){
        		if(i.getItem().getId().equals(item.getId())){
        			if(!(i.getItem().isTopCategory()^item.isTopCategory())){
        			   quantity+=i.getQuantity();
        			}
        		}
        	}
        	// A zero count shows nothing rather than "x0".
        	childViewHolder.quantity1.setText(quantity>0?"x"+quantity:"");
        	childViewHolder.item_money1.setText(CommonUtil.formatMoney(DHCUtil.formatRMB(mContext, item.getPrice()).toString()));
        	item.setIsTopCategory(getItem(position).isTopCategory());
        	// The chain from block container to price view to item is how outside click code finds
        	// the item for this row.
        	childViewHolder.item_money1.setTag(item);
        	childViewHolder.menu_item1.setTag(childViewHolder.item_money1);
        	 
        	 // The flag is cleared before posting, so later rebinds of the same item don't click
        	 // again. The Handler is created on the thread running getView, and the click on the
        	 // block container runs 500 ms later rather than during binding.
        	 if(mAllowClickHotDish && (mHotDishItem != null) && mHotDishItem.equals(getItem(position))){
             	mAllowClickHotDish = false;
             	new Handler().postDelayed(new Runnable() {
         			
         			@Override
         			public void run() {
         				childViewHolder.menu_item1.performClick();
         			}
         		}, 500);
             }
        	// Consumes every touch event, so only this listener drives the pressed look. Down
        	// shows the pressed style and up or cancel restores it. A click fires only on up, when
        	// the last point lies within the view's bounds, edges included.
        	childViewHolder.item_money1.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                      ((TextView)v).setTextColor(Color.WHITE);
	                      ((TextView)v).setBackgroundResource(R.drawable.menu_border_pressed);
	                    break;
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                	((TextView)v).setTextColor(Color.RED);
	                	((TextView)v).setBackgroundResource(R.drawable.menu_border_normal);
	                	if(event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY()>= 0 && event.getY() <= v.getHeight()){
	                		v.performClick();
						  }
	                    break;
					}
					return true;
				}
			});
        	// The sale-count line is hidden when the item has no orders, so a recycled row doesn't
        	// keep an old count.
        	if(item.getOrderCount()>0){
            	childViewHolder.saleCount1.setVisibility(View.VISIBLE);
            	childViewHolder.saleCount1.setText(mContext.getString(R.string.sale_count,item.getOrderCount()));
        	   }else{
           	    childViewHolder.saleCount1.setVisibility(View.GONE);
        	   }
        	// The text-only row ends here. The code below repeats the same steps for the image
        	// block and also loads the logo.
        	return v;
        }
        
        // Same numbering rule as the text block: positions 0 to 2 get a TopN. label, and later
        // top-category positions get a "N." prefix on the title.
        if(item.isTopCategory()){
              if(position>=0 && position<=2){
               childViewHolder.top2.setVisibility(View.VISIBLE);
               childViewHolder.top2.setText("Top"+(position+1)+".");
               childViewHolder.item_title2.setText(item.getName());
              }else{
                childViewHolder.top2.setVisibility(View.GONE);
                childViewHolder.item_title2.setText((position+1)+"."+item.getName());
              }
            }else{
               childViewHolder.top2.setVisibility(View.GONE);
               childViewHolder.item_title2.setText(item.getName());
        }
        // Grey unit suffix for the image block; the span starts at the end of the title set above.
        if(!TextUtils.isEmpty(item.getUnit())){
        	String origin=(String) childViewHolder.item_title2.getText();
        	String unit="\u951b\ufffd"+item.getUnit()+"\u951b\ufffd";
        	SpannableString msp = new SpannableString(origin+unit);  
        	msp.setSpan(new ForegroundColorSpan(Color.parseColor("#b2b2b2")),origin.length(), msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        	childViewHolder.item_title2.setText(msp);  
        }
        if (item.getOptionSets().size() <= 0) {
        	childViewHolder.item_title2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (CommonUtil.isNotNull(item.getDescription())) {
        	childViewHolder.item_title2_description.setText(item.getDescription());
        	childViewHolder.item_title2_description.setVisibility(View.VISIBLE);
        }else{
        	childViewHolder.item_title2_description.setVisibility(View.GONE);
        }
        
        // Same basket count as the text block: matching id and an equal top-category flag.
        Basket basket = BasketManager.getInstance().getCart(restaurantId);
    	List<BasketItem>  basketItems=basket.getItems();
    	int quantity=0;
    	for(BasketItem i :basketItems){
    		if(i.getItem().getId().equals(item.getId())){
    			if(!(i.getItem().isTopCategory()^item.isTopCategory())){
    			   quantity+=i.getQuantity();
    			}
    		}
    	}
    	childViewHolder.quantity2.setText(quantity>0?"x"+quantity:"");
    	childViewHolder.item_money2.setText(CommonUtil.formatMoney(DHCUtil.formatRMB(mContext, item.getPrice()).toString()));
    	item.setIsTopCategory(getItem(position).isTopCategory());
    	childViewHolder.item_money2.setTag(item);
    	childViewHolder.menu_item2.setTag(childViewHolder.item_money2);
    	
    	// Same one-shot delayed click for the hot dish, here on the image block's container.
    	if(mAllowClickHotDish && (mHotDishItem != null) && mHotDishItem.equals(getItem(position))){
        	mAllowClickHotDish = false;
        	new Handler().postDelayed(new Runnable() {
    			
    			@Override
    			public void run() {
    				childViewHolder.menu_item2.performClick();
    			}
    		}, 500);
        }
    	// Gives the image block's price view the same pressed style and click handling as the text
    	// block's price view.
    	childViewHolder.item_money2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                      ((TextView)v).setTextColor(Color.WHITE);
                      ((TextView)v).setBackgroundResource(R.drawable.menu_border_pressed);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	((TextView)v).setTextColor(Color.RED);
                	((TextView)v).setBackgroundResource(R.drawable.menu_border_normal);
                	if(event.getAction() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY()>= 0 && event.getY() <= v.getHeight()){
                		v.performClick();
					  }
                    break;
				}
				return true;
			}
		});
        // The logo is requested on every bind of an image row, so a recycled row's ImageView is
        // pointed at the current item's URL.
        imageDownloader.download(item.getLogoUrl(), childViewHolder.menuLogo);
        if(item.getOrderCount()>0){
        	childViewHolder.saleCount2.setVisibility(View.VISIBLE);
        	childViewHolder.saleCount2.setText(mContext.getString(R.string.sale_count,item.getOrderCount()));
    	   }else{
       	    childViewHolder.saleCount2.setVisibility(View.GONE);
    	   }
        return v;
    }
    /**
     * Fields ending in 1 belong to the text-only block and fields ending in 2 to the image block;
     * menuLogo is used only by the image block.
     */
    static class ChildViewHolder{
		TextView top1,top2;
		ImageView menuLogo;
		TextView item_title1,item_title2;
		TextView item_title1_description,item_title2_description;
		TextView item_money1,item_money2;
		TextView quantity1,quantity2;
		View menu_item1,menu_item2;
		TextView saleCount1,saleCount2;
	}
}
