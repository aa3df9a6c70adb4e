/*
 * Holds one stored entry: its ids, a note, a position, created and updated times, and a linked
 * ContentItem. equals and hashCode use only id, so two instances with the same id count as the
 * same entry. The adapters rely on this when they call remove(entry).
 */
package com.bravolor.mainmodel.helper;

public class DictEntry {
    private int id;
    private int itemId;
    private int position;
    private String note;
    /**
     * Both dates stay -1 until they are set. EntryListAdapter multiplies createdDate by 1000 to
     * get milliseconds, so it holds seconds since the epoch.
     */
    private int updatedDate = -1;
    private int createdDate = -1;
    public ContentItem item;

    public DictEntry() {
    }

    public int getCreatedDate() {
        return createdDate;
    }

    public int getId() {
        return id;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Taken from item.lang, or 0 when there is no item. The entry list shows its "none" status
     * icon for 0.
     */
    public int getStatus() {
        return item != null ? item.lang : 0;
    }

    public String getNote() {
        return note;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        DictEntry other = (DictEntry) obj;

        return this.id == other.id;
    }

    public int getPosition() {
        return position;
    }

    public int getUpdatedDate() {
        return updatedDate;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUpdatedDate(int updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Each field is added with a leading separator, so the result starts with "; ". position and
     * item are not included.
     */
    @Override
    public String toString() {
        String s = "";
        s += "; id: " + id;
        s += "; i_id: " + itemId;
        s += "; note: " + note;
        s += "; c_date: " + createdDate;
        s += "; u_date: " + updatedDate;
        return s;
    }
}
