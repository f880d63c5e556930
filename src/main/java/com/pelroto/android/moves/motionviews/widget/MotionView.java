package com.pelroto.android.moves.motionviews.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelroto.android.moves.motionviews.widget.entity.MotionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its entities in order. A touch selects the topmost entity under the finger and a drag
 * moves it; a touch beside every entity keeps the selection and goes on to the views below.
 */
public class MotionView extends View {

    private final List<MotionEntity> entities = new ArrayList<>();
    private MotionEntity selectedEntity;
    private float lastX;
    private float lastY;

    public MotionView(Context context) {
        super(context);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MotionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public List<MotionEntity> getEntities() {
        return entities;
    }

    /** Null once the selected entity has left the list, as after a clear through getEntities. */
    public MotionEntity getSelectedEntity() {
        return entities.contains(selectedEntity) ? selectedEntity : null;
    }

    /** Adds the entity on top and selects it. */
    public void addEntityAndPosition(MotionEntity entity) {
        entities.add(entity);
        selectedEntity = entity;
        invalidate();
    }

    /** Takes the selected entity off the view and leaves nothing selected. */
    public void deletedSelectedEntity() {
        if (selectedEntity != null) {
            entities.remove(selectedEntity);
            selectedEntity = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MotionEntity entity : entities) {
            entity.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            MotionEntity touched = null;
            for (int i = entities.size() - 1; i >= 0 && touched == null; i--) {
                if (entities.get(i).contains(event.getX(), event.getY())) touched = entities.get(i);
            }
            if (touched == null) return false;
            selectedEntity = touched;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && selectedEntity != null) {
            selectedEntity.moveBy(event.getX() - lastX, event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        invalidate();
        return selectedEntity != null;
    }
}
