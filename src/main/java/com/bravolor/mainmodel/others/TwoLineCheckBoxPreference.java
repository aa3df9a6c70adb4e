/*
 * Switch preference whose title can wrap onto several lines; the constructors only hand their
 * arguments to the parent.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

public class TwoLineCheckBoxPreference extends SwitchPreference {

	public TwoLineCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public TwoLineCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public TwoLineCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoLineCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		// Single-line mode is turned off after the parent binds, once the title view exists;
		// layouts without android.R.id.title are left as they are.
		super.onBindViewHolder(holder);
		TextView tv = (TextView) holder.findViewById(android.R.id.title);
		if (tv != null) {
			tv.setSingleLine(false);
		}
	}

}
