/*
 * Renders one list row per choice in a FlavorData group, showing the trimmed name, the price or a
 * free label, and a selection button. The button's style depends on whether the group is
 * mandatory. The list handed to ArrayAdapter and the list getView indexes both come from the same
 * FlavorData. Selected state is read from FlavorData.isSelected on every bind, so the adapter
 * itself holds no selection state.
 */
package com.bribero.android.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.network.data.RestaurantMenuItemChoiceItem;

import java.math.BigDecimal;

public class RestaurantsMenuFlavorAdapter extends ArrayAdapter<RestaurantMenuItemChoiceItem> {
    private Context mContext;
    private int mLayoutId;
    private FlavorData mFlavor;

    public RestaurantsMenuFlavorAdapter(Context context, int textViewResourceId, FlavorData flavor) {
        // The base adapter's count comes from flavor.getItems(), the same list getView reads by
        // position, so the two must stay in step.
        super(context, textViewResourceId, flavor.getItems());
        mContext = context;
        mLayoutId = textViewResourceId;
        mFlavor = flavor;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled row already carries its ViewHolder in its tag, so view lookups only happen
        // when a new row is inflated.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(mLayoutId, null);
            ViewHolder holder = new ViewHolder();

            holder.container = (RelativeLayout) v.findViewById(R.id.item_container);
            holder.titleView = (TextView) v.findViewById(R.id.item_title);
            holder.moneyView = (TextView) v.findViewById(R.id.item_money);
            holder.chbView = (Button) v.findViewById(R.id.item_chb);
            holder.chbMultiView = (Button) v.findViewById(R.id.item_chb_multi);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        Button mainChb = null;
        // Non-mandatory groups show the multi-select button and hide the other. Mandatory groups
        // do the reverse. Both visibilities are set on every bind because a recycled row may come
        // from either kind.
        if (!mFlavor.isMandatory()) {
            // 多选，使用checkbox交互
            holder.chbView.setVisibility(View.GONE);
            holder.chbMultiView.setVisibility(View.VISIBLE);
            mainChb = holder.chbMultiView;
        } else {
            holder.chbView.setVisibility(View.VISIBLE);
            holder.chbMultiView.setVisibility(View.GONE);
            mainChb = holder.chbView;
        }
        // Tags the container with this row's position, refreshed on every bind since rows are
        // recycled across positions.
        holder.container.setTag(position);

        RestaurantMenuItemChoiceItem item = mFlavor.getItems().get(position);
        holder.titleView.setText(item.getName().trim());
        // Zero or negative prices show the free label. For example, 0.00 compares equal to ZERO
        // and takes this branch, while 1.50 is formatted by formatRMB.
        if (item.getPrice().compareTo(BigDecimal.ZERO) <= 0) {
            holder.moneyView.setText(R.string.menu_flav_free);
        } else {
            holder.moneyView.setText(DHCUtil.formatRMB(mContext, item.getPrice()));
        }
        mainChb.setSelected(mFlavor.isSelected(item.getId()));

        return v;
    }

    static class ViewHolder {
        RelativeLayout container;
        TextView titleView;
        TextView moneyView;
        Button chbView;
        Button chbMultiView;
    }
}
