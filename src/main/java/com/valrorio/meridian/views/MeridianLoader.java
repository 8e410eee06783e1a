/*
 * Animates a 270-degree arc. runAnimation(true) creates one endless linear ValueAnimator on first
 * use and starts it; each update stores the angle and redraws, and onDraw draws the arc from that
 * angle. runAnimation(false) cancels the animator but keeps it. dispose() also removes the update
 * listener and drops the animator, so a later runAnimation(true) builds a new one.
 */
package com.valrorio.meridian.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Spinner: an arc turning round while the animation runs, in the tint colour.
 */
public class MeridianLoader extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private ValueAnimator animator;
	private float angle;

	public MeridianLoader(Context context) {
		this(context, null);
	}

	public MeridianLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint.setColor(0xFF808080);
	}

	public void setTintColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void runAnimation(boolean run) {
		if (run) {
			if (animator == null) {
				// Runs 0 to 360 degrees in 1000 ms and repeats, so the arc turns one full circle
				// per second at constant speed.
				animator = ValueAnimator.ofFloat(0, 360);
				animator.setDuration(1000);
				animator.setRepeatCount(ValueAnimator.INFINITE);
				animator.setInterpolator(new LinearInterpolator());
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						angle = (float) animation.getAnimatedValue();
						invalidate();
					}
				});
			}
			// The isStarted check keeps a repeated runAnimation(true) from restarting the turn at
			// 0.
			if (!animator.isStarted()) {
				animator.start();
			}
		} else if (animator != null) {
			animator.cancel();
		}
	}

	/** Stops the animation and lets go of it. */
	public void dispose() {
		runAnimation(false);
		if (animator != null) {
			animator.removeAllUpdateListeners();
			animator = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is inset by the stroke width so the rounded stroke stays inside the view; e.g.
		// density 3 gives a 12 px stroke and a 12 px inset.
		float inset = paint.getStrokeWidth();
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(oval, angle, 270, false, paint);
	}
}
