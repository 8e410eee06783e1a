/*
 * Drives a bottom sheet inside a CoordinatorLayout between stops computed from the parent height,
 * the sheet's margins, its height and a peek height. onLayoutChild records the sheet and parent
 * height and pins the sheet at the top for the current state; touches go through one
 * ViewDragHelper, whose callback clamps the drag and reports slides. On release a stop is chosen
 * and settle animates toward it, while setState from code skips animation and lets the next layout
 * move the sheet.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Bottom sheet behaviour with three resting stops: full height below the toolbar (3), the sheet's
 * content height (5) and the peek height (4), plus hidden (6). While the user drags the state is
 * 1, while the sheet moves to a stop it is 2. The sheet rests above its bottom margin (the bottom
 * navigation).
 */
public class ThreeStageCompressingBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_CONTENT = 5;
    public static final int STATE_HIDDEN = 6;

    /**
     * Callback for the sheet's state changes and slides.
     */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    /**
     * Starting hidden means the first layout places the sheet below the parent and invisible until
     * setState shows it.
     */
    private int state = STATE_HIDDEN;
    private int peekHeight;
    private BottomSheetCallback callback;
    private ViewDragHelper dragHelper;
    private View sheet;
    /**
     * Only onLayoutChild sets sheet and parentHeight, so before the first layout they are null and
     * 0 and state changes are silent.
     */
    private int parentHeight;
    /**
     * Stop the settling sheet is moving to.
     */
    private int settleTarget;

    public ThreeStageCompressingBottomSheetBehavior() {
    }

    public ThreeStageCompressingBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The behaviour set on the view's CoordinatorLayout params, or null when it has none of this kind.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> ThreeStageCompressingBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            return null;
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ThreeStageCompressingBottomSheetBehavior)) {
            return null;
        }
        return (ThreeStageCompressingBottomSheetBehavior<V>) behavior;
    }

    public void setPeekHeight(int peekHeight) {
        // Negative heights become 0; a relayout is requested only while collapsed, the one state
        // whose top depends on the peek height.
        this.peekHeight = Math.max(0, peekHeight);
        if (sheet != null && state == STATE_COLLAPSED) {
            sheet.requestLayout();
        }
    }

    public int getState() {
        return state;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    /**
     * Moves the sheet to a stop (3, 4, 5 or 6). The callback hears the new state first, so it can
     * change the sheet's height before the next layout places the sheet.
     */
    public void setState(int newState) {
        // Dragging and settling arise only from touch handling.
        if (newState != STATE_EXPANDED && newState != STATE_COLLAPSED && newState != STATE_CONTENT && newState != STATE_HIDDEN) {
            return;
        }
        // abort stops the running animation; SettleRunnable then finds the state no longer
        // settling and leaves the new state alone.
        if (dragHelper != null && state == STATE_SETTLING) {
            dragHelper.abort();
        }
        // State changes before the layout request, so onLayoutChild uses topFor(newState) instead
        // of the saved drag position.
        dispatchState(newState);
        if (sheet != null) {
            sheet.requestLayout();
        }
    }

    private void dispatchState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (sheet != null) {
            // INVISIBLE keeps the sheet in layout, unlike GONE, so onLayoutChild keeps running for
            // it while hidden.
            sheet.setVisibility(newState == STATE_HIDDEN ? View.INVISIBLE : View.VISIBLE);
        }
        if (callback != null && sheet != null) {
            callback.onStateChanged(sheet, newState);
        }
    }

    private int bottomMargin(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0;
    }

    private int topMargin(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) lp).topMargin : 0;
    }

    /**
     * Top edge of the sheet for a resting state.
     */
    private int topFor(View child, int forState) {
        // E.g. parent 2000, bottom margin 150, top margin 100, peek 300, height 800: expanded 100,
        // content 1050, collapsed 1550, hidden 2000. A sheet 1900 high gives content max(100, -50)
        // = 100.
        int bottom = parentHeight - bottomMargin(child);
        int expanded = topMargin(child);
        switch (forState) {
            case STATE_EXPANDED:
                return expanded;
            case STATE_CONTENT:
                return Math.max(expanded, bottom - child.getHeight());
            case STATE_COLLAPSED:
                return Math.max(expanded, bottom - peekHeight);
            default:
                // Hidden, and any other value, puts the top at the parent's bottom edge, ignoring
                // the bottom margin.
                return parentHeight;
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // The top is read before the parent's default layout moves the child, so a sheet being
        // dragged or settled keeps its place instead of jumping back.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        sheet = child;
        parentHeight = parent.getHeight();
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        child.setVisibility(state == STATE_HIDDEN ? View.INVISIBLE : View.VISIBLE);
        int top = (state == STATE_DRAGGING || state == STATE_SETTLING) ? savedTop : topFor(child, state);
        ViewCompat.offsetTopAndBottom(child, top - child.getTop());
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (dragHelper == null || state == STATE_HIDDEN || !child.isShown()) {
            return false;
        }
        // A press outside the sheet is never intercepted, leaving taps to the views behind it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (dragHelper == null || state == STATE_HIDDEN || !child.isShown()) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return state == STATE_DRAGGING;
    }

    private void settle(View child, int target) {
        settleTarget = target;
        // settleCapturedViewAt returns false when the sheet is already at the target, which
        // records the stop at once without an animation.
        if (dragHelper.settleCapturedViewAt(child.getLeft(), topFor(child, target))) {
            dispatchState(STATE_SETTLING);
            ViewCompat.postOnAnimation(child, new SettleRunnable(child));
        } else {
            dispatchState(target);
        }
    }

    private class SettleRunnable implements Runnable {
        private final View view;

        SettleRunnable(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // continueSettling moves the view one frame and is reposted until done; the final
            // state and a relayout at topFor(target) follow only if nothing else changed the state
            // meanwhile.
            if (dragHelper != null && dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else if (state == STATE_SETTLING) {
                dispatchState(settleTarget);
                view.requestLayout();
            }
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == sheet;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // Only the start of a drag is reported here; the end of a settle is recorded by settle
            // and SettleRunnable.
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                dispatchState(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (callback != null) {
                int expanded = topFor(changedView, STATE_EXPANDED);
                int collapsed = topFor(changedView, STATE_COLLAPSED);
                // Offset 0 at the collapsed top and 1 at the expanded top; with 100 and 1550 a top
                // of 825 gives 0.5. The minimum of 1 avoids dividing by zero when both tops
                // coincide.
                float range = Math.max(1, collapsed - expanded);
                callback.onSlide(changedView, (collapsed - top) / range);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // The nearest of the three stops wins; a fling picks the next stop in its direction.
            int top = releasedChild.getTop();
            int[] stops = {STATE_EXPANDED, STATE_CONTENT, STATE_COLLAPSED};
            int target = STATE_COLLAPSED;
            // A vertical speed over 1000 counts as a fling; up is negative.
            if (Math.abs(yvel) > 1000) {
                // Up: the lowest stop above the sheet; down: the highest stop below it.
                target = yvel < 0 ? STATE_EXPANDED : STATE_COLLAPSED;
                // With no stop beyond the sheet in the fling direction, the default target stays.
                // E.g. top 900 with stops 100, 1050 and 1550: up picks expanded, down picks
                // content.
                int bestTop = yvel < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
                for (int s : stops) {
                    int stopTop = topFor(releasedChild, s);
                    if (yvel < 0 ? (stopTop < top && stopTop > bestTop) : (stopTop > top && stopTop < bestTop)) {
                        bestTop = stopTop;
                        target = s;
                    }
                }
            } else {
                int best = Integer.MAX_VALUE;
                for (int s : stops) {
                    // Ties keep the earlier stop in the order expanded, content, collapsed; with
                    // top 900 the distances are 800, 150 and 650, so content wins.
                    int distance = Math.abs(topFor(releasedChild, s) - top);
                    if (distance < best) {
                        best = distance;
                        target = s;
                    }
                }
            }
            settle(releasedChild, target);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Dragging stays between the expanded and collapsed tops, so a drag can never hide the
            // sheet.
            return Math.max(topFor(child, STATE_EXPANDED), Math.min(top, topFor(child, STATE_COLLAPSED)));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return parentHeight;
        }
    };
}
