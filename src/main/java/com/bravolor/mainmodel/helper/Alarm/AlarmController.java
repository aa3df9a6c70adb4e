/*
 * Keeps a list of AlarmItem records as one JSON string in private shared preferences, and mirrors
 * each enabled record as a daily repeating AlarmManager broadcast to AlarmReceiver. Every public
 * edit loads the whole list, changes it, saves it back and then schedules or cancels the matching
 * alarm, so no list is cached between calls. A scheduled alarm is found by its PendingIntent
 * request code, the item id plus 10000, which addAlarm, cancelAlarm and hasAlarm each compute the
 * same way. Static entry points build a temporary controller to reach the stored list.
 */
package com.bravolor.mainmodel.helper.Alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.bravolor.mainmodel.helper.AppSettings;
import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import app.resources.ResourceIds;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

@SuppressWarnings("all")
public class AlarmController
{
    /**
     * Preference key under which the JSON array of all items is stored; public, so other classes
     * can refer to the same key.
     */
    public static final String KEY_ALARM_ITEMS = "KEY_ALARM_ITEMS";

    /**
     * Name of the shared preferences file that holds the item list.
     */
    private static final String KEY_PREFERENCE = "REMINDER_PREFERENCES";
    /**
     * Used for preference access and alarm scheduling; each call reads the stored list afresh.
     */
    private Context context;

    public AlarmController(Context context)
    {
        this.context = context;
    }


