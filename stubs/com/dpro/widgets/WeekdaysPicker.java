// Stand-in for com.dpro.widgets.WeekdaysPicker: a row of seven day toggles (Sunday first, short day names of the
// locale); the selected days go in and out as Calendar.SUNDAY..Calendar.SATURDAY values, in week order.
package com.dpro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekdaysPicker extends LinearLayout {
    private static final int SELECTED_COLOR = Color.rgb(0x44, 0x8A, 0xFF);
    private final TextView[] dayViews = new TextView[7];
    private final boolean[] selected = new boolean[7];

    public WeekdaysPicker(Context context) {
        this(context, null);
    }

    public WeekdaysPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            final int index = i;
            final TextView day = new TextView(context);
            day.setText(names[Calendar.SUNDAY + i].substring(0, 1));
            day.setGravity(Gravity.CENTER);
            day.setPadding(0, 16, 0, 16);
            day.setContentDescription(names[Calendar.SUNDAY + i]);
            day.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setDaySelected(index, !selected[index]);
                }
            });
            dayViews[i] = day;
            setDaySelected(i, false);
            addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void setDaySelected(int index, boolean on) {
        selected[index] = on;
        TextView day = dayViews[index];
        day.setSelected(on);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(on ? SELECTED_COLOR : Color.TRANSPARENT);
        circle.setStroke(2, SELECTED_COLOR);
        day.setBackground(circle);
        day.setTextColor(on ? Color.WHITE : SELECTED_COLOR);
    }

    /** The selected days as Calendar day-of-week values. */
    public List<Integer> getSelectedDays() {
        List<Integer> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (selected[i]) days.add(Calendar.SUNDAY + i);
        }
        return days;
    }

    public void setSelectedDays(List<Integer> days) {
        for (int i = 0; i < 7; i++) setDaySelected(i, days != null && days.contains(Calendar.SUNDAY + i));
    }
}
