/*
 * Moves a view along a curved path: each frame it is translated by the chord of a circle, and the
 * angle that chord spans grows with the interpolated time. init must run before the animation
 * starts, because it sets the radius and this view's share of the sweep from its index and count.
 * Until then every field is zero, so the view simply sits at its start offset. Collapsing ends at
 * the constructor's (-x, -y), and expanding starts at the view's own place.
 */
package com.bribero.android.customanimation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.bribero.android.util.CommonUtil;

public class ArcTranslateAnimation extends Animation {
	Context mContext;

	double width;
	double height;

	double baseAngle;
	double angleA;
	double angleB;
	double angleC;
	double angleD;
	double angleStep;

	double diagonal;
	double radius;
	double count;
	double index;
	private float mFromX = 0;

	private float mFromY = 0;

	private boolean mExpande;

	public ArcTranslateAnimation(Context context, boolean expande,
			float x, float y) {
		mContext = context;
		mExpande = expande;
		if (!mExpande) {
			mFromX = -x;
			mFromY = -y;
		}
	}

	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		// Y is subtracted because screen y grows downward, so a positive chord part moves the view
		// up.
		float x = mFromX + calcCircleX(interpolatedTime);
		float y = mFromY - calcCircleY(interpolatedTime);
		transformation.getMatrix().setTranslate(x, y);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	private float calcCircleX(float interpolatedTime) {
		double angle;
		if (!mExpande) {
			angle = angleStep * (1f - interpolatedTime);
		} else {
			angle = angleStep * interpolatedTime;
		}
		// This is the chord length across the swept angle, from the law of cosines. It is zero at
		// angle 0, which is why the path starts or ends exactly at the from-offset.
		double distance = Math.sqrt(2 * radius * radius
				- 2 * radius * radius * Math.cos(Math.toRadians(angle)));
		double xAngle = angleB + angle;
		// The chord is split into x and y parts along half of what remains of 180 degrees after
		// angleB plus the swept angle.
		double angleOfX = (180 - xAngle) / 2;

		float distanceX = (float) (distance * Math.cos(Math.toRadians(angleOfX)));
		return distanceX;
	}

	private float calcCircleY(float interpolatedTime) {
		double angle;
		if (!mExpande) {
			angle = angleStep * (1f - interpolatedTime);
		} else {
			angle = angleStep * interpolatedTime;
		}
		double distance = Math.sqrt(2 * radius * radius
				- 2 * radius * radius * Math.cos(Math.toRadians(angle)));
		double xAngle = angleB + angle;
		double angleOfX = (180 - xAngle) / 2;

		float distanceY = (float) (distance * Math.sin(Math.toRadians(angleOfX)));

		return distanceY;
	}

	public void init(int index, int count) {
		this.index = index;
		this.count = count;

		width = CommonUtil.dip2px(mContext, 384);
		height = CommonUtil.dip2px(mContext, 315);
		baseAngle = 72;
		angleA = Math.toDegrees(Math.atan(height / width));
		angleB = 90 - baseAngle;
		angleC = angleA + angleB;

		diagonal = Math.sqrt(width * width + height * height);
		angleD = 180 - 2 * angleC;

		// Example: the 384 by 315 box gives angleA about 39.36, angleC about 57.36 and angleD
		// about 65.28 degrees. Index 1 of count 3 then gets 65.28 / 4, about 16.32 degrees.
		angleStep = angleD * index / (count + 1);

		// The radius is chosen so the chord across angleD equals the box diagonal, by solving
		// diagonal² = 2r²(1 − cos angleD) for r.
		radius = Math.sqrt((diagonal * diagonal) / (2 * (1 - Math.cos(Math.toRadians(angleD)))));
	}
}
