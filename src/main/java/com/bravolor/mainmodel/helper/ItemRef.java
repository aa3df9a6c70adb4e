/*
 * Pairs an id with a ContentItem and an ItemTag, both created empty by the constructor. equals and
 * hashCode use only the id and require the exact same class, so an instance of a subclass never
 * equals an ItemRef.
 */
package com.bravolor.mainmodel.helper;

public class ItemRef {
	public int id;
	public ContentItem item;
	public ItemTag detail;

    public ItemRef() {
        this.item = new ContentItem();
        this.detail = new ItemTag();
    }

	@Override
    public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || ItemRef.class != obj.getClass())
                return false;

            ItemRef other = (ItemRef) obj;
            if (id != other.id)
                return false;
        else return true;
        }


    @Override
    public int hashCode() {
        return id;
    }
}
