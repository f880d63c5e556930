/*
 * Every event given to onTouch goes to a GestureDetector built in the constructor. Its onFling
 * compares the fling's first and last points and calls one of four empty hooks that a subclass
 * overrides. A fling below either limit on its longer axis calls no hook and is reported as not
 * handled.
 */
package com.pelroto.android.moves;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on the view into onSwipeTop, onSwipeBottom, onSwipeLeft or onSwipeRight, by its
 * longer axis. Anything else is left to the view, so taps still reach its click handler.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Minimum travel in pixels along the longer axis; the next constant is the minimum speed in
     * pixels per second on that axis.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float diffX = end.getX() - start.getX();
                float diffY = end.getY() - start.getY();
                // Equal travel on both axes goes to the vertical branch. For example, an end minus
                // start of 150 and -40 is horizontal, and being positive it calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) < SWIPE_DISTANCE_THRESHOLD || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) return false;
                    if (diffX > 0) onSwipeRight();
                    else onSwipeLeft();
                } else {
                    if (Math.abs(diffY) < SWIPE_DISTANCE_THRESHOLD || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) return false;
                    if (diffY > 0) onSwipeBottom();
                    else onSwipeTop();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }
}
