/*
 * Checks how the splash screen sets up the dictionary database before starting MainActivity. On
 * first start the bundled file is copied to dictionary66, later starts open it as it is, and an
 * older version is upgraded while rows the user added, such as favourites, are kept.
 * TestApp.splash runs a splash and returns the intent it started. Tests clear the static
 * DictionaryDbHelper.instance and DownloadProgressFragment.ready when they need a fresh start in
 * the same process. The failure cases check that an error ends the splash without starting
 * anything and leaves the old database in place.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Issue 8: the splash copies or opens the dictionary database, then starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application Robolectric created for this test; database paths and strings resolve
     * against it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(SplashScreenActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    /**
     * Returns the shared helper; after a test nulls DictionaryDbHelper.instance, the next call
     * builds a new one.
     */
    private DictionaryDbHelper db() {
        return DictionaryDbHelper.getInstance(app, null);
    }

    @Test
    public void firstStartCopiesTheDatabaseAndStartsMain() {
        Intent next = TestApp.splash(new Intent(Intent.ACTION_MAIN));
        SplashScreenActivity splash = TestApp.lastSplash;
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // the copy's progress and status reached the screen
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressLayout).getVisibility());
        // The copy's message and 100% remain on screen after the copy finishes.
        assertEquals(app.getString(R.string.copyingDatabaseMessage), text(splash, R.id.messageView));
        assertEquals("100%", text(splash, R.id.percentText));
        // the asset is now the app's database, opened at the app's version
        assertTrue(app.getDatabasePath("dictionary66").exists());
        assertEquals("cat", db().getItem(5, false, false).title);
        // The database is opened at the version held in R.integer.databaseVersion.
        assertEquals(app.getResources().getInteger(R.integer.databaseVersion), db().getReadableDatabase().getVersion());
    }

    @Test
    public void aSplashClosedBeforeItGoesOnStartsNothing() {
        TestApp.splash(new Intent(Intent.ACTION_MAIN));
        // Clearing the static helper and the ready flag makes the next splash start over as if
        // freshly launched.
        DictionaryDbHelper.instance = null;
        DownloadProgressFragment.ready = false;
        ActivityController<SplashScreenActivity> closed = Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // This splash is finished and destroyed before its start-up work completes, so it must
        // start nothing.
        closed.get().finish();
        closed.pause().stop().destroy();
        // reopened at once: the new splash starts MainActivity, the closed one nothing
        TestApp.splash(new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    @Test
    public void secondStartOpensWithoutCopying() {
        TestApp.splash(new Intent(Intent.ACTION_MAIN));
        db().toggleFavorite(5, true);
        Intent next = TestApp.splash(new Intent(Intent.ACTION_MAIN));
        SplashScreenActivity splash = TestApp.lastSplash;
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With nothing to copy, the progress area stays invisible, the message stays empty, and
        // the favourite set earlier is still there.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.progressLayout).getVisibility());
        assertEquals("", text(splash, R.id.messageView));
        assertEquals(1, db().getItem(5, false, false).favorite);
    }

    /** A database of an older version, with older dictionary text and a favourite the user added. */
    private void installOlderVersionWithAFavourite() {
        TestApp.splash(new Intent(Intent.ACTION_MAIN));
        db().toggleFavorite(5, true);
        SQLiteDatabase old = db().getWritableDatabase();
        // Older item text plus version 1 mark the database for upgrade; closing it makes the next
        // open see that version.
        old.execSQL("UPDATE items_info SET ii_i_title = 'old cat' WHERE ii_i_id = 5");
        old.setVersion(1);
        db().close();
    }

    @Test
    public void upgradeKeepsAFavouriteTheUserAdded() {
        installOlderVersionWithAFavourite();
        TestApp.splash(new Intent(Intent.ACTION_MAIN));
        assertEquals(app.getString(R.string.updatingDatabaseMessage), text(TestApp.lastSplash, R.id.messageView));
        ContentItem cat = db().getItem(5, false, false);
        // The item text is replaced from the new file while the favourite survives exactly once.
        // The version becomes 2 and the temporary .new file is gone.
        assertEquals("cat", cat.title);
        assertEquals(1, cat.favorite);
        assertEquals(1, db().countFavorites());
        assertEquals(2, db().getReadableDatabase().getVersion());
        assertFalse(app.getDatabasePath("dictionary66.new").exists());
    }

    @Test
    public void anUpgradeTheSplashDidNotStartCompletesToo() {
        installOlderVersionWithAFavourite();
        // a screen or receiver opens the database first after the app's update, with no listener
        DictionaryDbHelper.instance = null;
        // Only opening the helper, with no splash, must still run the upgrade; idling gives it
        // time to finish.
        db();
        TestApp.idle(1000);
        ContentItem cat = db().getItem(5, false, false);
        assertEquals("cat", cat.title);
        assertEquals(1, cat.favorite);
    }

    @Test
    public void aFailedCopyShowsTheErrorAndOkCloses() throws Exception {
        TestApp.splash(new Intent(Intent.ACTION_MAIN));
        db().getWritableDatabase().setVersion(1);
        db().close();
        // the upgrade's copy target can't be written
        File blocked = app.getDatabasePath("dictionary66.new");
        // A directory with a file inside, sitting at the .new path, makes writing the copy target
        // fail.
        assertTrue(blocked.mkdirs() && new File(blocked, "x").createNewFile());

        DictionaryDbHelper.instance = null;
        DownloadProgressFragment.ready = false;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestApp.idle(2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.unknownErrorMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK closes the splash, which then starts nothing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // the old version stays, so the next start tries again
        assertEquals(1, SQLiteDatabase.openDatabase(app.getDatabasePath("dictionary66").getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
    }

    @Test
    public void upgradeThatCannotCopyAUserTableKeepsTheOldData() {
        installOlderVersionWithAFavourite();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("dictionary66").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The extra column means the old favorite rows can't be copied straight into the new
        // file's table; the favourite must still survive.
        old.execSQL("ALTER TABLE favorite ADD COLUMN f_note TEXT");   // a layout the new file's table lacks
        old.close();
        TestApp.splash(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, db().getItem(5, false, false).favorite);
        assertEquals(1, db().countFavorites());
    }
}
