/*
 * Linear layout whose vertical offset is set as a fraction of its own height, so a fraction of 1
 * shifts it down by one full height. While the height is still zero, the offset is held back and
 * applied just before the next draw.
 */
package com.bravolor.mainmodel.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class DescriptionLayout extends LinearLayout {

    private float mYFraction;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener = null;

    public DescriptionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mYFraction = 0;
    }

	/**
	 * To change Y position of view by Height of view mult by yFraction
	 * */
    public float getYFraction() {
        return mYFraction;
    }

    /**
     * Example: a height of 200 and a fraction of 0.5 give a translationY of 100. mPreDrawListener
     * doubles as a flag, so repeated calls before layout register only one listener; each call
     * stores the latest fraction for that listener to apply.
     */
    public void setYFraction(float fraction) {
        this.mYFraction = fraction;
        if(getHeight() == 0) {
            if(mPreDrawListener == null) {
                mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself and clears the field before reapplying, so a
                        // later call can register a new one.
                        getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
                        mPreDrawListener = null;
                        setYFraction(mYFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
            }
            return;
        }
        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }

}
