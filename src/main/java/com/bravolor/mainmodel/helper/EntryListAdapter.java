/*
 * Shows DictEntry rows in a RecyclerView, each with a note, a title, a number, a relative date,
 * status icons and a multi-select mode. Selected rows are kept as SelectionItem values matched by
 * entry id. While that list is not empty, every bound row shows its selection overlay and its
 * checkbox state. Taps, long presses and overlay taps are passed to the EntryActionListener, and
 * toggleItem and clearSelection change the selection. The delete listeners in this package reach
 * entries, context and listener directly. The text size style comes from AppSettings, and each
 * holder applies it only when it differs from the style that holder last applied.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EntryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Package-private so that DeleteConfirmedListener can remove entries from it and read the
     * context and listener.
     */
    List<DictEntry> entries;
    Context context;
    EntryActionListener listener;
    /**
     * Membership is decided by entry id. Each element also holds the checkbox and background of
     * the row that was on screen when it was toggled.
     */
    private List<SelectionItem> selectedItems;
    private int textAppearance;

    public EntryListAdapter(Context context, EntryActionListener listener, List<DictEntry> data) {
        this.context = context;
        this.listener = listener;
        entries = data;
        selectedItems = new ArrayList<>();
        textAppearance = AppSettings.getTextSizeStyle(context);
    }

    /**
     * Changes the list and that row's views directly, without a notify call, so the visible row
     * updates at once. Rows bound later take their state from the list in onBindViewHolder.
     */
    private void setItemSelected(SelectionItem selection, boolean isSelected) {
        if (isSelected) {
            selectedItems.add(selection);
            selection.checkBox.setChecked(true);
            // The same value is used in onBindViewHolder for selected rows, and 0 clears the
            // background.
            selection.background.setBackgroundColor(0x14000000);
        } else {
            selectedItems.remove(selection);
            selection.checkBox.setChecked(false);
            selection.background.setBackgroundColor(0);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live list, so any change the caller makes to it also changes the adapter's
     * selection.
     */
    public List<SelectionItem> getSelectedItems() {
        return selectedItems;
    }
    public void clearSelection() {
        // Replaces the list rather than clearing it, so a list a caller got earlier from
        // getSelectedItems is left unchanged. The full rebind then hides every overlay.
        selectedItems = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void toggleItem(SelectionItem selection) {
        // contains compares ids only. Toggling id 5 twice adds it the first time and removes it
        // the second time.
        setItemSelected(selection, !selectedItems.contains(selection));
    }

    /**
     * Only stores the new style. Holders apply it at their next bind, so the rows need to be
     * re-bound before the change shows.
     */
    public void refreshTextAppearance() {
        textAppearance = AppSettings.getTextSizeStyle(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final DictEntry entry = entries.get(position);
        final EntryViewHolder holder = (EntryViewHolder) viewHolder;
        {
            // entry.item must not be null here, since these lines read its fields directly.
            holder.statusIcon.setVisibility(entry.item.edited ? View.VISIBLE : View.GONE);

            holder.badge.setVisibility(entry.item.added ? View.VISIBLE : View.GONE);

            // The row is hidden first, so a recycled row never keeps the category of the row it
            // showed before. It is shown only when the app is ad-free and a category exists.
            holder.infoRow.setVisibility(View.GONE);
            if(AppSettings.isAdFree(context)) {
                if (entry.item.category != null) {
                    holder.infoRow.setVisibility(View.VISIBLE);
                    holder.infoText.setText(entry.item.category.title);
                }
            }

            // The shown number is 1-based.
            holder.number.setText("" + (position + 1));

            holder.note.setEllipsize(TextUtils.TruncateAt.END);
            holder.note.setMaxLines(2);
            // Newlines become spaces, so the two-line limit applies to wrapped text. getNote must
            // not be null here.
            String note = entry.getNote().replace("\n", " ");

            holder.note.setText(note);
        }

        {
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            holder.title.setMaxLines(2);
            holder.title.setText(Helper.toDisplayText(entry.item.title));
        }
        {
            // DATE
            long time = entry.getCreatedDate() * 1000L;
            long currentTime = System.currentTimeMillis();

            // time is createdDate times 1000L. Multiplying by a long keeps the result from
            // overflowing: for example, 1,700,000,000 seconds times 1000 is far beyond the int
            // range.
            Date date = new Date(time);
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTime(date);

            Date currentDate = new Date(currentTime);
            Calendar calendarCurrentTime = Calendar.getInstance();
            calendarCurrentTime.setTime(currentDate);

            int tYear = calendarTime.get(Calendar.YEAR);
            int tMonth = calendarTime.get(Calendar.MONTH);
            int tDay = calendarTime.get(Calendar.DAY_OF_MONTH);

            int cYear = calendarCurrentTime.get(Calendar.YEAR);
            int cMonth = calendarCurrentTime.get(Calendar.MONTH);
            int cDay = calendarCurrentTime.get(Calendar.DAY_OF_MONTH);

            String displayDate = "";
            // On the same day the time is shown, as "HH:mm" or "hh:mm a" depending on the 24-hour
            // setting. Within the same year it shows "dd MMMM", and otherwise "MMMM dd, yyyy".
            // Every result is lowercased, so "PM" becomes "pm".
            if (tYear == cYear) {
                // Both inner else branches produce the same "dd MMMM" text.
                if (tMonth == cMonth) {
                    if (tDay == cDay) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings.is24HourFormat(context) ? "HH:mm" : "hh:mm a");
                        displayDate = dateFormat.format(calendarTime.getTime()).toLowerCase();
                    } else {
                        displayDate = new SimpleDateFormat("dd MMMM").format(calendarTime.getTime()).toLowerCase();
                    }
                } else {
                    displayDate = new SimpleDateFormat("dd MMMM").format(calendarTime.getTime()).toLowerCase();
                }
            } else {
                displayDate = new SimpleDateFormat("MMMM dd, yyyy").format(calendarTime.getTime()).toLowerCase();
            }
            holder.dateText.setText(displayDate);
        }

        // STATUS
        holder.leadingIcon.setVisibility(AppSettings.isSwipeEnabled(context) ? View.VISIBLE : View.GONE);

        // The status image is set only when swipe is enabled. A status of 0 picks the "none" icon.
        if(AppSettings.isSwipeEnabled(context)) {
            holder.leadingIcon.setImageResource(entry.getStatus() == 0 ? DrawableIds.iconStatusNone : DrawableIds.iconStatusSet);
        }

        // A new listener on each bind captures this entry and the position at bind time. A tap on
        // detailsLayout then opens the delete confirmation.
        ConfirmDeleteListener deleteListener = new ConfirmDeleteListener(EntryListAdapter.this, entry, position);
        holder.detailsLayout.setOnClickListener(deleteListener);

        // Selection mode is active whenever anything is selected. The lookup uses a probe that
        // carries only the id, since equals compares ids only.
        if (selectedItems.size() > 0) {
            boolean isSelected = selectedItems.contains(new SelectionItem(entry.getId(), null));

            holder.selectionOverlay.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isSelected);
            // Skips the checkbox animation, so a recycled row does not visibly animate when it is
            // bound.
            holder.checkBox.jumpDrawablesToCurrentState();
            holder.rowBackground.setBackgroundColor(isSelected ? 0x14000000 : 0);
        } else {
            holder.checkBox.setChecked(false);
            holder.selectionOverlay.setVisibility(View.GONE);
            holder.rowBackground.setBackgroundColor(0);
        }

        // The SelectionItem carries this holder's checkbox and background, so setItemSelected can
        // update the row without a rebind.
        holder.selectionOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionItem selectionItem = new SelectionItem(entry.getId(), entry);
                selectionItem.checkBox = holder.checkBox;
                selectionItem.background = holder.rowBackground;
                listener.onSelectionToggle(selectionItem);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SelectionItem selection = new SelectionItem(entry.getId(), entry);
                selection.checkBox = holder.checkBox;
                selection.background = holder.rowBackground;
                listener.onItemLongClick(selection);
                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });

        // The style is applied here on every bind, but the holder skips the work when the style
        // has not changed.
        holder.applyTextAppearance(context, textAppearance);

        holder.itemView.setLongClickable(true);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses getAdapterPosition instead of the captured position, so the index stays
                // correct after rows above have been removed without this row being re-bound.
                listener.onItemClick(viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.entryListItem, viewGroup, false);
        return new EntryViewHolder(view);
    }

    public interface EntryActionListener {
        void onItemLongClick(SelectionItem selection);
        void onItemClick(int position);
        boolean onRemoveRequested(DictEntry entry, boolean updateSelection);

        void onItemCountChanged(int itemCount);
        void onSelectionToggle(SelectionItem selection);
    }

    /**
     * Equality and hash use only id. The entry and view references play no part in matching.
     */
    public static class SelectionItem {
        public int id;
        public DictEntry entry;
        public View background;
        public CheckBox checkBox;

        public SelectionItem() {
        }

        public SelectionItem(int id, DictEntry entry) {
            this.id = id;
            this.entry = entry;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj == null || getClass() != obj.getClass())
                return false;

            SelectionItem other = (SelectionItem) obj;

            return this.id == other.id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }
    }

    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        public TextView note;
        TextView title;
        LinearLayout detailsLayout;
        TextView number;
        View rowBackground;
        ImageView leadingIcon;
        ImageView statusIcon;
        ImageView badge;
        View infoRow;
        TextView infoText;
        CheckBox checkBox;
        View selectionOverlay;
        TextView dateText;

        /**
         * -1 never matches a style, so the first call to applyTextAppearance always applies it.
         */
        int appliedAppearance = -1;

        public EntryViewHolder(View itemView) {
            super(itemView);
            note = (TextView) itemView.findViewById(ViewIds.note);
            title = (TextView) itemView.findViewById(ViewIds.title);
            detailsLayout = (LinearLayout) itemView.findViewById(ViewIds.detailsLayout);
            number = (TextView) itemView.findViewById(ViewIds.number);
            rowBackground = itemView.findViewById(ViewIds.rowBackground);
            leadingIcon = (ImageView) itemView.findViewById(ViewIds.leadingIcon);
            statusIcon = (ImageView) itemView.findViewById(ViewIds.statusIcon);
            badge = (ImageView) itemView.findViewById(ViewIds.badge);
            infoRow = itemView.findViewById(ViewIds.infoRow);
            infoText = (TextView) itemView.findViewById(ViewIds.infoText);
            checkBox = (CheckBox) itemView.findViewById(ViewIds.checkBox);
            selectionOverlay = itemView.findViewById(ViewIds.selectionOverlay);
            dateText = (TextView) itemView.findViewById(ViewIds.dateText);
        }

        /**
         * setTextAppearance also takes the text color and typeface from the style. Both are saved
         * before the call and restored after it, so only the text size style changes.
         */
        public void applyTextAppearance(Context context, int textAppearance) {
            if (appliedAppearance != textAppearance) {
                Typeface tf = null;
                // If getTypeface fails, the exception is reported to Crashlytics and tf stays
                // null, so the typeface is not restored.
                try {
                    tf = note.getTypeface();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                ColorStateList colorStateList = note.getTextColors();

                // The overload without a context needs API 23 or later. Older versions use the
                // overload that takes a context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    note.setTextAppearance(textAppearance);
                } else {
                    note.setTextAppearance(context, textAppearance);
                }

                note.setTextColor(colorStateList);

                if (tf != null) {
                    note.setTypeface(tf);
                }

                appliedAppearance = textAppearance;
            }
        }
    }
}
