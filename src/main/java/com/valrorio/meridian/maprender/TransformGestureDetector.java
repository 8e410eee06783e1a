/*
 * Turns Android touch events into a scale, rotate and translate matrix for drawing a tiled image.
 * It also reports downs, taps, double taps, two-finger taps and one-, two- and three-finger long
 * presses to a listener, in image coordinates. When onTouchEvent is asked to query velocity, it
 * applies each move straight to the shared scale, rotation and offset and records recent
 * velocities in a small ring buffer; when a finger lifts, those velocities become momentum.
 * dampenAndApplyMotion advances that momentum, the edge and zoom bounce, and any adjustCenter,
 * adjustRotation or adjustScale animation by the time since its previous run. Both paths hold one
 * lock and rebuild the matrix through updateMatrix, while tap and long-press decisions run later
 * as Handler callbacks.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valrorio.meridian.log.MeridianLogger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class taking in input touch events and giving out
 * output transform matrices through a simple interface.
 * 
 * @exclude
 */
public class TransformGestureDetector {
	
	//------------------------------------------------------------------
	// Internal Vars and Fields
	//------------------------------------------------------------------
	
	// Options and listener
	private TransformGestureOptions options;
	/**
	 * May be null; every fire method checks it before calling, so a detector without a listener
	 * still tracks the transform.
	 */
	private TransformGestureListener listener;
	
	// General Transform data
	private PointF currentOffset = new PointF();
	/**
	 * Multiplier applied to the image; updateMatrix clamps it to [minScale, maxScale] whenever
	 * limitZoom is on.
	 */
	private float currentScale = 1;
	/**
	 * Kept in radians and converted to degrees only when a Matrix is built.
	 */
	private float currentRotation = 0;
	/**
	 * Copy of the last matrix built by updateMatrix; its inverse maps screen points back to image
	 * points for every reported gesture position.
	 */
	private Matrix currentMatrix = new Matrix();
	/**
	 * Screen-space rectangle whose centre is the pivot for animations and the target of
	 * adjustCenter; if it is empty, dampenAndApplyMotion does nothing.
	 */
	private RectF screenRect = new RectF();
	/**
	 * Mapped through currentMatrix during the edge bounce, so it holds the content bounds in image
	 * coordinates.
	 */
	private RectF viewRect = new RectF();
	/**
	 * Serialises touch handling and frame updates; onTouchEvent waits for it, while
	 * dampenAndApplyMotion only tries it and skips the frame when it is busy.
	 */
	private final Lock stateLock = new ReentrantLock();

	// Transform constraints
	private float savedRotation = 0;
	/**
	 * A value of -1 means no snapshot; restoreState refuses to act on anything not positive and
	 * sets it back to -1 afterwards.
	 */
	private float savedScale = -1;
	/**
	 * Image point that sat at the screen centre when saveState ran.
	 */
	private PointF savedCenter = new PointF();

	// Animation data
	private float scaleAnimTo = 0;
	/**
	 * Each animation group is idle while its start time is 0; isAnimating tests the end times
	 * instead, and both are zeroed together whenever an animation is cleared or finishes.
	 */
	private float scaleAnimFrom = 0;
	private long scaleAnimStartTime = 0;
	private long scaleAnimEndTime = 0;
	/**
	 * Both centre endpoints are image coordinates, not screen coordinates.
	 */
	private PointF centerAnimTo = new PointF();
	private PointF centerAnimFrom = new PointF();
	private long centerAnimStartTime = 0;
	private long centerAnimEndTime = 0;
	private float rotationAnimTo = 0;
	private float rotationAnimFrom = 0;
	private long rotationAnimStartTime = 0;
	private long rotationAnimEndTime = 0;
	
	// Touch tracking
	private enum TouchMode { NONE, MULTI_FINGER, ONE_FINGER }
	/**
	 * Chooses how moves are read and which momentum dampenAndApplyMotion applies; the pointer
	 * count of each down event selects it.
	 */
	private TouchMode touchMode = TouchMode.NONE;
	/**
	 * Event time at which the gesture last dropped from several fingers to one; the tap checks
	 * compare against it to tell a two-finger tap apart.
	 */
	private long lastDownTime = 0;
	/**
	 * Reference point for the next move delta: the single finger, or the midpoint of the two
	 * tracked fingers, refreshed by updatePointers after every event.
	 */
	private PointF touchCenter = new PointF();
	/**
	 * Last two-finger midpoint; the multi-finger long-press tasks measure drift from downMidpoint
	 * against it, and a two-finger tap is reported at it.
	 */
	private PointF previousTouchCenter = new PointF();
	/**
	 * Both are re-measured by updatePointers after each event, so the scale and angle computed in
	 * updateGestureState are per-event increments and not totals for the gesture.
	 */
	private float initialSpan = 0;
	private float initialAngle = 0;
	/**
	 * Pointer ids, not indices; every read goes through findPointerIndex because indices shift as
	 * fingers come and go.
	 */
	private int primaryPointerId = 0;
	private int secondaryPointerId = 0;
	private PointF primaryPoint = new PointF();
	private PointF secondaryPoint = new PointF();

	// Rotation delay tracking
	private boolean rotationDelayPassed;
	/**
	 * The two flags race: whichever of the accumulated scale or angle crosses its limit first
	 * stops the other one from accumulating. They are cleared only when a multi-finger gesture
	 * drops a tracked finger.
	 */
	private boolean scaleDelayPassed;
	private float accumulatedAngle;
	private float accumulatedScale;
	
	// Touch momentum data
	private volatile float touchVelocityX = 0, touchVelocityY = 0;
	/**
	 * Velocity of the edge bounce, pointing from the screen centre toward the content centre.
	 */
	private float panVelocityX = 0, panVelocityY = 0;
	/**
	 * Set once a bounce is kept against the user's pan, which stops further bounce checks until a
	 * finger touches again.
	 */
	private boolean edgeBounceActive = false;
	private volatile float scaleVelocity = 0;
	private volatile float rotationVelocity = 0;
	/**
	 * Event time of the last pointer update, on the uptimeMillis clock that MotionEvent uses; it
	 * seeds the first momentum frame and the velocity time step.
	 */
	private volatile long lastMotionTime = 0;
	
	// Touch gesture tracking
	private long lastTapEventTime = 0;
	private long lastDoubleTapTime = 0;
	private PointF lastTapPoint = new PointF();
	private PointF firstDownPoint = new PointF();
	private PointF secondDownPoint = new PointF();
	private PointF downMidpoint = new PointF();
	/**
	 * Shared by the long-press tasks and the tap logic: average finger travel when a multi-finger
	 * gesture ends, or midpoint drift when a long-press task runs.
	 */
	private double touchMoveDistance = 0;
	/**
	 * Guards against posting a second delayed tap decision while one is still waiting; the posted
	 * runnable clears it.
	 */
	private volatile boolean tapPending = false;
	/**
	 * Read only when the delayed tap decision runs, so a second down inside the window turns the
	 * pending single tap into a double tap.
	 */
	private volatile boolean doubleTapCandidate = false;
	/**
	 * Posted after longPressMin on a two-finger down and removed on lift, on the third finger, or
	 * once the pinch scale passes scaleThreshold.
	 */
	private Runnable twoFingerLongPressTask = new Runnable() {
		public void run() {
			// Straight-line drift in screen pixels between the midpoint of the down points and the
			// latest tracked midpoint; a drift of 20 pixels or more suppresses the event.
			touchMoveDistance = Math.sqrt(Math.pow(downMidpoint.x - previousTouchCenter.x, 2)
					+ Math.pow(downMidpoint.y - previousTouchCenter.y, 2));
			if (touchMoveDistance < 20) {
				float pt[] = {previousTouchCenter.x, previousTouchCenter.y};
				// Converts the screen midpoint to image coordinates with the matrix as it stands
				// when the task runs.
				getInverseMatrix().mapPoints(pt);
				fireDoubleLongPressOnTiledImageAt(pt[0], pt[1]);
				logger.d("Firing for multitouch long press");
			}
        }
	};
	/**
	 * Same drift test as the two-finger task, posted when a third finger lands.
	 */
	private Runnable threeFingerLongPressTask = new Runnable() {
		public void run() {
			touchMoveDistance = Math.sqrt(Math.pow(downMidpoint.x - previousTouchCenter.x, 2)
					+ Math.pow(downMidpoint.y - previousTouchCenter.y, 2));
			if (touchMoveDistance < 20) {
				float pt[] = {previousTouchCenter.x, previousTouchCenter.y};
				getInverseMatrix().mapPoints(pt);
				fireTripleLongPressOnTiledImageAt(pt[0], pt[1]);
				logger.d("Firing for multitouch long press");
			}
		}
	};
	/**
	 * Holds image coordinates, already inverse-mapped at the moment of the one-finger down.
	 */
	private PointF singleDownPoint = new PointF();
	/**
	 * Posted on every one-finger down and removed on lift, on a second finger, or on any move
	 * larger than panThreshold.
	 */
	private Runnable oneFingerLongPressTask = new Runnable() {
		public void run() {
			logger.d("Firing for singletouch long press at position (%f, %f)", singleDownPoint.x, singleDownPoint.y);
			fireSingleLongPressOnTiledImageAt(singleDownPoint.x, singleDownPoint.y);
		}
	};

