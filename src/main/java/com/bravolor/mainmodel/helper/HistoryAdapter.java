/*
 * Binds a list of ItemTag entries to RecyclerView rows. Each row shows a color-tinted icon, a
 * title, an item count and a timestamp formatted against the current date. A tap passes the row's
 * current adapter position to HistoryListener.onItemClick, which is the only listener method
 * called here. The text size style is read from AppSettings at construction and again in
 * updateTextAppearance. Each view holder reapplies the style only when it differs from the one it
 * last applied. The list is held by reference, so changes made by the caller show up on the next
 * bind.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
    private List<ItemTag> items;

    private HistoryListener listener;
    private int textAppearance;
	
	/**
	 * ItemAdapter also uses these callbacks. ItemAdapter treats a deleteItem result above zero as
	 * a successful deletion.
	 */
	public interface HistoryListener {

        long deleteItem(int itemId, int bookmarkItemId, boolean updateSelected);

		void onRowClick(int adapterPosition);
        
        void onItemClick(int adapterPosition);
        
        void onDataChanged();

        void onCheckClick(ItemAdapter.SelectionInfo info);

        void onRowLongClick(ItemAdapter.SelectionInfo info);
	}
	
	public HistoryAdapter(Context context, HistoryListener listener, List<ItemTag> items) {
		this.context = context;
        this.listener = listener;
        this.items = items;
        textAppearance = AppSettings.getTextSizeStyle(context);
    }

    public void updateTextAppearance()
    {
        textAppearance = AppSettings.getTextSizeStyle(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The item is read through the holder's current adapter position, not through the position
        // parameter.
        final ItemTag item = items.get(holder.getAdapterPosition());
        final HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
        viewHolder.iconView.setColorFilter(item.color);
        viewHolder.nameView.setText(item.title);
        viewHolder.countView.setText("" + item.itemsCount);
        // stored times are in seconds
        long millis = (item.updatedDate == 0) ? (item.createdDate * 1000L) : (item.updatedDate * 1000L);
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

        // On the same calendar day, the text is the time in HH:mm or hh:mm a, depending on the
        // 24-hour setting. On another day in the same year, it is day and month; both same-year
        // branches use the same pattern. In an earlier or later year, it is month, day and year.
        // Every result is lowercased, so "PM" shows as "pm".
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

        viewHolder.dateView.setText(timeText);

        // This runs on every bind, but the holder skips the work when the style is unchanged.
        viewHolder.applyTextAppearance(context, textAppearance);

	    viewHolder.itemView.setClickable(true);
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the click happens, so it reflects moves that occurred
				// after binding.
				listener.onItemClick(viewHolder.getAdapterPosition());
			}
		});
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(context).inflate(LayoutIds.historyRow, viewGroup, false);
        return new HistoryViewHolder(itemView);
    }
	
	private static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView countView;
        public ImageView iconView;
        public TextView dateView;

        /**
         * -1 marks that no style has been applied yet, so the first call applies any real style
         * id.
         */
        int lastAppearance = -1;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(ViewIds.historyName);
            this.countView = (TextView) itemView.findViewById(ViewIds.historyCount);
            this.iconView = (ImageView) itemView.findViewById(ViewIds.historyIcon);
            this.dateView = (TextView) itemView.findViewById(ViewIds.historyDate);
        }

        /**
         * setTextAppearance also resets the typeface and text color, so both are saved first and
         * restored afterwards; only the size-related attributes come from the new style. If
         * getTypeface throws, the exception is reported to Crashlytics and the typeface is not
         * restored.
         */
        public void applyTextAppearance(Context context, int textAppearance)
        {
            if (lastAppearance != textAppearance)
            {
                Typeface oldStyle = null;
                try {
                    oldStyle = this.nameView.getTypeface();
                }
                catch (Exception ex)
                {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                ColorStateList oldColor = nameView.getTextColors();
                // The single-argument overload exists from API 23 (M). Older devices use the
                // Context form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.nameView.setTextAppearance(textAppearance);
                }
                else
                {
                    this.nameView.setTextAppearance(context, textAppearance);
                }
                this.nameView.setTextColor(oldColor);
                if (oldStyle != null) this.nameView.setTypeface(oldStyle);
                lastAppearance = textAppearance;
            }
        }
    }
}
