/*
 * Handles the confirm dialog's answer for a ConfirmDeleteListener. If the listener accepts the
 * removal, it drops the entry from the adapter, notifies the RecyclerView and reports the new item
 * count.
 */
package com.bravolor.mainmodel.helper;

import android.content.DialogInterface;

class DeleteConfirmedListener implements DialogInterface.OnClickListener {
    final ConfirmDeleteListener owner;

    DeleteConfirmedListener(ConfirmDeleteListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // If onRemoveRequested returns false, the list and the rows are left untouched.
        if (owner.adapter.listener.onRemoveRequested(owner.entry, true)) {
            owner.adapter.entries.remove(owner.entry);
            owner.adapter.notifyItemRemoved(owner.position);
            owner.adapter.notifyItemRangeChanged(owner.position, owner.adapter.getItemCount());
            owner.adapter.listener.onItemCountChanged(owner.adapter.getItemCount());
        }
    }
}
