/*
 * Drives the settings screen under Robolectric the way a user would. Each test starts MainActivity
 * through TestApp and opens SettingActivity from its options menu with openSettings. It then taps
 * preference rows by key, picks rows in whatever dialog appears and presses OK. Finally it checks
 * the database, the Snackbar text, or MainActivity's tabs once back brings that screen forward
 * again. The helpers keep no state of their own: choose, dialogRows and pressOk all act on the
 * dialog ShadowDialog saw last. Backup and restore finish in real time, which is why
 * waitForSnackbar polls.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.dialog.TabOrderDialog;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.LocaleHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** The settings screen (SettingActivity), opened from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Captured when each test instance is built, before the test can change the default locale, so
     * reset can put it back.
     */
    private final java.util.Locale initialLocale = java.util.Locale.getDefault();

    /**
     * Runs after every test, so the chosen language and the folder properties set by backup,
     * restore and Dropbox tests don't carry over into the next test in the same JVM.
     */
    @After public void reset() {
        LocaleHelper.language = null;
        java.util.Locale.setDefault(initialLocale);
        System.clearProperty("filelister.dir");
        System.clearProperty("dropbox.dir");
    }

    /** Opens the settings from MainActivity's menu, MainActivity going to the background. */
    static SettingActivity openSettings(ActivityController<MainActivity> main) {
        // The settings item is taken from the toolbar's menu and handed to onMenuItemSelected as
        // an options-panel selection, the same entry point a tap in the menu reaches.
        Toolbar toolbar = main.get().findViewById(R.id.toolbar);
        main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.action_settings));
        // Robolectric records started activities instead of launching them, so the intent
        // MainActivity fired is read back and used to build SettingActivity with whatever extras
        // it carried.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is paused and stopped before the settings are set up, the lifecycle order
        // of a screen being covered; back later restarts it.
        main.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        TestApp.idle(300);
        return settings;
    }

    /** Closes the settings and brings MainActivity back. */
    static MainActivity back(ActivityController<MainActivity> main) {
        // SettingActivity.instance is used rather than a held reference because language and night
        // mode recreate the settings screen, and only the live instance should be finished.
        SettingActivity.instance.finish();
        // Restarting and resuming may make MainActivity recreate itself after a settings change,
        // so callers use the returned main.get() rather than an earlier reference.
        main.restart().resume();
        TestApp.idle(800);
        return main.get();
    }

    /** Taps the preference row with the given key. */
    static void tap(SettingActivity settings, String key) {
        RecyclerView list = settings.settingsFragment.getListView();
        // The preference adapter maps a key to its adapter position. The row is scrolled into view
        // first because findViewHolderForAdapterPosition gives null for a row that isn't laid out,
        // and itemView would then throw.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        TestApp.idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestApp.idle(300);
    }

    /**
     * Depth-first search of the view tree for the first ListView, returning null when there is
     * none; the loop condition checks for ViewGroup before casting, so a leaf view ends it at
     * once.
     */
    static ListView listOf(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listOf(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** The rows of the list in the dialog on screen. */
    static List<String> dialogRows() {
        // If the latest dialog holds no ListView, listOf returns null and the count call throws,
        // failing the test.
        ListView list = listOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    /** Taps the row of the dialog on screen showing the given text. */
    static void choose(String row) {
        // indexOf needs an exact text match and gives -1 when nothing matches; the assertion
        // message lists every row so a failure shows what was offered. If two rows share the text,
        // the first one is tapped.
        int position = dialogRows().indexOf(row);
        assertTrue(row + " in " + dialogRows(), position > -1);
        // The shadow's performItemClick fires the list's item click listener, which is how list
        // dialogs react to a choice.
        shadowOf(listOf(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(position);
        TestApp.idle(300);
    }

    /**
     * Dialogs here come from either the platform AlertDialog or the AppCompat one, two unrelated
     * classes, so each is cast separately to reach its positive button; any other dialog type
     * fails the cast.
     */
    static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        TestApp.idle(300);
    }

    static String snackbar(SettingActivity settings) {
        // Looks for the Snackbar text under the activity's rootView; null means no Snackbar is on
        // screen, which the history test uses to show nothing was reported yet.
        TextView text = settings.rootView.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the app until the settings show the given Snackbar (background tasks take real time). */
    static void waitForSnackbar(SettingActivity settings, String text) {
        BooleanSupplier shown = () -> text.equals(snackbar(settings));
        // At most 100 rounds of a 50 ms real sleep plus looper idling, about 5 s of wall time,
        // because background work runs on threads Robolectric doesn't pause. If the text never
        // appears, the final assertEquals shows the last text seen.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            // Restores the interrupt flag instead of dropping it.
            try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            TestApp.idle(100);
        }
        assertEquals(text, snackbar(settings));
    }

    /**
     * Joins the first column of every result row with commas; for example, rows 2 and 3 give
     * "2,3". The try block closes the cursor when reading ends or throws.
     */
    static String column(DictionaryDbHelper db, String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) out.append(out.length() == 0 ? "" : ",").append(c.getString(0));
        }
        return out.toString();
    }

    /**
     * Tab titles in on-screen order; String.valueOf turns a null title into "null" instead of
     * throwing.
     */
    static List<String> tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /**
     * Writes the text as UTF-8 into a gzip file, the form these tests give backup files. The
     * stream, and with it the gzip trailer, is closed before the file is returned.
     */
    static File gzip(File file, String text) throws Exception {
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) { out.write(text.getBytes("UTF-8")); }
        return file;
    }

    /**
     * Round trip: two favourites, one note and one bookmark with one item are backed up through
     * Share, all three tables are cleared, and the saved file is restored and checked row by row.
     */
    @Test public void sharedBackupRestoredIntoAClearedDatabaseBringsFavouritesNotesAndBookmarksBack() {
        ActivityController<MainActivity> main = TestApp.start();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main.get(), null);
        db.toggleFavorite(2, true);
        db.toggleFavorite(3, true);
        DictEntry note = new DictEntry();
        note.setItemId(5);
        note.setNote("remember this");
        db.addNote(note);
        ItemTag tag = new ItemTag();
        tag.title = "Trip";
        tag.color = 5;
        // addBookmark returns the new bookmark's row id as a long, cast to int so item 6 can be
        // linked to the Trip bookmark.
        db.addBookmarkItem(6, (int) db.addBookmark(tag));
        // Mounted storage, the write permission and filelister.dir are set so that the backup
        // lands in the saved folder and the restore list shows it, which the assertions below
        // expect.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "saved");
        folder.mkdirs();
        System.setProperty("filelister.dir", folder.getPath());
        shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity settings = openSettings(main);

        tap(settings, "key_backup");
        choose("Share");
        pressOk();
        waitForSnackbar(settings, "Backup saved");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name must be the package name, an underscore, two-, two- and four-digit groups
        // joined by dots, a dash, any text, then _v1.backup.
        assertTrue(saved[0].getName(), saved[0].getName().matches("com\\.bravolor\\.mainmodel_\\d\\d\\.\\d\\d\\.\\d{4}-.*_v1\\.backup"));
        assertTrue(String.valueOf(settings.settingsFragment.findPreference("key_backup").getSummary()).endsWith(saved[0].getAbsolutePath()));
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(settings).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT; its EXTRA_STREAM is a content URI
        // under the app's provider authority, not a file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bravolor.mainmodel.provider", shared.getAuthority());
        assertTrue(shared.toString().endsWith(saved[0].getName()));

        // Each clear preference asks for confirmation, which OK accepts.
        for (String key : new String[]{"key_clear_favorites", "key_clear_notes", "key_clear_bookmarks"}) {
            tap(settings, key);
            pressOk();
        }
        TestApp.idle(500);
        // Adds the three table counts in one query, so a single compare against "0" checks that
        // all three tables are empty.
        assertEquals("0", column(db, "SELECT (SELECT COUNT(*) FROM favorite)+(SELECT COUNT(*) FROM note)+(SELECT COUNT(*) FROM bookmarks)"));

        tap(settings, "key_restore");
        choose("From a file");
        choose(saved[0].getName());
        waitForSnackbar(settings, "Restore finished");
        assertEquals("2,3", column(db, "SELECT f_i_id FROM favorite ORDER BY f_i_id"));
        assertEquals("5:remember this", column(db, "SELECT n_i_id || ':' || n_note FROM note"));
        // Joins bookmarks to their items to check that the title and the linked item id both
        // survived.
        assertEquals("Trip:6", column(db, "SELECT b_title || ':' || bi_i_id FROM bookmarks JOIN bookmark_items ON bi_b_id = b_id"));

        MainActivity before = main.get();
        MainActivity after = back(main);
        // The restored rows only show once MainActivity is recreated, so the instance after back
        // must be a new one.
        assertNotEquals("restored data shown after the restart", before, after);
        assertEquals(List.of("bird", "apple"), FavoritesHistoryTest.titles(FavoritesHistoryTest.page(after, 3), R.id.itemTitle));
    }

    /**
     * The listing folder holds three files: a well-formed backup naming another package, a cut-off
     * backup of this app, and a file not ending in .backup, which must not be offered.
     */
    @Test public void restoreRefusesAnotherAppsBackupAndBrokenData() throws Exception {
        ActivityController<MainActivity> main = TestApp.start();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main.get(), null);
        File folder = main.get().getCacheDir();
        System.setProperty("filelister.dir", folder.getPath());
        // The JSON's name field says which app the backup belongs to; favority holds the favourite
        // entries.
        gzip(new File(folder, "other.backup"), "{\"name\":\"com.other.app\",\"favority\":[{\"id\":2}]}");
        // The JSON stops mid-object, so parsing must fail.
        gzip(new File(folder, "broken.backup"), "{\"name\":\"com.bravolor.mainmodel\",\"favority\":[{\"id\":");
        gzip(new File(folder, "notes.txt"), "{}");
        shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity settings = openSettings(main);

        tap(settings, "key_restore");
        choose("From a file");
        assertFalse(dialogRows().contains("notes.txt"));
        choose("other.backup");
        waitForSnackbar(settings, "This is not a backup of this app");

        tap(settings, "key_restore");
        choose("From a file");
        choose("broken.backup");
        waitForSnackbar(settings, "The backup data is not valid");
        // Neither rejected restore may write a favourite or mark the app as restored.
        assertEquals("0", column(db, "SELECT COUNT(*) FROM favorite"));
        assertFalse(AppSettings.isAppRestored(settings));
    }

    @Test public void restoreFromDropboxBringsTheBackupBackAndRevokeDisconnects() throws Exception {
        ActivityController<MainActivity> main = TestApp.start();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main.get(), null);
        File account = new File(main.get().getCacheDir(), "account");
        account.mkdirs();
        // dropbox.dir points the Dropbox restore at a local folder holding one gzip backup with
        // favourite 4.
        System.setProperty("dropbox.dir", account.getPath());
        gzip(new File(account, "com.bravolor.mainmodel_01.01.2025-10.00_v1.backup"),
                "{\"name\":\"com.bravolor.mainmodel\",\"favority\":[{\"id\":4,\"ts\":1}]}");
        shadowOf(main.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity settings = openSettings(main);
        // Revoke stays disabled while no account is connected.
        assertFalse(settings.settingsFragment.findPreference("key_revoke").isEnabled());

        tap(settings, "key_restore");
        choose("From Dropbox");
        waitForSnackbar(settings, "Restore finished");
        assertEquals("4", column(db, "SELECT f_i_id FROM favorite"));

        // The revoke preference is refreshed when the screen resumes, so onResume is called after
        // the Dropbox restore before its state is checked.
        settings.onResume();
        assertTrue(settings.settingsFragment.findPreference("key_revoke").isEnabled());
        tap(settings, "key_revoke");
        // Tapping revoke disconnects at once: the preference is disabled and its summary says no
        // account is connected.
        assertFalse(settings.settingsFragment.findPreference("key_revoke").isEnabled());
        assertEquals("No backup account connected", String.valueOf(settings.settingsFragment.findPreference("key_revoke").getSummary()));
    }

    /**
     * The AsyncTask executor is held paused to show that the history is deleted in the background
     * and that the Snackbar appears only after the delete.
     */
    @Test public void clearingHistoryEmptiesItAndReportsItOnlyOnceDeleted() {
        ActivityController<MainActivity> main = TestApp.start();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main.get(), null);
        // Timestamps are passed in whole seconds.
        int now = (int) (System.currentTimeMillis() / 1000);
        db.addHistory(1, now);
        db.addHistory(2, now);
        SettingActivity settings = openSettings(main);
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTasks queue on the paused executor instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background);

        tap(settings, "key_clear_history");
        pressOk();
        // After OK the delete is queued but hasn't run, so both rows remain and no Snackbar is
        // showing.
        assertEquals("2", column(db, "SELECT COUNT(*) FROM history"));
        assertNull("no report before the rows are deleted", snackbar(settings));
        // runAll runs the queued delete; idling then lets its result reach the main thread, which
        // posts the Snackbar.
        background.runAll();
        TestApp.idle(300);
        assertEquals("History cleared", snackbar(settings));
        assertEquals("0", column(db, "SELECT COUNT(*) FROM history"));
        // countHistory agrees with the direct table count.
        assertEquals(0, db.countHistory(0));
    }

    @Test public void hidingATabInTheTabDialogRemovesItFromMainActivity() {
        ActivityController<MainActivity> main = TestApp.start();
        assertTrue(tabs(main.get()).contains("Notes"));
        SettingActivity settings = openSettings(main);

        tap(settings, "key_tab_visibility");
        // The dialog fragment is found by its tag. Its RecyclerView is measured and laid out by
        // hand at 480 by 2000 pixels so that its rows exist as child views to inspect.
        TabOrderDialog dialog = (TabOrderDialog) settings.getSupportFragmentManager().findFragmentByTag("tab_visibility_manager");
        RecyclerView rows = ((com.woxthebox.draglistview.DragListView) dialog.getDialog().findViewById(R.id.dragListView)).getRecyclerView();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        View notes = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String title = ((TextView) row.findViewById(R.id.itemTitle)).getText().toString();
            boolean locked = row.findViewById(R.id.itemLockIcon).getVisibility() == View.VISIBLE;
            // Only the Search row shows a lock icon, and the switch shows exactly on rows without
            // the lock.
            assertEquals(title + " locked", title.equals("Search"), locked);
            assertEquals(!locked, row.findViewById(R.id.itemSwitch).getVisibility() == View.VISIBLE);
            if (title.equals("Notes")) notes = row;
        }
        // Clicking the Notes row container turns its visibility off, and OK applies the change.
        notes.findViewById(R.id.itemContainer).performClick();
        dialog.getDialog().findViewById(R.id.okButton).performClick();
        TestApp.idle(300);
        // Notes drops out of the start page choices once it is hidden.
        List<CharSequence> startPages = List.of(((androidx.preference.ListPreference) settings.settingsFragment.findPreference("key_start_page")).getEntries());
        assertFalse(startPages.contains("Notes"));

        List<String> shown = tabs(back(main));
        assertFalse(shown.contains("Notes"));
        assertEquals(9, shown.size());
    }

    /**
     * Choosing Deutsch recreates the settings screen, so the live instance is read again. Its
     * summaries and MainActivity's first tab then show the German title.
     */
    @Test public void choosingALanguageBringsTheScreensBackInIt() {
        ActivityController<MainActivity> main = TestApp.start();
        SettingActivity settings = openSettings(main);

        tap(settings, "key_language");
        choose("Deutsch");
        settings = SettingActivity.instance;
        assertEquals("Deutsch", String.valueOf(settings.settingsFragment.findPreference("key_language").getSummary()));
        assertEquals("Suche", String.valueOf(settings.settingsFragment.findPreference("key_start_page").getSummary()));
        assertEquals("Suche", tabs(back(main)).get(0));
    }

    @Test public void primaryColourRecoloursTheBarsAtOnceAndNightModeRecreates() {
        ActivityController<MainActivity> main = TestApp.start();
        SettingActivity settings = openSettings(main);

        tap(settings, "key_primary_color");
        Dialog picker = ShadowDialog.getLatestDialog();
        // The colour grid is laid out by hand so its cells exist, and the fifth cell's panel is
        // clicked; pressOk runs only if the picker is still showing after the choice.
        android.widget.GridView grid = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(4).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        TestApp.idle(100);
        if (picker.isShowing()) pressOk();
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // The toolbar takes the chosen colour and the status bar a second value, both without the
        // settings screen being recreated.
        assertEquals(0xFF009688, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFF00796B, settings.getWindow().getStatusBarColor());

        // Night mode recreates the settings screen, so SettingActivity.instance is now a different
        // object.
        tap(settings, "key_night_mode");
        assertNotEquals(settings, SettingActivity.instance);
        MainActivity after = back(main);
        // MainActivity keeps the status bar colour after coming back and runs with
        // app.resources.Styles.nightTheme4 as its theme.
        assertEquals(0xFF00796B, after.getWindow().getStatusBarColor());
        assertEquals(app.resources.Styles.nightTheme4, (int) shadowOf(after).callGetThemeResId());
    }
}
