/*
 * Checkbox preference whose title can wrap onto several lines instead of being cut to one; the
 * constructors only pass their arguments to the parent.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class CustomTwoLineCheckBoxPreference extends CheckBoxPreference {
	public CustomTwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public CustomTwoLineCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomTwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTwoLineCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		// The parent must bind first so the title view exists and holds its text; the null check
		// covers row layouts that have no android.R.id.title view.
		super.onBindViewHolder(holder);
		TextView tv = (TextView) holder.findViewById(android.R.id.title);
		if (tv != null) {
			tv.setSingleLine(false);
		}
	}
}
