/*
 * Bottom bar of three radio buttons, one of them shown as selected. The selected button gets the
 * highlight colour and clicked icon and is disabled; the other two get the grey colour and plain
 * icon and stay enabled. init selects the first button at construction, and setIndicator moves the
 * selection. onClick reports a tap to the registered listener and then moves the selection. Every
 * state method loads its icon, scales it and places it above the button text.
 */
package com.bribero.android.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.bribero.android.R;

public class FootBar extends LinearLayout implements View.OnClickListener {

	private RadioButton radioWaiMai;
	private RadioButton radioMyOrder;
	private RadioButton radioMe;
	private View foot;
	private OnIndicateListener mOnIndicateListener;

	private FootBar(Context context) {
		super(context);
	}

	public FootBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With a null parent the attach flag has no effect, so the inflated bar is added to this
		// layout explicitly at index 0.
		foot = LayoutInflater.from(context).inflate(
				R.layout.customview_footbar, null, true);
		setOrientation(VERTICAL);
		addView(foot, 0);
		radioWaiMai = (RadioButton) findViewById(R.id.footbar_waimai);
		radioMyOrder = (RadioButton) findViewById(R.id.footbar_dingdan);
		radioMe = (RadioButton) findViewById(R.id.footbar_wode);
		radioWaiMai.setOnClickListener(this);
		radioMyOrder.setOnClickListener(this);
		radioMe.setOnClickListener(this);
		// The radio fields must be looked up before init, since init styles them.
		init();
	}

	protected void init() {
		setWaiMaiChecked();
		setMyOrderUnChecked();
		setMeUnChecked();
	}

	public void setOnIndicateListener(OnIndicateListener onIndicateListener) {
		mOnIndicateListener = onIndicateListener;
	}

	/**
	 * Indices 0, 1 and 2 select the three buttons in order. Any other value leaves the bar
	 * unchanged.
	 */
	public void setIndicator(int index) {
		switch (index) {
		case 0:
			setWaiMaiChecked();
			setMyOrderUnChecked();
			setMeUnChecked();
			break;
		case 1:
			setMyOrderChecked();
			setWaiMaiUnChecked();
			setMeUnChecked();
			break;
		case 2:
			setMeChecked();
			setMyOrderUnChecked();
			setWaiMaiUnChecked();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener registered, taps change nothing, not even which button is highlighted.
		if (mOnIndicateListener != null) {
			int id = v.getId();
			switch (id) {
			case R.id.footbar_waimai:
				// The listener hears of the tap before the bar redraws its selection.
				mOnIndicateListener.onIndicate(v, 0);
				setIndicator(0);
				break;
			case R.id.footbar_dingdan:
				mOnIndicateListener.onIndicate(v, 1);
				setIndicator(1);
				break;
			case R.id.footbar_wode:
				mOnIndicateListener.onIndicate(v, 2);
				setIndicator(2);
				break;
			}
		}
	}

	public interface OnIndicateListener {
		public void onIndicate(View v, int which);
	}

	protected void setWaiMaiChecked() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.foot_ordering_clicked);
		// setCompoundDrawables draws with these bounds, so the icon shows at 80 percent of its
		// minimum size; for example, 60 by 60 becomes 48 by 48. The int cast truncates any
		// fraction.
		drawable.setBounds(0, 0,
				(int) (drawable.getMinimumWidth()*0.8),
				(int) (drawable.getMinimumHeight()*0.8));
		radioWaiMai.setCompoundDrawables(null, drawable, null, null);
		radioWaiMai.setTextColor(getResources()
				.getColor(R.color.action_bar_bg));
		// Disabling the selected button keeps a second tap on it from reaching onClick.
		radioWaiMai.setEnabled(false);
	}

	protected void setWaiMaiUnChecked() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.foot_ordering_unclicked);
		drawable.setBounds(0, 0,
				(int) (drawable.getMinimumWidth()*0.8),
				(int) (drawable.getMinimumHeight()*0.8));
		radioWaiMai.setCompoundDrawables(null, drawable, null, null);
		radioWaiMai.setTextColor(getResources().getColor(R.color.foot_gary));
		// Re-enabled so that a tap can select it again.
		radioWaiMai.setEnabled(true);
	}

	protected void setMyOrderChecked() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.foot_order_clicked);
		drawable.setBounds(0, 0,
				(int) (drawable.getMinimumWidth()*0.8),
				(int) (drawable.getMinimumHeight()*0.8));
		radioMyOrder.setCompoundDrawables(null, drawable, null, null);
		radioMyOrder.setTextColor(getResources()
				.getColor(R.color.action_bar_bg));
		radioMyOrder.setEnabled(false);
	}

	protected void setMyOrderUnChecked() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.foot_order_unclicked);

		drawable.setBounds(0, 0,
				(int) (drawable.getMinimumWidth()*0.8),
				(int) (drawable.getMinimumHeight()*0.8));
		radioMyOrder.setCompoundDrawables(null, drawable, null, null);
		radioMyOrder.setTextColor(getResources().getColor(R.color.foot_gary));
		radioMyOrder.setEnabled(true);
	}

	protected void setMeChecked() {
		Drawable drawable = getResources()
				.getDrawable(R.drawable.foot_me_clicked);
		drawable.setBounds(0, 0,
				(int) (drawable.getMinimumWidth()*0.8),
				(int) (drawable.getMinimumHeight()*0.8));
		radioMe.setCompoundDrawables(null, drawable, null, null);
		radioMe.setTextColor(getResources().getColor(R.color.action_bar_bg));
		radioMe.setEnabled(false);
	}

	protected void setMeUnChecked() {
		Drawable drawable = getResources().getDrawable(
				R.drawable.foot_me_unclicked);
		drawable.setBounds(0, 0,
				(int) (drawable.getMinimumWidth()*0.8),
				(int) (drawable.getMinimumHeight()*0.8));
		radioMe.setCompoundDrawables(null, drawable, null, null);
		radioMe.setTextColor(getResources().getColor(R.color.foot_gary));
		radioMe.setEnabled(true);
	}
}
