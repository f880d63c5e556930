package com.pelroto.android.moves.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.pelroto.android.moves.motionviews.widget.MotionView;
import com.pelroto.android.moves.motionviews.widget.entity.MotionEntity;

import java.util.Iterator;
import java.util.List;

public class AdvancedMotionView extends MotionView {
    public AdvancedMotionView(Context context) {
        super(context);
    }

    public AdvancedMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvancedMotionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Removing through the iterator lets each entity be released and dropped in one pass without a
     * ConcurrentModificationException; any exception is only logged at debug level.
     */
    public void clearAllEntities(){
        try {
            List<MotionEntity> motionEntities = getEntities();
            if (motionEntities != null && motionEntities.size() > 0) {
                Iterator<MotionEntity> iterator = motionEntities.iterator();
                while (iterator.hasNext()) {
                    MotionEntity motionEntity = iterator.next();
                    motionEntity.release();
                    iterator.remove();
                }
            }
        }
        catch (Exception ex){
            Log.d("DebugClearEntities", "" + ex);
        }
    }

    /**
     * Subclass of MotionView that adds removal of all entities or of the selected one; the
     * constructors only pass through. The selected entity is captured before deletedSelectedEntity
     * runs, then released and removed from the entity list; with no selection nothing changes.
     */
    public void deleteEntity(){
        List<MotionEntity> motionEntities = getEntities();
        MotionEntity selectedEntity = getSelectedEntity();
        if(selectedEntity != null) {
            deletedSelectedEntity();
            selectedEntity.release();
            motionEntities.remove(selectedEntity);
        }
    }
}
