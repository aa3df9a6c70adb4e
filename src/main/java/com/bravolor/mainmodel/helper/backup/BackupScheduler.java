/*
 * Schedules and runs automatic backups through AlarmManager. Each of the two fixed ids is used
 * both as the PendingIntent request code and as the "id" extra, so each backup kind owns one
 * alarm. BackupReceiver routes that alarm back through onAlarmFired to either the file export or
 * the cloud upload. registerBackups brings the alarms in line with the two auto-backup preferences
 * and runs from BackupReceiver after boot. Both schedule methods work out a first trigger time and
 * share scheduleRepeating.
 */
package com.bravolor.mainmodel.helper.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.bravolor.mainmodel.backup.BackupDialogFragment;
import com.bravolor.mainmodel.helper.AppSettings;

import java.io.File;
import java.util.Calendar;

public class BackupScheduler {

    /**
     * These values separate the two PendingIntents, since the intents otherwise match on the same
     * receiver component, so they must stay distinct.
     */
    private static int ONLINE_ALARM_ID = 541764;
    private static int OFFLINE_ALARM_ID = 543422;

    public static void scheduleRepeating(int id, Calendar time, long interval, Context context) {

        Intent intent = new Intent(context, BackupReceiver.class);
        intent.putExtra("id", id);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With the same id, FLAG_UPDATE_CURRENT reuses the existing PendingIntent and swaps in the
        // new extras, and AlarmManager replaces any alarm already set for it instead of adding a
        // second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        // Enable BackupReceiver so the alarms are registered again after the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, BackupReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // RTC_WAKEUP counts wall-clock time and wakes the device; inexact repeating lets the
        // system batch deliveries, so runs can drift from the requested time.
        if (alarmManager != null)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), interval, alarmIntent);
    }

    public static void cancelAlarm(int id, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, BackupReceiver.class);
        // Intent matching ignores extras, so this intent without "id" still finds the scheduled
        // one through the same component and request code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);

        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups in
        // isAlarmScheduled return null, so registerBackups treats the alarm as gone.
        pendingIntent.cancel();
    }

    public static void cancelOfflineBackup(Context context) {
        cancelAlarm(OFFLINE_ALARM_ID, context);
    }

    public static void cancelOnlineBackup(Context context) {
        cancelAlarm(ONLINE_ALARM_ID, context);
    }

    public static boolean isAlarmScheduled(Context context, int id) {

        Intent intent = new Intent(context, BackupReceiver.class);
        intent.putExtra("id", id);

        // FLAG_NO_CREATE returns null instead of creating one when no matching PendingIntent
        // exists; this checks for the PendingIntent, not for the alarm inside AlarmManager.
        return (PendingIntent.getBroadcast(context, id,
                intent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public static void registerBackups(Context context) {

        Log.v("milo", "milo: register backups");

        // Both keys default to false, so with neither key set, any existing alarm of either kind
        // is cancelled.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean offlineBackup = sharedPreferences.getBoolean("offline_auto_backup", false);
        boolean onlineBackup = sharedPreferences.getBoolean("online_auto_backup", false);

        // The existence check keeps an existing alarm from being rescheduled, which would move its
        // first trigger, for example restarting the weekly upload ten seconds from now.
        if (offlineBackup) {
            if (!BackupScheduler.isAlarmScheduled(context, OFFLINE_ALARM_ID))
                BackupScheduler.scheduleOfflineBackup(context);
        } else {
            if (BackupScheduler.isAlarmScheduled(context, OFFLINE_ALARM_ID))
                BackupScheduler.cancelAlarm(OFFLINE_ALARM_ID, context);
        }

        if (onlineBackup) {
            if (!BackupScheduler.isAlarmScheduled(context, ONLINE_ALARM_ID))
                BackupScheduler.scheduleOnlineBackup(context);
        } else {
            if (BackupScheduler.isAlarmScheduled(context, ONLINE_ALARM_ID))
                BackupScheduler.cancelAlarm(ONLINE_ALARM_ID, context);
        }
    }

    public static void onAlarmFired(int id, Context context) {

        // Ids matching neither constant are ignored.
        if (id == OFFLINE_ALARM_ID) {
            BackupScheduler.startOfflineBackup(context);
        }
        else if (id == ONLINE_ALARM_ID) {
            BackupScheduler.startOnlineBackup(context);
        }
    }

    public static void scheduleOfflineBackup(Context context) {

        Log.v("milo", "milo: setOfflineBackup");

        // Both calendars start at the current time, so only hour and minute change and seconds
        // carry over: the target is 19:18 today.
        Calendar calendar = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 18);

        // A time already past moves to tomorrow: at 20:05 the first run is 19:18 the next day, at
        // 08:00 it is 19:18 the same day.
        if (calendar.before(now)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        BackupScheduler.scheduleRepeating(OFFLINE_ALARM_ID, calendar, AlarmManager.INTERVAL_DAY, context);
    }

    public static void scheduleOnlineBackup(Context context) {

        Log.v("milo", "milo: setOnlineBackup");

        Calendar calendar = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        calendar.before(now);

        // The first upload fires about ten seconds after scheduling.
        long startTime = System.currentTimeMillis() + 10 * 1000;

        calendar.setTimeInMillis(startTime);

        // INTERVAL_DAY times 7 repeats the upload weekly.
        BackupScheduler.scheduleRepeating(ONLINE_ALARM_ID, calendar, AlarmManager.INTERVAL_DAY * 7, context);
    }

    private static void startOfflineBackup(Context context) {

        Log.v("milo", "milo: startOfflineBackup 1.");

        String dirPath = AppSettings.getPreference(context, "backup_path", "");
        if (dirPath == null) return;

        File exportDir = new File(dirPath);

        // The result code is stored for every outcome; the finish time is stored only on success.
        BackupCallback backupCallback = new BackupCallback() {

            @Override
            public void onFinished(boolean success, int resultCode) {

                Log.v("milo", "milo: offline auto backup finished: code: " + resultCode + " : " + success);

                AppSettings.savePreference(context, "last_offline_backup_result", resultCode);

                if (success) {
                    long now = System.currentTimeMillis();
                    AppSettings.savePreference(context, "last_offline_backup_time", now);
                }
            }
        };

        // The export writes into the directory taken from the "backup_path" preference.
        BackupDialogFragment.BackupSettingsFragment.exportBackupFile(exportDir, context, backupCallback, null);
    }

    private static void startOnlineBackup(Context context) {

        // The upload callback only logs and stores nothing, unlike the file export callback.
        BackupCallback backupCallback = new BackupCallback() {
            @Override
            public void onFinished(boolean success, int resultCode) {
                Log.v("milo", "milo: startOnlineBackup: onFinished:" + success);
            }

            @Override
            public void onStarted() {
                Log.v("milo", "milo: startOnlineBackup: onStarted:");
            }
        };

        BackupDialogFragment.BackupSettingsFragment.uploadBackupToCloud(context, backupCallback);
    }
}
