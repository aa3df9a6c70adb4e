/*
 * SettingItem subclass that only forwards the four-argument constructor and adds no behaviour of
 * its own.
 */
package com.bravolor.mainmodel.helper;

public class PlainItem extends SettingItem {
    public PlainItem(int itemId, int iconRes, int titleRes, int subtitleRes) {
        super(itemId, iconRes, titleRes, subtitleRes);
    }
}
