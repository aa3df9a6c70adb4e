package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class PreferenceCategoryEx extends PreferenceCategory {

    public PreferenceCategoryEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceCategoryEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.summary);
        if (titleTextView != null) {
            titleTextView.setTextSize(12);
            titleTextView.setSingleLine(false);
            titleTextView.setMaxLines(10);
        }
    }
}
