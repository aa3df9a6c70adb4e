/*
 * Setting entry with id 2 that switches to a coloured icon tinted with a colour the caller
 * supplies. setActive(false) restores the plain icon and the default grey tint. setActive(true)
 * keeps whatever look the entry currently has.
 */
package com.bravolor.mainmodel.helper;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class ToggleItem extends SettingItem {
    public ToggleItem() {
        this.itemId = 2;
        this.iconRes = DrawableIds.toggleIcon;
        this.titleRes = ResourceIds.toggleTitle;
        this.subtitleRes = ResourceIds.toggleSubtitle;
    }

    public void applyColor(int bookmarkCount, int colorInt) {
        this.iconRes = DrawableIds.toggleColoredIcon;
        this.colorFilter = colorInt;
    }

    /**
     * Only deactivation changes anything here. Activation is shown through applyColor.
     */
    public void setActive(boolean active) {
        if (!active) {
            this.iconRes = DrawableIds.toggleIcon;
            this.colorFilter = -1;
        }
    }
}
