/*
 * Binds a list of SelectionState items to list rows, each showing a 1-based position number and
 * the item's historyDate as text. The date text depends on how close the stored date is to the
 * current date: a different year gives month, day and year; the same year but a different month or
 * day gives day and month; the same calendar day gives only the time, in 24-hour or 12-hour form
 * according to AppSettings. All date text is lowercased before display.
 */
package com.bravolor.mainmodel.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.SelectionState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference, so item count and binding reflect whatever that list
     * contains when the RecyclerView asks.
     */
    List<SelectionState> items;
    Context context;

    private class ViewHolder extends RecyclerView.ViewHolder {
        public TextView indexText;
        public TextView dateText;

        ViewHolder(View itemView) {
            super(itemView);
            indexText = itemView.findViewById(ViewIds.itemIndex);
            dateText = itemView.findViewById(ViewIds.itemDate);
        }
    }

    public NoteAdapter(Context context, List<SelectionState> values) {
        this.context = context;
        items = values;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        SelectionState item = items.get(position);
        ViewHolder holder = (ViewHolder) viewHolder;
        // historyDate is treated as seconds since the epoch and scaled to milliseconds, e.g.
        // 1,700,000,000 s becomes 1,700,000,000,000 ms.
        final long timestamp = item.historyDate;

        long viewedMillis = timestamp * 1000L;
        long nowMillis = System.currentTimeMillis();

        Date viewedDate = new Date(viewedMillis);
        final Calendar viewedCalendar = Calendar.getInstance();
        viewedCalendar.setTime(viewedDate);

        Date nowDate = new Date(nowMillis);
        final Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(nowDate);

        int targetYear = viewedCalendar.get(Calendar.YEAR);
        int targetMonth = viewedCalendar.get(Calendar.MONTH);
        int targetDay = viewedCalendar.get(Calendar.DAY_OF_MONTH);

        int yearNow = nowCalendar.get(Calendar.YEAR);
        int monthNow = nowCalendar.get(Calendar.MONTH);
        int dayNow = nowCalendar.get(Calendar.DAY_OF_MONTH);

        String dateString;

        // Fields are compared from coarsest to finest, so the year check must come first; a date
        // from the same day and month but a different year still shows the full date with year.
        if (targetYear != yearNow)
            dateString = new SimpleDateFormat("MMMM dd, yyyy").format(viewedCalendar.getTime()).toLowerCase();
        else {
            if (targetMonth != monthNow)
                dateString = new SimpleDateFormat("dd MMMM").format(viewedCalendar.getTime()).toLowerCase();
            else {
                // The same year and month with a different day uses the same day-and-month format
                // as the different-month branch.
                if (targetDay != dayNow) {
                    dateString = new SimpleDateFormat("dd MMMM").format(viewedCalendar.getTime()).toLowerCase();
                } else {
                    SimpleDateFormat sdf;
                    // The time-only format is used only when year, month and day all match the
                    // current date.
                    if (AppSettings.is24HourFormat(context))
                        sdf = new SimpleDateFormat("HH:mm");
                    else
                        sdf = new SimpleDateFormat("hh:mm a");
                    dateString = sdf.format(viewedCalendar.getTime()).toLowerCase();
                }
            }
        }
        holder.dateText.setText(dateString);

        // Position is 0-based, so the first row shows "1. ".
        final String num = String.valueOf(position + 1) + ". ";

        holder.indexText.setText(num);

        holder.itemView.setClickable(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(LayoutIds.noteListItem, parent, false);
        return new ViewHolder(v);
    }
}
