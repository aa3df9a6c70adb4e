package com.bravolor.mainmodel.helper;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener
{
    final DeleteClickListener owner;

    ConfirmDeleteListener(DeleteClickListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (owner.adapter.listener.deleteItem(owner.item.messageId, true) > 0)
        {
            owner.adapter.items.remove(owner.item);
            owner.adapter.notifyItemRemoved(owner.position);
            owner.adapter.notifyItemRangeChanged(owner.position, owner.adapter.getItemCount());
            owner.adapter.listener.onCountChanged(owner.adapter.getItemCount());
        }
    }
}
