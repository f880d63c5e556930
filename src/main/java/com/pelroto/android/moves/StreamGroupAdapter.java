package com.pelroto.android.moves;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Adapter used to display an array of stream groups
 */

public class StreamGroupAdapter extends ArrayAdapter<StreamGroup>{

    private StreamViewController streamViewController;

    /**
     * The context must implement StreamViewController, or this cast throws ClassCastException.
     */
    public StreamGroupAdapter(Context context, ArrayList<StreamGroup> streamGroups){
        super(context, 0, streamGroups);
        streamViewController = (StreamViewController)context;
    }

    /**
     * Rows belong to their groups, so the list is told to recycle none of them: convertView is
     * always null.
     */
    @Override
    public int getItemViewType(int position){
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Each group keeps its own view and returns it. A new view is made only when the group has
        // none.
        if(getItem(position).getView() != null){
            convertView = getItem(position).getView();
        }
        if(convertView == null){
            convertView = StreamGroup.createDisplayView(getContext());
            getItem(position).setView(convertView);
            getItem(position).refreshTextView();
        }

        return convertView;
    }
}
