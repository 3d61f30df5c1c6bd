/*
 * Turns sideways drags on list rows into dismissals, one gesture at a time, kept in the mDown*
 * fields. ACTION_DOWN picks the row under the finger, ACTION_MOVE decides whether the gesture is a
 * swipe and drags the row, and ACTION_UP either slides the row out or snaps it back. A row that
 * slides out goes to performDismiss, which collapses its height. mDismissAnimationRefCount and
 * mPendingDismisses are shared by overlapping collapses, so the callback runs once, after the last
 * collapse ends. mPaused is set by the scroll listener and blocks new swipes while the list is
 * being scrolled.
 */
package com.bribero.android.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe a ListView row sideways to remove it. A swipe past half the row's width
 * (or a fast fling) slides the row out, collapses its height, and then reports the position to
 * {@link DismissCallbacks#onDismiss}. Rows swiped out together are reported in one call, highest
 * position first, so the caller can remove them by index. Set it with setOnTouchListener, and set
 * {@link #makeScrollListener()} as the list's scroll listener so that swiping pauses while the
 * list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	/**
	 * canDismiss is asked on every ACTION_DOWN; false leaves the touch to the list's normal
	 * handling. onDismiss must remove the rows from the adapter itself, because their views are
	 * reset to full size and opacity right after it returns.
	 */
	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private ListView mListView;
	private DismissCallbacks mCallbacks;
	/**
	 * Starts at 1 so the first onTouch reads the list's real width. Any value below 2 is read
	 * again on the next event, in case the list was not laid out yet.
	 */
	private int mViewWidth = 1;

	/**
	 * Rows whose collapse has started but whose positions have not been reported yet.
	 */
	private List<PendingDismiss> mPendingDismisses = new ArrayList<PendingDismiss>();
	/**
	 * Counts slide-outs whose collapse has not ended. It goes up at ACTION_UP and down at each
	 * collapse end, and the report waits for zero.
	 */
	private int mDismissAnimationRefCount = 0;

	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	/**
	 * Holds +mSlop or -mSlop in the drag direction. It is taken off the translation so the row
	 * does not jump when the swipe starts: with a slop of 16 and the finger at +20, the row moves
	 * by 4.
	 */
	private int mSwipingSlop;
	private VelocityTracker mVelocityTracker;
	private int mDownPosition;
	private View mDownView;
	private boolean mPaused;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the platform minimum, so only a clearly fast flick counts as a fling
		// dismiss.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mCallbacks = callbacks;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				mPaused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Width is read lazily because the list may not have been laid out when the constructor
		// ran.
		if (mViewWidth < 2) {
			mViewWidth = mListView.getWidth();
		}

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (mPaused) {
				return false;
			}
			// find the row under the finger
			Rect rect = new Rect();
			int[] listViewCoords = new int[2];
			mListView.getLocationOnScreen(listViewCoords);
			// Raw screen coordinates are turned into list-relative ones, because getHitRect gives
			// each child's bounds in the list's coordinates.
			int x = (int) event.getRawX() - listViewCoords[0];
			int y = (int) event.getRawY() - listViewCoords[1];
			mDownView = null;
			for (int i = 0; i < mListView.getChildCount(); i++) {
				View child = mListView.getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains(x, y)) {
					mDownView = child;
					break;
				}
			}
			if (mDownView != null) {
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mDownPosition = mListView.getPositionForView(mDownView);
				// Without a valid position, or when the callback refuses the row, no tracker is
				// created, so the later MOVE, UP and CANCEL events ignore the gesture.
				if (mDownPosition != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(event);
				} else {
					mDownView = null;
				}
			}
			// let the list handle the touch as well (pressed state, clicks)
			return false;
		}

		case MotionEvent.ACTION_CANCEL: {
			// No tracker means this gesture did not start on a row that can be dismissed.
			if (mVelocityTracker == null) {
				break;
			}
			if (mDownView != null && mSwiping) {
				mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			}
			resetTouch();
			break;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null) {
				break;
			}
			float deltaX = event.getRawX() - mDownX;
			mVelocityTracker.addMovement(event);
			// Velocity is measured in pixels per second.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
			boolean dismiss = false;
			boolean dismissRight = false;
			// The distance rule uses integer half-width: a 1080-pixel list needs |deltaX| above
			// 540. It only counts once the move has turned into a swipe.
			if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
					&& absVelocityY < absVelocityX && mSwiping) {
				// a fling only counts in the direction the row was dragged
				dismiss = (velocityX < 0) == (deltaX < 0);
				// Example: the row is dragged right (deltaX 100) and then flung left (velocityX
				// -3000); dismiss stays false and the row snaps back.
				dismissRight = velocityX > 0;
			}
			if (dismiss && mDownPosition != AbsListView.INVALID_POSITION) {
				// Copied into finals because resetTouch below clears the fields long before the
				// slide-out animation ends.
				final View downView = mDownView;
				final int downPosition = mDownPosition;
				// Counted before the animation starts, so a collapse that ends in the meantime
				// does not report early.
				++mDismissAnimationRefCount;
				mDownView.animate().translationX(dismissRight ? mViewWidth : -mViewWidth).alpha(0)
						.setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								performDismiss(downView, downPosition);
							}
						});
			} else if (mDownView != null) {
				mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			}
			resetTouch();
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null || mPaused) {
				break;
			}
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			float deltaY = event.getRawY() - mDownY;
			// The swipe starts once the horizontal move passes the slop and the vertical move is
			// under half of it. With a slop of 16, dx 30 and dy 10 start a swipe; dx 30 and dy 20
			// do not.
			if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
				mSwiping = true;
				mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
				// Stops the list from taking the gesture over as a vertical scroll.
				mListView.requestDisallowInterceptTouchEvent(true);

				// the list must stop treating this touch as a press or a click
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL
						| (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				mListView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX - mSwipingSlop);
				// Alpha falls linearly and reaches 0 at half the width; a quarter-width drag gives
				// 0.5.
				mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
				// Consuming the move keeps the list from scrolling while the row is dragged.
				return true;
			}
			break;
		}
		}
		return false;
	}

	/**
	 * Clears only the per-gesture state. Pending dismisses and the animation count belong to
	 * collapses still running and are left alone.
	 */
	private void resetTouch() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
		}
		mVelocityTracker = null;
		mDownX = 0;
		mDownY = 0;
		mDownView = null;
		mDownPosition = AbsListView.INVALID_POSITION;
		mSwiping = false;
	}

	private class PendingDismiss implements Comparable<PendingDismiss> {
		int position;
		View view;
		/**
		 * This is the LayoutParams height, which can be a constant such as WRAP_CONTENT, not the
		 * measured height, so the row's original layout can be put back exactly.
		 */
		int layoutHeight;

		PendingDismiss(int position, View view, int layoutHeight) {
			this.position = position;
			this.view = view;
			this.layoutHeight = layoutHeight;
		}

		@Override
		public int compareTo(PendingDismiss other) {
			// highest position first
			return other.position - position;
		}
	}

	/**
	 * Collapses the swiped-out row; once every running collapse has ended, reports all their
	 * positions at once and restores the rows' views for reuse.
	 */
	private void performDismiss(final View dismissView, final int dismissPosition) {
		final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
		final int originalHeight = dismissView.getHeight();
		final int originalLayoutHeight = lp.height;

		// Collapses the row from its measured height down to 1 pixel.
		ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				--mDismissAnimationRefCount;
				// Another collapse is still running; the last one to end reports every pending
				// row.
				if (mDismissAnimationRefCount > 0) {
					return;
				}
				Collections.sort(mPendingDismisses);
				int[] dismissPositions = new int[mPendingDismisses.size()];
				for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
					dismissPositions[i] = mPendingDismisses.get(i).position;
				}
				// After the sort, pending positions 3, 7 and 5 arrive as [7, 5, 3], so removing
				// them in array order never shifts a later index.
				mCallbacks.onDismiss(mListView, dismissPositions);

				// the list reuses these views for other rows
				for (PendingDismiss pending : mPendingDismisses) {
					pending.view.setAlpha(1f);
					pending.view.setTranslationX(0);
					ViewGroup.LayoutParams params = pending.view.getLayoutParams();
					params.height = pending.layoutHeight;
					pending.view.setLayoutParams(params);
				}
				mPendingDismisses.clear();
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Each frame writes the height into the row's own LayoutParams object and sets it
				// again, which triggers a new layout pass.
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				dismissView.setLayoutParams(lp);
			}
		});

		// Added before start, so the entry is already in the list when any end callback runs.
		mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, originalLayoutHeight));
		animator.start();
	}
}
