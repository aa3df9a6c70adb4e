package com.bravolor.mainmodel.helper;

public class PlainItem extends SettingItem {
    public PlainItem(int pageId, int iconRes, int titleRes, int subtitleRes) {
        super(pageId, iconRes, titleRes, subtitleRes);
    }
}