	// Momentum management
	private MomentumMemory momentumMemory;
	/**
	 * Created with the no-argument constructor, so it needs a Looper on the constructing thread
	 * and runs every delayed tap and long-press task on that thread.
	 */
	private Handler handler;
	/**
	 * Uptime of the last frame that dampenAndApplyMotion applied; 0 means the next frame measures
	 * its step from lastMotionTime.
	 */
	private long momentumTime = 0;
	
	// Other tracking and debug
	private Matrix lastNotifiedMatrix = new Matrix();
	private static final MeridianLogger logger = MeridianLogger.forTag("TransformGestureDetector").andFeature(MeridianLogger.Feature.MAPS);
	
	//------------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------------
	
	public TransformGestureDetector(TransformGestureListener listener) {
		// Null options select the defaults through setOptions.
		this(listener, null);
	}
	
	/**
	 * Options are set before the listener, the Handler and a four-sample momentum memory are
	 * created.
	 */
	public TransformGestureDetector(TransformGestureListener listener, TransformGestureOptions options) {
		setOptions(options);
		this.listener = listener;
		this.handler = new Handler();
		this.momentumMemory = new MomentumMemory(4);
	}

	//------------------------------------------------------------------
	// Options
	//------------------------------------------------------------------

	public void setOptions(TransformGestureOptions options) {
		// Null falls back to a fresh default options object, so options is never null afterwards.
		if (options != null)
			this.options = options;
		else
			this.options = TransformGestureOptions.OptionsFactory();
	}

	public TransformGestureOptions getOptions() {
		return options;
	}

	//------------------------------------------------------------------
	// Listener
	//------------------------------------------------------------------
	public interface TransformGestureListener {
		public abstract void onTransformChange(Matrix matrix);
		public abstract void onDown(float x, float y);
		public abstract void onTap(float x, float y);
		public abstract void onDoubleTap(float x, float y);
		public abstract void onOneFingerLongPress(float x, float y);
		public abstract void onTwoFingerTap(float x, float y);
		public abstract void onTwoFingerLongPress(float x, float y);
		public abstract void onThreeFingerLongPress(float x, float y);
	}
	
	//------------------------------------------------------------------
	// Transform
	//------------------------------------------------------------------

	public void adjustCenter(PointF center) {
		// Animated by default, taking options.zoomToDuration milliseconds.
		adjustCenter(center, true);
	}

	public void adjustCenter(PointF center, boolean animated) {
		int duration = 0;
		if (animated)
			duration = options.zoomToDuration;
		adjustCenter(center, duration);
	}

	/**
	 * Centre is an image point. A duration of 0 or less jumps at once and stops all momentum; a
	 * positive duration only records the endpoints, and dampenAndApplyMotion moves the view.
	 */
	public void adjustCenter(PointF center, int duration) {
		if (center == null)
			return;

		if (duration <= 0) {
			// stop
			resetVelocities(TouchMode.NONE);

			// Clear any center animation
			this.centerAnimTo.x = 0;
			this.centerAnimTo.y = 0;
			this.centerAnimFrom.x = 0;
			this.centerAnimFrom.y = 0;
			this.centerAnimStartTime = 0;
			this.centerAnimEndTime = 0;

			// Example: if the point maps to (300, 400) and the screen centre is (540, 960), the
			// offset grows by (240, 560) so the point lands on the centre.
			float pointOnScreen[] = {center.x, center.y};
			currentMatrix.mapPoints(pointOnScreen);
			this.currentOffset.x += -pointOnScreen[0] + this.screenRect.centerX();
			this.currentOffset.y += -pointOnScreen[1] + this.screenRect.centerY();

			// Quick draw
			this.updateMatrix();
		} else {
			// The animation starts from whichever image point now sits under the screen centre.
			float pointOnScreen[] = {this.screenRect.centerX(), this.screenRect.centerY()};
			getInverseMatrix().mapPoints(pointOnScreen);

			this.centerAnimTo.x = center.x;
			this.centerAnimTo.y = center.y;
			this.centerAnimFrom.x = pointOnScreen[0];
			this.centerAnimFrom.y = pointOnScreen[1];
			// Wall-clock time, matching the System.currentTimeMillis reads in
			// dampenAndApplyMotion.
			this.centerAnimStartTime = System.currentTimeMillis();
			this.centerAnimEndTime = this.centerAnimStartTime + duration;
		}
	}

	public void adjustRotation(float amount) {
		adjustRotation(amount, true);
	}
	
	public void adjustRotation(float amount, boolean animated) {
		int duration = 0;
		if (animated)
			duration = options.zoomToDuration;
		adjustRotation(amount, duration);
	}

	/**
	 * Both the current rotation and the target are folded into [0, 2π) before being compared.
	 * Example: a current rotation of -π/2 becomes 3π/2, and an amount of 7 becomes about 0.717.
	 */
	public void adjustRotation(float amount, int duration) {
		// Normalize rotations into [0, 2π)
		if (Math.abs(currentRotation) > 2 * Math.PI)
			currentRotation = (float)(currentRotation % (2 * Math.PI));
		if (currentRotation < 0)
			currentRotation += 2 * Math.PI;
		
		// The remainder keeps the sign of the input, so a large negative amount first shrinks
		// toward zero and then has 2π added.
		if (Math.abs(amount) > 2 * Math.PI)
			amount = (float)(amount % (2 * Math.PI));
		if (amount < 0)
			amount += 2 * Math.PI;
		
		// An exact float match means there is nothing to animate or redraw.
		if (amount == this.currentRotation)
			return;

		// Exit if we're already at the right rotation
		if (amount == this.currentRotation)
			return;

		// Adjust to current rotation and do animation
		if (duration <= 0) {
			// An immediate set also cancels any rotation animation in progress.
			this.rotationAnimTo = 0;
			this.rotationAnimFrom = 0;
			this.rotationAnimStartTime = 0;
			this.rotationAnimEndTime = 0;
			this.currentRotation = amount;
			this.updateMatrix();
		} else {
			// Animated rotation pivots on the screen centre inside dampenAndApplyMotion.
			this.rotationAnimFrom = this.currentRotation;

			// Check if we need to unwrap rotation to keep motions small
			if (Math.abs(this.rotationAnimFrom - amount) > Math.PI) {
				// Picks the shorter way round. Example: going from 0.2 to 6.0 differs by more than
				// π, so the target becomes 6.0 - 2π ≈ -0.283 and the turn is about 0.48 rad
				// instead of 5.8.
				if (amount > this.currentRotation)
					amount += -2 * Math.PI;
				else
					amount += 2 * Math.PI;
				this.rotationAnimTo = amount;
			} else {
				this.rotationAnimTo = amount;
			}

			// Start animation
			this.rotationAnimStartTime = System.currentTimeMillis();
			// The target may now sit outside [0, 2π); rotation is normalised again only on the
			// next adjustRotation call.
			this.rotationAnimEndTime = this.rotationAnimStartTime + duration;
		}
	}

	public void adjustScale(float amount) {
		adjustScale(amount, true);
	}
	
	public void adjustScale(float amount, boolean animated) {
		int duration = 0;
		if (animated)
			duration = options.zoomToDuration;
		adjustScale(amount, duration);
	}

	/**
	 * Example with the defaults: an amount of 8 becomes 5 and 0.2 becomes 0.5. The comparison uses
	 * the clamped value, so asking for 8 when already at 5 does nothing.
	 */
	public void adjustScale(float amount, int duration) {
		// Clamp the scaling amount between minScale and maxScale
		amount = Math.max(Math.min(amount, options.maxScale), options.minScale);

		// Exit if we're already at the right scale
		if (this.currentScale == amount)
			return;

		// Setup drawing and fire off the request to draw
		if (duration <= 0) {
			// An immediate set cancels any running scale animation before the matrix is rebuilt.
			this.scaleAnimTo = 0;
			this.scaleAnimFrom = 0;
			this.scaleAnimStartTime = 0;
			this.scaleAnimEndTime = 0;
			this.currentScale = amount;
			this.updateMatrix();
		} else {
			// The animated scale pivots on the screen centre, so the image point at the centre
			// stays put while zooming.
			this.scaleAnimFrom = this.currentScale;
			this.scaleAnimTo = amount;
			this.scaleAnimStartTime = System.currentTimeMillis();
			this.scaleAnimEndTime = this.scaleAnimStartTime + duration;
		}
	}
	
	/**
	 * Returns a new Matrix on each call, so callers may map points into it freely.
	 */
	private Matrix getInverseMatrix() {
		Matrix tempMatrix = new Matrix();
		this.currentMatrix.invert(tempMatrix);
		return tempMatrix;
	}

	//------------------------------------------------------------------
	// Rectangles
	//------------------------------------------------------------------

	public final void getScreenRect(RectF rect) {
		// Rectangles are copied in and out; callers never hold the detector's own instances.
		rect.set(screenRect);
	}

	public final void setScreenRect(RectF rect) {
		screenRect.set(rect);
	}

	public final void getViewRect(RectF rect) {
		rect.set(viewRect);
	}

	public final void setViewRect(RectF rect) {
		viewRect.set(rect);
	}

	//------------------------------------------------------------------
	// State Save / Restore
	//------------------------------------------------------------------

