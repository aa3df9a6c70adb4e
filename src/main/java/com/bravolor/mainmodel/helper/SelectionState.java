/*
 * Extends ContentItem with a view count and a history date and sets rank to KIND_FILE on
 * construction; equality and hashing go by id alone.
 */
package com.bravolor.mainmodel.helper;

public class SelectionState extends ContentItem {

    public int viewCount=1;
    public int historyDate;

    /**
     * Copies seven content fields; rank, viewCount and historyDate are left unchanged.
     */
    public void copyFrom(ContentItem item){
        id=item.id;
        title=item.title;
        hasNote=item.hasNote;
        edited=item.edited;
        added=item.added;
        category=item.category;
        lang=item.lang;
    }

    public SelectionState() {
        rank= KIND_FILE;
    }

    /**
     * Needs the exact same class, so a subclass instance with the same id is never equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && SelectionState.class == obj.getClass()) {
            SelectionState other=(SelectionState) obj;
            return this.id == other.id;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Follows id only, matching equals; example: id 5 gives 36.
        return 31 + this.id;
    }

    public SelectionState(int id){
        this.id=id;
        rank= KIND_FILE;
    }
}
