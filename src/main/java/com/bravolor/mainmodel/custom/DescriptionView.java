/*
 * LinearLayout that exposes its height and its weight inside a parent LinearLayout, so it can be
 * resized by changing that weight.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DescriptionView extends LinearLayout implements WeightedView {

    public DescriptionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getViewHeight() {
        return getHeight();
    }

    @Override
    public float getYWeight() {
        return ((LinearLayout.LayoutParams) getLayoutParams()).weight;
    }

    @Override
    public void setYWeight(float yWeight) {
        ((LinearLayout.LayoutParams) getLayoutParams()).weight = yWeight;
        // requestLayout is needed because changing the params field alone does not trigger a new
        // layout pass.
        requestLayout();
    }
}
