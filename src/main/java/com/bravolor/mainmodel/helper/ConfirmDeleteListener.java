/*
 * Handles deleting rows in two roles. As a view click listener it opens a confirm dialog and hands
 * the answer to a DeleteConfirmedListener. As a dialog listener it deletes its owner's item
 * through the owner's adapter. Each onClick reads only the fields set by its matching constructor:
 * the first constructor sets adapter and entry, the second sets owner.
 */
package com.bravolor.mainmodel.helper;

import android.content.DialogInterface;
import android.view.View;

import app.resources.ResourceIds;

class ConfirmDeleteListener implements View.OnClickListener, DialogInterface.OnClickListener {
    final EntryListAdapter adapter;
    final DictEntry entry;
    final int position;
    final DeleteClickListener owner;

    ConfirmDeleteListener(EntryListAdapter adapter, DictEntry entry, int position) {
        this.adapter = adapter;
        this.entry = entry;
        this.position = position;
        this.owner = null;
    }

    ConfirmDeleteListener(DeleteClickListener owner) {
        this.adapter = null;
        this.entry = null;
        this.position = owner.position;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The DeleteConfirmedListener keeps a reference to this object so it can reach the
        // adapter, the entry and the bind-time position.
        Helper.showConfirmDialog(ResourceIds.deleteConfirmMessage, 0, adapter.context, false, false, new DeleteConfirmedListener(this));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list changes only when deleteItem returns more than zero. The range update then
        // re-binds the rows from the removed position onward.
        if (owner.adapter.listener.deleteItem(owner.item.id, true) > 0) {
            owner.adapter.items.remove(owner.item);
            owner.adapter.notifyItemRemoved(owner.position);
            owner.adapter.notifyItemRangeChanged(owner.position, owner.adapter.getItemCount());
            owner.adapter.listener.onCountChanged(owner.adapter.getItemCount());
        }
    }
}
