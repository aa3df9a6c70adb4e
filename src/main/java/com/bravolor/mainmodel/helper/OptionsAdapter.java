/*
 * RecyclerView adapter that shows a list of SettingItem entries, one inflated row per entry. Each
 * bind copies the entry's icon, subtitle text, tint and highlighted state onto the row, and wires
 * the icon click, the progress click and an optional long-click to the ItemActionListener. The
 * adapter keeps the caller's list itself and never changes it, so callers who edit the list or its
 * entries must notify the adapter.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null, in which case clicks are silently ignored.
     */
    ItemActionListener listener;
    private Context context;
    private List<SettingItem> items;

    public OptionsAdapter(Context context, ItemActionListener listener, List<SettingItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        Helper.init(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Row views are reused, so every visible property and listener is set again on each bind
        // to avoid showing a previous entry's state.
        final SettingItem item = items.get(position);
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;

        viewHolder.icon.setImageResource(item.iconRes);
        // A highlighted entry hides its icon and text and shows the progress view instead, which
        // turns the progress view into the click target.
        viewHolder.icon.setVisibility(item.isHighlighted() ? View.GONE : View.VISIBLE);
        viewHolder.title.setVisibility(item.isHighlighted() ? View.GONE : View.VISIBLE);
        viewHolder.progress.setVisibility(item.isHighlighted() ? View.VISIBLE : View.GONE);
        // The row shows the subtitle resource, not the title.
        viewHolder.title.setText(item.subtitleRes);

        // -2 keeps the icon's own colours, -1 tints it with the default grey
        if (item.colorFilter == -2) viewHolder.icon.clearColorFilter();
        else if (item.colorFilter == -1) viewHolder.icon.setColorFilter(Color.parseColor("#767676"));
        else viewHolder.icon.setColorFilter(item.colorFilter);

        // The listener captures this bind's item, so a reused row reports the entry it currently
        // shows.
        viewHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemClick(item, viewHolder.itemView);
            }
        });

        viewHolder.progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemButtonClick(item);
            }
        });

        // The long-click listener is attached only for long-clickable entries; returning true
        // consumes the press so no ordinary click follows it.
        viewHolder.icon.setLongClickable(item.longClickable);
        if (item.longClickable) {
            viewHolder.icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null)
                        listener.onItemLongClick(item);
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(LayoutIds.itemLayout, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * onItemClick also receives the whole row view.
     */
    public interface ItemActionListener {
        void onItemClick(SettingItem item, View root);
        void onItemButtonClick(SettingItem item);
        void onItemLongClick(SettingItem item);
    }

    /**
     * Caches the row's child views once so each bind avoids repeated lookups.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ProgressBar progress;
        public View container;
        public TextView title;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(ViewIds.icon);
            progress = itemView.findViewById(ViewIds.progress);
            container = itemView.findViewById(ViewIds.container);
            title = itemView.findViewById(ViewIds.title);
        }
    }
}
