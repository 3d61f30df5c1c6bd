/*
 * Binds a list of menu items to rows of one fixed layout, grouped into sections by each item's
 * integer section value. The first row of each section shows that section's tag as a header. Each
 * row shows a text block or an image block, depending on whether the item has a logo URL, together
 * with price, unit, description, sales count and the quantity already in this restaurant's basket.
 * The increase and reduce buttons and the block container all share the click listener passed in,
 * and each of them is tagged with the price view, whose tag is the item. updateListView swaps in a
 * new list and redraws.
 */
package com.bribero.android.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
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

public class RestaurantMenuListAdapterNew extends BaseAdapter implements SectionIndexer {

	/**
	 * The list is held by reference, not copied, and getCount, getItem and the section lookups all
	 * read it directly, so it must not be null.
	 */
	private List<RestaurantMenuItem> list = null;
	private Context mContext;
    String restaurantId;
    /**
     * One listener for every increase button, reduce button and block container; it tells them
     * apart by the view it receives.
     */
    View.OnClickListener clickListener;

	private final ImageDownloader imageDownloader = new ImageDownloader();

	public RestaurantMenuListAdapterNew(Context mContext,List<RestaurantMenuItem> list,String restaurantId,View.OnClickListener clicker) {
		this.mContext = mContext;
		this.list = list;
		this.restaurantId = restaurantId;
		this.clickListener = clicker;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * @param list
	 */
	public void updateListView(List<RestaurantMenuItem> list){
		// The new list replaces the old reference as is; changes made to it later by the caller
		// show up at the next redraw.
		this.list = list;
		notifyDataSetChanged();
	}


	public int getCount() {
		return this.list.size();
	}


	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change when items are inserted or removed.
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		final RestaurantMenuItem mContent = list.get(position);
		final boolean haveImage = !TextUtils.isEmpty(mContent.getLogoUrl());

		if (view == null) {
			viewHolder = new ViewHolder();
			// Inflated with a null parent, so the layout uses no parent layout parameters.
			view = LayoutInflater.from(mContext).inflate(R.layout.activity_menu_item, null);
			viewHolder.tvTag = (TextView) view.findViewById(R.id.catalog);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.item_unit_1=(TextView) view.findViewById(R.id.item_unit_1);
			viewHolder.item_unit_2=(TextView) view.findViewById(R.id.item_unit_2);
			viewHolder.image_view_reduce1=(ImageView) view.findViewById(R.id.image_view_reduce1);
			viewHolder.image_view_reduce2=(ImageView) view.findViewById(R.id.image_view_reduce2);
			viewHolder.image_view_increase1=(ImageView) view.findViewById(R.id.image_view_increase1);
			viewHolder.image_view_increase2=(ImageView) view.findViewById(R.id.image_view_increase2);
			viewHolder.menuLogo = (ImageView) view.findViewById(R.id.menu_logo_new);
			viewHolder.item_title1=(TextView) view.findViewById(R.id.title1);
			viewHolder.item_title2=(TextView) view.findViewById(R.id.title2);
			viewHolder.item_title1_description=(TextView) view.findViewById(R.id.title1_desc);
			viewHolder.item_title2_description =(TextView) view.findViewById(R.id.title2_desc);
			viewHolder.menu_item1 =  view.findViewById(R.id.menu_item1_new);
			viewHolder.menu_item2 =  view.findViewById(R.id.menu_item2_new);
			viewHolder.item_money1 =  (TextView) view.findViewById(R.id.item_money_1);
			viewHolder.item_money2 =  (TextView) view.findViewById(R.id.item_money_2);
			viewHolder.quantity1 =  (TextView) view.findViewById(R.id.quantity_1);
			viewHolder.quantity2 =  (TextView) view.findViewById(R.id.quantity_2);
			viewHolder.saleCount1=(TextView) view.findViewById(R.id.menu_sale_count1);
			viewHolder.saleCount2=(TextView) view.findViewById(R.id.menu_sale_count2);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}

		// 根据position获取分类值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分类第一次出现的位置，则显示分类标签
		if(position == getPositionForSection(section)){
			viewHolder.tvTag.setVisibility(View.VISIBLE);
			viewHolder.tvTag.setText(mContent.getMenuTag());
		}else{
			viewHolder.tvTag.setVisibility(View.GONE);
		}

		// Both visibilities are set on every bind because a recycled row may last have shown the
		// other block.
		viewHolder.menu_item1.setVisibility(haveImage?View.GONE:View.VISIBLE);
		viewHolder.menu_item2.setVisibility(haveImage?View.VISIBLE:View.GONE);

		if(!haveImage){
        	viewHolder.item_title1.setText(mContent.getName());
        	if (mContent.getOptionSets().size() <= 0) {
        		viewHolder.item_title1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        	if(CommonUtil.isNotNull(mContent.getDescription())){
        		viewHolder.item_title1_description.setText(mContent.getDescription());
        		viewHolder.item_title1_description.setVisibility(View.VISIBLE);
        	}else{
        		viewHolder.item_title1_description.setVisibility(View.GONE);
        	}
        	// Sums basket quantities of every line with the same id, whatever its top-category
        	// flag.
        	Basket basket = BasketManager.getInstance().getCart(restaurantId);
        	List<BasketItem>  basketItems=basket.getItems();
        	int quantity=0;
        	for(BasketItem i :basketItems){
        		if(i.getItem().getId().equals(mContent.getId())){
        			quantity+=i.getQuantity();
        		}
        	}
        	// A zero count leaves the quantity empty.
        	viewHolder.quantity1.setText(quantity>0?""+quantity:"");
        	// With items in the basket, the increase button switches to its focused image and the
        	// reduce button appears; at zero the reduce button is hidden.
        	if(quantity>0){
        		viewHolder.image_view_increase1.setImageResource(R.drawable.btn_increase_focus);
        		viewHolder.image_view_reduce1.setVisibility(View.VISIBLE);
        	}else{
        		viewHolder.image_view_increase1.setImageResource(R.drawable.btn_increase);
        		viewHolder.image_view_reduce1.setVisibility(View.GONE);
        	}
        	viewHolder.item_money1.setText(CommonUtil.formatMoney(DHCUtil.formatRMB(mContext, mContent.getPrice()).toString()));
        	viewHolder.item_unit_1.setText("/"+mContent.getUnit());
        	// The increase button, the reduce button and the container all point to the price
        	// view, and the price view points to the item, so the shared listener reaches the item
        	// from any of them.
        	viewHolder.item_money1.setTag(mContent);
        	viewHolder.menu_item1.setTag(viewHolder.item_money1);
        	viewHolder.image_view_increase1.setTag(viewHolder.item_money1);
        	viewHolder.image_view_reduce1.setTag(viewHolder.item_money1);
        	viewHolder.image_view_increase1.setOnClickListener(clickListener);
        	viewHolder.image_view_reduce1.setOnClickListener(clickListener);
        	viewHolder.menu_item1.setOnClickListener(clickListener);

        	if(mContent.getOrderCount()>0){
            	viewHolder.saleCount1.setVisibility(View.VISIBLE);
            	viewHolder.saleCount1.setText(mContext.getString(R.string.sale_count,mContent.getOrderCount()));
        	   }else{
           	    viewHolder.saleCount1.setVisibility(View.GONE);
        	   }
        	// The text-only row ends here; the image block below repeats these steps and also
        	// loads the logo.
        	return view;
        }

       viewHolder.item_title2.setText(mContent.getName());
       // Items without option sets have all compound drawables removed from the title; items with
       // option sets keep whatever drawables the view already has.
       if (mContent.getOptionSets().size() <= 0) {
    	   viewHolder.item_title2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
       }

       if (CommonUtil.isNotNull(mContent.getDescription())) {
    	   viewHolder.item_title2_description.setText(mContent.getDescription());
    	   viewHolder.item_title2_description.setVisibility(View.VISIBLE);
       }else{
    	   viewHolder.item_title2_description.setVisibility(View.GONE);
       }

       // Same basket count as the text block, matched by id only.
       Basket basket = BasketManager.getInstance().getCart(restaurantId);
   	   List<BasketItem>  basketItems=basket.getItems();
   	   int quantity=0;
   	   for(BasketItem i :basketItems){
   		    if(i.getItem().getId().equals(mContent.getId())){
   			 quantity+=i.getQuantity();
   		}
   	   }
   	   viewHolder.quantity2.setText(quantity>0?""+quantity:"");

   	   if(quantity>0){
       		viewHolder.image_view_increase2.setImageResource(R.drawable.btn_increase_focus);
       		viewHolder.image_view_reduce2.setVisibility(View.VISIBLE);
       	}else{
       		viewHolder.image_view_increase2.setImageResource(R.drawable.btn_increase);
       		viewHolder.image_view_reduce2.setVisibility(View.GONE);
       	}

   	   // Price and unit for the image block; the unit is shown after a slash, for example "/bowl".
   	   viewHolder.item_money2.setText(CommonUtil.formatMoney(DHCUtil.formatRMB(mContext, mContent.getPrice()).toString()));
   	   viewHolder.item_unit_2.setText("/"+mContent.getUnit());
   	   // Same tag chain as the text block, so the shared listener works the same way for both
   	   // blocks.
   	   viewHolder.item_money2.setTag(mContent);
   	   viewHolder.menu_item2.setTag(viewHolder.item_money2);
   	   viewHolder.image_view_increase2.setTag(viewHolder.item_money2);
   	   viewHolder.image_view_reduce2.setTag(viewHolder.item_money2);
   	   viewHolder.image_view_increase2.setOnClickListener(clickListener);
   	   viewHolder.image_view_reduce2.setOnClickListener(clickListener);
   	   viewHolder.menu_item2.setOnClickListener(clickListener);

       if(mContent.getOrderCount()>0){
       	viewHolder.saleCount2.setVisibility(View.VISIBLE);
       	viewHolder.saleCount2.setText(mContext.getString(R.string.sale_count,mContent.getOrderCount()));
       }else{
    	   viewHolder.saleCount2.setVisibility(View.GONE);
       }
       // The logo is requested on every bind, pointing a recycled ImageView at the current item's
       // URL.
       imageDownloader.download(mContent.getLogoUrl(), viewHolder.menuLogo);

		return view;

	}

	/**
	 * Fields ending in 1 belong to the text-only block and fields ending in 2 to the image block.
	 */
	final static class ViewHolder {
		TextView top1,top2;
		TextView tvTag;
		TextView tvTitle;
		TextView item_unit_1,item_unit_2;
		ImageView image_view_increase1, image_view_reduce1, image_view_increase2, image_view_reduce2;
		ImageView menuLogo;
		TextView item_title1,item_title2;
		TextView item_title1_description,item_title2_description;
		TextView item_money1,item_money2;
		TextView quantity1,quantity2;
		View menu_item1,menu_item2;
		TextView saleCount1,saleCount2;
	}

	@Override
	public Object[] getSections() {
		// No section objects are given; only the position-to-section mapping below is supplied.
		return null;
	}

	/**
	 * 根据ListView的当前位置获取分类值
	 */
	public int getSectionForPosition(int position) {
		// The section is the item's own integer value, not a count of sections.
		return list.get(position).getMenuSection();
	}

	/**
	 * 根据分类值获取其第一次出现的位置
	 */
	public int getPositionForSection(int section) {
		// Returns the lowest index whose item has this section, because the scan stops at the
		// first match, and returns -1 when no item has it. Since getView always passes a section
		// taken from a real position, the result there is never -1.
		for (int i = 0; i < getCount(); i++) {
			int itemSection = list.get(i).getMenuSection();
			if (itemSection == section) {
				return i;
			}
		}

		return -1;
	}
}
