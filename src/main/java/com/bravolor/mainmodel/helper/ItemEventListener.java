/*
 * Holds do-nothing callbacks for item, note, favorite, bookmark, selection and step events on an
 * activity base class.
 */
package com.bravolor.mainmodel.helper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Abstract though no method is abstract; every default body is empty, so subclasses override only
 * the events they handle.
 */
public abstract class ItemEventListener extends AppCompatActivity {

    public void onBookmarkDeleted(int page, int tagId) { }

    public void onPositionEvent(int position) { }

    public void onNotesCleared(int page) { }

    public void onBookmarkItemRemoved(int page, int tagId, int itemId) { }

    public void onFavoriteRemoved(int page, int itemId) { }

    public void onBookmarkEmptied(int page, int tagId) { }

    public void onStepEvent(int id, int step) { }

    public void onNoteDeleted(int page, DictEntry note) { }

    public void onItemAdded(int position, DictEntry dictEntry) { }

    public void onItemRemoved(int position, DictEntry dictEntry) { }

    public void onItemCreated(int page, ContentItem item) { }

    public void onSelectionCleared(int position, ContentItem item) { }

    public void onItemReplaced(int page, ContentItem item) { }

    public void onAlarmSelectionEvent(int id, SelectionState selectionState) { }

    public void onFavoriteAdded(int page, ContentItem item) { }

    public void onBookmarkItemAdded(int page, ItemRef bookmarkItem) { }

    public void onBookmarkAdded(int page, ItemTag tag) { }

    public void onBookmarkUpdated(int page, ItemTag tag) { }
}
