/*
 * Shows bookmarks as a checkable RecyclerView list and tracks the selection by bookmark id.
 * Tapping a row or its container toggles the id in selectedItems and sets the checkbox. In
 * selection mode the tap also moves the displayed item count up or down by one, and the net change
 * is kept in countChanges so a rebind shows the same number. Each toggle then calls the
 * SelectionListener, and the owner reads the live selection back through getSelectedItems.
 */
package com.bravolor.mainmodel.dialog;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.R;
import com.bravolor.mainmodel.helper.ItemTag;

import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Keyed by bookmark id rather than list position, so the selection survives inserts at the
     * top. A missing key reads as false, and deselecting deletes the key, so size() equals the
     * number of checked bookmarks.
     */
    private SparseBooleanArray selectedItems;
    private final SparseIntArray countChanges = new SparseIntArray(); // the +1/-1 shown for taps in selection mode
    List<ItemTag> bookmarks;
    Context context;
    SelectionListener listener;
    private boolean selectionMode = false;

    public BookmarkAdapter(Context context, SelectionListener listener, List<ItemTag> bookmarks) {
        this.context = context;
        this.listener = listener;
        this.bookmarks = bookmarks;
        selectedItems = new SparseBooleanArray();
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Only gates the count adjustment in the click handlers; selection toggles either way.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ItemTag item = bookmarks.get(position);
        final BookmarkViewHolder viewHolder = (BookmarkViewHolder) holder;
        viewHolder.titleView.setText(item.title);
        // Shows the stored count plus the net taps recorded for this id, so a recycled row keeps
        // the adjusted number: itemsCount 4 after one select shows 5, and deselecting brings the
        // change back to 0 and shows 4.
        viewHolder.countView.setText((item.itemsCount + countChanges.get(item.id)) + "");
        // A color of -1 means the bookmark has no color, so the marker is hidden instead of
        // tinted.
        if(item.color == -1){
            viewHolder.colorView.setVisibility(View.GONE);
        }else{
            viewHolder.colorView.setVisibility(View.VISIBLE);
            viewHolder.colorView.setColorFilter(item.color);
        }
        viewHolder.itemView.setClickable(true);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A selected id is removed and unchecked; an unselected one is stored as true and
                // checked.
                if(selectedItems.get(item.id)) {
                    selectedItems.delete(item.id);
                    viewHolder.checkBox.setChecked(false);
                    if(isSelectionMode()) {
                        try {
                            // Counts from the text on screen rather than the model, then records
                            // the same -1 in countChanges so the next bind shows the same value.
                            int val = Integer.parseInt(viewHolder.countView.getText().toString()) - 1;
                            countChanges.put(item.id, countChanges.get(item.id) - 1);
                            viewHolder.countView.setText(val + "");
                        } catch (Exception ex) {
                            // If the shown text is not an integer, the parse throws before
                            // countChanges is touched, and the row falls back to the plain stored
                            // count.
                            viewHolder.countView.setText(item.itemsCount + "");
                        }
                    }
                } else {
                    selectedItems.put(item.id, true);
                    viewHolder.checkBox.setChecked(true);
                    if(isSelectionMode()) {
                        try {
                            int val = Integer.parseInt(viewHolder.countView.getText().toString()) + 1;
                            countChanges.put(item.id, countChanges.get(item.id) + 1);
                            viewHolder.countView.setText(val + "");
                        } catch (Exception ex) {
                            viewHolder.countView.setText(item.itemsCount + "");
                        }
                    }
                }
                // The position comes from getAdapterPosition at tap time, which is
                // RecyclerView.NO_POSITION when the row is no longer laid out; it is passed on as
                // is.
                listener.onSelectionChanged(BookmarkAdapter.this, holder.getAdapterPosition());
            }
        });
        // The container gets the same toggle, so a tap on the row or on the container has the same
        // effect on selection and count.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedItems.get(item.id)) {
                    selectedItems.delete(item.id);
                    viewHolder.checkBox.setChecked(false);
                    if(isSelectionMode()) {
                        try {
                            int val = Integer.parseInt(viewHolder.countView.getText().toString()) - 1;
                            countChanges.put(item.id, countChanges.get(item.id) - 1);
                            viewHolder.countView.setText(val + "");
                        } catch (Exception ex) {
                            viewHolder.countView.setText(item.itemsCount + "");
                        }
                    }
                } else {
                    selectedItems.put(item.id, true);
                    viewHolder.checkBox.setChecked(true);
                    if(isSelectionMode()) {
                        try {
                            int val = Integer.parseInt(viewHolder.countView.getText().toString()) + 1;
                            countChanges.put(item.id, countChanges.get(item.id) + 1);
                            viewHolder.countView.setText(val + "");
                        } catch (Exception ex) {
                            viewHolder.countView.setText(item.itemsCount + "");
                        }
                    }
                }
                listener.onSelectionChanged(BookmarkAdapter.this, holder.getAdapterPosition());
            }
        });
        // Holders are reused for other positions, so the checkbox is reset from selectedItems on
        // every bind.
        viewHolder.checkBox.setChecked(selectedItems.get(item.id));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(
                R.layout.item_bookmark, viewGroup, false);
        return new BookmarkViewHolder(v);
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does no view lookups.
     */
    private class BookmarkViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, countView;
        public View container;
        public CheckBox checkBox;
        public ImageView colorView;

        BookmarkViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            countView = itemView.findViewById(R.id.count);
            container = itemView.findViewById(R.id.container);
            checkBox = itemView.findViewById(R.id.checkbox);
            colorView = itemView.findViewById(R.id.color);
        }
    }

    /**
     * Called after every toggle with this adapter and the tapped row's position.
     */
    public interface SelectionListener {
        public void onSelectionChanged(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position);
    }
}
