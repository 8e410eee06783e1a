/*
 * Tracks touches on itself and on its children and draws a translucent circle over them. A down
 * event records the point and resets the radius, and an up or cancel ends the press. While
 * pressed, dispatchDraw grows the radius on each frame and asks for the next frame until the
 * circle covers the view.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * List-row container that draws a growing circle from the touch point while it is pressed.
 */
public class RippleView extends FrameLayout {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX;
	private float touchY;
	private float radius;
	private boolean pressedDown;

	public RippleView(Context context) {
		this(context, null);
	}

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x22000000);
		setWillNotDraw(false);
		// Being clickable lets the view keep receiving the gesture after the down event, so the up
		// or cancel can end the press.
		setClickable(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercept sees touches headed for children, so pressing a child also starts the ripple;
		// returning super's answer leaves dispatch unchanged.
		trackTouch(event);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		trackTouch(event);
		return super.onTouchEvent(event);
	}

	private void trackTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchX = event.getX();
				touchY = event.getY();
				radius = 0;
				pressedDown = true;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pressedDown = false;
				invalidate();
				break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pressedDown) {
			float max = (float) Math.hypot(getWidth(), getHeight());
			// Grows by a tenth of the diagonal per frame, capped at the diagonal. A 300 × 400 view
			// has a 500 px diagonal, so the circle reaches full size after 10 frames, and then no
			// more frames are requested.
			radius = Math.min(max, radius + max / 10f);
			canvas.drawCircle(touchX, touchY, radius, paint);
			if (radius < max) {
				postInvalidateOnAnimation();
			}
		}
	}
}
