/*
 * View that animates a white circle growing from a given point until it reaches the farthest
 * corner, then fills the whole view. startFromLocation sets the origin, moves to
 * STATE_FILL_STARTED and runs a ValueAnimator whose updates store the radius and redraw, and the
 * animation's end moves to STATE_FINISHED. changeState is the single place the state changes, and
 * it notifies the listener only on a real change.
 */
package com.valrorio.appviewer.utils.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Background that fills itself with a circle growing from a point (state 1 while it grows, state
 * 2 once it covers the view) and reports each state to its listener.
 */
public class RevealBackgroundView extends View {

    public interface OnStateChangeListener {
        void onStateChanged(int state);
    }

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    private static final int FILL_TIME = 400;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnStateChangeListener listener;
    private int state = STATE_NOT_STARTED;
    private int startX;
    private int startY;
    private float radius;

    public RevealBackgroundView(Context context) {
        this(context, null);
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void startFromLocation(int[] location) {
        // A null or short array falls back to 0 for a missing coordinate, and the values are used
        // as view-local coordinates.
        startX = location != null && location.length > 0 ? location[0] : 0;
        startY = location != null && location.length > 1 ? location[1] : 0;
        // The end radius is the distance to the farthest corner: a 1080x1920 view with origin
        // (100, 200) gives hypot(980, 1720), about 1980. It uses the current size, so the view
        // needs to be laid out first.
        float endRadius = (float) Math.hypot(Math.max(startX, getWidth() - startX), Math.max(startY, getHeight() - startY));
        changeState(STATE_FILL_STARTED);
        ValueAnimator animator = ValueAnimator.ofFloat(0, endRadius);
        animator.setDuration(FILL_TIME);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                changeState(STATE_FINISHED);
            }
        });
        animator.start();
    }

    private void changeState(int newState) {
        // Repeated calls with the same state are ignored, so the listener hears each transition
        // once.
        if (state == newState) {
            return;
        }
        state = newState;
        invalidate();
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once finished, a full rectangle is drawn, so later size changes stay covered, and before
        // the start nothing is drawn.
        if (state == STATE_FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(startX, startY, radius, fillPaint);
        }
    }
}
