/*
 * Card view that exposes its height and lets callers read or change its LinearLayout weight,
 * laying out again after each change.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

public class DescriptionCardView extends CardView implements WeightedView {

    public DescriptionCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getViewHeight() {
        return getHeight();
    }

    @Override
    public float getYWeight() {
        // The cast assumes the parent is a LinearLayout; any other parent gives a
        // ClassCastException.
        return ((LinearLayout.LayoutParams) getLayoutParams()).weight;
    }

    @Override
    public void setYWeight(float yWeight) {
        ((LinearLayout.LayoutParams) getLayoutParams()).weight = yWeight;
        requestLayout();
    }
}
