/*
 * Tests the reminders page of MainActivity. Before each test the activity is started, the
 * application and activity contexts are recorded, and the reminders tab is selected by its title.
 * Stored reminders are read back through AlarmController. Each reminder's alarm is found among
 * Robolectric's AlarmManager shadows by the reminder id in its PendingIntent's saved intent. fire
 * triggers that alarm; the resulting notification's tap intent is then sent back into the
 * activity. Other tests cancel alarms to act out a force stop or a reboot, then check how the
 * list, a new activity or the boot broadcast handles the reminders.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmReceiver;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.resources.R;

/** Reminders (page 11): the list, the edit dialog, the alarm that posts a word, its tap, the reboot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Kept so that tests can send a new intent to the running activity or replace it with a
     * rebuilt one.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private Context context;

    @Before
    public void openReminders() {
        main = TestApp.start();
        activity = main.get();
        context = RuntimeEnvironment.getApplication();
        // Both contexts are recorded because alarmOf and fire search every recorded context's
        // AlarmManager.
        contexts.add(context);
        contexts.add(activity);
        selectReminderTab();
    }

    private void selectReminderTab() {
        // The tab is matched by its title rather than by an index, so the test does not depend on
        // page order; each tab whose title matches is selected.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (activity.getString(R.string.tabTitle11).equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        TestApp.idle(300);
    }

    @Test
    public void reminderSavedFromDialogIsScheduledAtItsTime() {
        Dialog dialog = addDialog();
        ((EditText) dialog.findViewById(R.id.title_input)).setText("Morning words");
        TimePicker time = dialog.findViewById(R.id.time_picker);
        // A fixed 7:45 lets the scheduled trigger time be checked hour and minute.
        time.setHour(7);
        time.setMinute(45);
        dialog.findViewById(R.id.save_button).performClick();
        TestApp.idle(300);

        AlarmItem item = new AlarmController(context).getAlarmItems().get(0);
        assertEquals("Morning words", item.title);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(item.id);
        assertNotNull("the new reminder is not scheduled", alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The trigger must lie in the future, so if 7:45 has already passed today the alarm has to
        // be on a later day.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The alarm repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // rowTexts joins every visible row title with a bar, so contains finds the title in any
        // row.
        assertTrue(rowTexts().contains("Morning words"));
    }

    @Test
    public void firedReminderPostsAWordOfItsSourceAndItsTapOpensIt() {
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(context, null);
        // Item 3 is made a favourite so that a favourites-source reminder has a word to post; its
        // title is the text expected in the notification.
        db.toggleFavorite(3, true);
        String word = db.getItem(3, false, false).title;

        Dialog dialog = favoritesDialog();
        dialog.findViewById(R.id.save_button).performClick();
        TestApp.idle(300);

        int id = new AlarmController(context).getAlarmItems().get(0).id;
        fire(id);

        // The notification is looked up under 10000 plus the reminder id.
        Notification notification = shadowOf(notificationManager()).getNotification(10000 + id);
        assertNotNull("no notification", notification);
        // The title must end with the reminder's number and the text must start with the favourite
        // word.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(": Reminder " + id));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(word));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent is delivered to the running activity as a new intent; it must open the
        // description fragment with item_id 3 and show the word.
        main.newIntent(tap);
        TestApp.idle(500);
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("description");
        assertNotNull("the tap opened no word", page);
        assertEquals(3, page.getArguments().getInt("item_id"));
        assertTrue("the word page doesn't show " + word, shows(page.getView(), word));
    }

    @Test
    public void switchedOffReminderIsCancelledAndPostsNothing() {
        RecyclerView list = activity.findViewById(R.id.alarm_list);
        AlarmItem item = new AlarmController(context).getAlarmItems().get(0);
        assertTrue(item.enabled);
        // The first row's switch is taken to belong to the first stored reminder, which starts out
        // enabled.
        SwitchCompat toggle = list.getChildAt(0).findViewById(R.id.alarmSwitch);
        assertTrue(toggle.isChecked());
        // The alarm's intent is captured before switching off, because afterwards alarmOf finds no
        // live alarm.
        Intent fire = shadowOf(alarmOf(item.id).operation).getSavedIntent();
        toggle.performClick();
        TestApp.idle(100);

        assertFalse(new AlarmController(context).getAlarmItem(item.id).enabled);
        assertNull(alarmOf(item.id));
        // The old intent is handed straight to the receiver; the test expects no notification for
        // a reminder that is now disabled.
        new AlarmReceiver().onReceive(context, fire);
        assertNull(shadowOf(notificationManager()).getNotification(10000 + item.id));
    }

    @Test
    public void listShowsOffForAReminderNoLongerScheduled() {
        AlarmItem item = new AlarmController(context).getAlarmItems().get(0);
        assertTrue(item.enabled);
        // Only the PendingIntent is cancelled; the stored reminder stays enabled, so the list has
        // to check the live alarm to show it as off.
        alarmOf(item.id).operation.cancel(); // e.g. the app was force-stopped
        // A new activity is built and recorded in contexts, so its AlarmManager is searched too.
        main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        contexts.add(activity);
        selectReminderTab();
        SwitchCompat toggle = ((RecyclerView) activity.findViewById(R.id.alarm_list)).getChildAt(0).findViewById(R.id.alarmSwitch);
        assertFalse(toggle.isChecked());
    }

    @Test
    public void bootSchedulesTheEnabledRemindersAgain() {
        AlarmController controller = new AlarmController(context);
        // Every live alarm is cancelled first, so only the boot broadcast can schedule them again.
        for (AlarmItem item : controller.getAlarmItems())
            if (alarmOf(item.id) != null) alarmOf(item.id).operation.cancel(); // a reboot drops the alarms
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.idle(100);
        // Each enabled reminder must have a live alarm again, and each disabled one none.
        for (AlarmItem item : controller.getAlarmItems())
            assertEquals(item.title, item.enabled, alarmOf(item.id) != null);
    }

    @Test
    public void dialogRefusesAnEmptySourceAndNoDays() {
        int before = new AlarmController(context).getAlarmItems().size();
        Dialog dialog = favoritesDialog();
        // No favourite exists in this test, so saving with the favourites source shows the
        // source-empty toast.
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.alarm_source_empty), ShadowToast.getTextOfLatestToast());

        ((Spinner) dialog.findViewById(R.id.source_spinner)).setSelection(0);
        ((com.dpro.widgets.WeekdaysPicker) dialog.findViewById(R.id.weekdays_picker)).setSelectedDays(null);
        // With every weekday cleared the no-days toast is shown; the reminder count is unchanged
        // and the dialog stays open for a fix.
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.no_days_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(before, new AlarmController(context).getAlarmItems().size());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void editingAReminderWhoseSourcePageIsHiddenKeepsItsSource() {
        DictionaryDbHelper.getInstance(context, null).toggleFavorite(3, true);
        favoritesDialog().findViewById(R.id.save_button).performClick();
        TestApp.idle(300);
        java.util.List<AlarmItem> items = new AlarmController(context).getAlarmItems();
        int pos = 0;
        while (items.get(pos).sourceSet.source() != AlarmSource.SourceType.Favorite) pos++;
        // The favourites page is hidden only after the reminder is saved, so the edit dialog opens
        // a reminder whose source is no longer among the visible pages.
        AppSettings.savePageVisibility(activity, 3, false); // the Favorites page hidden in the settings
        ((RecyclerView) activity.findViewById(R.id.alarm_list)).getChildAt(pos).performClick();
        TestApp.idle(300);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alarm_dialog")).getDialog().findViewById(R.id.save_button).performClick();
        TestApp.idle(300);
        // Saving the dialog without changes must leave the source as favourites.
        assertEquals(AlarmSource.SourceType.Favorite, new AlarmController(context).getAlarmItem(items.get(pos).id).sourceSet.source());
    }

    private Dialog addDialog() {
        // The add menu item must show a dialog fragment tagged alarm_dialog; the test fails here
        // if none appears.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        TestApp.idle(300);
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alarm_dialog");
        assertNotNull("no reminder dialog", f);
        return f.getDialog();
    }

    /** The add dialog with favourites chosen as the reminder's source. */
    private Dialog favoritesDialog() {
        Dialog dialog = addDialog();
        Spinner source = dialog.findViewById(R.id.source_spinner);
        for (int i = 0; i < source.getCount(); i++)
            if ((int) source.getItemAtPosition(i) == R.string.source_favorites) source.setSelection(i);
        TestApp.idle(100);
        return dialog;
    }

    /**
     * Unlike the text walk in the other tests, this one ignores visibility and matches any
     * TextView whose text contains the string.
     */
    private boolean shows(View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private String rowTexts() {
        StringBuilder out = new StringBuilder();
        RecyclerView list = activity.findViewById(R.id.alarm_list);
        for (int i = 0; i < list.getChildCount(); i++)
            out.append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.alarmTitle)).getText()).append('|');
        return out.toString();
    }

    /** Robolectric keeps one AlarmManager per context: the app's and each activity's. */
    private final java.util.List<Context> contexts = new java.util.ArrayList<>();

    private AlarmManager alarmManager(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The live (not cancelled) alarm that fires the reminder, in any of the AlarmManagers. */
    private ShadowAlarmManager.ScheduledAlarm alarmOf(int alarmId) {
        for (Context c : contexts)
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager(c)).getScheduledAlarms())
                if (alarm.operation != null && !shadowOf(alarm.operation).isCanceled()
                        && shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmItem.ALARM_ID, -1) == alarmId)
                    return alarm;
        return null;
    }

    private void fire(int alarmId) {
        // Fires the alarm only through the AlarmManager that holds it.
        for (Context c : contexts)
            if (shadowOf(alarmManager(c)).getScheduledAlarms().contains(alarmOf(alarmId))) shadowOf(alarmManager(c)).fireAlarm(alarmOf(alarmId));
        TestApp.idle(300);
    }

    @Test
    public void firstStartSchedulesOnlyTheEnabledReminder() {
        // Right after the first start, with no changes made, each reminder's alarm state must
        // follow its enabled flag.
        for (AlarmItem item : new AlarmController(context).getAlarmItems())
            assertEquals(item.title, item.enabled, alarmOf(item.id) != null);
    }
}
