/*
 * Extends ViewPager so that a listener can take vertical drags while horizontal paging stays
 * available. isSwipeAllowed gates both onInterceptTouchEvent and onTouchEvent; it records the
 * touch-down point, tracks per-event movement, and once a centered drag passes the vertical
 * threshold feeds a normalized position to the IVerticallySwipe listener. On release it snaps the
 * listener to 0 or 1 and decides whether further horizontal paging is allowed. The listener must
 * be set before touch events arrive, because isSwipeAllowed calls it unless the direction is none.
 */
package com.pelroto.android.moves;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerLockable extends ViewPager {
    private float initialXValue;
    private float initialYValue;
    private float previousXValue;
    private float previousYValue;
    /**
     * Per-event deltas, not time-based velocities; velY's sign on release picks which end the
     * vertical swipe snaps to.
     */
    float velX = 0, velY = 0;
    /**
     * True only while the pager rests exactly on a page (zero pixel offset); vertical swiping can
     * start only in that state.
     */
    boolean centered = false;
    boolean canHorizontallySwipe = true;
    private float verticalPosition = 0.0f;
    /**
     * Pixels the finger must travel vertically from the touch-down point before a drag counts as a
     * vertical swipe.
     */
    private float verticalSwipeThreshold = 100;
    private float horizontalSwipeThreshold = 16;

    private SwipeDirection direction = SwipeDirection.all;
    private IVerticallySwipe iVerticallySwipe = null;
    private boolean isVerticallySwiping = false;
    private boolean isHorizontallySwiping = false;

    public ViewPagerLockable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a vertical swipe is in progress, the pager ignores the event even when
        // isSwipeAllowed returns true, so it does not page sideways.
        return isSwipeAllowed(event) && !isVerticallySwiping ? super.onTouchEvent(event) : false;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels){
        centered = offsetPixels == 0;
        // keep the last page from scrolling past its left edge
        if (position == 2 && offset > 0) {
            // Scrolling back by the reported pixel offset and reporting offset 0 pins the view at
            // page 2.
            scrollBy(-offsetPixels, 0);
            super.onPageScrolled(2, 0, 0);
        }
        else {
            super.onPageScrolled(position, offset, offsetPixels);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) ? super.onInterceptTouchEvent(event) : false;
    }

    /**
     * Returns true when the ViewPager should process the event; the checks run in order, and a
     * listener that cannot swipe vertically gives normal paging.
     */
    private boolean isSwipeAllowed(MotionEvent event) {
        boolean handled = false;
        if (this.direction == SwipeDirection.none)
            return false;

        if(isHorizontallySwiping)
            return true;

        if(!iVerticallySwipe.canVerticallySwipe()) {
            return true;
        }

        if(!iVerticallySwipe.canHoriztonallySwipe()) {
            return false;
        }

        // The do/while(false) runs once and lets each case leave early with break.
        do {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                initialXValue = event.getX();
                initialYValue = event.getY();
                handled = true;
                break;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // snap to the end the vertical swipe was heading to
                if(isVerticallySwiping) {
                    // Example: a last move from y 300 to y 340 gives velY 40, so the swipe snaps
                    // to 1.0 and horizontal paging is turned off; a negative velY snaps to 0.0 and
                    // turns it back on.
                    if(velY >= 0) {
                        verticalPosition = 1.0f;
                        iVerticallySwipe.setVerticalPostion(1.0f, true);
                        canHorizontallySwipe = false;
                    } else {
                        verticalPosition =0.0f;
                        iVerticallySwipe.setVerticalPostion(0.0f, true);
                        canHorizontallySwipe = true;
                    }

                    isVerticallySwiping = false;
                }

                isHorizontallySwiping = false;
                handled = true;
                break;
            }

            try {
                // A zero previous coordinate is treated as no earlier sample, so the first tracked
                // event yields zero velocity.
                if (previousYValue == 0 || previousXValue == 0) {
                    velX = velY = 0;
                } else {
                    velX = event.getX() - previousXValue;
                    velY = event.getY() - previousYValue;
                }
            } catch (Exception ex){
                velX = 0;
                velY = 0;
            } finally {
                previousXValue = event.getX();
                previousYValue = event.getY();
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                try {
                    // Example: y 450 with a swipe distance of 900 gives position 0.5; a zero
                    // distance gives an infinite or NaN position.
                    verticalPosition = event.getY() / iVerticallySwipe.getVerticalSwipeDistance();

                    final float diffX = event.getX() - initialXValue;
                    final float diffY = event.getY() - initialYValue;

                    if (centered) {
                        if (!isVerticallySwiping && Math.abs(diffY) > verticalSwipeThreshold)
                            isVerticallySwiping = true;

                        if (isVerticallySwiping) {
                            iVerticallySwipe.setVerticalPostion(verticalPosition, false);
                        }
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // When horizontal paging is off, moves return false so the pager does not handle them.
            if(canHorizontallySwipe) {
                handled = true;
                break;
            }
        } while(false);
        return handled;
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public void setOnVerticallySwipeListener(IVerticallySwipe iVerticallySwipe){
        this.iVerticallySwipe = iVerticallySwipe;
    }

    public void setVerticalPosition(float position){
        this.verticalPosition = position;
    }

    public enum SwipeDirection {
        all, left, right, none ;
    }

    public interface IVerticallySwipe {
        boolean setVerticalPostion(float position, boolean toAnimate);

        float getVerticalSwipeDistance();

        boolean OnVerticalSwipe(float velocityY);

        boolean canHoriztonallySwipe();

        boolean canVerticallySwipe();
    }
}
