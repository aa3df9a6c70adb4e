package com.bravolor.mainmodel.helper;

public class DictEntry {
    private int id;
    private int itemId;
    private int level;
    private String note;
    private int updatedDate = -1;
    private int createdDate = -1;
    public ListEntry detail;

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

    public int getStatus() {
        return detail != null ? detail.duration : 0;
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

    public int getLevel() {
        return level;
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

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUpdatedDate(int updatedDate) {
        this.updatedDate = updatedDate;
    }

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
