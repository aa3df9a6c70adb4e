/*
 * A LinearLayout that can be inflated from XML attributes and exposes the AppItem it holds through
 * getAppItem.
 */
package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AppAdsLayout extends LinearLayout {
    private AppItem appItem;

    public AppAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppItem(AppItem appItem) {
    }

    public void refreshAd() {
        appItem.getTitle();
        throw null;
    }

    public void loadAd() {
        appItem.getTitle();
        throw null;
    }

    public AppItem getAppItem() {
        return appItem;
    }
}
