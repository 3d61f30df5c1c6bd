/*
 * ArrayAdapter that inflates a fresh row for each position and binds a BasketItem's name, flavor
 * text, unit price and count, the same binding that BasketActivity.addItem does by hand with this
 * ViewHolder. Typed counts are filtered while typing. They are written to the item only on the
 * keyboard's done action, which then calls the listener set with setOnCountChangedListener. That
 * listener must be set before any done action, because it is called without a null check.
 */
package com.bribero.android.basket;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bribero.android.DHCUtil;
import com.bribero.android.R;
import com.bribero.android.util.CommonUtil;

import java.util.List;

public class BasketAdapter extends ArrayAdapter<BasketItem> {

	private Context mContext;
	private int mLayoutId;
	private List<BasketItem> mItems;
	private OnCountChangedListener mOnCountChangedListener;
	
	/**
	 * Holds one row's views; BasketActivity.addItem fills it too.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView descView;
		TextView priceView;
		EditText countView;
		ImageButton minusView;
		ImageButton plusView;
	}
	
	/**
	 * textViewResourceId is inflated as the whole row layout in getView.
	 */
	public BasketAdapter(Context context, int textViewResourceId,
			List<BasketItem> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mLayoutId = textViewResourceId;
		mItems = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BasketItem item = mItems.get(position);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// convertView is not reused, so each call inflates a new row and attaches new listeners.
		View v = inflater.inflate(mLayoutId, null);
		final ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) v.findViewById(R.id.item_name);
		holder.descView = (TextView) v.findViewById(R.id.item_flavor);
		holder.priceView = (TextView) v.findViewById(R.id.item_price);
		holder.countView = (EditText) v.findViewById(R.id.item_count);
		holder.minusView = (ImageButton) v.findViewById(R.id.item_btn_minus);
		holder.plusView = (ImageButton) v.findViewById(R.id.item_btn_plus);
		holder.minusView.setTag(position);
		holder.plusView.setTag(position);
		holder.nameView.setText(item.getName());
		String flavor = item.getSelectedFlavorString();
		// Flavor text is empty when no choices are selected, and then its view is hidden.
		if (flavor.equals("")) {
			holder.descView.setVisibility(View.GONE);
		} else {
			holder.descView.setVisibility(View.VISIBLE);
			holder.descView.setText(flavor);
		}
		
		holder.priceView.setText(CommonUtil.formatMoney(DHCUtil
				.formatRMB(mContext, item.getItemPrice())
				.toString()) + " x");
		holder.countView.setText(item.getQuantity() + "");
		holder.countView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable edt) {
				String temp = edt.toString();

				// Same filter as the activity's rows: a leading zero is removed and text over
				// three characters is cut. The quantity is not set here.
				if (temp.length() > 0 && temp.charAt(0) == '0') {
					edt.delete(0, 1);
				}else if (temp.length() > 3) {
					edt.delete(3, temp.length());
				}
			}
		});
		holder.countView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the done action saves the count. Returning false lets the framework's
				// default done handling run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String temp = holder.countView.getEditableText().toString();
					if(!temp.equals("")){
						item.setQuantity(Integer.valueOf(temp));
						mOnCountChangedListener.onCountChanged(Integer.valueOf(temp));
					}
				}
				return false;
			}
		});
		
		return v;
	}
	
	public void setOnCountChangedListener (OnCountChangedListener listener) {
		mOnCountChangedListener = listener;
	}
	
	public interface OnCountChangedListener {
		public void onCountChanged (int count);
	}

}
