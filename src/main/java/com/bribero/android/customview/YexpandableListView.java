/*
 * Expandable list view whose touch dispatch survives any exception thrown while handling a touch.
 */
package com.bribero.android.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class YexpandableListView extends ExpandableListView {
	public YexpandableListView(Context context) {
		super(context);
	}

	public YexpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YexpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			// On an exception the stack trace is printed and false is returned, so the event is
			// reported as not handled.
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return result;
	}
}
