package com.bravolor.mainmodel.helper;

public class SelectionState extends ContentItem {

    public int mode=1;
    public int priority2;

    public void copyFrom(ContentItem item){
        messageId=item.messageId;
        title=item.title;
        pinned=item.pinned;
        hidden=item.hidden;
        deleted=item.deleted;
        category=item.category;
        duration=item.duration;
    }

    public SelectionState() {
        rank= KIND_FILE;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && SelectionState.class == obj.getClass()) {
            SelectionState other=(SelectionState) obj;
            return this.messageId == other.messageId;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return 31 + this.messageId;
    }

    public SelectionState(int id){
        messageId=id;
        rank= KIND_FILE;
    }
}
