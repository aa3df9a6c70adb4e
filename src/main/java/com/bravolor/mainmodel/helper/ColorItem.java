/*
 * Toolbar setting entry with id 3 that switches between a plain icon and a highlighted icon tinted
 * with a theme colour. The colour is looked up once through Helper and then kept in a static field
 * that every instance shares.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class ColorItem extends SettingItem {
    /**
     * Null until the first setActive call that has a context; after that it holds for the life of
     * the process.
     */
    private static Integer cachedColor;

    public ColorItem() {
        this.itemId = 3;
        this.iconRes = DrawableIds.colorIcon;
        this.titleRes = ResourceIds.colorTitle;
        this.subtitleRes = ResourceIds.colorSubtitle;
    }

    public void setActive(boolean active, Context context) {
        if (cachedColor == null) {
            // When nothing is cached and no context is given, the call returns before touching
            // colorFilter or iconRes, so the item keeps its previous look.
            if (context == null)
                return;
            cachedColor = Helper.getColor(context, ColorIds.highlight);
        }
        this.colorFilter = active ? cachedColor : -1;
        this.iconRes = active ? DrawableIds.colorActiveIcon : DrawableIds.colorIcon;
    }
}
