/*
 * Mutable record for one content entry, holding its text, HTML and raw body, favourite, bookmark
 * and tag data, and edit flags. Identity rests on id alone: equals and hashCode ignore every other
 * field, so two instances with the same id count as one in sets, maps and list lookups.
 */
package com.bravolor.mainmodel.helper;

import java.util.List;

public class ContentItem {
    /**
     * Kind codes 0 to 3 for the entry's content type.
     */
    public static byte KIND_TEXT = 0x0;
    public static byte KIND_PRESET = 0x1;
    public static byte KIND_IMAGE = 0x2;
    public static byte KIND_FILE = 0x3;
    public int id;
    public String title;
    public int favorite;
    public String htmlDescription;
    public byte[] body;
    public String plainText;
    public int bookmarkDate;
    public int bookmarkItemId, rank, lang, favoriteDate;
    public CategoryIcons category;
    public boolean hasNote = false;
    public boolean edited = false;
    public boolean added = false;
    public List<ItemTag> bookmarks;
    /**
     * Starts at zero for every new instance.
     */
    public int retries = 0;
    public String bodyText;
    public String shareText;
    public int bookmarkCount;

    public ContentItem() {
    }

    /**
     * Any subclass instance with a matching id also counts as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContentItem))
            return false;
        ContentItem other = (ContentItem) obj;
        return this.id == other.id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, so it stays consistent with equals.
        return id;
    }

    public ContentItem(int id) {
        this.id = id;
    }

    public ContentItem(int id, String title, int favorite, int rank) {
        this.id = id;
        this.title = title;
        this.favorite = favorite;
        this.rank = rank;
    }
}
