/*
 * Click handler for a row's delete control: it keeps the adapter, item and bound row position, and
 * on click opens a confirmation dialog whose ConfirmDeleteListener receives this listener.
 */
package com.bravolor.mainmodel.helper;

import android.view.View;

import app.resources.ResourceIds;

class DeleteClickListener implements View.OnClickListener
{
    final ContentItem item;
    final int position;
    final SelectableItemAdapter adapter;

    DeleteClickListener(SelectableItemAdapter adapter, ContentItem item, int position)
    {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }


    // Asks for confirmation before the item is deleted
    @Override
    public void onClick(View v)
    {
        Helper.showConfirmDialog(ResourceIds.deleteConfirmation, 0, adapter.context, false, false, new ConfirmDeleteListener(this));
    }
}