	public void saveState() {
		// Exit if no move can be made
		RectF viewRect = new RectF();
		RectF screenRect = new RectF();
		this.getViewRect(viewRect);
		this.getScreenRect(screenRect);
		// Both rectangles must have a positive size, or the snapshot is skipped and any earlier
		// snapshot is kept.
		if (screenRect.width() <= 0 || screenRect.height() <= 0)
			return;
		if (viewRect.width() <= 0 || viewRect.height() <= 0)
			return;

		// Save off the dimensions
		savedRotation = this.getCurrentRotation();
		// Scale is stored relative to the shorter screen side. Example: scale 2, a 1000x1000 view
		// and a 500x800 screen give 2*1000/500 = 4.
		if (screenRect.width() <= screenRect.height())
			savedScale = (this.getCurrentScale() * viewRect.width()) / screenRect.width();
		else
			savedScale = (this.getCurrentScale() * viewRect.height()) / screenRect.height();

		// Save off the center
		float pointInImage[] = {this.screenRect.centerX(), this.screenRect.centerY()};
		getInverseMatrix().mapPoints(pointInImage);
		savedCenter.set(pointInImage[0], pointInImage[1]);
	}

	/**
	 * Reapplies the snapshot at once, with no animation, in the order rotation, scale, centre; the
	 * centre goes last so that it uses the already rotated and scaled matrix.
	 */
	public void restoreState() {
		// Exit if no save state
		if (savedScale <= 0)
			return;

		// Get save state data and current state data
		RectF viewRect = new RectF();
		RectF screenRect = new RectF();
		this.getViewRect(viewRect);
		this.getScreenRect(screenRect);

		// Exit if no move can be made
		if (screenRect.width() <= 0 || screenRect.height() <= 0)
			return;
		if (viewRect.width() <= 0 || viewRect.height() <= 0)
			return;

		// Reset the dimensions
		adjustRotation(savedRotation, false);
		// Continuing the saveState example, a saved 4 on an 800x500 screen uses the shorter
		// height: 4*500/1000 = 2.
		if (screenRect.width() <= screenRect.height())
			adjustScale((savedScale * screenRect.width()) / viewRect.width(), false);
		else
			adjustScale((savedScale * screenRect.height()) / viewRect.height(), false);

		// Reset the center
		adjustCenter(savedCenter, false);

		// Clear state
		savedScale = -1;
		// The snapshot is consumed, so a second restore without a new save does nothing.
		savedRotation = 0;
		savedCenter.set(0, 0);
	}

	//------------------------------------------------------------------
	// Misc getters
	//------------------------------------------------------------------
	public final PointF getCurrentOffset() {
		// Returns a copy; changing it does not move the view.
		return new PointF(currentOffset.x, currentOffset.y);
	}

	public final float getCurrentRotation() {
		return currentRotation;
	}

	public final float getCurrentScale() {
		return currentScale;
	}

	// Returns true while a scale, center or rotation animation is running
	public boolean isAnimating() {
		// Relies on every finished or cancelled animation zeroing its end time.
		return scaleAnimEndTime != 0 || centerAnimEndTime != 0 || rotationAnimEndTime != 0;
	}

	//------------------------------------------------------------------
	// On Touch
	//------------------------------------------------------------------

	// Return matrix representing adjustments to be done due to touch and scale
	public Matrix getMapToScreenMatrix() {
		// Rebuilds the matrix from the current state and may notify the listener as a side effect.
		return this.updateMatrix();
	}

	/**
	 * queryVelocity gates every transform change made from touches: without it, moves only update
	 * pointer tracking. The last flag lets a one-finger up with a zero duration or zero down time
	 * still count as a tap.
	 */
	public boolean onTouchEvent(MotionEvent event, boolean queryVelocity, boolean useFallbackDelayForSubSequentPointerUp) {
		try {
			this.stateLock.lock();
			// For ACTION_POINTER_DOWN and ACTION_POINTER_UP this is the index of the finger that
			// changed; for plain down and up it is 0.
			final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// fall through to normal down on first pointer
			case MotionEvent.ACTION_DOWN: {
				// Pointer count includes the finger just added, so 2 means the second finger
				// landed.
				switch (event.getPointerCount()) {
				case 1: {
					this.touchMode = TouchMode.ONE_FINGER;
					// Example: a tap accepted at 100 ms and a down at 180 ms give 100 > 180 - 200,
					// so the pending tap becomes a double tap.
					doubleTapCandidate = (lastTapEventTime > 0) && (lastTapEventTime > event.getEventTime() - options.doubleTapDelayMax);
					firstDownPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));

					float firstDownPointInMap[] = { firstDownPoint.x, firstDownPoint.y };
					getInverseMatrix().mapPoints(firstDownPointInMap);

					// onDown receives image coordinates.
					fireOnDownAt(firstDownPointInMap[0], firstDownPointInMap[1]);

					// In ONE_FINGER mode this clears only the touch velocity; scale, rotation and
					// bounce velocities survive.
					resetVelocities(touchMode);
					updatePointers(touchMode, event, new int[]{event.getPointerId(pointerIndex)});

					// Saved for the long-press task so that it reports where the finger landed,
					// not where it ends up.
					singleDownPoint.set(firstDownPointInMap[0], firstDownPointInMap[1]);
					// Skips the long press when this down arrives tapTimeMax or more after the
					// gesture's first down.
					if ((event.getEventTime() - event.getDownTime()) < options.tapTimeMax)
						handler.postDelayed(oneFingerLongPressTask, options.longPressMin);

					break;
				}
				case 2: {
					// Adding a finger ends any chance of a one-finger long press.
					handler.removeCallbacks(oneFingerLongPressTask);

					// Runs while touchMode still holds the previous mode, so the last one-finger
					// movement is applied before tracking switches to two fingers.
					if (queryVelocity)
						updateGesture(event);
					this.touchMode = TouchMode.MULTI_FINGER;
					this.resetVelocities(this.touchMode);

					// Setup tracking
					this.updatePointers(this.touchMode, event, new int[]{this.primaryPointerId, event.getPointerId(pointerIndex)});

					// Screen coordinates of the new finger, used with firstDownPoint for the
					// long-press drift origin and the tap travel distance.
					secondDownPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
					// The multi-finger long-press tasks measure drift from this midpoint.
					downMidpoint.set((firstDownPoint.x + secondDownPoint.x) / 2, (firstDownPoint.y + secondDownPoint.y) / 2);

					// fire off long-press task if they haven't waited too long
					if (event.getEventTime() - event.getDownTime() < options.tapTimeMax)
						handler.postDelayed(twoFingerLongPressTask, options.longPressMin);

					break;
				}
				// The newest finger replaces the secondary one, so pinch tracking follows the
				// primary finger and the third finger.
				case 3: {
					handler.removeCallbacks(oneFingerLongPressTask);
					handler.removeCallbacks(twoFingerLongPressTask);
					if (queryVelocity)
						updateGesture(event);
					this.touchMode = TouchMode.MULTI_FINGER;
					this.resetVelocities(this.touchMode);

					// Setup tracking
					this.updatePointers(this.touchMode, event, new int[]{this.primaryPointerId, event.getPointerId(pointerIndex)});

					// Overwrites the second finger's down point with the third, so later midpoint
					// and travel checks use the third finger.
					secondDownPoint.set(event.getX(pointerIndex), event.getY(pointerIndex));
					downMidpoint.set((firstDownPoint.x + secondDownPoint.x) / 2, (firstDownPoint.y + secondDownPoint.y) / 2);

					// fire off long-press task if they haven't waited too long
					if (event.getEventTime() - event.getDownTime() < options.tapTimeMax)
						handler.postDelayed(threeFingerLongPressTask, options.longPressMin);

					break;
				}
				// With four or more fingers nothing is re-tracked; only the current mode's motion
				// is applied.
				default: {
					// Create touch momentum from gestures
					if (queryVelocity)
						updateGesture(event);
				}
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				// fall through to normal up when on last pointer
			case MotionEvent.ACTION_UP: {
				// Dispatches on the mode that was active before this lift, not on the number of
				// pointers still down.
				switch (this.touchMode) {
				case ONE_FINGER: {
					handler.removeCallbacks(oneFingerLongPressTask);
					// Lifts of an untracked finger leave the mode unchanged.
					if (event.findPointerIndex(this.primaryPointerId) < 0)
						break;

					// Measured from the first down of the whole gesture, so a two-finger gesture
					// counts its full length.
					long time = event.getEventTime() - event.getDownTime();
					if (useFallbackDelayForSubSequentPointerUp && (time == 0 || event.getDownTime() == 0))
						time = options.tapTimeMin + 1;
					float currentX = event.getX(event.findPointerIndex(this.primaryPointerId));
					float currentY = event.getY(event.findPointerIndex(this.primaryPointerId));
					// Screen-pixel travel of the tracked finger from its down point.
					double distance = Math.sqrt(Math.pow(currentX - firstDownPoint.x, 2) + Math.pow(currentY - firstDownPoint.y, 2));
					// Any lift first discards an earlier tap, so only a lift accepted below can
					// leave a tap pending.
					this.lastTapEventTime = 0;

					// Both bounds are exclusive: with the defaults, the press must last 21 to 199
					// ms.
					if (time > options.tapTimeMin && time < options.tapTimeMax) {
						// A one-finger tap needs less than 10 px of travel; otherwise this counts
						// as the tail of a two-finger tap when the fingers dropped to one within
						// tapTimeMax and moved under 20 px on average.
						if (distance < 10 || ((event.getEventTime() - this.lastDownTime < options.tapTimeMax) && this.touchMoveDistance < 20)) {
							this.lastTapEventTime = event.getEventTime();
							// A two-finger tap is placed at the last two-finger midpoint instead
							// of the remaining finger.
							if (this.lastTapEventTime - this.lastDownTime < options.tapTimeMax)
								this.lastTapPoint.set(this.previousTouchCenter);
							else
								this.lastTapPoint.set(currentX, currentY);
							// While a decision is already pending, the second tap only refreshes
							// lastTapEventTime and lastTapPoint.
							if (!this.tapPending) {
								this.tapPending = true;
								final long tapTime = event.getEventTime();
								// Waiting doubleTapDelayMax leaves room for a second down to set
								// doubleTapCandidate before the decision is made.
								handler.postDelayed(new Runnable() {
									public void run() {
										float pointInImage[] = {lastTapPoint.x, lastTapPoint.y};
										getInverseMatrix().mapPoints(pointInImage);
										// Example: a tap at 100 ms whose window saw a second down
										// fires a double tap, as long as the last double tap was
										// before 100 - 500 = -400 ms.
										if (!doubleTapCandidate) {
											if (tapTime - lastDownTime < options.tapTimeMax)
												fireTwoFingerSingleTapOnTiledImageAt(pointInImage[0], pointInImage[1]);
											else
												fireSingleTapOnTiledImageAt(pointInImage[0], pointInImage[1]);
										} else {
											// Suppresses a new double tap within
											// doubleTapRepeatDelay of the previous one, though the
											// time is recorded either way.
											if (lastDoubleTapTime + options.doubleTapRepeatDelay < tapTime)
												fireDoubleTapOnTiledImageAt(pointInImage[0], pointInImage[1]);
											lastDoubleTapTime = tapTime;
										}
										// Clears the tap so the next down cannot pair with a tap
										// that has already been reported.
										lastTapEventTime = 0;
										tapPending = false;
									}
								}, options.doubleTapDelayMax);
							}
						}
					}
					// Turns the buffered samples into one-finger momentum and empties the buffer.
					if (queryVelocity)
						updateGestureState(event, true);
					// Because NONE has no case in updatePointers, this call leaves the pointer
					// fields as they were.
					this.touchMode = TouchMode.NONE;
					this.updatePointers(this.touchMode, event, null);
					break;
				}
				case MULTI_FINGER: {
					// Ignores lifts of an extra finger, such as a third one, and lifts after
					// tracking is lost.
					if ((event.findPointerIndex(this.primaryPointerId) != pointerIndex && event.findPointerIndex(this.secondaryPointerId) != pointerIndex)
							|| event.findPointerIndex(this.secondaryPointerId) < 0 || event.findPointerIndex(this.primaryPointerId) < 0)
						break;

					// Resetting here lets the next pinch start its rotation delay from scratch.
					rotationDelayPassed = false;
					scaleDelayPassed = false;
					accumulatedAngle = 0;
					accumulatedScale = 0;
					handler.removeCallbacks(twoFingerLongPressTask);
					handler.removeCallbacks(threeFingerLongPressTask);

					if (queryVelocity)
						updateGestureState(event, true);
					// This marks when the gesture dropped from two fingers to one. The tap checks
					// of the one-finger up use it to recognise a two-finger tap.
					this.lastDownTime = event.getEventTime();
					// Both tracked fingers are still present in this event, so their final
					// positions can be read.
					float x = event.getX(event.findPointerIndex(this.primaryPointerId));
					float y = event.getY(event.findPointerIndex(this.primaryPointerId));
					float x2 = event.getX(event.findPointerIndex(this.secondaryPointerId));
					float y2 = event.getY(event.findPointerIndex(this.secondaryPointerId));
					// Average screen-pixel travel of the two tracked fingers from their down
					// points, later read by the two-finger tap test.
					this.touchMoveDistance = (Math.sqrt(Math.pow(x - firstDownPoint.x, 2) + Math.pow(y - firstDownPoint.y, 2)) + Math.sqrt(Math.pow(x2 - secondDownPoint.x, 2) + Math.pow(y2 - secondDownPoint.y, 2))) / 2;
					this.touchMode = TouchMode.ONE_FINGER;
					// Keeps tracking whichever tracked finger stays down, which becomes the new
					// primary.
					this.updatePointers(this.touchMode, event, new int[]{event.getPointerId(pointerIndex) == this.primaryPointerId ? this.secondaryPointerId : this.primaryPointerId});
					break;
				}
				}
				break;
			}
			// updateGesture must run before updatePointers, because the latter resets the
			// reference centre, span and angle that the deltas are measured against.
			case MotionEvent.ACTION_MOVE: {
				// Tackle the motion event
				if (queryVelocity)
					updateGesture(event);
				// In ONE_FINGER mode only the first id is used.
				this.updatePointers(this.touchMode, event, new int[]{this.primaryPointerId, this.secondaryPointerId});
				break;
			}
			// Applies the last motion as a normal move, not a lift, so no momentum is created from
			// the buffer.
			case MotionEvent.ACTION_CANCEL: {
				// Process motion gesture
				if (queryVelocity)
					updateGesture(event);
				// Pending tap and long-press callbacks are not removed here.
				this.touchMode = TouchMode.NONE;
				this.updatePointers(this.touchMode, event, null);
				break;
			}
			default:
				// Unknown / unsupported action
			} // switch
		} finally {
			this.stateLock.unlock();
		}
		
