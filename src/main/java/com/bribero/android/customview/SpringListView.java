/*
 * List view that shifts its content by half the drag when pulled past its first or last item. On
 * release it springs back with an accelerating step, posting itself as the Runnable. A registered
 * listener hears every pull frame, by direction, and hears when the spring-back finishes.
 */
package com.bribero.android.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SpringListView extends ListView implements Runnable {
	private float mLastDownY = 0;
	private int mDistance = 0;
	private int mStep = 10;
	private boolean mPositive = false;
	private SpringListener mListener;

	public SpringListView(Context ctx) {
		super(ctx);
	}

	public SpringListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public SpringListView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bConsumed = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0
					|| getLastVisiblePosition() == (getCount() - 1)) {
				mLastDownY = event.getY();
				// The list still gets the down, so an item shows its press and takes a long press.
				super.onTouchEvent(event);
				bConsumed = true;
			} else {
				mDistance = 0;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moved up and negative when it moved down, relative to the
			// recorded y.
			mDistance = (int) (mLastDownY - event.getY());
			if ((mDistance < 0 && getFirstVisiblePosition() == 0)
					|| (mDistance > 0 && (getLastVisiblePosition() == (getCount() - 1)))) {
				// Halving gives the pull its resistance. An 80 px drag down at the top scrolls to
				// -40, showing the content 40 px lower.
				mDistance = mDistance / 2;
				scrollTo(0, mDistance);
				if (null != mListener) {
					if (mDistance < 0) {
						mListener.onSpringDownPush();
					} else if (mDistance > 0) {
						mListener.onSpringUpPush();
					}
				}
				bConsumed = true;
			} else {
				mDistance = 0;
				// While the list scrolls on its own, a pull that starts later is measured from here.
				mLastDownY = event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:
			if ((mDistance < 0 && getFirstVisiblePosition() == 0)
					|| (mDistance > 0 && (getLastVisiblePosition() == (getCount() - 1)))) {
				// Step restarts at 1 so each release begins slowly, and mPositive records which
				// side the list returns from.
				mStep = 1;
				mPositive = (mDistance >= 0);
				post(this);
				bConsumed = true;
			} else {
				mDistance = 0;
			}
			break;
		}
		if (!bConsumed) {
			bConsumed = super.onTouchEvent(event);
		}
		return bConsumed;
	}

	@Override
	public void run() {
		// Example from -40: steps 1, 6, 11 and 16 take it to -39, -33, -22 and -6. Step 21 then
		// overshoots to 15, which ends the spring and snaps the list to 0.
		mDistance += (mDistance > 0) ? -mStep : mStep;
		scrollTo(0, mDistance);
		if ((mPositive && mDistance <= 0) || (!mPositive && mDistance >= 0)) {
			scrollTo(0, 0);
			mDistance = 0;
			mLastDownY = 0;
			if (null != mListener) {
				mListener.onSpringCompleted();
			}
		} else {
			// Each frame moves 5 px further than the last, with frames 10 ms apart.
			mStep += 5;
			postDelayed(this, 10);
		}
	}

	public void registerSpringListener(SpringListener listener) {
		mListener = listener;
	}

	public interface SpringListener {
		public void onSpringCompleted();

		public void onSpringUpPush();

		public void onSpringDownPush();
	}
}
