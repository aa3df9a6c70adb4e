/*
 * Drives the backup dialog opened from MainActivity's menu: local file backup and restore,
 * alarm-scheduled offline and online backups, and cloud backup with a signed-in user. start points
 * the file picker and the storage bucket at fresh temporary folders through system properties,
 * signs out, starts MainActivity, grants storage write permission and takes the DictionaryDbHelper
 * instance. Tests seed seven pieces of user data with addUserData, act through openBackup, tap,
 * pressOk and pick, and wait for background work with waitFor. They compare userData's counts
 * before and after clearUserData. signOut undoes the properties and the sign-in after each test.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.backup.BackupDialogFragment;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ItemTag;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/** The backup dialog (MainActivity menu "Backup"): local backup and restore, scheduled backups, cloud backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Gives each test fresh folders, which the rule deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One of each of the seven counts userData reports once addUserData has run.
     */
    private static final String USER_DATA = "1,1,1,1,1,1,1";
    private MainActivity main;
    private DictionaryDbHelper db;
    private File folder;
    private File bucket;

    @Before
    public void start() throws IOException {
        folder = tmp.newFolder("backups");
        bucket = tmp.newFolder("bucket");
        // Set before the activity starts so both folders are already in place whenever the app
        // reads these properties.
        System.setProperty("filelister.dir", folder.getPath());
        System.setProperty("firebase.storage.dir", bucket.getPath());
        // Signs out in case a user is still signed in, so every test starts signed out.
        FirebaseAuth.getInstance().signOut();
        main = TestApp.start().get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = DictionaryDbHelper.getInstance(main, null);
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("filelister.dir");
        System.clearProperty("firebase.storage.dir");
    }

    @Test
    public void backupMadeInDialogRestoresIntoClearedDatabase() throws IOException {
        addUserData();
        BackupDialogFragment.BackupSettingsFragment settings = openBackup();
        tap(settings, "backup");
        pressOk(); // "Select" in the folder picker
        // Waits for exactly one file in the folder and for the progress dialog to be gone before
        // reading it.
        waitFor("backup written", () -> folder.list().length == 1 && progress("progress_dialog_fragment") == null);
        // Accepts names made of the package name, an underscore, anything, and ".backup".
        File[] files = folder.listFiles((d, n) -> n.matches("com\\.bravolor\\.mainmodel_.*\\.backup"));
        assertEquals(1, files.length);
        // read gunzips the file, so the backup is gzip-compressed text that contains the user
        // word's quoted title.
        assertTrue(read(files[0]).contains("\"zebrafish\""));

        clearUserData();
        tap(settings, "restore");
        // Selects the backup in the picker by its file name.
        pick(files[0].getName());
        waitFor("restart prompt", BackupTest::restartPrompt);
        assertEquals(USER_DATA, userData());
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among all dialogs shown; it must carry the bookmark
        // progress label and be closed once the restart prompt is up.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        assertTrue(String.valueOf(shadowOf(progress).getMessage()).startsWith(main.getString(R.string.bookmarkProgressLabel)));
        assertFalse(progress.isShowing());

        pressOk(); // the restart prompt
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Exactly these two flags, so the restart replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // Builds the restarted activity from that intent to check the restored favourites on page
        // 3 with FavoritesHistoryTest's helpers.
        MainActivity restarted = org.robolectric.Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TestApp.idle(500);
        RecyclerView favourites = FavoritesHistoryTest.page(restarted, 3);
        assertTrue(FavoritesHistoryTest.titles(favourites, R.id.itemTitle).containsAll(List.of("airport", "zebrafish")));
    }

    @Test
    public void scheduledOfflineBackupWritesItsFileWhenItsAlarmFires() {
        addUserData();
        BackupDialogFragment.BackupSettingsFragment settings = openBackup();
        // Turning on the offline auto backup and then choosing a path schedules the alarm; pressOk
        // presses the picker's Select.
        tap(settings, "offline_auto_backup");
        tap(settings, "backup_path");
        pressOk();
        File target = new File(folder, main.getPackageName() + ".backup");
        // The offline alarm is found by the id extra of its PendingIntent.
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm(543422);
        assertNotNull("no offline backup alarm", alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        clearUserData(); // the alarm backs up what the database holds when it fires
        // Only item 7 is a favourite when the alarm fires, so a file naming id 7 shows the backup
        // read the database at that moment.
        db.toggleFavorite(7, true);
        shadowOf(alarmManager(main)).fireAlarm(alarm);
        // A saved time above 0 marks the alarm's backup as finished.
        waitFor("backup time saved", () -> (long) AppSettings.getPreference(main, "last_offline_backup_time", 0L) > 0);
        assertTrue(target.isFile());
        assertTrue(read(target).contains("\"favority\":[{\"id\":7"));
        // Reopens the dialog so the summary is read freshly after the backup.
        String summary = String.valueOf(openBackup().findPreference("offline_auto_backup").getSummary());
        assertTrue(summary, summary.contains(main.getString(R.string.lastBackup)));

        alarm.operation.cancel(); // a reboot drops the alarms
        // The boot broadcast must schedule the alarm again; backupAlarm skips cancelled
        // operations, so only a new alarm passes.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.idle(100);
        assertNotNull("not set again after a reboot", backupAlarm(543422));
    }

    @Test
    public void cloudBackupRoundTripsThroughStorageForSignedInUser() {
        // The first argument is the user id, which becomes the first path segment in the bucket
        // folder.
        FirebaseAuth.getInstance().signInForTest("u42", "Ann Lee", "ann@example.com");
        addUserData();
        BackupDialogFragment.BackupSettingsFragment settings = openBackup();
        assertEquals("Ann Lee", String.valueOf(settings.findPreference("account_info").getTitle()));
        assertEquals("ann@example.com", String.valueOf(settings.findPreference("account_info").getSummary()));
        tap(settings, "backup_to_cloud");
        waitFor("cloud summary", () -> settings.findPreference("online_backup_category").getSummary() != null);
        // The upload lands at user id / apps / package / data.backup under the bucket folder.
        assertTrue(new File(bucket, "u42/apps/" + main.getPackageName() + "/data.backup").isFile());
        String summary = String.valueOf(settings.findPreference("online_backup_category").getSummary());
        // The summary counts what was uploaded: one favourite and one bookmark item.
        assertTrue(summary, summary.contains(main.getString(R.string.favorites) + ": 1"));
        assertTrue(summary, summary.contains(main.getString(R.string.bookmarkItems) + ": 1"));

        clearUserData();
        tap(settings, "restore_from_cloud");
        waitFor("restart prompt", BackupTest::restartPrompt);
        assertEquals(USER_DATA, userData());
        pressOk();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheDialogBeforeItsCloudRepliesArriveIsSafe() {
        FirebaseAuth.getInstance().signInForTest("u42", "Ann Lee", "ann@example.com");
        BackupDialogFragment.BackupSettingsFragment settings = openBackup();
        tap(settings, "backup_to_cloud");
        waitFor("cloud summary", () -> settings.findPreference("online_backup_category").getSummary() != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("backup_dialog")).dismiss();
        TestApp.idle(300);

        shadowOf(main).clickMenuItem(R.id.action_backup); // it asks for the cloud summary again
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("backup_dialog");
        BackupDialogFragment.BackupSettingsFragment again = (BackupDialogFragment.BackupSettingsFragment) dialog.getChildFragmentManager().findFragmentById(R.id.settingsContainer);
        // Calls onPreferenceTreeClick directly, without a layout pass, to start a cloud restore.
        again.onPreferenceTreeClick(again.findPreference("restore_from_cloud"));
        main.getSupportFragmentManager().executePendingTransactions();
        ((ProgressDialog) ((DialogFragment) progress("restore_progress_dialog_fragment")).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.dismiss();
        main.getSupportFragmentManager().executePendingTransactions();
        TestApp.idle(300); // the summary and the cancelled download arrive after the dialog closed
        // Passing means the late replies neither crashed nor brought the dialog back.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("backup_dialog"));
    }

    @Test
    public void weeklyOnlineBackupUploadsWhenItsAlarmFiresAfterTheAppRestarted() {
        FirebaseAuth.getInstance().signInForTest("u42", "Ann Lee", "ann@example.com");
        tap(openBackup(), "online_auto_backup");
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm(541764);
        // Online backups repeat every seven days, unlike the daily offline alarm.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
        BackupDialogFragment.hostActivity = null; // a new process: the dialog was never opened, no database open
        // Clearing the static helper too makes the alarm's path open the database on its own.
        DictionaryDbHelper.instance = null;
        shadowOf(alarmManager(main)).fireAlarm(alarm);
        File upload = new File(bucket, "u42/apps/" + main.getPackageName() + "/data.backup");
        waitFor("uploaded", upload::isFile);
    }

    @Test
    public void failedUploadClosesItsProgressDialog() throws IOException {
        FirebaseAuth.getInstance().signInForTest("u42", "Ann Lee", "ann@example.com");
        // A plain file where the bucket folder should be, so the upload fails.
        System.setProperty("firebase.storage.dir", tmp.newFile("not-a-folder").getPath());
        BackupDialogFragment.BackupSettingsFragment settings = openBackup();
        tap(settings, "backup_to_cloud");
        // The upload failure is observable as a non-empty stored exception message.
        waitFor("upload failed", () -> !((String) AppSettings.getPreference(main, "backup_online_last_exception", "")).isEmpty());
        assertNull(progress("progress_dialog_fragment"));
    }

    @Test
    public void cloudItemsWithoutSignedInUserDoNothing() {
        BackupDialogFragment.BackupSettingsFragment settings = openBackup();
        tap(settings, "backup_to_cloud");
        tap(settings, "restore_from_cloud");
        TestApp.idle(500);
        assertNull(progress("progress_dialog_fragment"));
        assertNull(progress("restore_progress_dialog_fragment"));
        // Signed out, neither item uploaded anything to the bucket folder.
        assertEquals(0, bucket.list().length);
    }

    @Test
    public void restoringOverExistingDataKeepsUserWordFavourite() {
        addUserData();
        // Exports everything and imports it over the same data; the last count, the user word
        // being a favourite, must still be 1.
        assertTrue(db.importData(db.exportData(true, null), null));
        assertTrue("the user word lost its favourite", userData().endsWith(",1"));
    }

    /** Opens the backup dialog from the menu and returns its settings page. */
    private BackupDialogFragment.BackupSettingsFragment openBackup() {
        DialogFragment open = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("backup_dialog");
        // An open dialog is dismissed first so the lookup below finds the freshly opened one.
        if (open != null) open.dismiss();
        TestApp.idle(100);
        shadowOf(main).clickMenuItem(R.id.action_backup);
        TestApp.idle(300);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("backup_dialog");
        // The settings page is the child fragment inside settingsContainer.
        return (BackupDialogFragment.BackupSettingsFragment) dialog.getChildFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** Taps the row of the preference with the given key. */
    private void tap(BackupDialogFragment.BackupSettingsFragment settings, String key) {
        RecyclerView list = settings.getListView();
        // The adapter position comes from the preference adapter; the list is laid out 3000 high
        // so that row gets a view holder, and a row beyond that height would give a null holder.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        TestApp.idle(300);
    }

    /** Runs the app until the condition holds (background tasks run in real time), then a little more. */
    private static void waitFor(String what, BooleanSupplier done) {
        // At most 200 rounds of a 50 ms real sleep plus 50 ms of idling, about ten seconds of wall
        // time; the sleeps let real background threads progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            TestApp.idle(50);
        }
        assertTrue(what, done.getAsBoolean());
        // The extra idling lets main-thread work queued by the finished task run before the test
        // continues.
        TestApp.idle(300);
    }

    private Fragment progress(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean restartPrompt() {
        // The restart prompt is recognised as the latest dialog being a showing AppCompat
        // AlertDialog.
        return ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Presses the positive button of the dialog on screen. */
    private static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both AppCompat and framework AlertDialogs; any other latest dialog throws a
        // ClassCastException.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
    }

    /** Taps the entry with the given name in the file picker on screen. */
    private static void pick(String name) {
        // The picker's list is the first ListView found depth-first under the dialog's decor view.
        ListView list = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        TestApp.idle(300);
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static AlarmManager alarmManager(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    /** The live offline backup alarm, in the app's or the activity's AlarmManager. */
    private ShadowAlarmManager.ScheduledAlarm backupAlarm(int id) {
        // Both the activity's and the application's AlarmManager are searched; the first alarm
        // whose operation is live and whose intent carries the given id wins.
        for (Context c : new Context[]{main, RuntimeEnvironment.getApplication()})
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager(c)).getScheduledAlarms())
                if (alarm.operation != null && !shadowOf(alarm.operation).isCanceled()
                        && shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id)
                    return alarm;
        return null;
    }

    private static String read(File file) {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            // Decompresses the whole file and decodes it as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A favourite, a note, a history entry, an edit, a bookmark with a word, and a user-added word marked favourite. */
    private void addUserData() {
        // Item ids 1 to 5, the note text, the history time and the bookmark title match userData's
        // queries one by one.
        db.toggleFavorite(1, true);
        DictEntry note = new DictEntry();
        note.setItemId(2);
        note.setNote("my note");
        db.addNote(note);
        db.addHistory(3, 1600000000);
        ContentItem edited = new ContentItem();
        edited.id = 4;
        db.addEdit(edited, "<b>edited</b>", 1600000001);
        ItemTag tag = new ItemTag();
        tag.title = "Verbs";
        tag.color = 5;
        // addBookmark returns a long id, cast to int for the bookmark's item.
        db.addBookmarkItem(5, (int) db.addBookmark(tag));
        ContentItem word = new ContentItem();
        word.title = "zebrafish";
        word.bodyText = "a small fish";
        db.addUserItem(word);
        // The favourite is set by word.id after the insert, which the last userData query checks
        // through items_info.
        db.toggleFavorite(word.id, true);
        assertEquals(USER_DATA, userData());
    }

    private void clearUserData() {
        SQLiteDatabase w = db.getWritableDatabase();
        // Removes only user-added items, then every row of the six user tables, so seeded
        // dictionary items stay.
        w.execSQL("DELETE FROM items_info WHERE ii_added=1");
        for (String t : new String[]{"favorite", "note", "history", "edit", "bookmark_items", "bookmarks"}) w.execSQL("DELETE FROM " + t);
        assertEquals("0,0,0,0,0,0,0", userData());
    }

    /** How many of each piece of addUserData the database holds. */
    private String userData() {
        // One query per piece of addUserData, in order; the last joins favourite with items_info
        // to check the user word is still a favourite.
        String[] queries = {
                "SELECT count(*) FROM favorite WHERE f_i_id=1",
                "SELECT count(*) FROM note WHERE n_i_id=2 AND n_note='my note'",
                "SELECT count(*) FROM history WHERE hi_i_id=3 AND hi_created_date=1600000000",
                "SELECT count(*) FROM edit WHERE e_i_id=4",
                "SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id=bi_b_id WHERE b_title='Verbs' AND bi_i_id=5",
                "SELECT count(*) FROM items_info WHERE ii_added=1 AND ii_i_title='zebrafish'",
                "SELECT count(*) FROM favorite JOIN items_info ON ii_i_id=f_i_id WHERE ii_i_title='zebrafish'"};
        StringBuilder out = new StringBuilder();
        for (String q : queries)
            try (Cursor c = db.getReadableDatabase().rawQuery(q, null)) {
                c.moveToFirst();
                // Comma-joined counts, for example "1,1,1,1,1,1,1" after addUserData and
                // "0,0,0,0,0,0,0" after clearUserData.
                out.append(out.length() == 0 ? "" : ",").append(c.getInt(0));
            }
        return out.toString();
    }
}
