package com.bravolor.mainmodel.helper.training;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// Spinner adapter whose items are string resource ids; each row shows the string.
public class TitleResourceAdapter extends ArrayAdapter<Integer> {

    public TitleResourceAdapter(Context context, List<Integer> titleResourceIds) {
        super(context, android.R.layout.simple_spinner_item, titleResourceIds);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(getItem(position));
        return view;
    }
}
