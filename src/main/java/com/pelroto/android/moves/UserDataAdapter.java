/*
 * Adapts a list of MovesUtil.UserData into name/value rows for a list view. Each row inflates its
 * own layout, and any failure while filling a row is shown as a short toast instead of
 * propagating.
 */
package com.pelroto.android.moves;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroto.android.moves.utils.MovesUtil;

import java.util.ArrayList;

public class UserDataAdapter extends ArrayAdapter<MovesUtil.UserData> {
    public UserDataAdapter(Context context, ArrayList<MovesUtil.UserData> userDataArrayList){
        // Resource id 0 is passed because getView inflates preview_basic_user_info itself and
        // never uses the base adapter's default view.
        super(context, 0, userDataArrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A recycled row already holds the inflated layout, so inflation happens only when no view
        // is offered.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.preview_basic_user_info, parent, false);
        }
        try {
            // Items are cast to UserDataBasic; any other UserData subtype throws here, the toast
            // reports it and the row is returned without new text.
            MovesUtil.UserDataBasic basicUserData = (MovesUtil.UserDataBasic) getItem(position);
            TextView textViewDataName = (TextView) convertView.findViewById(R.id.textViewDataName);
            TextView textViewDataValue = (TextView) convertView.findViewById(R.id.textViewDataValue);
            textViewDataName.setText(basicUserData.getDataName());
            textViewDataValue.setText(basicUserData.getDataValue());
        } catch(Exception ex){
            Toast.makeText(getContext(), "Error while displaying user data: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return convertView;
    }
}
