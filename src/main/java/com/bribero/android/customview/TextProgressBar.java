/*
 * Draws a progress spinner with a one-line caption beneath it. The constructor adds the caption's
 * height plus a gap to the bottom padding. onMeasure widens the view to fit the caption,
 * onSizeChanged fits the indeterminate drawable into the padded area, and onDraw paints the
 * caption along the bottom edge. setText asks for a new layout because the width depends on the
 * text.
 */
package com.bribero.android.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Spinner with a caption drawn centred below it (the progress dialog's content view).
 */
public class TextProgressBar extends ProgressBar {

	private String mText = "";
	private Paint mTextPaint;
	/**
	 * An 8dp gap, used once above the caption and once on each side when measuring the caption's
	 * width.
	 */
	private int mTextGap;

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
		mTextGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());
		// The caption lives in the bottom padding, so the spinner keeps the area above it.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + textBlockHeight());
	}

	public synchronized void setText(String text) {
		mText = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	private int textBlockHeight() {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Example: ascent -11 and descent 3 give a 14-pixel line, plus the gap of 8, for 22 extra
		// pixels of bottom padding.
		return (int) Math.ceil(fm.descent - fm.ascent) + mTextGap;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A caption 100 pixels wide needs 116 pixels with the gap on both sides.
		int textWidth = (int) Math.ceil(mTextPaint.measureText(mText)) + 2 * mTextGap;
		// resolveSize keeps the wider of spinner and caption within the parent's exact or at-most
		// limit.
		int width = resolveSize(Math.max(getMeasuredWidth(), textWidth), widthMeasureSpec);
		// The height is left alone because the bottom padding already holds the caption.
		setMeasuredDimension(width, getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The view may be wider than the spinner (long caption): keep the spinner square and
		// centred instead of stretched.
		Drawable d = getIndeterminateDrawable();
		if (d != null) {
			int availW = w - getPaddingLeft() - getPaddingRight();
			int availH = h - getPaddingTop() - getPaddingBottom();
			int side = Math.min(availW, availH);
			// Example: a 200 by 80 area gives an 80-pixel square with left 60 and top 0.
			int left = (availW - side) / 2;
			int top = (availH - side) / 2;
			d.setBounds(left, top, left + side, top + side);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mText.length() == 0) {
			return;
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// The baseline sits at the height minus the descent, so the descenders just reach the
		// bottom edge, inside the padding.
		float y = getHeight() - fm.descent;
		canvas.drawText(mText, getWidth() / 2f, y, mTextPaint);
	}
}
