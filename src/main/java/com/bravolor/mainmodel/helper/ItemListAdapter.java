/*
 * Feeds a RecyclerView with ContentItem rows, all inflated from one layout, and on each bind shows
 * or hides the row's parts by the item's rank. Word rows (KIND_TEXT or KIND_FILE) get a star, a
 * bookmark button and bookmark dots, KIND_IMAGE rows get an icon and a count, and only KIND_FILE
 * rows get a delete control. Clicks go to an ItemActionListener, though the adapter itself flips
 * the favorite flag and removes deleted rows. Selection is a set of item ids that survives
 * rebinding, and setQuery supplies the text that highlight bolds in each title.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.util.List;

// the search page's list: words, presets, categories and history rows (ContentItem.rank)
public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    ItemActionListener listener;
    List<ContentItem> items;
    /**
     * Kept normalized by setQuery; an empty value means no title gets bolded.
     */
    private String query = "";
    /**
     * Keys are ContentItem ids rather than list positions, so the selection follows items when
     * rows shift. Only true values are stored, so size() is the selected count.
     */
    private SparseBooleanArray selectedItems;

    public ItemListAdapter(Context context, ItemActionListener listener, List<ContentItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.selectedItems = new SparseBooleanArray();
    }

    // the query whose match is shown in bold in the titles
    public void setQuery(String query) {
        // Trims, collapses whitespace runs to one space and lowercases, so "  Big   Cat " becomes
        // "big cat" to match the lowercased title in highlight. No rows are rebound here, so the
        // new bold shows only after the next bind.
        this.query = query == null ? "" : query.trim().replaceAll("\\s+", " ").toLowerCase();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live array, not a copy; clearSelection later swaps in a new array, so a
     * reference kept by a caller no longer tracks the selection.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void clearSelection() {
        // A full rebind is needed because every text row's check box visibility depends on whether
        // anything is selected.
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelection(SelectionState state) {
        // A missing key reads as false, so the first toggle of an item selects it.
        boolean selected = !selectedItems.get(state.item.id);
        if (selected)
            selectedItems.put(state.item.id, true);
        else
            selectedItems.delete(state.item.id);
        // Only the views captured for this row change and no notify call is made. The tint must
        // match the one onBindViewHolder applies, or a rebind would change the row's look; null
        // views are skipped.
        if (state.checkBox != null)
            state.checkBox.setChecked(selected);
        if (state.rowView != null)
            state.rowView.setBackgroundColor(selected ? 0x14000000 : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so onBindViewHolder must set every part's visibility on each bind,
        // since a holder can be reused for a different kind.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(LayoutIds.searchListItem, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final ContentItem item = items.get(position);
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Gates the star, bookmark, swipe, category and dot views below.
        boolean word = item.rank == ContentItem.KIND_TEXT || item.rank == ContentItem.KIND_FILE;

        holder.titleView.setText(highlight(Helper.toDisplayText(item.title)));
        holder.pinnedIcon.setVisibility(word && item.hasNote ? View.VISIBLE : View.GONE);
        holder.hiddenIcon.setVisibility(word && item.edited ? View.VISIBLE : View.GONE);
        holder.deletedIcon.setVisibility(word && item.added ? View.VISIBLE : View.GONE);
        holder.starView.setVisibility(word ? View.VISIBLE : View.GONE);
        holder.starView.setImageResource(item.favorite == 1 ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        holder.bookmarkButton.setVisibility(word ? View.VISIBLE : View.GONE);
        holder.deleteContainer.setVisibility(item.rank == ContentItem.KIND_FILE ? View.VISIBLE : View.GONE);
        holder.swipeIcon.setVisibility(word && AppSettings.isSwipeEnabled(context) ? View.VISIBLE : View.GONE);
        holder.swipeIcon.setImageResource(item.lang == 0 ? DrawableIds.typeDefaultIcon : DrawableIds.typeOtherIcon);
        holder.categoryContainer.setVisibility(word && AppSettings.isAdFree(context) && item.category != null ? View.VISIBLE : View.GONE);
        if (item.category != null)
            holder.categoryView.setText(item.category.title);

        // category rows: icon and word count
        if (item.rank == ContentItem.KIND_IMAGE) {
            // Category rows must be CategoryIcons instances or this cast throws; one without its
            // own icon gets the default icon.
            CategoryIcons category = (CategoryIcons) item;
            holder.categoryIcon.setVisibility(View.VISIBLE);
            holder.categoryIcon.setImageResource(category.hasIcon ? CategoryIcons.getIconResource(category.categoryId, false, context) : CategoryIcons.getDefaultIcon());
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(String.valueOf(category.itemCount));
        } else {
            holder.categoryIcon.setVisibility(View.GONE);
            holder.countView.setVisibility(View.GONE);
        }

        // bookmark colors
        holder.tagContainer.removeAllViews();
        holder.tagContainer.setVisibility(word && item.bookmarks != null && item.bookmarks.size() > 0 ? View.VISIBLE : View.GONE);
        if (word && item.bookmarks != null) {
            // The dot side is 8 dp in pixels: at density 2.0 that is 16 px with an 8 px left gap.
            // The old dots were removed first because the holder may have shown another item.
            int size = (int) (8 * context.getResources().getDisplayMetrics().density);
            for (ItemTag tag : item.bookmarks) {
                View dot = new View(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.leftMargin = size / 2;
                dot.setLayoutParams(params);
                dot.setBackgroundColor(tag.color);
                holder.tagContainer.addView(dot);
            }
        }

        // Check boxes appear only on text rows and only while at least one item is selected. With
        // nothing selected, the long press is the only handler given the row's SelectionState.
        boolean selectable = item.rank == ContentItem.KIND_TEXT && selectedItems.size() > 0;
        boolean selected = selectedItems.get(item.id);
        holder.checkContainer.setVisibility(selectable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectable && selected);
        holder.rowView.setBackgroundColor(selectable && selected ? 0x14000000 : Color.TRANSPARENT);

        // Built on each bind so that listener callbacks receive the item together with this row's
        // check box and background, which toggleSelection updates in place.
        final SelectionState state = new SelectionState();
        state.item = item;
        state.checkBox = holder.checkBox;
        state.rowView = holder.rowView;

        holder.starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears the toggle before the local flag flips. The row is then
                // rebound at its current adapter position to swap the star image.
                listener.onItemToggled(item);
                item.favorite = item.favorite == 1 ? 0 : 1;
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBookmarkClick(item);
            }
        });
        holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive return counts as a delete. indexOf finds the item's current position,
                // which can differ from the bound one after earlier removals; a -1 result skips
                // the removal but the count is still reported.
                if (listener.deleteItem(item.id, true) > 0) {
                    int pos = items.indexOf(item);
                    if (pos > -1) {
                        items.remove(pos);
                        notifyItemRemoved(pos);
                    }
                    listener.onCountChanged(items.size());
                }
            }
        });
        holder.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCheckClick(state);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap on a text row toggles it like the check box. Any other
                // tap opens the item at its current position.
                if (selectedItems.size() > 0 && item.rank == ContentItem.KIND_TEXT)
                    listener.onCheckClick(state);
                else
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onLongPress(state);
                // Returning true consumes the press so the click listener does not also fire.
                return true;
            }
        });
    }

    /**
     * Bolds only the first case-insensitive match: query "cat" in "Big Cat" is found at index 4 of
     * "big cat", so the span covers 4 to 7.
     */
    private CharSequence highlight(CharSequence title) {
        SpannableString text = new SpannableString(title);
        int start = query.isEmpty() ? -1 : title.toString().toLowerCase().indexOf(query);
        if (start > -1)
            text.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView titleView;
        TextView countView;
        TextView categoryView;
        View categoryContainer;
        ImageView categoryIcon;
        ImageView swipeIcon;
        ImageView pinnedIcon;
        ImageView hiddenIcon;
        ImageView deletedIcon;
        ImageView starView;
        ImageView bookmarkButton;
        LinearLayout tagContainer;
        View deleteContainer;
        View checkContainer;
        CheckBox checkBox;

        ItemViewHolder(View itemView) {
            super(itemView);
            rowView = itemView.findViewById(ViewIds.itemRow);
            titleView = itemView.findViewById(ViewIds.itemTitle);
            countView = itemView.findViewById(ViewIds.itemCount);
            categoryView = itemView.findViewById(ViewIds.itemCategory);
            categoryContainer = itemView.findViewById(ViewIds.itemCategoryContainer);
            categoryIcon = itemView.findViewById(ViewIds.itemCategoryIcon);
            swipeIcon = itemView.findViewById(ViewIds.itemSwipeIcon);
            pinnedIcon = itemView.findViewById(ViewIds.itemPinnedIcon);
            hiddenIcon = itemView.findViewById(ViewIds.itemHiddenIcon);
            deletedIcon = itemView.findViewById(ViewIds.itemDeletedIcon);
            starView = itemView.findViewById(ViewIds.itemStar);
            bookmarkButton = itemView.findViewById(ViewIds.itemBookmarkButton);
            tagContainer = itemView.findViewById(ViewIds.itemTagContainer);
            deleteContainer = itemView.findViewById(ViewIds.itemDeleteContainer);
            checkContainer = itemView.findViewById(ViewIds.itemCheckContainer);
            checkBox = itemView.findViewById(ViewIds.itemCheckBox);
        }
    }

    /**
     * Ties one item to the check box and background of the holder it was bound to, so the listener
     * can call toggleSelection later without finding the row.
     */
    public static class SelectionState {
        public ContentItem item;
        public CheckBox checkBox;
        public View rowView;
    }

    public interface ItemActionListener {
        void onItemClick(int position);

        long deleteItem(int itemId, boolean updateSelection);

        void onCheckClick(SelectionState check);

        void onLongPress(SelectionState check);

        void onItemToggled(ContentItem item);

        void onBookmarkClick(ContentItem item);

        void onCountChanged(int count);
    }
}
