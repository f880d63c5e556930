/*
 * Keeps the text and one Paint that holds its colour, size and typeface. Each getter and setter
 * reads or writes that Paint, and a change shows the next time the entity is drawn, because
 * getBounds and draw both read the Paint as it is then.
 */
package com.pelroto.android.moves.motionviews.widget.entity;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * A line of text on a MotionView, with its own colour, size and font.
 */
public class TextEntity extends MotionEntity {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public TextEntity(String text, float x, float y) {
        super(x, y);
        this.text = text;
        paint.setColor(Color.WHITE);
        paint.setTextSize(64);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    /** x, y is the left end of the text's baseline. */
    @Override
    public RectF getBounds() {
        // The box rises one text size above the baseline and is never narrower than it is tall.
        // For example, size 64 and a measured width of 40 give a 64 by 64 box, so short or empty
        // text can still be touched.
        return new RectF(x, y - paint.getTextSize(), x + Math.max(paint.measureText(text), paint.getTextSize()), y);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawText(text, x, y, paint);
    }
}
