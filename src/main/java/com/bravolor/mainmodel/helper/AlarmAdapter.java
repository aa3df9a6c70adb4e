/*
 * Binds a list of alarm items into RecyclerView rows showing title, time, a source summary,
 * weekdays and an on/off switch. Taps and switch changes go to an AlarmActionListener. Category
 * and bookmark titles for the summary are looked up through the dictionary database helper.
 * Whether summaries list categories or a language depends on the ad-free setting, and the time
 * format depends on the 24-hour setting.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource;
import com.bravolor.mainmodel.helper.Alarm.AlarmUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is kept by reference, so the caller must notify the adapter after changing it.
     */
    private List<AlarmItem> items;
    /**
     * May be null for switch toggles, which check it; the row click handler calls it without a
     * check.
     */
    private AlarmActionListener listener;
    private Context context;
    private DictionaryDbHelper database;

    public interface AlarmActionListener {
        void onAlarmClicked(int position);
        void onAlarmToggled(AlarmItem item, boolean isEnabled);
    }

    public AlarmAdapter(Context context, AlarmActionListener listener, List<AlarmItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        // Its return value is not used here.
        AppSettings.getTextSizeStyle(context);
        this.database = DictionaryDbHelper.getInstance(this.context, null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final AlarmItem item = items.get(position);
        AlarmViewHolder vh = (AlarmViewHolder) holder;

        vh.titleView.setText(item.title);

        String summary = "";

        // A source set is shown by the first non-null of random, favorites, history and bookmarks,
        // in that order.
        final AlarmSource.AlarmRandomSource selectedRandomSet = item.sourceSet.getRandomSet();

        if(selectedRandomSet != null){

            if (AppSettings.isAdFree(context)) {
                List<Integer> selectedCategories = item.sourceSet.getRandomSet().categories;
                // An id of 0 in the list, or an empty list, is shown as all items instead of named
                // categories.
                if (selectedCategories != null && !selectedCategories.contains(0) && selectedCategories.size() > 0) {
                    List<CategoryIcons> categories = this.database.getCategoriesByIds(selectedCategories);
                    List<String> titles = new ArrayList<>();
                    for (CategoryIcons category : categories) {
                        titles.add(category.title);
                    }
                    // The small tag is markup, which is why this branch's summary goes through
                    // Html.fromHtml below.
                    summary = " <small>(" + TextUtils.join(", ", titles) + ")</small>";
                } else {
                    summary = " " + "(" + this.context.getString(ResourceIds.allItems) + ")";
                }
            } else {
                // Language values other than 0 and 1 leave the summary empty, so only the "Source:
                // random" prefix shows.
                if (item.sourceSet.getRandomSet().language == 0) {
                    summary = " (" + this.context.getString(ResourceIds.firstLanguage) + ")";
                } else if (item.sourceSet.getRandomSet().language == 1) {
                    summary = " (" + this.context.getString(ResourceIds.secondLanguage) + ")";
                }
            }

            summary = this.context.getString(ResourceIds.source) + ": " + this.context.getString(ResourceIds.random) + summary;

            vh.summaryView.setText(Html.fromHtml(summary));

        } else if(item.sourceSet.getFavoriteSet() != null){
            vh.summaryView.setText(this.context.getString(ResourceIds.source) + ": " + this.context.getString(ResourceIds.favorites));

        } else if(item.sourceSet.getHistorySet() != null){
            vh.summaryView.setText(this.context.getString(ResourceIds.source) + ": " + this.context.getString(ResourceIds.history));

        } else if(item.sourceSet.getBookmarkSet() != null){

            String bookmarkSummary = "";

            // As with categories, a 0 id or an empty list means all bookmarks.
            if (!item.sourceSet.getBookmarkSet().bookmarks.contains(0)
                    && item.sourceSet.getBookmarkSet().bookmarks.size() > 0) {

                List<ItemTag> bookmarks = this.database.getBookmarksByIds(item.sourceSet.getBookmarkSet().bookmarks);
                List<String> titles = new ArrayList<>();
                for (ItemTag bookmark : bookmarks) {
                    titles.add(bookmark.title);
                }

                bookmarkSummary = " (" + TextUtils.join(", ", titles) + ")";
            }
            else{
                bookmarkSummary = " " + "(" + this.context.getString(ResourceIds.allItems) + ")";
            }

            vh.summaryView.setText(this.context.getString(ResourceIds.source) + ": " + this.context.getString(ResourceIds.bookmarks) + bookmarkSummary);

        } else {
            vh.summaryView.setText("");
        }

        if (AppSettings.is24HourFormat(this.context)) {
            // Hour and minute are joined as returned by the item, with no padding added here.
            vh.timeView.setText(item.getHour() + ":" + item.getMinute());
        }
        else {
            try {
                // Example: hour 14 and minute 30 give "14:30:00", which is reformatted to "2:30
                // pm" after lowercasing.
                String datePattern = "HH:mm:ss";
                String timeToFormat = item.getHour() + ":" + item.getMinute() + ":00";
                Date date = new SimpleDateFormat(datePattern).parse(timeToFormat);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
                vh.timeView.setText(simpleDateFormat.format(date).toLowerCase());
            } catch (ParseException e) {
                // If parsing fails the raw 24-hour text is shown instead.
                vh.timeView.setText(item.getHour() + ":" + item.getMinute());
            }
        }

        // Clearing the listener first stops setChecked on a recycled holder from firing the
        // previous binding's listener and toggling the wrong alarm.
        vh.enabledSwitch.setOnCheckedChangeListener(null);
        vh.enabledSwitch.setChecked(item.enabled);
        vh.enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onAlarmToggled(item, isChecked);
                }
            }
        });

        // Days are listed Monday first in a fixed order, whatever order selectedDays holds them
        // in.
        List<String> days = new ArrayList<>();

        if (item.selectedDays.contains(Calendar.MONDAY)) {
            days.add(AlarmUtils.getWeekdayShortName(Calendar.MONDAY, context));
        }

        if (item.selectedDays.contains(Calendar.TUESDAY)) {
            days.add(AlarmUtils.getWeekdayShortName(Calendar.TUESDAY, context));
        }

        if (item.selectedDays.contains(Calendar.WEDNESDAY)) {
            days.add(AlarmUtils.getWeekdayShortName(Calendar.WEDNESDAY, context));
        }

        if (item.selectedDays.contains(Calendar.THURSDAY)) {
            days.add(AlarmUtils.getWeekdayShortName(Calendar.THURSDAY, context));
        }

        if (item.selectedDays.contains(Calendar.FRIDAY)) {
            days.add(AlarmUtils.getWeekdayShortName(Calendar.FRIDAY, context));
        }

        if (item.selectedDays.contains(Calendar.SATURDAY)) {
            days.add(AlarmUtils.getWeekdayShortName(Calendar.SATURDAY, context));
        }

        if (item.selectedDays.contains(Calendar.SUNDAY)) {
            days.add(AlarmUtils.getWeekdayShortName(Calendar.SUNDAY, context));
        }

        // All seven days collapse to the single every-day string resource.
        if (days.size() == 7) {
            vh.daysView.setText(ResourceIds.everyDay);
        } else {
            vh.daysView.setText(TextUtils.join(", ", days));
        }

        vh.itemView.setClickable(true);
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so it reflects later moves; RecyclerView
                // returns NO_POSITION (-1) for a holder that is no longer bound.
                AlarmAdapter.this.listener.onAlarmClicked(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout; viewType is ignored.
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(LayoutIds.alarmListItem, parent, false);
        return new AlarmViewHolder(view);
    }

    /**
     * Caches the five row views looked up once per inflated layout.
     */
    private static class AlarmViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        TextView timeView;
        TextView summaryView;
        TextView daysView;
        SwitchCompat enabledSwitch;

        public AlarmViewHolder(View view) {
            super(view);

            titleView = view.findViewById(ViewIds.alarmTitle);
            timeView = view.findViewById(ViewIds.alarmTime);
            summaryView = view.findViewById(ViewIds.alarmSummary);
            daysView = view.findViewById(ViewIds.alarmDays);
            enabledSwitch = view.findViewById(ViewIds.alarmSwitch);
        }
    }
}
