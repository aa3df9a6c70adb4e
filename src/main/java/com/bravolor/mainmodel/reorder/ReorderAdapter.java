/*
 * Drag-and-drop list adapter for ToolbarItem entries that shows each item's icon, title and
 * checked state and lets the user drag rows into a new order. Tapping a row flips its checkbox and
 * stores the new state in the item itself, so the list passed in carries both order and selection.
 */
package com.bravolor.mainmodel.reorder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.dialog.ToolbarEditorDialog;
import com.woxthebox.draglistview.DragItemAdapter;

import app.resources.ViewIds;

import java.util.List;

public class ReorderAdapter extends DragItemAdapter<ToolbarEditorDialog.ToolbarItem,ReorderAdapter.ItemViewHolder> {
    private int layoutId;
    private int grabHandleId;
    private boolean dragOnLongPress;

    public ReorderAdapter(List<ToolbarEditorDialog.ToolbarItem> itemList, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        // Stable ids are switched on before the list is set. The ids come from getUniqueItemId, so
        // each item's id must be unique for drags to track rows.
        setHasStableIds(true);
        setItemList(itemList);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final ToolbarEditorDialog.ToolbarItem item = mItemList.get(position);
        holder.titleView.setText(item.titleRes);
        holder.iconView.setImageResource(item.iconRes);
        holder.itemView.setTag(mItemList.get(position));
        holder.checkBox.setChecked(mItemList.get(position).checked);
        // Skips the check animation, so a recycled row shows its new state at once.
        holder.checkBox.jumpDrawablesToCurrentState();
        // The listener is reset on every bind and captures this position's item, so a recycled
        // holder never writes into the previous item.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                item.checked = holder.checkBox.isChecked();
            }
        });
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).id;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId,parent,false);
        return new ItemViewHolder(view);
    }

    class ItemViewHolder extends DragItemAdapter.ViewHolder
    {
        TextView titleView;
        ImageView iconView;
        CheckBox checkBox;
        View rowView;

        ItemViewHolder(final View view)
        {
            // The handle id and the long-press flag go to the library holder, which uses them to
            // decide where and how a drag starts.
            super(view,grabHandleId,dragOnLongPress);
            rowView = view.findViewById(ViewIds.item_row);
            iconView = view.findViewById(ViewIds.item_icon);
            titleView = view.findViewById(ViewIds.item_title);
            checkBox = view.findViewById(ViewIds.item_checkbox);
        }
    }

}
