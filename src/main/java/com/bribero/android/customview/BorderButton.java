/*
 * Custom button made of an inflated layout holding one text view, styled entirely from
 * BorderButton attributes. It swaps its background drawable and text colour by hand as a touch
 * goes down, leaves its bounds and comes up. Use the attribute constructor: it is the only one
 * that inflates the layout, finds the text view and reads the drawables. Giving a disabled
 * background turns on setEnable's drawable switching and also makes the button start disabled.
 */
package com.bribero.android.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.R;
import com.bribero.android.util.CommonUtil;

public class BorderButton extends LinearLayout {
	private int mHeight;

	private boolean canClick = false;
	private int mWidth;
	private TextView mTxt;

	private int mTextColor;
	private int mTextColorPressed;
	private int mBorderNormal;
	private int mBorderPressed;
	private int mBorderDisable;

	public BorderButton(Context context) {
		super(context);
	}

	public BorderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.border_btn, this);
		mTxt = (TextView) findViewById(R.id.txt);

		// attribute indices into R.styleable.BorderButton
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.BorderButton);
		String text = typedArray.getString(R.styleable.BorderButton_text);
		mTextColor = typedArray
				.getColor(R.styleable.BorderButton_textColor, Color.RED);
		// -1 marks the pressed colour as absent, and then the normal colour is used for both
		// states.
		mTextColorPressed = typedArray.getColor(
				R.styleable.BorderButton_textColorPressed, -1);
		if (mTextColorPressed == -1) {
			mTextColorPressed = mTextColor;
		}
		float textSize = typedArray.getDimension(R.styleable.BorderButton_textSize, 16.0F);
		// -1 here means no disabled drawable. Both the check after recycle and setEnable depend on
		// it.
		mBorderDisable = typedArray.getResourceId(R.styleable.BorderButton_borderDisable,
				-1);
		mBorderNormal = typedArray.getResourceId(R.styleable.BorderButton_borderNormal,
				R.drawable.border_btn_normal);
		mBorderPressed = typedArray.getResourceId(
				R.styleable.BorderButton_borderPressed,
				R.drawable.border_btn_pressed);
		// getDimension yields pixels while setTextSize(float) reads its argument as sp, hence the
		// conversion. The 16 default is therefore taken as pixels.
		mTxt.setTextSize(CommonUtil.pxToSp(context, textSize));
		mTxt.setTextColor(mTextColor);
		mTxt.setText(text);
		int left = typedArray.getDimensionPixelSize(R.styleable.BorderButton_paddingLeft, 0);
		int right = typedArray.getDimensionPixelSize(R.styleable.BorderButton_paddingRight, 0);
		int top = typedArray.getDimensionPixelSize(R.styleable.BorderButton_paddingTop, 0);
		int bottom = typedArray.getDimensionPixelSize(
				R.styleable.BorderButton_paddingBottom, 0);
		mTxt.setPadding(left, top, right, bottom);
		setBackgroundResource(mBorderNormal);
		typedArray.recycle();
		if(mBorderDisable != -1)
			setEnable(false);
	}

	public void setEnable(boolean enable){
		super.setEnabled(enable);
		if(mBorderDisable != -1)
			setBackgroundResource(enable ? mBorderNormal : mBorderDisable);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled nothing changes, yet the method still returns true, so touches are
		// swallowed and no click fires.
		if(isEnabled()){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Size is captured at down so that later moves can be tested against the view's own
			// bounds.
			mWidth = getWidth();
			mHeight = getHeight();
			canClick = true;
			setBackgroundResource(mBorderPressed);
			mTxt.setTextColor(mTextColorPressed);
			break;
		case MotionEvent.ACTION_UP:
			mTxt.setTextColor(mTextColor);
			setBackgroundResource(mBorderNormal);
			if (canClick)
				performClick();
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding out cancels the click for the rest of the gesture. Coming back inside does
			// not set canClick again.
			if (event.getX() < 0 || event.getX() > mWidth) {
				canClick = false;
				mTxt.setTextColor(mTextColor);
				setBackgroundResource(mBorderNormal);
			}
			if (event.getY() < 0 || event.getY() > mHeight) {
				canClick = false;
				mTxt.setTextColor(mTextColor);
				setBackgroundResource(mBorderNormal);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			mTxt.setTextColor(mTextColor);
			setBackgroundResource(mBorderNormal);
			break;
		default:
			break;
		}
	}
		// Returning true keeps this view the target of the whole gesture, which the move and up
		// handling rely on.
		return true;
	}
	
	public void setText(String value){
		mTxt.setText(value);
	}
}
