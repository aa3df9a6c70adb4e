/*
 * Plain preference whose title can wrap onto several lines; its three constructors only forward to
 * the parent.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class TwoLinePreference extends Preference {

    public TwoLinePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public TwoLinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLinePreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Searching itemView reaches the title in the bound row; the null check skips layouts
        // without it.
        TextView tv = (TextView) holder.itemView.findViewById(android.R.id.title);
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }
}
