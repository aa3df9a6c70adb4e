package com.bravolor.mainmodel.helper;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ItemEventListener extends AppCompatActivity {

    public void onValueChanged(int id, int value) { }

    public void onPositionEvent(int position) { }

    public void onIndexEvent(int index) { }

    public void onRangeEvent(int arg1, int arg2, int arg3) { }

    public void onPairEvent(int arg1, int arg2) { }

    public void onCountEvent(int id, int count) { }

    public void onStepEvent(int id, int step) { }

    public void onItemMoved(int position, DictEntry dictEntry) { }

    public void onItemAdded(int position, DictEntry dictEntry) { }

    public void onItemRemoved(int position, DictEntry dictEntry) { }

    public void onSelectionStopped(int position, ContentItem item) { }

    public void onSelectionCleared(int position, ContentItem item) { }

    public void onSelectionStarted(int position, ContentItem item) { }

    public void onAlarmSelectionEvent(int id, SelectionState selectionState) { }

    public void onSelectionEvent(int id, ContentItem item) { }

    public void onSourceEvent(int id, ItemRef source) { }

    public void onBookmarkEvent(int id, ItemTag tag) { }

    public void onBookmarkChanged(int id, ItemTag tag) { }
}
