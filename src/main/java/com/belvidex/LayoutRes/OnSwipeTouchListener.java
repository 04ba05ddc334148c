package com.belvidex.LayoutRes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports swipes left, right, up (top) and down (bottom) on a View.
 * The view keeps its own touch handling (scrolling, clicks): the listener only watches the gestures.
 * With topBottomSwp != 0 the events are left to the view (for views that scroll up and down by themselves,
 * e.g. a list where a swipe to the bottom reloads it); otherwise the listener keeps the whole gesture.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both limits must be exceeded: distance in px and velocity in px per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private final int topBottomSwp;

    public OnSwipeTouchListener(Context ctx) {
        this(ctx, 0);
    }

    public OnSwipeTouchListener(Context ctx, int topBottomSwp) {
        this.topBottomSwp = topBottomSwp;
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event in both modes.
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event to the view itself.
        if (topBottomSwp != 0) {
            return false;
        }
        // The view handles the event here, so it still scrolls and clicks. The listener then
        // reports the event as consumed.
        v.onTouchEvent(event);
        return true;
    }

    /**
     * These hooks do nothing by default and are meant to be overridden. They are called from
     * onFling, inside onTouch.
     */
    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 can be null when the detector did not see the gesture's down event.
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The larger axis decides the direction. For example, diffX 150 and diffY 120 is
            // horizontal. If that axis then misses a threshold, the other axis is not tried and no
            // swipe is reported.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Screen y grows downwards, so a positive diffY is a swipe to the bottom.
                if (diffY > 0) {
                    onSwipeBottom();
                } else {
                    onSwipeTop();
                }
                return true;
            }
            return false;
        }
    }
}
