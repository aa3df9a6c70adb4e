package com.bravolor.mainmodel.helper;

import android.view.View;

import app.resources.ResourceIds;

class ConfirmDeleteListener implements View.OnClickListener {
    final EntryListAdapter adapter;
    final DictEntry entry;
    final int position;

    ConfirmDeleteListener(EntryListAdapter adapter, DictEntry entry, int position) {
        this.adapter = adapter;
        this.entry = entry;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Helper.showConfirmDialog(ResourceIds.deleteConfirmMessage, 0, adapter.context, false, false, new DeleteConfirmedListener(this));
    }
}
