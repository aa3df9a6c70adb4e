/*
 * AlarmItem holds one reminder: its time of day, the weekdays it may fire on, an enabled flag, a
 * fire counter and a SourceSet that says where its content is drawn from. Identity is the id
 * alone, so equals and hashCode ignore every other field. getCalendar turns hour and minute into
 * the next moment the alarm is due, either today or tomorrow. Gson serialises the whole object in
 * toString.
 */
package com.bravolor.mainmodel.helper.Alarm;

import com.bravolor.mainmodel.helper.Alarm.AlarmSource.AlarmBookmarkSource;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource.AlarmFavoriteSet;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource.AlarmHistorySet;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource.AlarmRandomSource;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource.SourceType;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmItem
{
    public static final String ITEM_ID = "item_id_from_alarm";
    public static final String ALARM_ID = "alarm_id";

    public int id;
    public String title;
    public boolean is24hours;
    public int hour;
    public int minute;
    public int count = 0;
    public boolean enabled;
    public List<Integer> selectedDays; // values are Calendar.SUNDAY, Calendar.MONDAY, etc.

    public SourceSet sourceSet;

    /**
     * This constructor leaves title and selectedDays null, while the two-argument one starts
     * selectedDays as an empty list; code that calls selectedDays.contains needs the list set.
     */
    public AlarmItem(int id)
    {
        this.id = id;
    }

    public AlarmItem(int id,String title)
    {
        this.id = id;
        this.title = title;
        this.selectedDays = new ArrayList<>();
    }

    /**
     * Builds today's date at hour:minute and uses id%59 as the seconds value; if that moment has
     * already passed, it rolls one day forward. For example, hour 7, minute 30 and id 125 give
     * 07:30:07 (125 % 59 = 7), which becomes tomorrow when it is now 08:00. selectedDays is not
     * consulted here, and milliseconds keep the current value.
     */
    public Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        Calendar nowCal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,hour);
        cal.set(Calendar.MINUTE,minute);
        cal.set(Calendar.SECOND,id%59);
        if (cal.before(nowCal))
        {
            cal.add(Calendar.DATE,1);
        }
        return cal;
    }


    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlarmItem alarmItem = (AlarmItem) o;

        return  id == alarmItem.id;
    }

    /**
     * Zero-pads to two digits, so 7 gives "07" and 14 gives "14"; getMinute does the same.
     */
    public String getHour()
    {
        return (this.hour < 10 ? "0" : "") + hour;
    }

    public String getMinute() {
        return (this.minute < 10 ? "0" : "") + minute;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }


    /**
     * Each constructor fills exactly one of the four sources and leaves the others null.
     */
    public static class SourceSet {
        public AlarmRandomSource randomSource;
        public AlarmFavoriteSet favoriteSource;
        public AlarmHistorySet historySource;
        public AlarmBookmarkSource bookmarkSource;

        public SourceSet(AlarmRandomSource source) {
            randomSource = source;
        }

        public SourceSet(AlarmFavoriteSet source) {
            favoriteSource = source;
        }

        public SourceSet(AlarmHistorySet source) {
            historySource = source;
        }

        public SourceSet(AlarmBookmarkSource source) {
            bookmarkSource = source;
        }

        public AlarmBookmarkSource getBookmarkSet() {
            return bookmarkSource;
        }

        public AlarmFavoriteSet getFavoriteSet() {
            return favoriteSource;
        }

        public AlarmHistorySet getHistorySet() {
            return historySource;
        }

        public AlarmRandomSource getRandomSet() {
            return randomSource;
        }

        /**
         * Checks random, favorite, history and then bookmark, and returns the first non-null one;
         * when none is set it still reports Random.
         */
        public SourceType source() {
            if (randomSource != null)
                return SourceType.Random;
            if (favoriteSource != null)
                return SourceType.Favorite;
            if (historySource != null)
                return SourceType.History;
            if (bookmarkSource != null)
                return SourceType.Bookmark;
            return SourceType.Random;
        }
    }
}