    /**
     * Schedules an inexact daily repeating wake-up alarm starting at the calendar's time, first
     * cancelling any alarm already registered for this id, so at most one exists per id.
     */
    private static void addAlarm(Context context, int alarmId, Calendar calendar)
    {
        if (hasAlarm(context, alarmId))
        {
            cancelAlarm(context, alarmId);
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmItem.ALARM_ID, alarmId);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancelAlarm and hasAlarm rebuild the same request code and receiver, which is what lets
        // them find this PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId + 10000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        ComponentName receiver = new ComponentName(context, AlarmReceiver.class);
        PackageManager pm = context.getPackageManager();

        // Turns the receiver component on at runtime without stopping the app, so the broadcast
        // can be delivered.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // When no AlarmManager is available nothing is scheduled, though the receiver has already
        // been enabled.
        if(alarmManager != null)
        {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }
    /**
     * The intent carries no extras because PendingIntent matching ignores extras and goes by
     * request code and component.
     */
    static void cancelAlarm(Context context, int alarmId)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId + 10000, new Intent(context, AlarmReceiver.class), 0);

        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself makes hasAlarm report false for this id afterwards;
        // after only alarmManager.cancel, the FLAG_NO_CREATE lookup could still find it.
        pendingIntent.cancel();
    }

    // Gives items with an out-of-range minute a new random minute and reschedules them
    public static void fixAlarmsBug(Context context)
    {
        AlarmController controller = new AlarmController(context);
        List <AlarmItem> alarmItems = controller.getAlarmItems();
        boolean hasChange = false;

        for (AlarmItem alarmItem : alarmItems)
        {
            if (alarmItem.minute > 59 || alarmItem.minute < 0)
            {
                hasChange = true;
                // nextInt(51) + 5 yields a minute from 5 to 55 inclusive; a stored minute of 75,
                // for example, becomes some value in that range.
                alarmItem.minute = new Random().nextInt(60 - 9) + 5;

                if (alarmItem.enabled)
                {
                    // An enabled item is rescheduled only if an alarm for it is currently
                    // registered; the new minute then takes effect through getCalendar.
                    if (hasAlarm(context, alarmItem.id))
                    {
                        cancelAlarm(context, alarmItem.id);
                        addAlarm(context, alarmItem.id, alarmItem.getCalendar());
                    }
                }
                else cancelAlarm(context, alarmItem.id);
            }
        }

        // The list is written back only when at least one minute was replaced.
        if (hasChange) controller.save(alarmItems);
    }

    static Type getSuperclassTypeParameter(Class <?> superclass)
    {
        Type superclass1 = superclass.getGenericSuperclass();
        if (superclass1 instanceof Class)
        {
        }

        ParameterizedType parameterized = (ParameterizedType) superclass1;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this reports whether one
     * with the same request code and receiver already exists, without side effects.
     */
    public static boolean hasAlarm(Context context, int alarmId)
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(AlarmItem.ALARM_ID, alarmId);

        return PendingIntent.getBroadcast(context, alarmId + 10000, intent,
                PendingIntent.FLAG_NO_CREATE) != null;
    }
    /**
     * Runs only while the preference flag is unset; setting it at the end stops the two default
     * items from being added again.
     */
    public static void initAlarmsFirstTime(Context context)
    {
        if(!AppSettings.getPreference(context, "is_reminder_first_time_init", false))
        {
            AlarmController alarmController = new AlarmController(context);

            // getNextId reads the saved list, and addAlarmItem saves before the second call, so
            // the two items get consecutive ids, for example 1 and 2 on an empty list.
            AlarmItem alarmItem1 = new AlarmItem(alarmController.getNextId());
            alarmItem1.title = context.getString(ResourceIds.reminderTitle) + " " + alarmItem1.id;
            alarmItem1.is24hours = AppSettings.is24HourFormat(context);
            alarmItem1.hour = 15;
            alarmItem1.minute = new Random().nextInt(60 - 9) + 5;
            // Lists each of the values 1 to 7, so every day is selected.
            alarmItem1.selectedDays = Arrays.asList(2, 3, 4, 5, 6, 7, 1);
            alarmItem1.sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(2));
            // Only the second default item is enabled, so only it gets scheduled by addAlarmItem.
            alarmItem1.enabled = false;
            alarmController.addAlarmItem(alarmItem1);

            AlarmItem alarmItem2 = new AlarmItem(alarmController.getNextId());
            alarmItem2.title = context.getString(ResourceIds.reminderTitle) + " " + alarmItem2.id;
            alarmItem2.is24hours = AppSettings.is24HourFormat(context);
            alarmItem2.hour = 12;
            alarmItem2.minute = new Random().nextInt(60 - 9) + 5;
            alarmItem2.selectedDays = Arrays.asList(2, 3, 4, 5, 6, 7, 1);
            alarmItem2.sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(2));
            alarmItem2.enabled = true;
            alarmController.addAlarmItem(alarmItem2);

            AppSettings.savePreference(context, "is_reminder_first_time_init", true);
        }
    }
    /**
     * Parses the stored JSON into a mutable ArrayList; when parsing yields null, an empty list is
     * returned, so callers can add to the result without a null check.
     */
    @SuppressWarnings("all")
    private List <AlarmItem> load()
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(KEY_ALARM_ITEMS, "");
        Type type = new TypeToken <ArrayList <AlarmItem>>()
        {
        }.getType();

        Gson gson = new Gson();
        List <AlarmItem> alarmItemList = gson.fromJson(json, type);

        return alarmItemList == null ? new ArrayList <AlarmItem>() : alarmItemList;
    }

    /**
     * Brings AlarmManager in line with the stored flags: enabled items without a registered alarm
     * are scheduled and disabled ones are cancelled. Existing alarms are left as they are, so
     * repeated calls schedule nothing twice.
     */
    public static void registerAlarms(Context context)
    {
        AlarmController controller = new AlarmController(context);
        List <AlarmItem> alarmItems = controller.getAlarmItems();

        for (AlarmItem alarmItem : alarmItems)
        {
            if(alarmItem.enabled)
            {
                if(!hasAlarm(context, alarmItem.id))
                {
                    addAlarm(context, alarmItem.id, alarmItem.getCalendar());
                }
            }
            else cancelAlarm(context, alarmItem.id);
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after already sees the new list.
     */
    private void save(List <AlarmItem> alarmItemList)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(alarmItemList);

        editor.putString(KEY_ALARM_ITEMS, json);
        editor.apply();
    }

    /**
     * Appends without checking for a stored item with the same id; the default items get fresh ids
     * from getNextId.
     */
    public void addAlarmItem(AlarmItem alarmItem)
    {
        List <AlarmItem> alarmItemList = load();
        alarmItemList.add(alarmItem);

        save(alarmItemList);
        if (alarmItem.enabled) addAlarm(context, alarmItem.id, alarmItem.getCalendar());
    }
    /**
     * Clears the enabled flag of items whose alarm is no longer registered; it changes only the
     * passed objects and does not save them.
     */
    public void checkAlarmItemsStatus(List <AlarmItem> alarmItemList)
    {
        for (AlarmItem alarmItem : alarmItemList)
        {
            if (alarmItem.enabled) alarmItem.enabled = hasAlarm(context, alarmItem.id);
        }
    }
    
    /**
     * Cancels the alarm of every stored item, then stores an empty list.
     */
    public void clearAll()
    {
        List <AlarmItem> alarmItemList = load();
        for (AlarmItem alarmItem : alarmItemList)
        {
            cancelAlarm(context, alarmItem.id);
        }

        alarmItemList = new ArrayList <>();
        save(alarmItemList);
    }
    /**
     * Cancels every alarm and stores all items as disabled, keeping the items themselves.
     */
    public void disableAll()
    {
        List <AlarmItem> alarmItemList = load();
        for (AlarmItem alarmItem : alarmItemList)
        {
            cancelAlarm(context, alarmItem.id);
            alarmItem.enabled = false;
        }

        save(alarmItemList);
    }
    /**
     * Updates the stored flag only if an equal item is stored, but schedules or cancels for the
     * given id either way, using the passed item's calendar.
     */
    public void enableAlarmItem(AlarmItem alarmItem, boolean isEnabled)
    {
        List <AlarmItem> alarmItemList = load();
        if (alarmItemList.contains(alarmItem))
        {
            alarmItemList.get(alarmItemList.indexOf(alarmItem)).enabled = isEnabled;
        }

        save(alarmItemList);

        if (isEnabled)
        {
            if (!hasAlarm(context, alarmItem.id))
            {
                addAlarm(context, alarmItem.id, alarmItem.getCalendar());
            }
        }
        else cancelAlarm(context, alarmItem.id);
    }
    /**
     * Schedules every stored item and marks it enabled; addAlarm cancels any existing registration
     * first, so alarms are not doubled.
     */
    public void enableAll()
    {
        List <AlarmItem> alarmItemList = load();
        for (AlarmItem alarmItem : alarmItemList)
        {
            addAlarm(context, alarmItem.id, alarmItem.getCalendar());
            alarmItem.enabled = true;
        }

        save(alarmItemList);
    }
    /**
     * Looks up through a probe item built from the id alone, matched by AlarmItem.equals; returns
     * null when no stored item matches.
     */
    public AlarmItem getAlarmItem(int id)
    {
        AlarmItem alarmItem = null;
        List <AlarmItem> alarmItemList = load();

        alarmItem = alarmItemList.contains(new AlarmItem(id)) ? alarmItemList.get(
                alarmItemList.indexOf(new AlarmItem(id))) : null;

        return alarmItem;
    }
    /**
     * Returns a freshly loaded list sorted by id, highest first.
     */
    public List <AlarmItem> getAlarmItems()
    {
        List <AlarmItem> alarmItemList = load();

        Collections.sort(alarmItemList, new Comparator <AlarmItem>()
        {
            @Override
            public int compare(AlarmItem o1, AlarmItem o2)
            {
                // Descending order: the item with the larger id sorts earlier.
                return o1.id < o2.id ? 1 : -1;
            }
        });

        return alarmItemList;
    }

    /**
     * Returns the largest stored id plus one, so ids 3 and 7 give 8; an empty list gives 1.
     */
    public int getNextId()
    {
        int nextId = 0;
        List <AlarmItem> alarmItemList = load();

        for (AlarmItem alarmItem : alarmItemList)
        {
            if(nextId < alarmItem.id) nextId = alarmItem.id;
        }

        return nextId + 1;
    }

    /**
     * The alarm is cancelled even when no stored item matched the id.
     */
    public void removeAlarmItem(int id)
    {
        List <AlarmItem> alarmItemList = load();
        alarmItemList.remove(new AlarmItem(id));

        save(alarmItemList);
        cancelAlarm(context, id);
    }

    /**
     * Replaces the stored item with the given one but keeps the stored count, so an edit does not
     * overwrite the counter. The replacement goes to the end of the list; getAlarmItems sorts
     * again on read.
     */
    public void updateAlarmItem(AlarmItem item)
    {
        List <AlarmItem> alarmItemList = load();

        if (alarmItemList.contains(item))
        {
            int itemCount = alarmItemList.get(alarmItemList.indexOf(item)).count;
            alarmItemList.remove(new AlarmItem(item.id));

            item.count = itemCount;
            alarmItemList.add(item);
        }

        // An enabled item is cancelled and rescheduled so that a changed time applies.
        if (item.enabled)
        {
            cancelAlarm(context, item.id);
            addAlarm(context, item.id, item.getCalendar());
        }

        save(alarmItemList);
    }
    /**
     * Replaces the stored item with the given one, count included, and leaves scheduling alone; an
     * item not in the list is not added.
     */
    public void updateAlarmItemCount(AlarmItem item)
    {
        List <AlarmItem> alarmItemList = load();

        if (alarmItemList.contains(item))
        {
            alarmItemList.remove(new AlarmItem(item.id));
            alarmItemList.add(item);
        }

        save(alarmItemList);
    }
}
