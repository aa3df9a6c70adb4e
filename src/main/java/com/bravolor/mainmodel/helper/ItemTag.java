/*
 * A tag record with public fields whose identity is its id alone: equals and hashCode ignore
 * title, colour, counts and dates, so tags sharing an id match in sets and maps.
 */
package com.bravolor.mainmodel.helper;

public class ItemTag {
    public int id;
    public String title;
    public int color;
    public int itemsCount;
    public int createdDate;
    public int updatedDate;

    public ItemTag() {
    }

    public ItemTag(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ItemTag))
            return false;
        return this.id == ((ItemTag) obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
