/*
 * Resolves a category's drawable resource id from a name built from the category id and a size
 * flag. It falls back to a default drawable when no drawable has that name. Each result, including
 * a fallback, is kept in a static map, so each name is looked up only once. The class also holds a
 * lazily created shared instance and public fields that describe one category.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.os.Bundle;

import app.resources.DrawableIds;

import java.util.HashMap;

public class CategoryIcons extends ContentItem {
    public int categoryId;
    public int level;
    public int count2;
    public int sortOrder;
    public boolean hasChildren;
    public int parentId;
    public boolean locked;
    public boolean selectable;
    public Bundle extras;
    public boolean hasIcon;
    public int indexStart;
    public int indexEnd;
    public int itemCount;
    public int subcategoryCount;
    public boolean isNew;
    public boolean isUpdated;

    private static HashMap<String, Integer> iconCache = new HashMap<>();
    private static int defaultIcon = DrawableIds.categoryDefault;
    private static int defaultLargeIcon = DrawableIds.categoryDefaultLarge;

    public static int getDefaultLargeIcon()
    {
        return defaultLargeIcon;
    }

    public static int getDefaultIcon()
    {
        return defaultIcon;
    }

    /**
     * Example: categoryId 7 with large true builds "ic_category_large_7". getIdentifier returns 0
     * when no drawable has that name, so the default large id is cached under that name and
     * returned. The cache key is only the name, so the package of the first Context used decides
     * the stored id.
     */
    public static int getIconResource(int categoryId, boolean large, Context context) {
        String category = (large) ? "ic_category_large_"+categoryId : "ic_category_"+categoryId;
        if (!iconCache.containsKey(category)) {
            int id = context.getResources().getIdentifier(category, "drawable", context.getPackageName());
            if (id == 0) {
                id = (large) ? getDefaultLargeIcon() : getDefaultIcon();
            }
            iconCache.put(category, id);
            return id;
        } else {
            return iconCache.get(category);
        }
    }

    private static CategoryIcons instance;

    /**
     * The first call creates the instance with level 1 and categoryId 0 and keeps it in the static
     * field. Every later call returns that same object.
     */
    public static CategoryIcons getInstance() {
        if (instance == null) {
            CategoryIcons c = new CategoryIcons();
            instance = c;
            c.level = 1;
            c.categoryId = 0;
        }
        return instance;
    }
}
