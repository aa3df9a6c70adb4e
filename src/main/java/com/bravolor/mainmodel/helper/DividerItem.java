/*
 * Setting entry with id 15 that reuses one label as both title and subtitle and turns long-click
 * off, so the adapter attaches no long-click listener to it.
 */
package com.bravolor.mainmodel.helper;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class DividerItem extends SettingItem {
    public DividerItem() {
        this.itemId = 15;
        this.iconRes = DrawableIds.dividerIcon;
        this.titleRes = ResourceIds.dividerLabel;
        this.subtitleRes = ResourceIds.dividerLabel;
        this.longClickable = false;
    }
}
