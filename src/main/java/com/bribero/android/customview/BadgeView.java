/*
 * A TextView that wraps its target view in a FrameLayout at construction and sits in one of four
 * corners or the center of it, on a rounded colored background. The constructor needs a target
 * that already has a parent, because attachTo reads and replaces its place there. The position and
 * margin setters reapply the FrameLayout gravity and margins. show and hide only toggle
 * visibility, so the caller sets the count text through setText.
 */
package com.bribero.android.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small count label laid over a corner of a target view. The target is moved into a new
 * FrameLayout that takes its place (same layout params and id) in the target's parent, and the
 * badge is added on top of it. The badge starts hidden.
 */
public class BadgeView extends TextView {

	/**
	 * The values accepted by setBadgePosition; any other value falls through to top right.
	 */
	private static final int POSITION_TOP_LEFT = 1;
	private static final int POSITION_TOP_RIGHT = 2;
	private static final int POSITION_BOTTOM_LEFT = 3;
	private static final int POSITION_BOTTOM_RIGHT = 4;
	private static final int POSITION_CENTER = 5;

	private int mBadgePosition = POSITION_TOP_RIGHT;
	private int mHorizontalMargin;
	private int mVerticalMargin;
	private int mBadgeColor = Color.RED;
	/**
	 * Kept so that setBadgeBackgroundColor can recolor this drawable instead of building a new
	 * one.
	 */
	private ShapeDrawable mBackground;

	public BadgeView(Context context, View target) {
		super(context);

		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		// Horizontal padding wider than vertical, plus a 16 dip minimum width, keeps even a
		// one-digit badge at least 16 dip wide.
		int padH = dipToPx(5);
		int padV = dipToPx(1);
		setPadding(padH, padV, padH, padV);
		setMinWidth(dipToPx(16));
		mHorizontalMargin = dipToPx(5);
		mVerticalMargin = dipToPx(5);

		// All eight radii are equal, so every corner is rounded by 8 dip; the null arguments leave
		// no inner cut-out.
		float r = dipToPx(8);
		mBackground = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
		mBackground.getPaint().setColor(mBadgeColor);
		setBackgroundDrawable(mBackground);

		// The badge stays hidden until show is called, although it is already in the layout.
		setVisibility(View.GONE);
		attachTo(context, target);
	}

	private void attachTo(Context context, View target) {
		// The target must already have a parent; if getParent returns null, the next line throws.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// The index and layout params were read before removal, so the container takes the
		// target's exact slot.
		parent.removeView(target);

		FrameLayout container = new FrameLayout(context);
		// The container stands in for the target inside the parent, so layout rules that name the
		// target (e.g. in a RelativeLayout) now apply to it.
		container.setId(target.getId());
		// Added at the target's old index with the target's own params.
		parent.addView(container, index, lp);
		// The target fills the container, so the container takes on the target's size.
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Added after the target, so the badge draws on top of it.
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		// The badge's layout params exist only after addView, which is why positioning waits until
		// here.
		applyLayoutPosition();
	}

	private void applyLayoutPosition() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		// Guards against calls made before the badge is attached.
		if (lp == null) {
			return;
		}
		// Reset first so that margins from an earlier position do not carry over, for example to
		// center.
		lp.setMargins(0, 0, 0, 0);
		switch (mBadgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(mHorizontalMargin, mVerticalMargin, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.setMargins(mHorizontalMargin, 0, 0, mVerticalMargin);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.setMargins(0, 0, mHorizontalMargin, mVerticalMargin);
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			break;
		case POSITION_TOP_RIGHT:
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			lp.setMargins(0, mVerticalMargin, mHorizontalMargin, 0);
			break;
		}
		// Setting the params again makes the change take effect in the next layout.
		setLayoutParams(lp);
	}

	/**
	 * 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 center of the target.
	 */
	public void setBadgePosition(int layoutPosition) {
		mBadgePosition = layoutPosition;
		applyLayoutPosition();
	}

	/**
	 * Distances in dip from the target's edges at the badge's corner.
	 */
	public void setBadgeMargin(int horizontal, int vertical) {
		// Converted to pixels on each call; the stored margins are in pixels.
		mHorizontalMargin = dipToPx(horizontal);
		mVerticalMargin = dipToPx(vertical);
		applyLayoutPosition();
	}

	public void setBadgeBackgroundColor(int badgeColor) {
		mBadgeColor = badgeColor;
		mBackground.getPaint().setColor(badgeColor);
		// Redraws with the new paint color.
		invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void show(Animation anim) {
		setVisibility(View.VISIBLE);
		// Made visible first so the animation runs on a shown view.
		startAnimation(anim);
	}

	public void hide() {
		// Stops a running show animation before hiding.
		clearAnimation();
		setVisibility(View.GONE);
	}

	private int dipToPx(int dip) {
		// The cast truncates toward zero: 1.5 px becomes 1.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getResources().getDisplayMetrics());
	}
}
