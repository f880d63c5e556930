package com.pelroto.android.moves;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * Rows of the submit list: one CheckedTextView per stream a post can go to, named by its stream id.
 */
public class PostableGroupAdapter extends ArrayAdapter<StreamGroup> {

    public PostableGroupAdapter(Context context, ArrayList<StreamGroup> streamGroups) {
        super(context, android.R.layout.simple_list_item_multiple_choice, streamGroups);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getStreamID());
        return row;
    }
}
