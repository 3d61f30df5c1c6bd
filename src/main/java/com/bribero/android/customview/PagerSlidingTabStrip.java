/*
 * A horizontally scrolling row of tabs tied to a ViewPager. setViewPager installs an inner
 * PageListener on the pager and builds one TextView per page from its adapter. PageListener
 * records the current position and scroll fraction, scrolls the row to keep the current tab in
 * view and asks for a redraw; dispatchDraw then paints the underline, the sliding indicator and
 * the dividers over the tabs. Style values come from XML attributes at construction and from the
 * setters, which restyle the existing tabs. Because the strip takes the pager's single listener
 * slot, any other listener must go through setOnPageChangeListener.
 */
package com.bribero.android.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribero.android.R;

/**
 * Row of text tabs above a ViewPager, one per page (titles from the adapter's getPageTitle). The
 * strip listens to the pager itself and passes every event on to the listener set with
 * setOnPageChangeListener. An indicator is drawn under the current tab and follows the scroll.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout mTabsContainer;
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegatePageListener;

	/**
	 * The page count at the last buildTabs. Drawing and scrolling check it, so nothing is drawn
	 * before setViewPager.
	 */
	private int mTabCount;
	/**
	 * The position and fraction (0 to 1) last reported by the pager; the indicator is drawn from
	 * these.
	 */
	private int mCurrentPosition = 0;
	private float mCurrentPositionOffset = 0f;
	/**
	 * The last scroll target, so repeated events with the same target do not call scrollTo again.
	 */
	private int mLastScrollX = 0;

	private Paint mRectPaint;
	private Paint mDividerPaint;

	private int mIndicatorColor = 0xFF666666;
	private int mUnderlineColor = 0x1A000000;
	private int mDividerColor = 0x1A000000;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private int mTabPadding;
	/**
	 * Pixels kept to the left of the current tab when scrolling, so the previous tab stays partly
	 * in view.
	 */
	private int mScrollOffset;
	private int mDividerWidth;
	/**
	 * 0 means no background resource is applied to the tabs.
	 */
	private int mTabBackgroundResId = 0;
	/**
	 * True gives every tab an equal share of the strip's width; false sizes each tab to its text.
	 */
	private boolean mShouldExpand = false;
	private boolean mTextAllCaps = false;

	private int mTabTextSize;
	private int mTabTextColor = 0xFF666666;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Filling the viewport lets expanded tabs stretch to the strip's width when they fit.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mTabsContainer);

		mIndicatorHeight = dp(3);
		mUnderlineHeight = dp(1);
		mDividerPadding = dp(12);
		mTabPadding = dp(20);
		mScrollOffset = dp(52);
		mDividerWidth = dp(1);
		// The 14 sp default is converted to pixels, because updateTabStyles applies it with
		// COMPLEX_UNIT_PX.
		mTabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics());

		// Each attribute falls back to the default set above when it is absent from the XML.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, mIndicatorColor);
		mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, mUnderlineColor);
		mDividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, mDividerColor);
		mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, mIndicatorHeight);
		mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, mUnderlineHeight);
		mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, mDividerPadding);
		mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, mTabPadding);
		mScrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, mScrollOffset);
		mTabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, mTabBackgroundResId);
		mShouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, mShouldExpand);
		mTextAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, mTextAllCaps);
		// Recycled once read; the TypedArray must not be used after this.
		a.recycle();

		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);

		mDividerPaint = new Paint();
		mDividerPaint.setAntiAlias(true);
		// The stroke width is set only here, so the divider width is fixed at construction.
		mDividerPaint.setStrokeWidth(mDividerWidth);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// This takes the pager's listener slot; a listener set on the pager later would replace
		// the strip's.
		pager.setOnPageChangeListener(new PageListener());
		// The pager must already have its adapter, because buildTabs reads it.
		buildTabs();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// May be set before or after setViewPager; each event goes to whichever listener is set
		// when it arrives.
		mDelegatePageListener = listener;
	}

	/**
	 * Replaces the title of one tab, e.g. when a page has loaded its item count.
	 */
	public void setTextViewText(int position, String text) {
		// Out-of-range positions are ignored, for example before the tabs are built.
		if (position < 0 || position >= mTabsContainer.getChildCount()) {
			return;
		}
		View tab = mTabsContainer.getChildAt(position);
		if (tab instanceof TextView) {
			((TextView) tab).setText(text);
		}
	}

	/**
	 * In pixels, not sp, matching how updateTabStyles applies it.
	 */
	public void setTextSize(int textSizePx) {
		mTabTextSize = textSizePx;
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		mTabTextColor = textColor;
		updateTabStyles();
	}

	public void setTextColorResource(int resId) {
		mTabTextColor = getResources().getColor(resId);
		updateTabStyles();
	}

	/**
	 * Only redraws; the indicator needs no tab restyling.
	 */
	public void setIndicatorColor(int indicatorColor) {
		mIndicatorColor = indicatorColor;
		invalidate();
	}

	private void buildTabs() {
		// Calling setViewPager again rebuilds the row from scratch.
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = mPager.getAdapter();
		mTabCount = adapter.getCount();
		for (int i = 0; i < mTabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTextTab(i, title == null ? "" : title.toString());
		}
		updateTabStyles();
		mCurrentPosition = mPager.getCurrentItem();
		mCurrentPositionOffset = 0f;
		// Posted because tab positions are known only after layout; scrolling right away would use
		// lefts of zero.
		post(new Runnable() {
			@Override
			public void run() {
				scrollToChild(mCurrentPosition, 0);
			}
		});
	}

	private void addTextTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting through the pager lets PageListener update the indicator, just as for
				// a swipe.
				mPager.setCurrentItem(position);
			}
		});

		LinearLayout.LayoutParams lp;
		if (mShouldExpand) {
			lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		} else {
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// Inserted at its page index, so tab i is page i.
		mTabsContainer.addView(tab, position, lp);
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View v = mTabsContainer.getChildAt(i);
			if (mTabBackgroundResId != 0) {
				// Applied only when set; otherwise the TextView keeps its default background.
				v.setBackgroundResource(mTabBackgroundResId);
			}
			// Set after the background, so it overrides any padding the background drawable
			// brought.
			v.setPadding(mTabPadding, 0, mTabPadding, 0);
			if (v instanceof TextView) {
				TextView tab = (TextView) v;
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
				tab.setTextColor(mTabTextColor);
				tab.setAllCaps(mTextAllCaps);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		// There is nothing to scroll to before the tabs exist or for a stale position.
		if (mTabCount == 0 || position >= mTabsContainer.getChildCount()) {
			return;
		}
		// Example: tab 2 with left 300 px, scrolled halfway across its 200 px width, gets offset
		// 100, so the target is 400 minus mScrollOffset.
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		// The first tab at rest keeps scroll 0 instead of a negative scroll.
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		if (newScrollX != mLastScrollX) {
			mLastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Also skipped in the layout editor preview and for a position that has no tab.
		if (isInEditMode() || mTabCount == 0 || mCurrentPosition >= mTabsContainer.getChildCount()) {
			return;
		}
		final int height = getHeight();
		// Tab lefts are relative to the container, so the container's left is added to them.
		int left = mTabsContainer.getLeft();
		int width = mTabsContainer.getWidth();

		// full-width underline
		mRectPaint.setColor(mUnderlineColor);
		canvas.drawRect(left, height - mUnderlineHeight, left + width, height, mRectPaint);

		// indicator under the current tab, sliding towards the next one while the pager scrolls
		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Example: offset 0.25 between tabs spanning 0–100 and 100–250 gives a line from 25 to
		// 137.5.
		if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
			lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
		}
		mRectPaint.setColor(mIndicatorColor);
		canvas.drawRect(left + lineLeft, height - mIndicatorHeight, left + lineRight, height, mRectPaint);

		// dividers between the tabs
		mDividerPaint.setColor(mDividerColor);
		// One divider at the right edge of every tab but the last, inset by mDividerPadding at top
		// and bottom.
		for (int i = 0; i < mTabCount - 1; i++) {
			View tab = mTabsContainer.getChildAt(i);
			canvas.drawLine(left + tab.getRight(), mDividerPadding, left + tab.getRight(), height - mDividerPadding,
					mDividerPaint);
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position is the page at the left of the visible area, and the offset is the fraction
			// of the way towards position + 1.
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			if (position < mTabsContainer.getChildCount()) {
				// The scroll offset is the same fraction of the current tab's width, so the row
				// follows the swipe.
				scrollToChild(position, (int) (positionOffset * mTabsContainer.getChildAt(position).getWidth()));
			}
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling ends, the state snaps to the pager's current page, so no fraction
			// from the last scroll event is left over.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				mCurrentPosition = mPager.getCurrentItem();
				mCurrentPositionOffset = 0f;
				scrollToChild(mCurrentPosition, 0);
				invalidate();
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// A tap moves the pager without necessarily reporting scroll offsets first.
			if (mCurrentPositionOffset == 0f) {
				// While a swipe is under way, onPageScrolled sets the position instead.
				mCurrentPosition = position;
				scrollToChild(position, 0);
				invalidate();
			}
			// Forwarded after the strip has updated itself, so the delegate sees the new tab
			// state.
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	}
}
