/*
 * Binds ContentItem rows to a RecyclerView. Each row has an index, a title, status icons, an
 * optional category subtitle, a formatted bookmark time, a delete button and a selection checkbox.
 * The adapter stores the current selection itself, but the listener decides what happens: checkbox
 * taps and long clicks are handed out as SelectionInfo, and a caller can pass that back to
 * toggleSelection. Delete asks for confirmation and calls listener.deleteItem. On success it
 * removes the item from the shared list and notifies the view. The text size style is cached per
 * holder in the same way as in HistoryAdapter.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    HistoryAdapter.HistoryListener listener;
    Context context;
    /**
     * Membership tests use a fresh ContentItem built from the id. They find a stored entry only if
     * ContentItem equality compares ids.
     */
    private List<ContentItem> selected;
    List<ContentItem> items;
    int appearance;

    public ItemAdapter(Context context, HistoryAdapter.HistoryListener listener, List<ContentItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.selected = new ArrayList<>();
        this.appearance = AppSettings.getTextSizeStyle(context);
    }

    /**
     * Updates the selection list and, when present, the checkbox and row background at once,
     * without a rebind. The tint is translucent black with alpha 0x14. Selecting an item that is
     * already selected appends it a second time, and each deselect removes only one occurrence.
     */
    private void setSelected(SelectionInfo info, boolean selected) {
        if (selected) {
            this.selected.add(info.item);
            if (info.checkBox != null) info.checkBox.setChecked(true);
            if (info.rowView != null) info.rowView.setBackgroundColor(0x14000000);

        } else {
            this.selected.remove(info.item);
            if (info.checkBox != null) info.checkBox.setChecked(false);
            if (info.rowView != null)
                info.rowView.setBackgroundColor(0);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Returns the live list, which selection changes modify.
     */
    public List<ContentItem> getSelectedItems() {
        return selected;
    }

    /**
     * This replaces the list instead of clearing it, so a list obtained earlier from
     * getSelectedItems keeps its contents. The full rebind that follows hides every checkbox,
     * because the count is now zero.
     */
    public void clearSelection() {
        selected = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Flips the item's current membership. The new state is pushed to the views in the
     * SelectionInfo.
     */
    public void toggleSelection(SelectionInfo holder) {
        int itemId = holder.item.id;
        boolean selected = this.selected.contains(new ContentItem(itemId));
        setSelected(holder, !selected);
    }

    /**
     * Carries the row's views along with the item, so a later toggle can update the visuals
     * without a rebind.
     */
    public static class SelectionInfo {
        public ContentItem item;
        public View rowView;
        public CheckBox checkBox;
    }

    public void updateTextAppearance() {
        appearance = AppSettings.getTextSizeStyle(context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final ContentItem item = items.get(position);
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;

        holder.statusView.setVisibility(item.edited ? View.VISIBLE : View.GONE);
        holder.flagView.setVisibility(item.hasNote ? View.VISIBLE : View.GONE);
        holder.badgeView.setVisibility(item.added ? View.VISIBLE : View.GONE);
        // The category subtitle appears only when the app is ad-free and the item has a category.
        if (AppSettings.isAdFree(context) && item.category != null) {
            holder.actionView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(item.category.title);
        } else holder.actionView.setVisibility(View.GONE);
        // The index is one-based, so the first row shows "1".
        holder.indexView.setText(position + 1 + "");
        holder.titleView.setText(Helper.toDisplayText(item.title));
        // stored times are in seconds
        long millis = item.bookmarkDate * 1000L;
        String timeText = "";

        final long currentTime = System.currentTimeMillis();

        final Date itemDateTime = new Date(millis);
        final Calendar itemDT = Calendar.getInstance();
        itemDT.setTime(itemDateTime);
        Date currentDateTime = new Date(currentTime);
        Calendar currDT = Calendar.getInstance();
        currDT.setTime(currentDateTime);
        int itemYear = itemDT.get(Calendar.YEAR);
        int itemMonth = itemDT.get(Calendar.MONTH);
        int itemDayOfMonth = itemDT.get(Calendar.DAY_OF_MONTH);
        int year = currDT.get(Calendar.YEAR);
        int month = currDT.get(Calendar.MONTH);
        int dayOfMonth = currDT.get(Calendar.DAY_OF_MONTH);

        // Uses the same day, year and format rules as HistoryAdapter.
        if (itemYear == year) {
            if (itemMonth == month) {
                if (itemDayOfMonth == dayOfMonth) {
                    timeText = new SimpleDateFormat((AppSettings.is24HourFormat(context)) ? "HH:mm" : "hh:mm a").format(itemDT.getTime()).toLowerCase();
                } else {
                    timeText = new SimpleDateFormat("dd MMMM").format(itemDT.getTime()).toLowerCase();
                }
            } else {
                timeText = new SimpleDateFormat("dd MMMM").format(itemDT.getTime()).toLowerCase();
            }
        } else {
            timeText = new SimpleDateFormat("MMMM dd, yyyy").format(itemDT.getTime()).toLowerCase();
        }

        holder.dateView.setText(timeText);

        // The icon shows only when swipe is enabled. A lang of 0 selects the unset drawable, and
        // any other value selects the set drawable.
        holder.iconView.setVisibility(AppSettings.isSwipeEnabled(context) ? View.VISIBLE : View.GONE);

        if (AppSettings.isSwipeEnabled(context)) {
            holder.iconView.setImageResource((item.lang == 0) ? DrawableIds.itemIconUnset : DrawableIds.itemIconSet);
        }

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Helper.showConfirmDialog(ResourceIds.deleteConfirmation, 0, context, false, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // position is the value captured at bind time. notifyItemRangeChanged
                        // rebinds the rows that follow, so their captured positions and displayed
                        // indexes move up by one.
                        if (listener.deleteItem(item.id, item.bookmarkItemId, true) > 0) {
                            items.remove(item);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                            listener.onDataChanged();
                        }
                    }

                });

            }
        });

        // As soon as one item is selected, every row shows its checkbox.
        // jumpDrawablesToCurrentState stops a recycled row from animating its checkbox into the
        // new state.
        if (selected.size() > 0) {
            boolean isSelected = selected.contains(new ContentItem(item.id));
            holder.checkContainer.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isSelected);
            holder.checkBox.jumpDrawablesToCurrentState();
            holder.container.setBackgroundColor((isSelected) ? 0x14000000 : 0);
        } else {
            holder.checkBox.setChecked(false);
            holder.checkContainer.setVisibility(View.GONE);
            holder.container.setBackgroundColor(0);
        }

        // The adapter does not toggle the selection itself; the listener decides, and it may call
        // toggleSelection with this info.
        holder.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SelectionInfo info = new SelectionInfo();
                info.item = item;
                info.checkBox = holder.checkBox;
                info.rowView = holder.container;
                listener.onCheckClick(info);
            }
        });

        // Returning true consumes the long press, so no ordinary click follows it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                SelectionInfo info = new SelectionInfo();
                info.item = item;
                info.checkBox = holder.checkBox;
                info.rowView = holder.container;
                listener.onRowLongClick(info);
                return true;
            }
        });

        holder.applyTextAppearance(context, appearance);
        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, so it stays correct after earlier
                // rows are removed.
                listener.onRowClick(viewHolder.getAdapterPosition());
            }

        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(context).inflate(LayoutIds.itemRow, viewGroup, false);
        return new ItemViewHolder(itemView);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView indexView;
        public TextView titleView;
        public TextView dateView;
        TextView subtitleView;
        public ImageView menuButton;
        public ImageView iconView;
        public ImageView statusView;
        public ImageView flagView;
        public ImageView badgeView;
        public CheckBox checkBox;
        public View checkContainer;
        View actionView;

        int lastAppearance = -1;

        public ItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.itemContainer);
            indexView = (TextView) itemView.findViewById(ViewIds.itemIndex);
            titleView = (TextView) itemView.findViewById(ViewIds.itemTitle);
            menuButton = (ImageView) itemView.findViewById(ViewIds.itemMenu);
            iconView = (ImageView) itemView.findViewById(ViewIds.itemIcon);
            flagView = (ImageView) itemView.findViewById(ViewIds.itemFlag);
            statusView = (ImageView) itemView.findViewById(ViewIds.itemStatus);
            badgeView = (ImageView) itemView.findViewById(ViewIds.itemBadge);
            actionView = itemView.findViewById(ViewIds.itemAction);
            subtitleView = (TextView) itemView.findViewById(ViewIds.itemSubtitle);
            checkBox = (CheckBox) itemView.findViewById(ViewIds.itemCheckBox);
            checkContainer = itemView.findViewById(ViewIds.itemCheckContainer);
            dateView = (TextView) itemView.findViewById(ViewIds.itemDate);
        }

        /**
         * Works the same as HistoryAdapter's holder, applied to the title view: the typeface and
         * color are saved, the style is applied, and then both are restored.
         */
        public void applyTextAppearance(Context context, int textAppearance) {
            if (lastAppearance != textAppearance) {
                Typeface oldStyle = null;
                try {
                    oldStyle = this.titleView.getTypeface();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                ColorStateList oldColor = titleView.getTextColors();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.titleView.setTextAppearance(textAppearance);
                } else {
                    this.titleView.setTextAppearance(context, textAppearance);
                }
                this.titleView.setTextColor(oldColor);
                if (oldStyle != null) this.titleView.setTypeface(oldStyle);
                lastAppearance = textAppearance;
            }
        }
    }
}
