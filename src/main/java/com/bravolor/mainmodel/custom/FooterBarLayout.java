/*
 * FrameLayout whose annotation makes CoordinatorLayout attach FooterBarBehavior to it by default,
 * so layouts need no behavior attribute.
 */
package com.bravolor.mainmodel.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

@CoordinatorLayout.DefaultBehavior(FooterBarBehavior.class)
public class FooterBarLayout extends FrameLayout {
    public FooterBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
