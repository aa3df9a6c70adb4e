package com.bravolor.mainmodel.helper;

import java.util.List;

public class ContentItem {
    public static byte KIND_NONE = 0x0;
    public static byte KIND_TEXT = 0x1;
    public static byte KIND_IMAGE = 0x2;
    public static byte KIND_FILE = 0x3;
    public int messageId;
    public String title;
    public int type;
    public String label;
    public byte[] payload;
    public String url;
    public int size;
    public int priority, rank, duration, count;
    public CategoryIcons category;
    public boolean pinned = false;
    public boolean hidden = false;
    public boolean deleted = false;
    public List<ItemTag> tags;
    public int retries = 0;

    public ContentItem() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContentItem))
            return false;
        ContentItem other = (ContentItem) obj;
        return this.messageId == other.messageId;
    }

    @Override
    public int hashCode() {
        return messageId;
    }

    public ContentItem(int messageId) {
        this.messageId = messageId;
    }

    public ContentItem(int messageId, String title, int priority, int rank) {
        this.messageId = messageId;
        this.title = title;
        this.type = priority;
    }
}
