// Stand-in for MPAndroidChart's chart data: the data sets and how their values are labelled on the chart.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class ChartData<T> {
    protected final List<T> dataSets = new ArrayList<>();
    private ValueFormatter valueFormatter = new DefaultValueFormatter(1);
    private float valueTextSize = 13f;
    private int valueTextColor = Color.BLACK;

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** Text size of the value labels, in dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
