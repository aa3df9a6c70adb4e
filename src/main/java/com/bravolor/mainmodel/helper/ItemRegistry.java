/*
 * Builds and caches the toolbar's list of setting entries. buildItems adds entries according to
 * the activity's AppSettings and then refreshes each entry's stored state. getItems builds the
 * list once, drops entries that are unsupported or not granted, and sorts the rest by sortOrder.
 * That list sits in a static field and is returned to every later caller until reload rebuilds it.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class ItemRegistry {
    /**
     * Shared across all callers and mutable. Any change a caller makes to the returned list is
     * seen by everyone who calls getItems afterwards.
     */
    private static List<SettingItem> cachedItems;

    /**
     * Returns every candidate entry, before any filtering or sorting. The order of adds only
     * matters as a tie-break, because sorting is stable.
     */
    public static List<SettingItem> buildItems(Activity activity) {
        List<SettingItem> items = new ArrayList<>();

        if (AppSettings.isPageVisible(activity, 3)) items.add(new ConfirmItem());
        if (AppSettings.isPageVisible(activity, 5)) items.add(new ToggleItem());
        if (AppSettings.isPageVisible(activity, 8)) items.add(new ColorItem());

        if (AppSettings.isCompactLayout(activity)) {
            items.add(new PlainItem(5, DrawableIds.item5Icon,
                    ResourceIds.item5Label,
                    ResourceIds.item5Label));
            items.add(new PlainItem(7, DrawableIds.item7Icon,
                    ResourceIds.item7Label,
                    ResourceIds.item7Label));
        }

        if (AppSettings.isFullScreen(activity)) {
            // Entries built with the seven-argument constructor are collapsible and carry a
            // description resource.
            items.add(new SettingItem(6, DrawableIds.item6Icon,
                    ResourceIds.item6Title,
                    ResourceIds.item6Subtitle, true, true,
                    ResourceIds.item6Description));
        }

        if (AppSettings.isAutoPlayEnabled(activity)) {
            items.add(new SettingItem(10, DrawableIds.item10Icon,
                    ResourceIds.item10Label,
                    ResourceIds.item10Label));
        }

        if (AppSettings.isPageVisible(activity, 2)) {
            items.add(new SettingItem(14, DrawableIds.item14Icon,
                    ResourceIds.item14Title,
                    ResourceIds.item14Subtitle));
        }

        // These entries are always added, and only the later availability check in getItems can
        // remove them.
        items.add(new SettingItem(4, DrawableIds.item4Icon,
                ResourceIds.item4Label,
                ResourceIds.item4Label));
        items.add(new SettingItem(8, DrawableIds.item8Icon,
                ResourceIds.item8Title,
                ResourceIds.item8Subtitle, true, true,
                ResourceIds.item8Description));
        items.add(new SettingItem(9, DrawableIds.item9Icon,
                ResourceIds.item9Title,
                ResourceIds.item9Subtitle, true, true,
                ResourceIds.item9Description));
        items.add(new SettingItem(12, DrawableIds.item12Icon,
                ResourceIds.item12Label,
                ResourceIds.item12Label));
        items.add(new SettingItem(13, DrawableIds.item13Icon,
                ResourceIds.item13Label,
                ResourceIds.item13Label));
        items.add(new SettingItem(16, DrawableIds.item16Icon,
                ResourceIds.item16Label,
                ResourceIds.item16Label, true, true,
                ResourceIds.item16Description));

        // The divider is added last, but the later sort moves it to wherever its stored order puts
        // it.
        items.add(new DividerItem());

        // refreshState fills in supported, granted and sortOrder. Without it every entry would
        // fail the filter in getItems and the sort would see only zeros.
        for (SettingItem item : items) {
            item.refreshState(activity);
        }

        return items;
    }

    /**
     * The activity is used only when the cache is empty. Later calls return the same list instance
     * whatever activity they pass.
     */
    public static List<SettingItem> getItems(Activity activity) {
        if (cachedItems == null) {
            cachedItems = buildItems(activity);
            for (int i = 0; i < cachedItems.size(); i++) {
                // After a removal the next entry shifts into index i, and i-- makes the loop check
                // that index again. For example, if entries 2 and 3 both fail, removing 2 moves 3
                // into slot 2, which is then examined rather than skipped.
                if (!cachedItems.get(i).isSupported() || !cachedItems.get(i).isGranted()) {
                    cachedItems.remove(i);
                    i--;
                }
            }
            sortItems(cachedItems);
        }
        return cachedItems;
    }

    /**
     * Sorts in place by ascending sortOrder. Collections.sort is stable, so entries with equal
     * order keep their build order. A null list is ignored.
     */
    public static void sortItems(List<SettingItem> items) {
        if (items == null) return;
        Collections.sort(items, new Comparator<SettingItem>() {
            @Override
            public int compare(SettingItem left, SettingItem right) {
                return Integer.compare(left.sortOrder, right.sortOrder);
            }
        });
    }

    /**
     * Rebuilds the cache so that changed settings are read again. Lists obtained before this call
     * stay as they were and are no longer the cached one.
     */
    public static void reload(Activity activity) {
        cachedItems = null;
        getItems(activity);
    }
}
