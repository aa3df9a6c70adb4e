/*
 * Preference category whose summary is drawn at 12 sp and may wrap over up to 10 lines instead of
 * one.
 */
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
        TextView summaryTextView = (TextView) holder.findViewById(android.R.id.summary);
        // Layouts without a summary view return null and are left unchanged; setTextSize takes
        // scaled pixels by default.
        if (summaryTextView != null) {
            summaryTextView.setTextSize(12);
            summaryTextView.setSingleLine(false);
            summaryTextView.setMaxLines(10);
        }
    }
}
