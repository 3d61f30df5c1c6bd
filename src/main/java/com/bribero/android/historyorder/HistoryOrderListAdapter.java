/*
 * Adapts a list of HistoryOrderInfo to list rows, one per order. getView inflates the row layout
 * only when no recycled view is given, caches its child views in a ViewHolder stored as the row
 * tag, and rebinds every field from the order on each call. Each row shows the restaurant logo and
 * name, the order time, a status message coloured by status code, the item count and the total
 * after the coupon.
 */
package com.bribero.android.historyorder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.customview.BorderButton;
import com.bribero.android.imagedownloader.ImageDownloader;
import com.bribero.android.network.data.CouponInfo;
import com.bribero.android.network.data.Restaurant;
import com.bribero.android.util.Logger;

import java.math.BigDecimal;
import java.util.List;

public class HistoryOrderListAdapter extends ArrayAdapter<HistoryOrderInfo> {

    private Activity mContext;
    private int mLayoutId;
    private List<HistoryOrderInfo> mItems;
    /**
     * One downloader is shared by all rows for loading restaurant logos.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();

    public HistoryOrderListAdapter(Activity context, int textViewResourceId, List<HistoryOrderInfo> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mLayoutId = textViewResourceId;
        mItems = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        HistoryOrderInfo item;
        // An out-of-range position is logged, and the incoming convertView is returned unchanged,
        // which may be null.
        try {
            item = mItems.get(position);
        } catch (Exception e) {
            Logger.e("HistoryOrderListAdapter getView's item is null, position="+position);
            return row;
        }

        // New rows are inflated without a parent and get a fresh ViewHolder; recycled rows reuse
        // the holder from their tag.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(mLayoutId, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.item_container = (LinearLayout) row.findViewById(R.id.item_container1);
            viewHolder.imgView = (ImageView) row.findViewById(R.id.item_thumb);
            viewHolder.titleView = (TextView) row.findViewById(R.id.item_title);
            viewHolder.orderTimeView = (TextView) row.findViewById(R.id.order_time);
            viewHolder.reviewBtn = (TextView) row.findViewById(R.id.review_btn);
            viewHolder.checkReviewBtn = (BorderButton) row.findViewById(R.id.check_review_btn);
            viewHolder.orderStatus = (TextView) row.findViewById(R.id.order_status);
            viewHolder.totalCount = (TextView) row.findViewById(R.id.total_count);
            viewHolder.totalMoney = (TextView) row.findViewById(R.id.total_money);

            row.setTag(viewHolder);
        }
        final ViewHolder holder = (ViewHolder) row.getTag();

        // The logo and name come from the restaurant; an order without one shows neither.
        Restaurant restaurant = item.getRestaurant();
        imageDownloader.download(restaurant == null ? null : restaurant.getLogoUrl(), holder.imgView);

        // Keeps the order on the container view so code holding that view can get back to it.
        holder.item_container.setTag(item);
        holder.titleView.setText(restaurant == null ? "" : restaurant.getName());
        holder.orderTimeView.setText(item.getOrderTime());
        holder.orderStatus.setText(item.getOrderStatusMsg());

        // ORDER_SUCESSED is green and ORDER_FAILED gray; any other status, including 0 from an
        // unset field, is yellow.
        if (item.getOrderStatus() == HistoryOrderInfo.ORDER_SUCESSED) {
            holder.orderStatus.setBackgroundResource(R.drawable.order_status_green);
        } else if (item.getOrderStatus() == HistoryOrderInfo.ORDER_FAILED) {
            holder.orderStatus.setBackgroundResource(R.drawable.order_status_gray);
        } else {
            holder.orderStatus.setBackgroundResource(R.drawable.order_status_yellow);
        }

        // Both review buttons are reset to gone on every bind, so a recycled row never keeps one
        // shown from its previous order.
        holder.checkReviewBtn.setVisibility(View.GONE);
        holder.reviewBtn.setVisibility(View.GONE);

        holder.totalCount.setText(getContext().getResources().getString(R.string.history_order_total_count, item.getBasket().getItemQuantity()));
        
        // Uses the same floor-at-zero total as the detail screen: the total minus the discount, or
        // 0 when the discount is larger. For example, 15 - 20 becomes 0.
        BigDecimal calTotalPrice =  item.getBasket().getTotalPrice();
        CouponInfo couponInfo = item.getCoupon();
        if(null != couponInfo) {
        	calTotalPrice = calTotalPrice.subtract(couponInfo.getDiscount());
        	if(calTotalPrice.signum() == -1) {
        		calTotalPrice = BigDecimal.ZERO;
        	}
        }
        holder.totalMoney.setText(getContext().getResources().getString(R.string.history_order_total_money,DHCUtil.formatRMB(mContext,calTotalPrice)));

        if (item.isFailed()) {
            holder.reviewBtn.setVisibility(View.GONE);
        }
        return row;
    }
    
    /**
     * Cached child views of one row, kept as the row's tag so findViewById is not repeated on
     * every bind.
     */
    static class ViewHolder {
        LinearLayout item_container;
        ImageView imgView;
        TextView titleView;
        TextView orderTimeView;
        TextView reviewBtn;
        BorderButton checkReviewBtn;
        TextView orderStatus;
        TextView totalCount;
        TextView totalMoney;
    }
    
}