		// Reports every event as consumed, whatever its action.
		return true;
	}

	//------------------------------------------------------------------
	// Animation Frames
	//------------------------------------------------------------------

	public void dampenAndApplyMotion() {
		// Skips the frame instead of blocking when another thread holds the lock.
		if(stateLock.tryLock()) {
			try {
				// Nothing moves until both rectangles have been set to a non-empty size.
				if (viewRect.isEmpty() || screenRect.isEmpty())
					return;

				// Prexec
				if (momentumTime == 0) {
					// Initialize the animation
					momentumTime = lastMotionTime;
				}
				// Seconds since the previous applied frame; on the first frame after momentum
				// starts, it is the time since the last touch event.
				float timelength = (SystemClock.uptimeMillis() - momentumTime) / 1000.0f;
				float point[] = new float[2];
				Matrix tmpMatrix = new Matrix();
				float rotation = 0;
				float scale = 1;
				// No steps are taken here while several fingers are down; the MULTI_FINGER case
				// resets the timer and returns.
				switch (touchMode) {
				case NONE: {
					// Taken before the bounce logic changes the touch velocity, so a bounce can
					// inherit the fling speed.
					float touchVelocity = (float) Math.sqrt(touchVelocityX * touchVelocityX + touchVelocityY * touchVelocityY);

					// Handle panning momentum to show corners
					if (options.bounceEdges && !edgeBounceActive) {
						// check if we've scrolled too far
						tmpMatrix.set(currentMatrix);
						// Content bounds in screen space under the current transform.
						RectF bounceRect = new RectF(viewRect);
						tmpMatrix.mapRect(bounceRect);
						float panVelocity = (float) Math.sqrt(panVelocityX * panVelocityX + panVelocityY * panVelocityY);

						// Figure out if we scrolled too far
						RectF screenRectInner = new RectF(screenRect);
						// Keeps only the central 20% of each side. Example: a 1000x2000 screen
						// leaves a 200x400 box around its centre, and a bounce starts once the
						// content no longer covers that box.
						screenRectInner.inset(screenRectInner.width() * 0.4f, screenRectInner.height() * 0.4f);
						if (!bounceRect.contains(screenRectInner)) {
							// setup new pan velocity pointing force back into view
							point[0] = bounceRect.centerX() - screenRect.centerX();
							point[1] = bounceRect.centerY() - screenRect.centerY();
							// Zero only when the two centres coincide, and the division then
							// produces NaN.
							float norm = (float) Math.sqrt(point[0] * point[0] + point[1] * point[1]);
							point[0] /= norm;
							point[1] /= norm;

							// Handle the fact that we might be strafing or moving away from the bounced corner
							boolean keepBounce = false;
							if (panVelocityX != 0 || panVelocityY != 0) {
								// Directions are coded 0 for negative y, 1 for positive x, 2 for
								// positive y and 3 for negative x, taken from the dominant axis of
								// each vector.
								int panDirection = 0;
								int bounceDirection = 0;
								if (Math.abs(point[0]) > Math.abs(point[1])) {
									bounceDirection = point[0] > 0 ? 1 : 3;
								} else {
									bounceDirection = point[1] > 0 ? 2 : 0;
								}
								if (Math.abs(panVelocityX) > Math.abs(panVelocityY)) {
									panDirection = panVelocityX > 0 ? 1 : 3;
								} else {
									panDirection = panVelocityY > 0 ? 2 : 0;
								}
								// A pan whose dominant direction differs from the bounce direction
								// makes the bounce stick at its current pan instead of restarting.
								if (panDirection != bounceDirection)
									keepBounce = true;
							}

							// Stops the bounce pan; bounce checks stay off until a finger touches
							// again.
							if (keepBounce) {
								edgeBounceActive = true;
								this.panVelocityX = 0;
								this.panVelocityY = 0;
							} else {
								// Set bounce pan loose but bounded
								// guard against a zero-length direction
								if (Float.isNaN(point[0])) {
									point[0] = point[1] = 0;
								}
								// The bounce speed reuses the fling speed when it is below a
								// quarter of maxVelocity; otherwise it is pinned to that quarter,
								// 750 px/s with the defaults.
								if (touchVelocity > 0 && touchVelocity < options.maxVelocity / 4) {
									this.panVelocityX = point[0] * touchVelocity;
									this.panVelocityY = point[1] * touchVelocity;
								} else {
									this.panVelocityX = point[0] * options.maxVelocity / 4;
									this.panVelocityY = point[1] * options.maxVelocity / 4;
								}
							}

							// Remove all prexisting touch velocity
							this.touchVelocityX = 0;
							this.touchVelocityY = 0;
						} else if (panVelocity > 0) {
							// With the defaults, a bounce slower than 40 px/s is handed over to
							// touch momentum so that it fades out with the normal decay.
							if (panVelocity < options.minVelocity * 4) {
								// transfer magnitude of pan over into touch
								this.touchVelocityX += panVelocityX;
								this.touchVelocityY += panVelocityY;
								this.panVelocityX = 0;
								this.panVelocityY = 0;
							} else {
								// leave direction of pan, but reduce magnitude
								double norm = panVelocity - Math.min(options.maxVelocity * 0.8f * timelength, panVelocity);
								// Linear decay of 0.8 * maxVelocity per second; the min() keeps
								// the magnitude from going negative.
								this.panVelocityX *= norm / panVelocity;
								this.panVelocityY *= norm / panVelocity;
							}
						}
					} else {
						// Without edge bouncing, or once a bounce is held, no pan velocity is
						// kept.
						panVelocityX = 0;
						panVelocityY = 0;
					}

					// Bound maximum touch velocity
					if (touchVelocityX != 0 || touchVelocityY != 0) {
						// Caps the speed at maxVelocity while keeping its direction, and drops
						// anything under minVelocity to zero.
						float norm = (float) Math.sqrt(touchVelocityX * touchVelocityX + touchVelocityY * touchVelocityY);
						if (norm > options.maxVelocity) {
							this.touchVelocityX = touchVelocityX * options.maxVelocity / norm;
							this.touchVelocityY = touchVelocityY * options.maxVelocity / norm;
							norm = options.maxVelocity;
						} else if (norm < options.minVelocity) {
							// otherwise stop the momentum for silky smooth transitions
							this.touchVelocityX = 0;
							this.touchVelocityY = 0;
							norm = 0;
						}

						// Lessen touch velocity
						if (norm > 0) {
							// Example: 1200 px/s over a 0.016 s frame loses 3000*0.8*0.016 = 38.4
							// and becomes 1161.6; from the 3000 cap, momentum stops after 1.25 s.
							double dampened = norm - Math.min(options.maxVelocity * 0.8f * timelength, norm);
							this.touchVelocityX *= dampened / norm;
							this.touchVelocityY *= dampened / norm;
						}
					}
					// Subtracting the velocities undoes the sign updateGestureState inverts, so
					// momentum continues in the direction the finger moved. Pan velocity points
					// from the screen centre to the view centre, so subtracting it pulls the view
					// back toward the centre.
					currentOffset.x -= touchVelocityX * timelength + panVelocityX * timelength;
					currentOffset.y -= touchVelocityY * timelength + panVelocityY * timelength;
				}
				// The NONE case has no break, so after the pan step control continues here to
				// apply scale and rotation momentum around touchCenter; the check below keeps
				// edgeBounceActive set while no finger is down.
				case ONE_FINGER: {
					float x = touchCenter.x, y = touchCenter.y;
					if (touchMode == TouchMode.ONE_FINGER)
						edgeBounceActive = false;

					if (options.allowZoomMomentum) {
						// Dampen scale velocity with a quadratic function
						if (scaleVelocity != 0) {
							// Scale momentum uses half the configured limits: 250 and 2.5 with the
							// defaults.
							float touchSpeedMax = options.maxScaleVelocity / 2.0f;
							float touchSpeedMin = options.minScaleVelocity / 2.0f;

							// bound scale velocity
							if (Math.abs(scaleVelocity) > touchSpeedMax) {
								scaleVelocity = scaleVelocity > 0 ? touchSpeedMax : -touchSpeedMax;
							} else if (Math.abs(scaleVelocity) < touchSpeedMin) {
								scaleVelocity = 0;
							}

							// do quadratic deceleration speed = speed - min(acceleration * time, speed)
							if (Math.abs(scaleVelocity) > 0) {
								// Decays by 0.8 of the half limit per second, then converts to a
								// per-frame factor (v*t + 200) / 200. Example: 100 over 0.016 s
								// gives 1.008.
								float norm = Math.abs(scaleVelocity);
								norm = norm - Math.min(touchSpeedMax * 0.8f * timelength, norm);
								scaleVelocity *= norm / Math.abs(scaleVelocity);
							}

							// convert scale velocity into a scale factor for this frame
							scale = Math.abs((scaleVelocity * timelength + 200.0f) / 200.0f);
						} else
							scale = 1.0f;

						// Bounce back to reasonable scale limits
						if (options.bounceZoom && (currentScale < options.minScale || currentScale > options.maxScale)) {
							// With bounceZoom, an out-of-range scale is driven at ±600 toward the
							// range, about a 1.048 factor per 16 ms frame. The limitZoom step
							// below can still cap that factor.
							int direction;
							if (Math.abs(scaleVelocity) > 0) {
								direction = (currentScale < options.minScale) ? 300 : -300;
								scaleVelocity = direction * 200 / 100;
							} else {
								direction = (currentScale < options.minScale) ? 300 : -300;
								scaleVelocity = direction * 200 / 100;
							}
							scale = Math.abs((scaleVelocity * timelength + 200.0f) / 200.0f);
						}
					}

					// Limits are in radians per second: at most π, and anything under π/9 (20°/s)
					// stops.
					if (options.allowRotationMomentum && rotationVelocity != 0) {
						// Bound rotation velocity
						if (Math.abs(rotationVelocity) > options.maxRotationVelocity)
							rotationVelocity = rotationVelocity > 0 ? options.maxRotationVelocity : -options.maxRotationVelocity;
						else if (Math.abs(rotationVelocity) < options.minRotationVelocity)
							rotationVelocity = 0;

						// Dampen rotation velocity
						if (Math.abs(rotationVelocity) > 0) {
							// Decays by 0.8 of maxRotationVelocity per second, so π rad/s comes to
							// rest after 1.25 s.
							float norm = Math.abs(rotationVelocity);
							norm = (norm - Math.min(options.maxRotationVelocity * 0.8f * timelength, norm));
							rotationVelocity *= norm / Math.abs(rotationVelocity);
						}
						rotation = timelength * rotationVelocity;
					}

					if (options.limitZoom) {
						// If scale is maxed out, clamp the scale step
						float scaleResult = currentScale * scale;
						// Example: at scale 4.8 a step of 1.1 would give 5.28, so the step becomes
						// 5/4.8 ≈ 1.042.
						if (scaleResult > options.maxScale)
							scale = options.maxScale / currentScale;
						else if (scaleResult < options.minScale)
							scale = options.minScale / currentScale;
					}

					// Calculate this frame's matrix
					tmpMatrix.setScale(scale, scale, x, y);
					tmpMatrix.postRotate((float) (rotation * 180.0f / Math.PI), x, y);
					// Scale and rotation pivot on the touch centre, which updateMatrix does not
					// know about. Mapping the old offset through the pivot transform gives the new
					// translation, while scale and rotation compose as a product and a sum.
					point[0] = currentOffset.x;
					point[1] = currentOffset.y;
					tmpMatrix.mapPoints(point);

					// Update various momentum variables to reflect the update
					currentScale *= scale;
					currentRotation += rotation;
					currentOffset.x = point[0];
					currentOffset.y = point[1];
					break;
				}
				// Fingers on screen own the transform; the next momentum frame measures its time
				// step from lastMotionTime again.
				case MULTI_FINGER: {
					this.momentumTime = 0;
					edgeBounceActive = false;
					return;
				}
				} // switch
			
				// Timestamp
				this.momentumTime = SystemClock.uptimeMillis();

				// Quickly draw the current momentum matrix
				this.updateMatrix();

				// Do any animation processing
				long currentTime = System.currentTimeMillis();

				// Momentum is already applied; animation steps start from identity
				scale = 1;
				// The animation step is applied about the screen centre, on top of the momentum
				// step just drawn.
				rotation = 0;

				// Check if we animate scale
				if (this.scaleAnimStartTime != 0 && currentTime > this.scaleAnimEndTime) {
					// Past the end, the step jumps exactly to the target by dividing out the
					// current scale.
					scale = this.scaleAnimTo / this.currentScale;
					this.scaleAnimStartTime = this.scaleAnimEndTime = 0;
				} else if(this.scaleAnimStartTime != 0 && currentTime < this.scaleAnimEndTime) {
					// The eased scale is absolute, so dividing by the current scale gives this
					// frame's factor. Momentum may also have changed the scale in between.
					scale = easeOutQuad(currentTime - scaleAnimStartTime, this.scaleAnimFrom, this.scaleAnimTo - this.scaleAnimFrom, this.scaleAnimEndTime - this.scaleAnimStartTime);
					scale /= this.currentScale;
				}
			
				// Check if we animate rotation
				if (this.rotationAnimStartTime != 0 && currentTime > this.rotationAnimEndTime) {
					// Rotation works additively, the same way scale works as a ratio: target minus
					// current.
					rotation = this.rotationAnimTo - this.currentRotation;
					this.rotationAnimStartTime = this.rotationAnimEndTime = 0;
				} else if (this.rotationAnimStartTime != 0 && currentTime < this.rotationAnimEndTime) {
					// The eased absolute angle minus the current angle gives this frame's turn.
					rotation = easeOutQuad(currentTime - this.rotationAnimStartTime, this.rotationAnimFrom, this.rotationAnimTo - this.rotationAnimFrom, this.rotationAnimEndTime - this.rotationAnimStartTime);
					rotation -= this.currentRotation;
				}

				// Check if we animate center
				if (this.centerAnimStartTime != 0 && currentTime > this.centerAnimEndTime) {
					// The final step maps the target image point to the screen and shifts the
					// offset so that it lands on the screen centre.
					point[0] = this.centerAnimTo.x;
					point[1] = this.centerAnimTo.y;
					currentMatrix.mapPoints(point);
					this.currentOffset.x += -point[0] + this.screenRect.centerX();
					this.currentOffset.y += -point[1] + this.screenRect.centerY();
					this.centerAnimStartTime = this.centerAnimEndTime = 0;
				} else if (this.centerAnimStartTime != 0 && currentTime < this.centerAnimEndTime) {
					// The eased point is in image space and is placed at the screen centre through
					// the current matrix, before the scale and rotation steps pivot on that same
					// centre.
					float centerX = easeOutQuad(currentTime - this.centerAnimStartTime, this.centerAnimFrom.x, this.centerAnimTo.x - this.centerAnimFrom.x, this.centerAnimEndTime - this.centerAnimStartTime);
					float centerY = easeOutQuad(currentTime - this.centerAnimStartTime, this.centerAnimFrom.y, this.centerAnimTo.y - this.centerAnimFrom.y, this.centerAnimEndTime - this.centerAnimStartTime);
					point[0] = centerX;
					point[1] = centerY;
					currentMatrix.mapPoints(point);
					this.currentOffset.x += -point[0] + this.screenRect.centerX();
					this.currentOffset.y += -point[1] + this.screenRect.centerY();
				}

				// Setup the matrix actually for drawing
				tmpMatrix.setScale(scale, scale, screenRect.centerX(), screenRect.centerY());
				// Pivoting on the screen centre keeps the point just centred in place while
				// zooming or rotating.
				tmpMatrix.postRotate((float) (rotation * 180.0f / Math.PI), screenRect.centerX(), screenRect.centerY());
				point[0] = currentOffset.x;
				point[1] = currentOffset.y;
				tmpMatrix.mapPoints(point);

				// Update various momentum variables to reflect the update
				currentScale *= scale;
				currentRotation += rotation;
				currentOffset.x = point[0];
				currentOffset.y = point[1];

				//Finally, draw the frame!
				updateMatrix();
			} finally {
				// Reached on every path that took the lock, including the early returns.
				stateLock.unlock();
			}
		}
	}

	//------------------------------------------------------//
	/* Options for controlling various transform gestures
	*/
	public static class TransformGestureOptions {
		
		//------------------------------------------------------------------
		// Options Factory
		//------------------------------------------------------------------
		public static TransformGestureOptions OptionsFactory() {
			// Each call returns an independent options object with the default values.
			return new TransformGestureOptions();
		}

		//------------------------------------------------------------------
		// Animation
		//------------------------------------------------------------------
		protected int zoomToDuration = 900;		// Adjust{Center,Rotation,Scale} animation duration in ms

		//------------------------------------------------------------------
		// Scale
		//------------------------------------------------------------------
		protected float maxScale = 5.0f;		// max scale
		protected float minScale = 0.5f;		// min scale
		/**
		 * When on, pinch steps, momentum steps and updateMatrix all clamp scale to [minScale,
		 * maxScale].
		 */
		protected boolean limitZoom = true;		// Limit zoom through transform matrix
		protected boolean bounceZoom = false;	// Bounce back if the image is zoomed too far

		//------------------------------------------------------------------
		// Edge Bounce
		//------------------------------------------------------------------
		protected boolean limitEdges = false;
		/**
		 * Read only in the NONE momentum path of dampenAndApplyMotion.
		 */
		protected boolean bounceEdges = true;	// Bounce back when pan goes beyond viewRect

		//------------------------------------------------------------------
		// Touch momentum
		//------------------------------------------------------------------
		protected float maxVelocity = 3000;				// Maximum touch speed in pixels/s
		/**
		 * Both limits apply to touch momentum; the bounce speed is derived from maxVelocity / 4.
		 */
		protected float minVelocity = 10;				// Minimum touch speed (filters near stops) in pixels/s

		//------------------------------------------------------------------
		// Pinch momentum
		protected boolean allowZoomMomentum = false;	// Allows for zoom based momentum
		/**
		 * Units follow updateGestureState's span velocity, pixels of finger separation per second,
		 * and dampenAndApplyMotion halves both limits.
		 */
		protected float maxScaleVelocity = 500;
		protected float minScaleVelocity = 5;

		//------------------------------------------------------------------
		// Rotation momentum
		protected boolean allowRotationMomentum = false;// Allows for rotation momentum
		protected float maxRotationVelocity = (float)Math.PI;	// Allowed for one rotation every 2 seconds
		/**
		 * Rotation momentum below π/9 rad/s, that is 20° per second, is dropped.
		 */
		protected float minRotationVelocity = (float)(Math.PI / 9.0);

		//------------------------------------------------------------------
		// Tap on touch detection
		//------------------------------------------------------------------
		// Absolute min and max
		protected long tapTimeMin = 20;			// 0.020 seconds
		/**
		 * Tap and long-press checks compare these against MotionEvent times in milliseconds.
		 */
		protected long tapTimeMax = 200;		// 0.200 seconds
		protected long longPressMin = 1500;		// 1.5 seconds
		/**
		 * Also the delay before a pending tap is reported, so every single tap reaches the
		 * listener at least this late.
		 */
		protected long doubleTapDelayMax = 200;	// 0.200 seconds between taps to combine them
		/**
		 * Compared with the first tap's time of the new pair, so double taps closer together than
		 * this are reported only once.
		 */
		protected long doubleTapRepeatDelay = 500; // 0.500 seconds before allowing entire of double tap event to fire again

		//------------------------------------------------------------------
		// Protect rotation
		protected boolean useRotationDelay = true; // Hold off rotation until the angle or scale limit below is passed
		/**
		 * A pinch may rotate only after its summed per-event angle passes 10° before the summed
		 * scale passes the limit below.
		 */
		protected float rotationDelayAngleLimit = (float)Math.toRadians(10);
		/**
		 * Scale changes are summed symmetrically, so shrinking to 0.9 counts as -0.111 and growing
		 * to 1.1 as +0.1.
		 */
		protected float rotationDelayScaleLimit = 0.1f;

		// set threshold for panning above which we just turn off the long press
		// pan threshold is in view coordinates
		private float panThreshold = 0.05f;
		/**
		 * A per-event pinch ratio further than this from 1 cancels the multi-finger long presses;
		 * like panThreshold, it is private but read directly by the enclosing class.
		 */
		private float scaleThreshold = 0.005f;

		//------------------------------------------------------------------
		// Constructor
		//------------------------------------------------------------------
		public TransformGestureOptions() {
			// Field initialisers supply all defaults.
			super();
		}
		
		//------------------------------------------------------------------
		// Getters
		//------------------------------------------------------------------
		public final float getMaxScale() { return maxScale; }
		public final float getMinScale() { return minScale; }

		//------------------------------------------------------------------
		// Builder
		//------------------------------------------------------------------
		public final TransformGestureOptions setMaxScale(float maxScale) {
			// Stored as given and returned for chaining.
			this.maxScale = maxScale;
			return this;
		}

		public final TransformGestureOptions setMinScale(float minScale) {
			// A zero or negative minimum is replaced with 0.5 so that the scale stays positive.
			if (minScale <= 0)
				minScale = 0.5f;
			this.minScale = minScale;
			return this;
		}
	}

	//------------------------------------------------------------------
	// Private methods
	//------------------------------------------------------------------
	private void updatePointers(final TouchMode mode, final MotionEvent event, final int[] pointerIds) {
		// Records the tracked ids and resets the reference points that updateGestureState measures
		// deltas from; a mode of NONE matches no case and leaves everything unchanged.
		switch (mode) {
		case MULTI_FINGER: {
			// Ids are stored even when one is missing from this event, so later lookups keep
			// failing until fresh ids arrive.
			this.primaryPointerId = pointerIds[0];
			this.secondaryPointerId = pointerIds[1];
			int primaryPointerIndex = event.findPointerIndex(this.primaryPointerId);
			int secondaryPointerIndex = event.findPointerIndex(this.secondaryPointerId);
			if (primaryPointerIndex < 0 || secondaryPointerIndex < 0)
				break;

			// Update pointer point and midpoint
			this.primaryPoint.set(event.getX(primaryPointerIndex), event.getY(primaryPointerIndex));
			this.secondaryPoint.set(event.getX(secondaryPointerIndex), event.getY(secondaryPointerIndex));

			// Reset reference touchCenter and span and angle
			this.touchCenter.set((this.secondaryPoint.x + this.primaryPoint.x) / 2, (this.secondaryPoint.y + this.primaryPoint.y) / 2);
			// Both centres are reset together, so the long-press drift check always sees the
			// latest midpoint.
			this.previousTouchCenter.set(this.touchCenter);
			this.initialSpan = (float) Math.sqrt(Math.pow(this.secondaryPoint.x - this.primaryPoint.x, 2) + Math.pow(this.secondaryPoint.y - this.primaryPoint.y, 2));
			this.initialAngle = (float) Math.atan2(this.secondaryPoint.y - this.primaryPoint.y, this.secondaryPoint.x - this.primaryPoint.x);
			// Sets the start of the next velocity interval and the first momentum frame.
			this.lastMotionTime = event.getEventTime();

			return;
		}
		case ONE_FINGER: {
			// An id missing from the event leaves all tracking untouched.
			int primaryPointerIndex = event.findPointerIndex(pointerIds[0]);
			if (primaryPointerIndex < 0)
				break;
			this.primaryPointerId = pointerIds[0];
			this.primaryPoint.set(event.getX(primaryPointerIndex), event.getY(primaryPointerIndex));
			this.touchCenter.set(this.primaryPoint);
			// Pointer ids are never negative, so the -1 set below makes every secondary lookup
			// fail while one finger is tracked, which sends velocity sampling down its
			// single-pointer branch.
			lastMotionTime = event.getEventTime();

			// mark secondary invalid just in case move events funny
			secondaryPointerId = -1;

			return;
		}
		}
	}

	/**
	 * Quadratic ease-out with elapsed time as a fraction of the duration. Example: 450 of 900 ms,
	 * base 1, change 2 gives -2*0.5*(-1.5)+1 = 2.5, three quarters of the way at half time.
	 */
	private float easeOutQuad(long time, float base, float change, long duration) {
		float elapsed = (float)time / duration;
		return -change * elapsed * (elapsed - 2) + base;
	}

	/**
	 * NONE and MULTI_FINGER fall through into the ONE_FINGER case, so they clear everything, while
	 * ONE_FINGER clears only the touch velocity.
	 */
	private void resetVelocities(final TouchMode mode) {
		switch (mode) {
		case NONE:
		case MULTI_FINGER: {
			rotationVelocity = 0;
			scaleVelocity = 0;
			panVelocityX = 0;
			panVelocityY = 0;
		}
		case ONE_FINGER: {
			this.touchVelocityX = 0;
			this.touchVelocityY = 0;
		}
		}
	}

	/**
	 * Applies the motion in this event without taking momentum.
	 */
	private void updateGesture(final MotionEvent event) {
		updateGestureState(event, false);
	}

	// When reset is true the remembered momentum is taken over and forgotten, otherwise the motion is applied
	private void updateGestureState(final MotionEvent event, boolean reset) {
		float timeDiff = 0;
		// A zero lastMotionTime, or an event no later than it, records no velocity sample.
		if (this.lastMotionTime > 0)
			timeDiff = (event.getEventTime() - this.lastMotionTime) / 1000.0f;
		if (timeDiff > 0) {
			// find pointer indices
			int primary = event.findPointerIndex(this.primaryPointerId);
			int secondary = event.findPointerIndex(this.secondaryPointerId);

			// Either lookup failing means only one finger is tracked, or none.
			if (primary == -1 || secondary == -1) {
				// single velocity
				if (primary != -1) {
					PointF singlePoint = new PointF(event.getX(primary), event.getY(primary));
					PointF singlePan = new PointF();
					// Points from the finger to the last reference, so velocity carries the
					// opposite sign to the motion. Example: 10 px to the right in 0.01 s records
					// -1000 px/s.
					singlePan.set((this.touchCenter.x - singlePoint.x) / timeDiff, (this.touchCenter.y - singlePoint.y) / timeDiff);
					this.momentumMemory.rememberEvent(new MomentumMemory.TouchMomentum(singlePan, 0, 0, this.touchMode, event.getEventTime()));
				}
			} else {
				// multiple velocity
				PointF point1 = new PointF(event.getX(primary), event.getY(primary));
				PointF point2 = new PointF(event.getX(secondary), event.getY(secondary));
				PointF pan = new PointF(), midpoint = new PointF();
				midpoint.set((point2.x + point1.x) / 2, (point2.y + point1.y) / 2);

				// Update touch velocity
				pan.set((this.touchCenter.x - midpoint.x) / timeDiff, (this.touchCenter.y - midpoint.y) / timeDiff);
				// Span and angle are measured against the values updatePointers stored after the
				// previous event, giving per-event rates in pixels per second and radians per
				// second.
				float span = (float) Math.sqrt(Math.pow(point2.x - point1.x, 2) + Math.pow(point2.y - point1.y, 2));
				float angle = (float) Math.atan2(point2.y - point1.y, point2.x - point1.x);

				// Update the angle and scale velocity
				span = (span - initialSpan) / timeDiff;
				angle = (angle - initialAngle) / timeDiff;

				//Put into momentum memory
				this.momentumMemory.rememberEvent(new MomentumMemory.TouchMomentum(pan, span, angle, this.touchMode, event.getEventTime()));
			}
		}

		// redo pan and pinch stuff for 1 finger and 2 finger touches
		switch (this.touchMode) {
		// The samples above are buffered the same way in both modes; what follows either applies
		// the motion or turns the buffer into momentum.
		case ONE_FINGER: {
			// Find pointer point
			final int primaryPointerIndex = event.findPointerIndex(this.primaryPointerId);
			if (primaryPointerIndex < 0)
				return;
			this.primaryPoint.set(event.getX(primaryPointerIndex), event.getY(primaryPointerIndex));

			// Update the offset
			if (!reset) {
				// A finger on the screen cancels any touch momentum before the move is applied.
				this.touchVelocityX = 0;
				this.touchVelocityY = 0;
				float moveX = this.primaryPoint.x - this.touchCenter.x;
				float moveY = this.primaryPoint.y - this.touchCenter.y;
				this.currentOffset.x += moveX;
				this.currentOffset.y += moveY;

				// Any move above 0.05 px on either axis, with the defaults, ends the one-finger
				// long press.
				if (Math.abs(moveX) > options.panThreshold || Math.abs(moveY) > options.panThreshold) {
					handler.removeCallbacks(oneFingerLongPressTask);
				}
			} else {
				// Null unless the buffer is full of recent samples, so short flicks leave velocity
				// unchanged; the buffer is cleared either way.
				PointF touch = this.momentumMemory.getTouchVelocity();
				if (touch != null) {
					// Do tracking
					this.touchVelocityX += touch.x;
					this.touchVelocityY += touch.y;
				}
				// Do cleanup
				this.momentumMemory.forgetEvents();
			}

			break;
		}
		// Pinch handling applies scale, optional rotation and the midpoint shift in one matrix
		// about the new midpoint.
		case MULTI_FINGER: {
			// Find the pointer
			final int primaryPointerIndex = event.findPointerIndex(this.primaryPointerId);
			final int secondaryPointerIndex = event.findPointerIndex(this.secondaryPointerId);
			if (primaryPointerIndex < 0 || secondaryPointerIndex < 0)
				return;

			// Update pointer point and midpoint
			this.primaryPoint.set(event.getX(primaryPointerIndex), event.getY(primaryPointerIndex));
			this.secondaryPoint.set(event.getX(secondaryPointerIndex), event.getY(secondaryPointerIndex));

			// Update offset, check for motion state
			if (!reset) {
				this.touchVelocityX = 0;
				this.touchVelocityY = 0;
				this.rotationVelocity = 0;
				this.scaleVelocity = 0;

				float x = (this.secondaryPoint.x + this.primaryPoint.x) / 2;
				float y = (this.secondaryPoint.y + this.primaryPoint.y) / 2;
				float moveX = x - this.touchCenter.x;
				float moveY = y - this.touchCenter.y;
				// Ratio of the current finger separation to the one after the previous event, for
				// example 220/200 = 1.1.
				float scale = (float) Math.sqrt(Math.pow(this.secondaryPoint.x - this.primaryPoint.x, 2) + Math.pow(this.secondaryPoint.y - this.primaryPoint.y, 2)) / this.initialSpan;
				if (Math.abs(scale - 1) > options.scaleThreshold) {
					handler.removeCallbacks(twoFingerLongPressTask);
					handler.removeCallbacks(threeFingerLongPressTask);
				}

				// test for scale protect
				if (options.useRotationDelay && !rotationDelayPassed) {
					if (scale < 1)
						accumulatedScale += -(1 / scale - 1);
					else
						accumulatedScale += scale - 1;
					// Once this fires, the angle is no longer summed, so rotation stays off for
					// the rest of the gesture.
					if (Math.abs(accumulatedScale) > options.rotationDelayScaleLimit)
						scaleDelayPassed = true;
				}

				float angle = (float) Math.atan2(this.secondaryPoint.y - this.primaryPoint.y, this.secondaryPoint.x - this.primaryPoint.x);
				// Per-event change in the direction of the line from the primary to the secondary
				// finger, in radians.
				angle = angle - this.initialAngle;
				// Angle is summed only while the scale limit has not been passed.
				if (options.useRotationDelay && !scaleDelayPassed) {
					accumulatedAngle += angle;
					if (Math.abs(accumulatedAngle) > options.rotationDelayAngleLimit) {
						rotationDelayPassed = true;
					}
				}

				// Setup scaling matrix
				Matrix tmpMatrix = new Matrix();
				// Example: at scale 4.9 a ratio of 1.1 is cut to 5/4.9 so that the result lands
				// exactly on maxScale.
				if (options.limitZoom) {
					float scaleResult = this.currentScale * scale;
					if (scaleResult > options.maxScale)
						scale = options.maxScale / this.currentScale;
					else if (scaleResult < options.minScale)
						scale = options.minScale / this.currentScale;
				}
				// Pivoting on the current midpoint, then translating by its move, keeps the image
				// point under the fingers following them.
				tmpMatrix.setScale(scale, scale, x, y);
				if (!options.useRotationDelay)
					tmpMatrix.postRotate((float) (angle * 180.0f / Math.PI), x, y);
				else if (options.useRotationDelay && rotationDelayPassed)
					tmpMatrix.postRotate((float) (angle * 180.0f / Math.PI), x, y);
				tmpMatrix.postTranslate(moveX, moveY);

				float point[] = new float[2];
				point[0] = this.currentOffset.x;
				point[1] = this.currentOffset.y;
				tmpMatrix.mapPoints(point);

				// Scale and offset always change; rotation changes only when the delay is off or
				// has been passed, matching the postRotate choice above.
				this.currentScale *= scale;
				if (!options.useRotationDelay)
					this.currentRotation += angle;
				else if (options.useRotationDelay && rotationDelayPassed)
					this.currentRotation += angle;
				this.currentOffset.x = point[0];
				this.currentOffset.y = point[1];
			} else {
				// Each of the three velocities is added to what is already there, and the buffer
				// is emptied afterwards.
				PointF touch = this.momentumMemory.getTouchVelocity();
				if (touch != null) {
					// Do tracking
					this.touchVelocityX += touch.x;
					this.touchVelocityY += touch.y;
				}
				// Update scale
				this.scaleVelocity += this.momentumMemory.getScaleVelocity();

				// Update rotation
				this.rotationVelocity += this.momentumMemory.getAngleVelocity();

				// Do cleanup
				this.momentumMemory.forgetEvents();
			}
			break;
		}
		} // switch

		this.updateMatrix();
	}

	private Matrix updateMatrix() {
	    // Clamp scale to the allowed range
	    if (options.limitZoom)
	        this.currentScale = Math.max(Math.min(this.currentScale, options.maxScale), options.minScale);

		// Setup the matrix for drawing to the screen
		Matrix matrix = new Matrix();
		// The order is scale, then rotate about the origin, then translate, so currentOffset is
		// exactly where image point (0, 0) lands on screen.
		matrix.setScale(this.currentScale, this.currentScale);
		matrix.postRotate((float) (this.currentRotation * 180.0f / Math.PI));
		matrix.postTranslate(this.currentOffset.x, this.currentOffset.y);
		// Kept as a copy, so the returned matrix can be changed by callers without affecting the
		// detector.
		this.currentMatrix.set(matrix);

		// Do the notify
		this.fireMatrixChanged(matrix);
	    
		// A fresh Matrix on every call, also the one handed to the listener.
		return matrix;
	}
	
	//------------------------------------------------------------------
	// Protected Methods
	//------------------------------------------------------------------
	protected final void fireMatrixChanged(final Matrix transformMatrix) {
		// make sure we didn't notify for this same change before
		if (this.lastNotifiedMatrix.equals(transformMatrix))
			return;
		// Remembers a copy, so later edits to the passed matrix do not affect the comparison.
		this.lastNotifiedMatrix.set(transformMatrix);

		// do the notification
		if (this.listener != null) {
			// Called while the caller still holds stateLock, whether from onTouchEvent or from
			// dampenAndApplyMotion.
			this.listener.onTransformChange(transformMatrix);
		}
	}

	//------------------------------------------------------------------
	// Handle Touch Events
	//------------------------------------------------------------------

	protected final void fireOnDownAt(final float x, final float y) {
		// Every fire method passes its coordinates through unchanged; callers have already mapped
		// them into image space.
		if (this.listener != null)
			this.listener.onDown(x, y);
	}

	protected final void fireSingleTapOnTiledImageAt(final float x, final float y) {
		if (this.listener != null)
			this.listener.onTap(x, y);
	}

	protected final void fireDoubleTapOnTiledImageAt(final float x, final float y) {
		if (this.listener != null)
			this.listener.onDoubleTap(x, y);
	}

	protected final void fireSingleLongPressOnTiledImageAt(final float x, final float y) {
		if (this.listener != null)
			this.listener.onOneFingerLongPress(x, y);
	}

	protected final void fireTwoFingerSingleTapOnTiledImageAt(final float x, final float y) {
		if (this.listener != null)
			this.listener.onTwoFingerTap(x, y);
	}

	protected final void fireDoubleLongPressOnTiledImageAt(final float x, final float y) {
		if (this.listener != null)
			this.listener.onTwoFingerLongPress(x, y);
	}

	protected final void fireTripleLongPressOnTiledImageAt(final float x, final float y) {
		if (this.listener != null)
			this.listener.onThreeFingerLongPress(x, y);
	}

	//------------------------------------------------------------------
	// Internal Class - Memory of motion
	//------------------------------------------------------------------

	// Keeps track of pointer positions over time
	protected static class MomentumMemory {
		/**
		 * Fixed size; rememberEvent overwrites the oldest slot once every slot is filled.
		 */
		private final int capacity;
		private TouchMomentum[] touchMomenta;
		private int nextIndex = 0;

		//------------------------------------------------------------------
		// Constructor
		//------------------------------------------------------------------

		public MomentumMemory(int size) {
			super();
			capacity = size;
			touchMomenta = new TouchMomentum[capacity];
		}

		//------------------------------------------------------------------
		// methods
		//------------------------------------------------------------------
		public final void forgetEvents() {
			// Clears the slots and rewinds the write position.
			for(int i = 0; i < touchMomenta.length; i++)
				touchMomenta[i] = null;
			nextIndex = 0;
		}

		public final float getAngleVelocity() {
			float velocity = 0;
			// Sample times come from MotionEvent event times, which share the uptimeMillis clock,
			// so only samples from the last second count.
			long time = SystemClock.uptimeMillis() - 1000;
			int elements = 0;
			for(int i = 0; i < touchMomenta.length; i++) {
				if (touchMomenta[i] != null && touchMomenta[i].timeMillis >= time) {
					elements++;
					velocity += touchMomenta[i].angleVelocity;
				}
			}
			// Two or fewer recent samples give 0 instead of a noisy average.
			if (elements > 2)
				velocity /= elements;
			else
				velocity = 0;
			return velocity;
		}

		public final float getScaleVelocity() {
			float velocity = 0;
			long time = SystemClock.uptimeMillis() - 1000;
			int elements = 0;
			for(int i = 0; i < touchMomenta.length; i++) {
				if (touchMomenta[i] != null && touchMomenta[i].timeMillis >= time) {
					elements++;
					velocity += touchMomenta[i].scaleVelocity;
				}
			}
			if (elements > 2)
				velocity /= elements;
			else
				velocity = 0;
			return velocity;
		}

		public final PointF getTouchVelocity() {
			PointF velocity = new PointF();
			long time = SystemClock.uptimeMillis() - 1000;
			int elements = 0;
			for(int i = 0; i < touchMomenta.length; i++) {
				if (touchMomenta[i] != null && touchMomenta[i].timeMillis >= time && touchMomenta[i].panVelocity != null) {
					elements++;
					velocity.set(velocity.x + touchMomenta[i].panVelocity.x, velocity.y + touchMomenta[i].panVelocity.y);
				}
			}
			if (elements > 0)
				velocity.set(velocity.x / elements, velocity.y / elements);
			// The average is returned only with more than three recent samples, which with the
			// capacity of four used here means every slot.
			return elements > 3 ? velocity : null;
		}

		public final void rememberEvent(TouchMomentum momentum) {
			// Writes round-robin: with capacity 4, the fifth sample overwrites slot 0.
			this.touchMomenta[nextIndex] = momentum;
			nextIndex = (nextIndex + 1) % capacity;
		}

		//------------------------------------------------------------------
		// Helper class to store a motion momentum item
		//------------------------------------------------------------------
		public static final class TouchMomentum {
			PointF panVelocity = new PointF();
			float scaleVelocity;
			float angleVelocity;
			long timeMillis;
			/**
			 * Copies the pan values into its own PointF; the mode argument is not stored.
			 */
			public TouchMomentum(PointF pan, float scale, float angle, @SuppressWarnings("unused") TouchMode mode, long time) {
				panVelocity.set(pan);
				this.scaleVelocity = scale;
				this.angleVelocity = angle;
				this.timeMillis = time;
			}
		}
	}
}
