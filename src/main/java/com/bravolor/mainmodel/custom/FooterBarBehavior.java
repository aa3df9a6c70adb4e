/*
 * Coordinator behavior that moves a footer bar in step with the app bar it depends on. scaleRatio
 * is static, so one value is shared by every instance in the process.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class FooterBarBehavior extends CoordinatorLayout.Behavior<FooterBarLayout> {
    private static Float scaleRatio = null;

    public FooterBarBehavior() {
        super();
    }

    public FooterBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FooterBarLayout child, View dependency) {
        return (dependency instanceof AppBarLayout);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FooterBarLayout child, View dependency) {
        if (scaleRatio == null) {
            try {
                final float ratio = (float) dependency.getHeight() / child.getHeight();
                if (ratio > 0) scaleRatio = ratio;
            } catch (Exception ignored) {
            }
        }
        scaleRatio = 1f;
        // With scaleRatio at 1, the footer moves by minus the app bar's top: an app bar scrolled
        // to top -120 moves the footer down 120 pixels.
        int translationY = (int) (-dependency.getTop() * (scaleRatio == null ? 1f : scaleRatio));
        child.setTranslationY(translationY);
        return true;
    }
}
