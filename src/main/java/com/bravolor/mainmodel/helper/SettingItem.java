/*
 * Base toolbar entry that holds display resources, a tint code, sort order and flags for
 * visibility and interaction. Its availability, granted state and order are not known when it is
 * built. refreshState reads them from AppSettings by itemId, and ItemRegistry relies on that
 * before it filters and sorts. Equality and hashing use itemId alone.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;

import app.resources.ResourceIds;

public class SettingItem {
    public int itemId, iconRes, titleRes, subtitleRes;
    /**
     * -1 means the adapter's default grey tint and -2 means no tint. Any other value is applied as
     * a colour.
     */
    public int colorFilter = -1;
    /**
     * sortOrder stays 0 until refreshState runs.
     */
    public int sortOrder, descriptionRes = 0;

    /**
     * Both are false until refreshState, so an entry that was never refreshed fails the filter in
     * ItemRegistry.getItems.
     */
    private boolean granted, supported;
    private boolean highlighted = false;
    public boolean longClickable = true;
    private boolean collapsible = false;

    public SettingItem() {
    }

    public SettingItem(int itemId, int iconRes, int titleRes, int subtitleRes, boolean requiresActiveMode, boolean isCollapsible, int descResId) {
        this.itemId = itemId;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
        this.collapsible = isCollapsible;
        this.descriptionRes = descResId;
    }

    public SettingItem(int itemId, int iconRes, int titleRes, int subtitleRes) {
        this.itemId = itemId;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.subtitleRes = subtitleRes;
    }

    public SettingItem(int itemId) {
        this.itemId = itemId;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    /**
     * Only negative values fall back to the default description; the initial 0 is returned as it
     * is.
     */
    public int getDescriptionRes() {
        return descriptionRes > -1 ? descriptionRes : ResourceIds.defaultDescription;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isTooltipShown(Activity activity) {
        return AppSettings.isToolbarTooltipShown(activity, itemId);
    }

    /**
     * Entries of different subclasses with the same id count as equal; for example, PlainItem(5,
     * …) equals SettingItem(5).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SettingItem))
            return false;
        SettingItem other = (SettingItem) obj;
        return this.itemId == other.itemId;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void markTooltipShown(Activity activity) {
        AppSettings.saveTooltipShown(activity, itemId, true);
    }

    @Override
    public int hashCode() {
        return itemId;
    }

    /**
     * Reads current values keyed by itemId, so it must be called again after the stored settings
     * change.
     */
    public void refreshState(Activity activity) {
        this.supported = AppSettings.isToolbarItemAvailable(activity, itemId);
        this.granted = AppSettings.isToolbarItemState(activity, itemId);
        this.sortOrder = AppSettings.getToolbarOrder(activity, itemId);
    }
}
