/*
 * Shows a list of ContentItem rows in a RecyclerView with multi-selection, icons for item flags
 * and a date formatted relative to today. Selection is kept in a SparseBooleanArray keyed by item
 * id, so it follows the item rather than its row position, and checkboxes appear on every row as
 * soon as one item is selected. Clicks, long clicks and checkbox taps go to the
 * ItemActionListener, with a SelectionInfo bundling the item and its row views that the listener
 * can pass back to toggleSelection. History rows (SelectionState items) show a view count and view
 * date, other rows their favorite date.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SelectableItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Package-visible so DeleteClickListener can reach the context for its dialog.
     */
    Context context;
    /**
     * Held by reference, not copied, so outside changes to the list need a notify call.
     */
    List<ContentItem> items;
    ItemActionListener listener;

    /**
     * Style resource for titles, read from settings in the constructor and in reloadSettings.
     */
    private int textAppearance;
    /**
     * Holds only selected ids, each with value true; deselected ids are deleted, so size() is the
     * selection count.
     */
    private SparseBooleanArray selectedItems;


    public SelectableItemAdapter(Context context, ItemActionListener listener, List<ContentItem> items)
    {
        this.context = context;
        this.listener = listener;
        this.items = items;

        this.selectedItems = new SparseBooleanArray();
        this.textAppearance = AppSettings.getTextSizeStyle(context);
    }

    /**
     * Updates the selection map and the given row's checkbox and background right away, without a
     * rebind. 0x14000000 is black at alpha 0x14 (20 of 255, about 8%), a light tint.
     */
    private void setItemSelected(final SelectionInfo selectionInfo, boolean isSelected)
    {
        int itemId = selectionInfo.item.id;

        if (isSelected)
        {
            selectedItems.put(itemId, true);
            selectionInfo.checkBox.setChecked(true);
            selectionInfo.rowView.setBackgroundColor(0x14000000);
        }
        else
        {
            selectedItems.delete(itemId);
            selectionInfo.checkBox.setChecked(false);
            selectionInfo.rowView.setBackgroundColor(Color.TRANSPARENT);
        }
    }


    @Override
    public int getItemCount()
    {
        return items.size();
    }
    public int getSelectedCount()
    {
        return selectedItems.size();
    }
    /**
     * Returns the live map, not a copy; clearSelection swaps in a new object, so an old reference
     * stops tracking the selection.
     */
    public SparseBooleanArray getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * A new empty map makes every row leave selection mode on the full rebind that follows.
     */
    public void clearSelection()
    {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }
    public void toggleSelection(final SelectionInfo selectionInfo)
    {
        int itemId = selectionInfo.item.id;

        // get returns false for an absent id, so an unselected item becomes selected and a
        // selected one is cleared.
        setItemSelected(selectionInfo, !selectedItems.get(itemId));
    }
    /**
     * Only rereads the style; rows pick it up when they are next bound.
     */
    public void reloadSettings()
    {
        textAppearance = AppSettings.getTextSizeStyle(context);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        final ContentItem item = items.get(position);
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // history rows carry a view count and a view date, favorite rows the date they were added
        final boolean historyRow = item instanceof SelectionState;

        itemHolder.hiddenIcon.setVisibility(item.edited ? View.VISIBLE : View.GONE);
        itemHolder.pinnedIcon.setVisibility(item.hasNote ? View.VISIBLE : View.GONE);
        itemHolder.deletedIcon.setVisibility(item.added ? View.VISIBLE : View.GONE);

        // The category label shows only for ad-free users and only when the item has a category.
        if (AppSettings.isAdFree(context) && item.category != null)
        {
            itemHolder.categoryContainer.setVisibility(View.VISIBLE);
            itemHolder.categoryView.setText(item.category.title);
        }
        else itemHolder.categoryContainer.setVisibility(View.GONE);

        // Row numbers are 1-based: position 0 shows 1.
        itemHolder.numberView.setText(position + 1 + "");
        itemHolder.titleView.setText(Helper.toDisplayText(item.title));
        // Non-history rows get an empty count, which also clears text left by a recycled history
        // row.
        itemHolder.countView.setText(historyRow ? ((SelectionState) item).viewCount + "" : "");

        // Stored timestamps are in seconds; the long literal makes the product in milliseconds a
        // long, so it cannot overflow an int.
        long addTimestamp = (historyRow ? ((SelectionState) item).historyDate : item.favoriteDate) * 1000L;
        long currentTimestamp = System.currentTimeMillis();

        Date addDate = new Date(addTimestamp);
        Calendar addCalendar = Calendar.getInstance();
        addCalendar.setTime(addDate);

        Date currentDate = new Date(currentTimestamp);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        int addYear = addCalendar.get(Calendar.YEAR);
        int addMonth = addCalendar.get(Calendar.MONTH);
        int addDay = addCalendar.get(Calendar.DAY_OF_MONTH);

        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH);
        int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);

        String dateOutput;

        // Same year, month and day shows the time of day, 24-hour or with am/pm per settings; same
        // year otherwise shows day and month name; other years show month name, day and year.
        // Output is lowercased.
        if (addYear == currentYear)
        {
            if (addMonth == currentMonth)
            {
                if (addDay == currentDay)
                {
                    String dateFormat = AppSettings.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
                    dateOutput = new SimpleDateFormat(dateFormat)
                            .format(addCalendar.getTime()).toLowerCase();
                }
                else
                {
                    // Same month but another day uses the same pattern as another month of the
                    // same year.
                    String dateFormat = "dd MMMM";
                    dateOutput = new SimpleDateFormat(dateFormat)
                            .format(addCalendar.getTime()).toLowerCase();
                }
            }
            else
            {
                String dateFormat = "dd MMMM";
                dateOutput = new SimpleDateFormat(dateFormat)
                        .format(addCalendar.getTime()).toLowerCase();
            }
        }
        else
        {
            String dateFormat = "MMMM dd, yyyy";
            dateOutput = new SimpleDateFormat(dateFormat)
                    .format(addCalendar.getTime()).toLowerCase();
        }

        itemHolder.dateView.setText(dateOutput);
        // The swipe icon is shown only while swiping is enabled, and then its image depends on
        // whether lang is 0.
        itemHolder.swipeIcon.setVisibility(AppSettings.isSwipeEnabled(context) ? View.VISIBLE : View.GONE);

        if (AppSettings.isSwipeEnabled(context))
        {
            itemHolder.swipeIcon.setImageResource(item.lang == 0 ?
                    DrawableIds.typeDefaultIcon :
                    DrawableIds.typeOtherIcon);
        }

        // A new listener per bind captures this row's item and its position at bind time.
        DeleteClickListener deleteClickListener = new DeleteClickListener(this, item, position);
        itemHolder.deleteContainer.setOnClickListener(deleteClickListener);

        // Any selection puts every row in selection mode with its checkbox showing; with none,
        // checkboxes are hidden and reset.
        if (selectedItems.size() > 0)
        {
            boolean isSelected = selectedItems.get(item.id);

            itemHolder.checkContainer.setVisibility(View.VISIBLE);
            itemHolder.checkBox.setChecked(isSelected);
            // Skips the check animation so a recycled row shows its state at once.
            itemHolder.checkBox.jumpDrawablesToCurrentState();
            itemHolder.rowView.setBackgroundColor(isSelected ? 0x14000000 : Color.TRANSPARENT);
        }
        else
        {
            itemHolder.checkBox.setChecked(false);
            itemHolder.checkContainer.setVisibility(View.GONE);
            itemHolder.rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Each tap builds a SelectionInfo for this row, so the listener can hand it to
        // toggleSelection, which updates these views directly.
        itemHolder.checkContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelectionInfo selectionInfo = new SelectionInfo();

                selectionInfo.item = item;
                selectionInfo.checkBox = itemHolder.checkBox;
                selectionInfo.rowView = itemHolder.rowView;

                listener.onItemClick(selectionInfo);
            }
        });

        itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                SelectionInfo selectionInfo = new SelectionInfo();

                selectionInfo.item = item;
                selectionInfo.checkBox = itemHolder.checkBox;
                selectionInfo.rowView = itemHolder.rowView;

                listener.onItemLongClick(selectionInfo);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        // Cheap on rebind, since the holder skips a style it has already applied.
        itemHolder.applyTextAppearance(context, textAppearance);

        itemHolder.itemView.setLongClickable(true);
        itemHolder.itemView.setClickable(true);

        itemHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the holder's current position rather than the bound one, since rows can
                // shift after binding; it can be RecyclerView.NO_POSITION while the row is being
                // removed.
                listener.onItemSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context)
                .inflate(LayoutIds.selectableItem, parent, false);

        return new ItemViewHolder(view);
    }


    /**
     * Looks up the row's child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        TextView countView;
        TextView dateView;
        TextView titleView;
        TextView numberView;

        View rowView;
        CheckBox checkBox;
        ImageView pinnedIcon;
        ImageView hiddenIcon;
        ImageView deletedIcon;
        ImageView swipeIcon;

        View categoryContainer;
        TextView categoryView;

        View checkContainer;
        LinearLayout deleteContainer;

        /**
         * -1 makes the first applyTextAppearance call always apply the style.
         */
        int appearanceId = -1;


        public ItemViewHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(ViewIds.itemTitle);
            deleteContainer = itemView.findViewById(ViewIds.itemDeleteContainer);
            numberView = itemView.findViewById(ViewIds.itemNumber);
            rowView = itemView.findViewById(ViewIds.itemRow);
            swipeIcon = itemView.findViewById(ViewIds.itemSwipeIcon);
            pinnedIcon = itemView.findViewById(ViewIds.itemPinnedIcon);
            hiddenIcon = itemView.findViewById(ViewIds.itemHiddenIcon);
            deletedIcon = itemView.findViewById(ViewIds.itemDeletedIcon);

            categoryContainer = itemView.findViewById(ViewIds.itemCategoryContainer);
            categoryView = itemView.findViewById(ViewIds.itemCategory);

            checkBox = itemView.findViewById(ViewIds.itemCheckBox);
            checkContainer = itemView.findViewById(ViewIds.itemCheckContainer);

            countView = itemView.findViewById(ViewIds.itemCount);
            dateView = itemView.findViewById(ViewIds.itemDate);
        }


        // Changes the text appearance while keeping the title's current color and typeface
        @SuppressWarnings("deprecation")
        public void applyTextAppearance(Context context, int appearance)
        {
            if (appearanceId != appearance)
            {
                Typeface defaultFont = null;

                try
                {
                    defaultFont = titleView.getTypeface();
                }
                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // setTextAppearance can also change text color and typeface, so both are saved
                // here and restored afterwards.
                ColorStateList originalColor = titleView.getTextColors();

                // API 23 added the overload without a Context; older versions use the deprecated
                // one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    titleView.setTextAppearance(appearance);
                }
                else
                {
                    titleView.setTextAppearance(context, appearance);
                }

                titleView.setTextColor(originalColor);
                if (defaultFont != null) titleView.setTypeface(defaultFont);

                appearanceId = appearance;
            }
        }
    }

    /**
     * Callbacks from rows to the owner; onCountChanged and deleteItem are not called within this
     * class.
     */
    public interface ItemActionListener
    {
        void onItemSelected(int position);
        void onItemClick(SelectionInfo selectionInfo);
        void onItemLongClick(SelectionInfo selectionInfo);
        void onCountChanged(int newCount);
        long deleteItem(int itemId, boolean shouldRefresh);
    }

    /**
     * Non-static inner class, created per tap, that hands a row's item, checkbox and background
     * view to the listener.
     */
    public class SelectionInfo
    {
        public CheckBox checkBox;
        public ContentItem item;
        public View rowView;
    }
}
