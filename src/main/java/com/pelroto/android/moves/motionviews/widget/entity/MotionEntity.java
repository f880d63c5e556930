package com.pelroto.android.moves.motionviews.widget.entity;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Something drawn on a MotionView at a position, that can be selected by touch and moved by drag.
 */
public abstract class MotionEntity {

    protected float x;
    protected float y;

    public MotionEntity(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The area the entity covers on the view. */
    public abstract RectF getBounds();

    public abstract void draw(Canvas canvas);

    public boolean contains(float touchX, float touchY) {
        return getBounds().contains(touchX, touchY);
    }

    public void moveBy(float dx, float dy) {
        x += dx;
        y += dy;
    }

    /** Frees what the entity holds once it leaves the view. */
    public void release() {
    }
}
