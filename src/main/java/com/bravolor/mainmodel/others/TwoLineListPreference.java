/*
 * List preference whose title can span several lines instead of being cut to one; the constructors
 * pass their arguments straight to the parent.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

public class TwoLineListPreference extends ListPreference {
	public TwoLineListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public TwoLineListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TwoLineListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoLineListPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		// The title is looked up after the parent has bound it, and a missing title view is
		// skipped.
		super.onBindViewHolder(holder);
		TextView tv = (TextView) holder.findViewById(android.R.id.title);
		if (tv != null) {
			tv.setSingleLine(false);
		}
	}
}
