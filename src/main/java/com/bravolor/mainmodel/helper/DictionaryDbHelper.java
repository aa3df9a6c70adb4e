/*
 * Manages the app's dictionary SQLite database. It installs a prebuilt database from the app
 * assets, opens it through SQLiteOpenHelper, and runs the queries behind browsing, search,
 * favorites, history, notes, edits, bookmarks and categories. On construction, initDatabase takes
 * one of three paths: it creates an empty file and fills it by copying the asset on a background
 * AsyncTask, it rebuilds a file that fails to open, or it opens the existing file so
 * SQLiteOpenHelper can run onCreate or onUpgrade. An upgrade copies the asset to a side file,
 * moves the user tables from the current file into it through ATTACH, and then renames it over the
 * old file. Progress, completion, errors and resets go out through DatabaseListener and the
 * activity's reset callback. Static fields hold the state shared by all instances: the current
 * helper, the copy flag, the schema version and the preset titles.
 */
package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.database.DatabaseImporter;
import com.bravolor.mainmodel.helper.queries.SqlQueries;
import com.bravolor.mainmodel.dialog.WordGeneratorDialog;
import com.bravolor.mainmodel.others.HtmlListTagHandler;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.html.text.format.TextFormatter;
import app.resources.ArrayIds;
import app.resources.MiscIds;
import app.resources.ResBool;
import app.resources.ResourceIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each construction reruns the file checks in initDatabase. getInstance builds a new helper
 * whenever a listener is passed, so several instances can exist over the app's life, but only the
 * last one is kept in instance.
 */
public class DictionaryDbHelper extends SQLiteOpenHelper {
    /**
     * Holds the helper that getInstance returns. It is replaced, not reused, whenever a caller
     * passes a non-null listener.
     */
    public static DictionaryDbHelper instance;
    /**
     * Receives copy start, progress, completion, status text, errors and the opened notice. Every
     * call site checks it for null first, so a helper without a listener copies silently and shows
     * only a toast if the copy fails.
     */
    public DatabaseListener listener;
    /**
     * Notified by resetDatabase, which the query methods call when their raw query throws. If it
     * is null, the reset only deletes the file (when asked to) and tells nobody.
     */
    public MainActivity.DatabaseResetListener callback;

    /**
     * Absolute folder of the app's database files, ending in a slash and taken from the
     * application's data dir on each construction. Every full path in the init and copy code is
     * this folder plus databaseName, with an optional suffix.
     */
    static String dbDirectory;
    /**
     * True while an asset copy with a listener is running. initDatabase checks it so it does not
     * report an opened database in the middle of a copy. onPostExecute clears it on success, and
     * on failure when a listener is present.
     */
    public static boolean copyInProgress;

    /**
     * Page query for getNotes. Its four %s slots take, in order, an extra join, the sort column,
     * the sort direction and the row offset; each page holds at most 100 rows. The IS NOT NULL
     * test drops notes whose item has no items_info row.
     */
    String notesQuery = " SELECT * from note LEFT JOIN items_info ON n_i_id=ii_i_id %s " +
            " WHERE ii_i_id IS NOT NULL " +
            " ORDER BY %s %s " +
            " LIMIT %s, 100";

    private Context context;

    /**
     * Handle opened by the startup checks. Every path closes it again, so queries never use it and
     * go through getReadableDatabase or getWritableDatabase instead.
     */
    private SQLiteDatabase database;

    /**
     * Set at the start of onUpgrade, so the final branch of initDatabase does not report the
     * database as opened while the upgrade copy is running.
     */
    private boolean upgrading;

    /**
     * Version the file had before onUpgrade ran. A failed replacing copy writes it back to the
     * file, so the next open runs the upgrade again.
     */
    private int oldVersion;

    /**
     * The most recently started copy task. It is created and started only in copyDatabase.
     */
    private static AsyncTask<Boolean, Long, Integer> copyTask;

    /**
     * Preset title lists, one per language. They are loaded from resources by the first
     * construction and shared by all later instances; getPresetItems picks one list.
     */
    private static String[] presetTitlesFirst;
    private static String[] presetTitlesSecond;
    private static String[] presetTitlesThird;

    /**
     * Possible results of toggleFavorite.
     */
    public static int STATUS_ADDED = 1;
    public static int STATUS_REMOVED = 2;
    public static int STATUS_UNCHANGED = 3;

    /**
     * Name of the prebuilt database inside the app assets. doInBackground streams it byte for byte
     * into the target file.
     */
    private static String assetDatabaseName = "database.db";
    /**
     * Name of the working database under dbDirectory. The copy task also uses it with the .new and
     * .old suffixes for the side file and the backup.
     */
    private static String databaseName = "dictionary66";

    /**
     * Schema version handed to SQLiteOpenHelper. It stays -1 until getInstance reads it from
     * resources, so construction has to go through getInstance for the version to be right.
     */
    private static int databaseVersion = -1;

    /**
     * dbDirectory must be set before initDatabase, because every path in the init and copy code is
     * built from it. initDatabase may start the asset copy from here. AsyncTask runs onPreExecute
     * inside execute on the calling thread, so onCopyStarted can reach the listener before the
     * constructor returns.
     */
    public DictionaryDbHelper(Context context, DatabaseListener listener){
        super(context, databaseName, null, databaseVersion);
        this.context = context;
        this.listener = listener;
        this.upgrading = false;

        // Example: with a data dir of /data/app-data, paths become /data/app-data/databases/
        // followed by the database name.
        DictionaryDbHelper.dbDirectory = context.getApplicationInfo().dataDir + "/databases/";

        logDebug("init database file");
        initDatabase();
        // Each array is read from resources only while it is still null, so later instances reuse
        // the first load instead of reading the resources again.
        if(presetTitlesFirst == null)
            DictionaryDbHelper.presetTitlesFirst = context.getResources().getStringArray(ArrayIds.presetTitlesFirst);
        if(presetTitlesSecond == null)
            DictionaryDbHelper.presetTitlesSecond = context.getResources().getStringArray(ArrayIds.presetTitlesSecond);
        if(presetTitlesThird == null)
            DictionaryDbHelper.presetTitlesThird = context.getResources().getStringArray(ArrayIds.presetTitlesThird);
    }

    /**
     * Turns a name or path into a File through the context's database path lookup. The copy code
     * passes full paths built from dbDirectory.
     */
    private File databaseFile(String databasePath){
        return context.getDatabasePath(databasePath);
    }

    //region private functions
    private int getNextItemId(){
        // Returns one more than the value from MAX_SEARCH_ITEM_ID_QUERY; for example, a maximum of
        // 120 gives 121. If the query returns no row or throws, it returns -1. addUserItem uses
        // the result as the id of a new user item.
        int id = -1;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try{
            cursor = db.rawQuery(SqlQueries.MAX_SEARCH_ITEM_ID_QUERY, null);
            // getCount runs the query. Only a non-empty result moves to the first row and reads
            // column 0.
            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                id = cursor.getInt(0);
                id += 1;
            }
        }
        catch (RuntimeException ex){ }
        finally {
            // The cursor is closed whether the read succeeded or failed.
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Picks one of three paths. If no file opens as existing, or the file throws when opened, an
     * empty database is left in place and copyDatabase(false) fills it from the assets. Otherwise
     * the file is opened through SQLiteOpenHelper, which may run onCreate or onUpgrade, and
     * onDatabaseOpened is sent only when no upgrade or copy is under way.
     */
    private void initDatabase(){
        if(!databaseExists()) {
            SQLiteDatabase db = null;
            try {
                // we create an empty database so then we can replace with our own.
                DatabaseErrorHandler errorHandler = new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {

                    }
                };
                // The file is created through the context rather than the helper, so neither
                // onCreate nor onUpgrade runs on an empty file that the asset copy will overwrite.
                // The error handler does nothing, replacing the default corruption handling.
                db = context.openOrCreateDatabase(DictionaryDbHelper.databaseName,
                        Context.MODE_PRIVATE, null, errorHandler);
                this.database = db;
            } catch(SQLiteFullException e) {
                // A full disk and any other failure are handled the same way: the exception is
                // recorded, the partial file is deleted, status 2 goes to the listener, and the
                // copy is skipped.
                FirebaseCrashlytics.getInstance().recordException(e);
                context.deleteDatabase(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName);
                e.printStackTrace();
                if(listener != null)
                    listener.onError(2);
                return;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                context.deleteDatabase(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName);
                e.printStackTrace();
                if(listener != null)
                    listener.onError(2);
                return;
            }
            // The handle is closed before copying, because the copy writes over this same file.
            if(db != null) {
                db.close();
            }
            // Not replacing, so the asset goes straight into the working file and no user data is
            // merged.
            this.copyDatabase(false);
        }
        else if(isDatabaseBroken()){
            // A file that exists but throws when opened is deleted and created again empty, then
            // refilled from the assets like a fresh install. Nothing from the deleted file is
            // carried over.
            context.deleteDatabase(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName);
            SQLiteDatabase db = context.openOrCreateDatabase(DictionaryDbHelper.databaseName,
                    Context.MODE_PRIVATE, null);
            this.database = db;
            db.close();
            this.copyDatabase(false);
        }
        else{
            // Opening through the helper is what triggers onCreate or onUpgrade. onUpgrade sets
            // upgrading and starts a replacing copy, which is why the check below skips the opened
            // notice in that case.
            SQLiteDatabase db = this.getWritableDatabase();
            this.database = db;
            db.close();
            if(!this.upgrading && !copyInProgress && this.listener != null){
                this.listener.onDatabaseOpened();
            }
        }
    }

    /**
     * The file counts as existing only if it opens read-only. A missing file and one SQLite
     * rejects both give false, so both take the create-and-copy path in initDatabase.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {

        }

        if (checkDB != null) {
            checkDB.close();
            return true;
        }

        return false;
    }

    /**
     * True when BOOKMARK_ITEM_QUERY finds at least one row. The bookmark id and item id are bound
     * as arguments in that order. A query error counts as not found, so addItemToBookmark then
     * tries the insert.
     */
    private boolean isItemInBookmark(int itemId, int bookmarkId) {
        boolean found = false;
        Cursor cursor = null;
        try {
            String bookmarkQuery = SqlQueries.BOOKMARK_ITEM_QUERY;
            String[] selectArgs = {"" + bookmarkId,"" + itemId};
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(bookmarkQuery, selectArgs);
            found = cursor.getCount() > 0;
        }
        catch (RuntimeException ex){ }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * The file counts as broken only when openOrCreateDatabase throws. The handle is closed in
     * either case, and the do-nothing corruption handler keeps the check itself from acting on the
     * file.
     */
    private boolean isDatabaseBroken(){
        boolean broken = false;
        try{
            DatabaseErrorHandler errorHandler = new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {

                }
            };
            this.database = context.openOrCreateDatabase(DictionaryDbHelper.databaseName,
                    Context.MODE_PRIVATE, null, errorHandler);
        }
        catch (Exception e){
            broken = true;
        }
        if(this.database != null && this.database.isOpen()){
            this.database.close();
        }
        return broken;
    }

    /**
     * onUpgrade uses this to skip malformed update entries. For example, "12" passes, while "12a"
     * and "1.5" fail because Integer.parseInt throws.
     */
    private boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }

    /**
     * All messages go to verbose level under the tag database, with the prefix "database: ".
     */
    private void logDebug(String text) {
        Log.v("database", "database: " + text);
    }
    //endregion private functions

    //region public methods
    public static synchronized DictionaryDbHelper getInstance(Context context, DatabaseListener listener) {
        // The version has to be known before the first construction, because the constructor hands
        // it to SQLiteOpenHelper. It is read from resources only once, while it is still negative.
        if(DictionaryDbHelper.databaseVersion < 0)
            DictionaryDbHelper.databaseVersion = context.getResources().getInteger(MiscIds.databaseVersion);

        // A null listener reuses the shared helper. Any non-null listener builds a new helper and
        // replaces the shared one, which reruns initDatabase and its file checks and may start
        // another copy.
        if (instance == null) {
            instance = new DictionaryDbHelper(context, listener);
        }
        else if(listener != null){
            instance = new DictionaryDbHelper(context, listener);
        }
        return instance;
    }

    /**
     * Runs a replacing copy. onUpgrade calls it for version pairs listed in resources.
     */
    private void recopyDatabase(){
        this.copyDatabase(true);
    }

    /**
     * Copies the asset database on a background AsyncTask. With deleteOldFile false, the asset is
     * written straight over the working file. With true, it is written to a .new file, the user
     * tables are moved from the working file into it, and the files are swapped. The flag is both
     * the task's only parameter and a captured variable that picks the status message in
     * onPreExecute.
     */
    private void copyDatabase(boolean deleteOldFile){
        DictionaryDbHelper.copyTask = new AsyncTask<Boolean, Long, Integer>() {
            boolean replacing;
            String targetPath;

            long total;
            long lastProgress;

            @Override
            protected Integer doInBackground(Boolean... params) {
                // replacing and targetPath are stored on the task, so onPostExecute can clean up
                // the same file and tell which mode ran.
                replacing = params[0];

                // Example: with databaseName dictionary66, a replacing copy writes
                // dictionary66.new in dbDirectory, and a first copy writes dictionary66 itself.
                targetPath = DictionaryDbHelper.dbDirectory
                        + (replacing ? DictionaryDbHelper.databaseName + ".new" : DictionaryDbHelper.databaseName);
                // Leftovers from an earlier replacing run, including its rollback journal, are
                // removed so the asset goes into a clean file. A failure here is recorded, and the
                // copy goes ahead anyway.
                if(replacing){
                    try {
                        databaseFile(targetPath).delete();
                        if (databaseFile(targetPath + "-journal").exists()) {
                            databaseFile(targetPath + "-journal").delete();
                        }
                    }
                    catch (Exception ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }

                try{
                    InputStream inputStream = context.getAssets().open(DictionaryDbHelper.assetDatabaseName);
                    FileOutputStream fileOutputStream = new FileOutputStream(targetPath);
                    // Copies in 1 KB chunks. After each chunk the running byte total is published,
                    // and onProgressUpdate turns it into a percentage on the main thread.
                    byte[] buffer = new byte[1024];
                    int length;
                    long progress = 0;
                    // read returns -1 at the end of the stream, which ends the loop. A zero-length
                    // read would also end it.
                    while((length = inputStream.read(buffer)) > 0){
                        fileOutputStream.write(buffer, 0, length);
                        progress += length;
                        this.publishProgress(progress);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    inputStream.close();
                }
                catch (Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Any open, read or write failure ends the task with -1. onPostExecute treats
                    // any non-zero result as failure and deletes the partly written file there.
                    return -1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // Failure path. It cleans up, may restore the version, reports, and returns before
                // any merge or swap.
                if(result != 0){
                    try{
                        // Deletes the partial target and its journal. In replacing mode this is
                        // the .new file, so the working file is untouched.
                        databaseFile(targetPath).delete();
                        if(databaseFile(targetPath + "-journal").exists()){
                            databaseFile(targetPath + "-journal").delete();
                        }
                    }
                    catch(Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    // In replacing mode the working file was not changed, but SQLiteOpenHelper has
                    // already recorded the new version after onUpgrade returned. Writing back
                    // oldVersion makes the next open run onUpgrade again and retry the copy.
                    if(replacing) {
                        try {
                            getReadableDatabase();
                            //update version
                            SQLiteDatabase db = getWritableDatabase();
                            db.setVersion(oldVersion);
                            db.close();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                    // With a listener, the failure code is reported and the copy flag is cleared.
                    // Without one, only a short toast is shown and the flag is left as it was.
                    if(listener != null) {
                        copyInProgress = false;
                        listener.onError(result);
                    }
                    else{
                        Toast.makeText(context, ResourceIds.databaseCopyFailedMessage, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                //now copy user's data to new database
                if(databaseFile(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName + ".new").exists()) {
                    SQLiteDatabase db = null;
                    boolean attached = false;
                    try{
                        // The working file is the main database and the fresh copy is attached as
                        // AttachedDB. Plain table names below therefore refer to the old user
                        // data, and AttachedDB-prefixed names refer to the new file.
                        db = getWritableDatabase();
                        db.execSQL("ATTACH DATABASE ? as AttachedDB", new String[]{databaseFile(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName + ".new").getPath()});
                        attached = true;
                    }
                    catch(Exception ex){ FirebaseCrashlytics.getInstance().recordException(ex);}
                    //copy user's data; the old file stays in use unless every table is copied
                    boolean copied = attached;
                    // Each user table is copied row for row with SELECT *, so both files need the
                    // same columns in the same order. The first failing table stops the loop and
                    // leaves copied false. If the attach failed, copied starts false and nothing
                    // is copied.
                    for(String table : new String[]{"items_from_user", "favorite", "bookmark_items", "bookmarks", "history", "note", "edit"}) {
                        if(!copied) break;
                        try{ db.execSQL("INSERT INTO AttachedDB." + table + " SELECT * FROM " + table);}
                        catch(SQLException e){e.printStackTrace(); FirebaseCrashlytics.getInstance().recordException(e); copied = false;}
                    }

                    //copy user's data finished. now replace old database file with new one
                    if(attached) db.execSQL("DETACH AttachedDB");
                    // Detached and closed before the renames, so the working file is not held open
                    // while it is moved aside.
                    if(db != null) db.close();
                    File oldDb = databaseFile(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName);
                    File oldDbBackUp = new File(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName + ".old");
                    // The old file is moved aside only when every table was copied and no backup
                    // exists yet. A backup left by an earlier run is never overwritten.
                    if(copied && oldDb.exists() && !oldDbBackUp.exists()) {
                        //backup old db file.
                        oldDb.renameTo(oldDbBackUp);
                    }
                    File newDb = new File(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName + ".new");
                    // The new file becomes the working file only after a full copy. When that
                    // rename succeeds, the backup is no longer needed and is deleted. If copied is
                    // false, both renames are skipped and the old file stays in use with its old
                    // content.
                    if(copied && newDb.exists() && newDb.renameTo(databaseFile(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName))) {
                        oldDbBackUp.delete();
                    }
                    try{
                        // Opens the file that is now current through the helper, so the version
                        // check and onOpen run on it before other code queries it.
                        SQLiteDatabase orgDb = getWritableDatabase();
                        orgDb.close();
                    }
                    catch (Exception ex){
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                // Success is reported even when the merge did not complete; the listener cannot
                // tell those cases apart.
                if(listener != null) {
                    listener.onCopyFinished();
                }

                // The copy flag is cleared after onCopyFinished, so a listener that checks
                // copyInProgress inside that callback still sees true.
                copyInProgress = false;

                // Runs after every successful copy, after the listener has been told.
                DictionaryDbHelper.this.onDatabaseCopied();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onCopyStarted gets the expected size, read from a resource string, and 100 as
                // the progress maximum. The copy flag is set only here, so a copy without a
                // listener never sets it.
                if(listener != null) {
                    total = Long.parseLong(context.getResources().getString(ResourceIds.databaseSize));
                    listener.onCopyStarted(total, 100);
                    listener.onStatusMessage(context.getResources().getString(deleteOldFile ? ResourceIds.updatingDatabaseMessage : ResourceIds.copyingDatabaseMessage));
                    lastProgress = 0;
                    copyInProgress = true;
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                if(listener != null){
                    // Turns bytes into a whole percent of the resource size; for example,
                    // 1,250,000 of 5,000,000 bytes gives 25. A callback is sent only when the
                    // percent rises, so the listener gets roughly one call per percent instead of
                    // one per 1 KB chunk.
                    long progress = values[0] * 100 / total;
                    if(progress > lastProgress) {
                        listener.onCopyProgress(progress, values[0]);
                        lastProgress = progress;
                    }
                }
            }
        };
        // execute runs onPreExecute right away on the calling thread, then doInBackground on a
        // background thread, then onPostExecute back on the main thread.
        copyTask.execute(deleteOldFile);
    }

    private void onDatabaseCopied(){

    }

    /**
     * Called by query methods whose raw query threw. When the error reports a missing table, the
     * database file is deleted first. In every case the activity callback, if set, is told so it
     * can rebuild.
     */
    private void resetDatabase(boolean deleteDatabase){
        if(deleteDatabase){
            context.deleteDatabase(DictionaryDbHelper.dbDirectory + DictionaryDbHelper.databaseName);
        }
        if(this.callback != null){
            this.callback.onDatabaseReset();
        }
    }

    /**
     * Builds the export JSON. Items shipped with the app (ii_added not 1) are written by id only,
     * in the favority, history, edit and note arrays. Items the user added (ii_added = 1) go in
     * items with title, body, note, edit, history dates and bookmark ids inline, because
     * importData matches those by title. Bookmarks come from getBookmarkEntries. Each section
     * catches its own row-reading errors, so one failing section leaves only its own array short.
     */
    public JSONObject exportData(boolean addDate, DictionaryDbHelper.ExportOptions options) {
        JSONArray favorite = new JSONArray();
        JSONArray edit = new JSONArray();
        JSONArray note = new JSONArray();
        JSONArray bookmark = new JSONArray();
        JSONArray items = new JSONArray();
        JSONArray history = new JSONArray();

        SQLiteDatabase db = this.getReadableDatabase();
        // The ii_added test keeps user-added items out of this array. Those are exported with
        // their favorite flag in the items section instead.
        String query = "SELECT * FROM favorite INNER JOIN items_info ON ii_i_id=f_i_id WHERE ii_added!=1 OR ii_added IS NULL;";
        Cursor cursor = db.rawQuery(query, null);
        Log.v("dbtrace", "dbtrace: exportData: 1");
        try {
            // getCount makes the cursor run the query before the row loop starts.
            cursor.getCount();
            if(cursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    int id = cursor.getInt(cursor.getColumnIndex("f_i_id"));
                    int created = cursor.getInt(cursor.getColumnIndex("f_created_date"));
                    json.put("id", id);
                    json.put("ts", created);
                    favorite.put(json);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        query = " SELECT * FROM history INNER JOIN items_info ON ii_i_id=hi_i_id WHERE ii_added!=1 OR ii_added IS NULL;";
        cursor = db.rawQuery(query, null);
        try{
            cursor.getCount();
            if(cursor.moveToFirst()){
                do{
                    JSONObject json = new JSONObject();
                    int id = cursor.getInt(cursor.getColumnIndex("hi_i_id"));
                    int created = cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    json.put("id", id);
                    json.put("ts", created);
                    history.put(json);
                }
                while(cursor.moveToNext());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        query = "SELECT * FROM edit INNER JOIN items_info ON ii_i_id=e_i_id WHERE ii_added!=1 OR ii_added IS NULL;";
        cursor = db.rawQuery(query, null);
        try {
            cursor.getCount();
            if(cursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    int id = cursor.getInt(cursor.getColumnIndex("e_i_id"));
                    // Edit text is stored as a blob. It is turned back into a String with the
                    // platform default charset.
                    String description = new String(cursor.getBlob(cursor.getColumnIndex("e_desc")));
                    int created = cursor.getInt(cursor.getColumnIndex("e_updated_date"));
                    json.put("id", id);
                    json.put("desc", description);
                    json.put("ts", created);
                    edit.put(json);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        query = "SELECT * FROM note INNER JOIN items_info ON ii_i_id=n_i_id WHERE ii_added!=1 OR ii_added IS NULL;";
        cursor = db.rawQuery(query, null);
        try {
            cursor.getCount();
            if(cursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    int id = cursor.getInt(cursor.getColumnIndex("n_i_id"));
                    String text = cursor.getString(cursor.getColumnIndex("n_note"));
                    int position = cursor.getInt(cursor.getColumnIndex("n_position"));
                    json.put("id", id);
                    json.put("note", text);
                    json.put("pos", position);
                    note.put(json);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }


        // One row per user-added item. The two GROUP_CONCAT subqueries collapse its history dates
        // and bookmark ids into the comma lists hs and bm, and the LEFT JOINs add body, note, edit
        // and search data when they exist.
        query = "SELECT * FROM items_info " +
                "LEFT JOIN " +
                "(SELECT h.hi_i_id, GROUP_CONCAT(h.hi_created_date) hs FROM history h GROUP BY h.hi_i_id) " +
                "ON hi_i_id = ii_i_id " +
                "LEFT JOIN " +
                "(SELECT b.bi_i_id, GROUP_CONCAT(b.bi_b_id) bm FROM bookmark_items b GROUP BY b.bi_i_id) " +
                "ON bi_i_id = ii_i_id " +
                "LEFT JOIN items ON i_id = ii_i_id " +
                "LEFT JOIN note ON  n_i_id = ii_i_id " +
                "LEFT JOIN edit ON  e_i_id = ii_i_id " +
                "LEFT JOIN search_items ON  search_i_id = ii_i_id " +
                "WHERE ii_added = 1";

        cursor = db.rawQuery(query, null);
        try {
            cursor.getCount();
            if(cursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    String title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    String searchTitle = cursor.getString(cursor.getColumnIndex("i_title"));
                    int lang = cursor.getInt(cursor.getColumnIndex("ii_lang"));
                    String description = new String(cursor.getBlob(cursor.getColumnIndex("i_body")));
                    boolean favorited = !cursor.isNull(cursor.getColumnIndex("ii_fav")) && cursor.getInt(cursor.getColumnIndex("ii_fav")) == 1;
                    boolean hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                    String noteText = !cursor.isNull(cursor.getColumnIndex("n_note")) ? cursor.getString(cursor.getColumnIndex("n_note")) : "";
                    // When the item has no note row, n_position is NULL and getInt gives 0, so
                    // notePosition is 0 in the export.
                    int position = cursor.getInt(cursor.getColumnIndex("n_position"));
                    boolean isEdited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    String editText = !cursor.isNull(cursor.getColumnIndex("e_desc")) ? new String(cursor.getBlob(cursor.getColumnIndex("e_desc"))) : "";
                    String histories = !cursor.isNull(cursor.getColumnIndex("hs")) ? cursor.getString(cursor.getColumnIndex("hs")) : "";
                    String bookmarks = !cursor.isNull(cursor.getColumnIndex("bm")) ? cursor.getString(cursor.getColumnIndex("bm")) : "";

                    json.put("id", id);
                    json.put("title", title);
                    json.put("searchTitle", searchTitle);
                    json.put("lang", lang);
                    json.put("description", description);
                    json.put("favorite", favorited);
                    json.put("note", hasNote);
                    json.put("noteText", noteText);
                    json.put("notePosition", position);
                    json.put("edit", isEdited);
                    json.put("editText", editText);

                    JSONArray history_array = new JSONArray();
                    // Example: hs "1600,1700" becomes [1600, 1700]. A part that is not an integer
                    // is recorded and left out, and the rest are kept.
                    if(!histories.isEmpty()){
                        String[] historyArray = histories.split(",");
                        for(String his : historyArray) {
                            try{
                                history_array.put(Integer.parseInt(his));
                            }
                            catch (NumberFormatException ex){ FirebaseCrashlytics.getInstance().recordException(ex);}
                        }
                    }
                    JSONArray bookmark_array = new JSONArray();
                    if(!bookmarks.isEmpty()) {
                        String[] bookmarkArray = bookmarks.split(",");
                        for (String bk : bookmarkArray) {
                            try{
                                bookmark_array.put(Integer.parseInt(bk));
                            }
                            catch (NumberFormatException ex){ FirebaseCrashlytics.getInstance().recordException(ex);}
                        }
                    }

                    json.put("history", history_array);
                    json.put("bookmark", bookmark_array);

                    items.put(json);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        //read bookmarks
        List<BookmarkEntry> list = this.getBookmarkEntries(true);
        Log.v("dbtrace", "dbtrace: bookmarks size: " + list.size());
        try {
            // Each bookmark is written with the short keys id, t, c and ts, and its item ids as
            // objects under items. importData reads these same keys.
            for (BookmarkEntry entry : list) {
                JSONObject json = new JSONObject();
                json.put("id", entry.id);
                json.put("t", entry.title);
                json.put("c", entry.color);
                json.put("ts", entry.createdDate);

                JSONArray itemArray = new JSONArray();
                for (int id : entry.itemIds) {
                    JSONObject item = new JSONObject();
                    item.put("id", id);
                    itemArray.put(item);
                }
                json.put("items", itemArray);
                bookmark.put(json);
            }
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }

        // favority is the key that importData reads, so the spelling in the two methods must
        // change together.
        JSONObject exported = new JSONObject();
        try {
            exported.put("bookmark", bookmark);
            exported.put("favority", favorite);
            exported.put("note", note);
            exported.put("edit", edit);
            exported.put("history", history);
            exported.put("items", items);
            exported.put("name", context.getPackageName());
            // With addDate, the export also gets the current time in milliseconds and the next
            // export version, which AppSettings increments on each such export.
            if(addDate){
                exported.put("timestamp", System.currentTimeMillis());
                exported.put("version", AppSettings.incrementExportVersion(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return exported;
    }

    /**
     * Finds the item after, before, or at random from itemId within the list the user is browsing,
     * as described by the active filters. Each filter adds join and WHERE parts. The last shown
     * page type decides which saved sort applies, and a position condition keeps only rows past
     * the current item in that order. The final query unions that with a fallback without the
     * position, so stepping off either end wraps around. Returns -1 when nothing matches or the
     * query fails.
     */
    public int getAdjacentItemId(List<HistoryFilters.FilterItem> filters, WordGeneratorDialog.ActionType direction, int itemId) {
        // Each filter is found with indexOf and a bare FilterItem of that type, which relies on
        // FilterItem's equals matching these probes. The bookmark, history and category entries
        // are then cast to their subclasses.
        int allIndex = filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.ALL));
        HistoryFilters.FilterItem allFilter = allIndex > -1 ? filters.get(allIndex) : null;
        int favoriteIndex = filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.FAVORITE));
        HistoryFilters.FilterItem favoriteFilter = favoriteIndex > -1 ? filters.get(favoriteIndex) : null;
        int bookmarkIndex = filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.BOOKMARK));
        HistoryFilters.BookmarkFilter bookmarkFilter = bookmarkIndex > -1 ? (HistoryFilters.BookmarkFilter) filters.get(bookmarkIndex) : null;
        int historyIndex = filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.HISTORY));
        HistoryFilters.HistoryFilter historyFilter = historyIndex > -1 ? (HistoryFilters.HistoryFilter) filters.get(historyIndex) : null;
        int noteIndex = filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.NOTE));
        HistoryFilters.FilterItem noteFilter = noteIndex > -1 ? filters.get(noteIndex) : null;
        int categoryIndex = filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.CATEGORY));
        HistoryFilters.BookmarkFilter categoryFilter = categoryIndex > -1 ? (HistoryFilters.BookmarkFilter) filters.get(categoryIndex) : null;

        // Page type saved in settings. The branches below compare it with 3, 8, 5, 2 and 1 to
        // decide whether that list's saved sort applies.
        int pageType = AppSettings.getLastDescriptionSource(context);
        String sortOrder = SqlQueries.ORDER_ASC;
        List<String> joins = new ArrayList<>();
        List<String> where = new ArrayList<>();
        List<String> positions = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<String> suffixes = new ArrayList<>();
        List<String> orderBy = new ArrayList<>();
        String sortColumn;

        // The all-items filter skips every other filter and walks by id. A lang other than 2
        // limits it to that language.
        if (allFilter != null) {
            positions.add("( ii_i_id" + (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS ? "<" : ">") + itemId + " )");
            if (allFilter.lang != 2) {
                where.add(" ii_lang = " + allFilter.lang + " ");
            }
            sortColumn = "ii_i_id";
        } else {
            if (favoriteFilter != null) {
                joins.add(" LEFT JOIN favorite ON f_i_id = ii_i_id ");
                where.add(" ii_fav = 1 ");
                // The saved favorites sort, written by getFavorites, is used only when the page
                // type is 3. Otherwise favorites are walked by id.
                if (pageType == 3) {
                    sortColumn = AppSettings.getPreference(context, "last_favorite_sort_column", "f_id");
                    sortOrder = AppSettings.getPreference(context, "last_favorite_sort_type", SqlQueries.ORDER_DESC);
                    String comparison;
                    // Moving next in an ascending list, or back in a descending one, needs larger
                    // values; the other two cases need smaller ones. Example: favorites sorted by
                    // f_id DESC and moving next gives f_id < the current f_id, and the DESC order
                    // then puts the nearest smaller f_id first.
                    if (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS
                            ? !sortOrder.equals(SqlQueries.ORDER_ASC)
                            : sortOrder.equals(SqlQueries.ORDER_ASC)) {
                        comparison = ">";
                    } else {
                        comparison = "<";
                    }
                    if (sortColumn.equals("f_id")) {
                        positions.add("( f_id" + comparison + " (SELECT f_id FROM favorite WHERE f_i_id = " + itemId + ") )");
                    } else if (sortColumn.equals("ii_i_title")) {
                        positions.add("( ii_i_title" + comparison + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + itemId + ") )");
                    }
                } else {
                    sortColumn = "ii_i_id";
                }
            } else {
                sortColumn = "ii_i_id";
            }
            // Later filter blocks overwrite sortColumn and sortOrder when their page type matches.
            // Position conditions build up and are all ANDed.
            if (noteFilter != null) {
                joins.add(" LEFT JOIN note ON n_i_id = ii_i_id ");
                where.add(" ii_note = 1 ");
                if (pageType == 8) {
                    sortColumn = AppSettings.getPreference(context, "last_note_sort_column", "n_updated_date");
                    sortOrder = AppSettings.getPreference(context, "last_note_sort_type", SqlQueries.ORDER_DESC);
                    String comparison;
                    if (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS
                            ? !sortOrder.equals(SqlQueries.ORDER_ASC)
                            : sortOrder.equals(SqlQueries.ORDER_ASC)) {
                        comparison = ">";
                    } else {
                        comparison = "<";
                    }
                    if (sortColumn.equals("n_updated_date")) {
                        positions.add("( n_updated_date" + comparison + " (SELECT n_updated_date FROM note WHERE n_i_id = " + itemId + ") )");
                    } else if (sortColumn.equals("ii_i_title")) {
                        positions.add("( ii_i_title" + comparison + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + itemId + ") )");
                    }
                }
            }
            if (bookmarkFilter != null) {
                // A bookmark id of -1 in the list, or an empty or null list, means any bookmark.
                // Otherwise one condition is added per id, and because where parts are ORed, an
                // item in any listed bookmark matches.
                joins.add(" lEFT JOIN bookmark_items ON bi_i_id = ii_i_id ");
                List<Integer> ids = bookmarkFilter.bookmarkIds;
                if (ids != null && ids.size() > 0) {
                    if (bookmarkFilter.bookmarkIds.indexOf(-1) > -1) {
                        where.add(" bi_b_id IS NOT NULL ");
                    } else {
                        for (Integer id : bookmarkFilter.bookmarkIds) {
                            where.add(" bi_b_id = " + id + " ");
                        }
                    }
                } else {
                    where.add(" bi_b_id IS NOT NULL ");
                }
                if (pageType == 5) {
                    sortColumn = AppSettings.getPreference(context, "last_bookmark_sort_column", "bi_created_date");
                    sortOrder = AppSettings.getPreference(context, "last_bookmark_sort_type", SqlQueries.ORDER_DESC);
                    String comparison;
                    if (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS
                            ? !sortOrder.equals(SqlQueries.ORDER_ASC)
                            : sortOrder.equals(SqlQueries.ORDER_ASC)) {
                        comparison = ">";
                    } else {
                        comparison = "<";
                    }
                    // bi_id positions use this item's row in the bookmark last opened, because an
                    // item can be in several bookmarks with a different bi_id in each.
                    int lastBookmarkId = AppSettings.getLastBookmarkSource(context);
                    if (sortColumn.equals("bi_id")) {
                        positions.add("( bi_id" + comparison + " (SELECT bi_id FROM bookmark_items WHERE bi_i_id = " + itemId
                                + " AND bi_b_id = " + lastBookmarkId + ") )");
                    } else if (sortColumn.equals("ii_i_title")) {
                        positions.add("( ii_i_title" + comparison + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + itemId + ") )");
                    }
                }
            }
            if (historyFilter != null) {
                HistoryFilters.TimeRange period = historyFilter.range;
                String historyCondition;
                // The windows go back 1, 7 or 30 days from now and are converted from milliseconds
                // to seconds to match hi_created_date. Any other range only requires a history
                // row.
                if (period == HistoryFilters.TimeRange.DAY) {
                    historyCondition = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 86400000L) / 1000L) + " ";
                } else if (period == HistoryFilters.TimeRange.WEEK) {
                    historyCondition = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 604800000L) / 1000L) + " ";
                } else if (period == HistoryFilters.TimeRange.MONTH) {
                    historyCondition = " hi_created_date >  " + (int) ((System.currentTimeMillis() - 2592000000L) / 1000L) + " ";
                } else {
                    historyCondition = " hi_id IS NOT NULL ";
                }
                if (pageType == 2) {
                    sortColumn = AppSettings.getPreference(context, "last_history_sort_column", "hi_id");
                    sortOrder = AppSettings.getPreference(context, "last_history_sort_type", SqlQueries.ORDER_DESC);
                    String comparison;
                    if (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS
                            ? !sortOrder.equals(SqlQueries.ORDER_ASC)
                            : sortOrder.equals(SqlQueries.ORDER_ASC)) {
                        comparison = ">";
                    } else {
                        comparison = "<";
                    }
                    // Sorting by view count compares counts first. On a tie, the current item's
                    // latest view date decides, using the same comparison. A second ORDER BY term
                    // on hi_created_date then breaks ties in the walking direction.
                    if (sortColumn.equals("viewcount")) {
                        positions.add(" (viewcount" + comparison + " (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + itemId
                                + " ) OR ( viewcount = (SELECT count(*) FROM history hh  WHERE hh.hi_i_id = " + itemId
                                + " )  AND hi_created_date" + comparison
                                + " (SELECT hi_created_date FROM history hh where hh.hi_i_id = " + itemId
                                + " ORDER BY hh.hi_created_date DESC LIMIT 1)) ) ");
                        // equal view counts are ordered by date
                        String dateOrder;
                        if (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS) {
                            dateOrder = sortOrder.equals(SqlQueries.ORDER_ASC) ? SqlQueries.ORDER_DESC : SqlQueries.ORDER_ASC;
                        } else {
                            dateOrder = sortOrder;
                        }
                        orderBy.add(" hi_created_date " + dateOrder + " ");
                    } else if (sortColumn.equals("hi_id")) {
                        positions.add(" hi_id" + comparison
                                + " (SELECT hi_id FROM history hh WHERE hh.hi_i_id = " + itemId
                                + " ORDER BY hh.hi_id DESC LIMIT 1 ) ");
                    } else if (sortColumn.equals("ii_i_title")) {
                        positions.add("( ii_i_title" + comparison + " (SELECT ii_i_title FROM items_info WHERE ii_i_id = " + itemId + ") )");
                    }
                }
                where.add(historyCondition);
                // The joined history rows are grouped per item with a view count. The current
                // item's own rows are left out of this join; the position subqueries read its rows
                // from history directly.
                joins.add(" LEFT JOIN (SELECT hi_id,hi_i_id, hi_created_date, count(*) viewcount FROM history WHERE hi_i_id != "
                        + itemId + " GROUP BY hi_i_id ORDER BY hi_created_date) ON hi_i_id = ii_i_id ");
            }
            // Each category id above -1 adds one ORed condition. On page type 1 the walk goes by
            // id ascending, overriding any earlier sort and adding its own id position.
            if (categoryFilter != null) {
                List<Integer> ids = categoryFilter.bookmarkIds;
                if (ids != null) {
                    for (Integer id : ids) {
                        int categoryId = id;
                        if (categoryId > -1) {
                            where.add(" ii_col_int_2 = " + categoryId + " ");
                        }
                    }
                }
                if (pageType == 1) {
                    sortOrder = SqlQueries.ORDER_ASC;
                    positions.add("( ii_i_id" + (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS ? "<" : ">") + itemId + " )");
                    sortColumn = "ii_i_id";
                }
            }
        }
        // When no branch added a position, items are walked by id in the chosen direction.
        if (positions.size() == 0) {
            positions.add("( ii_i_id" + (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS ? "<" : ">") + itemId + " )");
        }
        // going back walks the list in reverse order
        if (direction == WordGeneratorDialog.ActionType.TYPE_PREVIOUS) {
            if (sortOrder.equals(SqlQueries.ORDER_ASC)) {
                sortOrder = SqlQueries.ORDER_DESC;
            } else {
                sortOrder = SqlQueries.ORDER_ASC;
            }
        }
        // The main sort goes first, so extra terms such as the view-count tie date only break
        // ties. Example: moving back in a list sorted ASC flips it to DESC, so the nearest smaller
        // value comes first.
        orderBy.add(0, " " + sortColumn + " " + sortOrder + " ");

        String select = "SELECT ii_i_id, ii_i_title" + (columns.isEmpty() ? "" : ", " + TextUtils.join(",", columns))
                + " FROM " + "items_info" + TextUtils.join(" ", joins);
        String query;
        // A random pick ignores positions and ordering. When filters exist, it excludes the
        // current item and returns one random matching row.
        if (direction == WordGeneratorDialog.ActionType.TYPE_RANDOM) {
            query = select
                    + (!where.isEmpty() ? " WHERE (" + TextUtils.join(" OR ", where) + ") AND ii_i_id != " + itemId + " " : "")
                    + TextUtils.join(" ", suffixes)
                    + " ORDER BY random() LIMIT 1";
        } else {
            // All filter conditions are ORed, so an item that matches any active filter belongs to
            // the list. The current item is always excluded.
            String whereClause = where.isEmpty() ? "" : "(" + TextUtils.join(" OR ", where) + ") AND ";
            String positioned = select + " WHERE " + whereClause + "ii_i_id != " + itemId
                    + (!positions.isEmpty() ? " AND " + TextUtils.join(" AND ", positions) + " " : "")
                    + TextUtils.join(" ", suffixes) + " ORDER BY " + TextUtils.join(", ", orderBy) + " LIMIT 1";
            // falls back to the first item when there is none after the current one
            String fallback = select + " WHERE " + whereClause + "ii_i_id != " + itemId + TextUtils.join(" ", suffixes)
                    + " ORDER BY " + TextUtils.join(", ", orderBy) + " LIMIT 1";
            // UNION ALL with LIMIT 1 returns the positioned row when there is one. Otherwise it
            // returns the fallback's first row in walking order, which is the item at the other
            // end of the list.
            query = "SELECT * FROM (" + positioned + ") UNION ALL SELECT * FROM (" + fallback + ") LIMIT 1";
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Log.v("dbtrace", "dbtrace: query: " + query);
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            cursor = null;
        }
        // A query that threw has already been recorded, and it gives -1 the same way as an empty
        // result.
        if (cursor == null) {
            return -1;
        }
        try {
            // The cursor is closed in the finally block, even on the early return of a found id.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("ii_i_id")) : -1;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Loads items for the given ids with one IN query. With body, the text comes from the edit if
     * the item was edited, otherwise from the item. It is decompressed only for shipped items when
     * encodedBodies is set, because edited and user-added text is stored uncompressed. The HTML is
     * then reduced to plain text. A failed query gives an empty list.
     */
    public List<ContentItem> getItemsByIds(int[] itemIds, boolean body, boolean includeNote) {
        List<ContentItem> output = new ArrayList<>();
        boolean encodedBodies = this.context.getResources().getBoolean(ResBool.encodedBodies);
        boolean multiLanguage = this.context.getResources().getBoolean(ResBool.multiLanguage);
        // Category columns and the join are added only in ad-free mode, and the c_id read below is
        // guarded by the same check, so the column is always present when it is read.
        String categoryColumns = AppSettings.isAdFree(this.context) ? "c_id, c_title," : "";
        String categoryJoin = AppSettings.isAdFree(this.context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : "";
        String itemIdStr = "";
        // Example: ids {3, 7, 9} become "3,7,9". An empty array leaves the list empty.
        for(int x : itemIds){
            if(itemIdStr.isEmpty()) itemIdStr = "" + x;
            else itemIdStr += "," + x;
        }

        String noteColumns = includeNote ? "n_i_id,n_note," : "";
        String noteJoin = includeNote ? " LEFT JOIN note ON n_i_id = ii_i_id" : "";

        String selectQuery = String.format(SqlQueries.ITEMS_INFO_IN_QUERY, noteColumns, categoryColumns, categoryJoin, noteJoin, itemIdStr);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return output;
        }
        if(cursor == null){
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentItem item = new ContentItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.edited = cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.added = cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.lang = multiLanguage ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    if(item.title == null) {
                        item.title = "";
                    }

                    if(body){
                        byte[] detailByte = cursor.getBlob(item.edited ? cursor.getColumnIndex("e_desc") : cursor.getColumnIndex("i_body"));
                        String detailDecoded;
                        if(encodedBodies && !item.edited && !item.added) {
                            detailDecoded = Helper.decompress(detailByte);
                        }
                        else {
                            detailDecoded = new String(detailByte);
                        }

                        //strip html
                        String cleanBody = new TextFormatter(context).format("", detailDecoded);
                        // TextFormatter prepares the markup, then Html.fromHtml with
                        // HtmlListTagHandler for list tags reduces it to plain text.
                        detailDecoded = Html.fromHtml(cleanBody,
                                null,
                                new HtmlListTagHandler()).toString();

                        // The note goes first, followed by a line of three dashes and the text. In
                        // ad-free mode the category title is then placed above both, separated by
                        // a blank line.
                        if(includeNote && !cursor.isNull(cursor.getColumnIndex("n_i_id"))){
                            detailDecoded = cursor.getString(cursor.getColumnIndex("n_note")) + "\n---\n" + detailDecoded;
                        }

                        if(AppSettings.isAdFree(this.context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                            detailDecoded = cursor.getString(cursor.getColumnIndex("c_title")) + "\n\n" + detailDecoded;
                        }

                        item.plainText = detailDecoded;
                    }
                    output.add(item);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(!cursor.isClosed()){
                cursor.close();
            }
        }
        return output;
    }

    /**
     * Builds the fixed preset entries. Without swipe mode the first list is used. With it, the
     * primary language picks the list: 0 gives the first, 1 the second, and any other value the
     * third. Ids run 0, -1, -2 and so on by index, and every entry is marked KIND_PRESET.
     */
    public List<ContentItem> getPresetItems(){
        // Opens the database before the list is built, even though the presets come from
        // resources.
        this.getReadableDatabase();
        List<ContentItem> items = new ArrayList<>();

        boolean addFirst = true;
        boolean addSecond = false;
        boolean addThird = false;

        if(AppSettings.isSwipeEnabled(this.context)){
            int lang = AppSettings.getPrimaryLanguage(this.context);
            switch (lang){
                case 0: break;
                case 1: addFirst = false; addSecond = true; break;
                default: addFirst = false; addThird = true; break;
            }
        }

        //add static titles
        if(addFirst){
            for(int i = 0; i < presetTitlesFirst.length; i++) {
                ContentItem item = new ContentItem();
                item.title = presetTitlesFirst[i];
                item.id = -i;
                item.rank = ContentItem.KIND_PRESET;
                items.add(item);
            }
        }

        if(addSecond){
            for(int i = 0; i < presetTitlesSecond.length; i++) {
                ContentItem item = new ContentItem();
                item.title = presetTitlesSecond[i];
                item.id = -i;
                item.rank = ContentItem.KIND_PRESET;
                items.add(item);
            }
        }

        if(addThird){
            for(int i = 0; i < presetTitlesThird.length; i++) {
                ContentItem item = new ContentItem();
                item.title = presetTitlesThird[i];
                item.id = -i;
                item.rank = ContentItem.KIND_PRESET;
                items.add(item);
            }
        }
        return items;
    }
    //endregion public methods

    //region BookmarkDatabaseHelper
    public ItemTag getBookmark(int bookmarkId) {
        // Returns the bookmark with that id, or null when there is none or the query fails. The id
        // is bound as a query argument.
        ItemTag bookmark = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String bookmarkQuery = SqlQueries.BOOKMARK_BY_ID_QUERY;
            String[] selectArgs = {"" + bookmarkId};
            cursor = db.rawQuery(bookmarkQuery, selectArgs);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                bookmark = new ItemTag();
                bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                bookmark.createdDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
            }
        } catch (RuntimeException ex) { }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmark;
    }

    /**
     * Lists the items in a bookmark with each one's bookmark row id and date. Language is read
     * only in swipe mode, and the category is read only in ad-free mode. If the query throws,
     * resetDatabase is called and an empty list is returned.
     */
    public List<ContentItem> getBookmarkItems(int bookmarkId) {
        List<ContentItem> items = new ArrayList<>();
        String categoryJoin = AppSettings.isAdFree(this.context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        String selectQuery = String.format(SqlQueries.BOOKMARK_ITEMS_FOR_BOOKMARK_QUERY,
                categoryJoin,
                "" + bookmarkId);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // The first 14 characters of the error text are compared with SQLite's message for a
            // missing table. Only that case deletes the database file; any other error just
            // notifies the reset callback.
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentItem item = new ContentItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.rank = ContentItem.KIND_TEXT;
                    item.lang = AppSettings.isSwipeEnabled(this.context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.bookmarkItemId = cursor.getInt(cursor.getColumnIndex("bi_id"));
                    item.bookmarkDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));
                    item.edited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.added = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    if(AppSettings.isAdFree(this.context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                        item.category = new CategoryIcons();
                        item.category.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.category.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.category.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }
    //endregion BookmarkDatabaseHelper

    //region QueryHelper
    public List<Integer> getItemIdsInBookmarks(List<Integer> bookmarkIds, int limit, int randomOrder){
        // Returns the ids of items in the given bookmarks, or in all bookmarks when the list is
        // empty. randomOrder 1 shuffles; otherwise the newest bookmark comes first, then the
        // newest entry. A limit of 0 or less adds no LIMIT.
        List<Integer> items = new ArrayList<>();
        String query = "";
        String queryLimit = "";
        int itemsCount = bookmarkIds.size();

        if(itemsCount > 0) {
            StringBuilder idsStr = new StringBuilder();
            for(Integer id : bookmarkIds){
                // Example: ids [2, 5] give " AND bi_b_id IN (2,5)".
                idsStr.append(idsStr.length() == 0 ? "" : ",").append(id);
            }
            query = " AND bi_b_id IN (" + idsStr.toString() + ")";
        }

        if(limit > 0){
            queryLimit =" LIMIT  " + limit;
        }

        String selectQuery = String.format(SqlQueries.BOOKMARK_ITEMS_GROUPED_QUERY,
                query,
                randomOrder == 1 ? " ORDER BY RANDOM()" : " ORDER BY bi_b_id DESC, bi_id DESC",
                queryLimit);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    items.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Reads every bookmark with its item count. The query's bi_created_date column is stored as
     * the bookmark's updated date. A failure while reading rows returns the bookmarks read so far.
     */
    public List<ItemTag> getAllBookmarks(){
        List<ItemTag> retrieved = new ArrayList<>();

        String bookmarkQuery = SqlQueries.BOOKMARKS_WITH_COUNTS_QUERY;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(bookmarkQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ItemTag bookmark = new ItemTag();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmark.itemsCount = cursor.getInt(cursor.getColumnIndex("itemsCount"));
                    bookmark.createdDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                    bookmark.updatedDate = cursor.getInt(cursor.getColumnIndex("bi_created_date"));

                    retrieved.add(bookmark);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return retrieved;
    }

    /**
     * Returns the id and color of each bookmark that holds the item. searchItems calls it once per
     * result row with a bookmark count above zero. A query error here is not caught and reaches
     * the caller.
     */
    public List<ItemTag> getBookmarksForItem(int itemId){
        List<ItemTag> retrieved = new ArrayList<>();

        String query = SqlQueries.ITEM_BOOKMARK_COLORS_QUERY;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = String.format(query,  "" + itemId);
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ItemTag bookmark = new ItemTag();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));

                    retrieved.add(bookmark);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return retrieved;
    }

    /**
     * Returns id, color and title for the listed bookmarks. Example: ids [4, 9] go into the query
     * as "4,9". Query errors reach the caller.
     */
    public List<ItemTag> getBookmarksByIds(List<Integer> ids){
        List<ItemTag> retrieved = new ArrayList<>();

        String bookmarkQuery = SqlQueries.BOOKMARKS_BY_IDS_QUERY;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = String.format(bookmarkQuery,  "" + TextUtils.join(",", ids));
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    ItemTag bookmark = new ItemTag();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));

                    retrieved.add(bookmark);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return retrieved;
    }

    /**
     * Groups bookmark rows into one BookmarkEntry per bookmark with its item ids, for export. Only
     * items in items_info that have a title and were not added by the user are included, so a
     * bookmark with no such items does not appear.
     */
    public List<BookmarkEntry> getBookmarkEntries(boolean returnAll) {
        List<BookmarkEntry> itemTags = new ArrayList<>();

        AppSettings.isSwipeEnabled(this.context);

        String selectQuery = " SELECT b_id,ii_i_id,b_title,b_color,b_created_date FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id LEFT JOIN items_info ON bi_i_id=ii_i_id WHERE ii_i_id IS NOT NULL AND ii_i_title IS NOT NULL  AND (ii_added!=1 OR ii_added IS NULL)";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);
        }
        catch (RuntimeException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (ex.getMessage().substring(0, 14).equals("no such table:")) {
                resetDatabase(true);
            } else {
                resetDatabase(false);
            }
            return itemTags;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    int bookmarkId = cursor.getInt(cursor.getColumnIndex("b_id"));
                    int itemId = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    // indexOf with a probe entry finds an existing group because
                    // BookmarkEntry.equals compares ids only. Each row scans the list, so the work
                    // grows with rows times bookmarks.
                    int found_index = itemTags.indexOf(new BookmarkEntry(bookmarkId));
                    if (found_index > -1) {
                        BookmarkEntry tag = itemTags.get(found_index);
                        tag.addItemId(itemId);
                    } else {
                        String title = cursor.getString(cursor.getColumnIndex("b_title"));
                        int color = cursor.getInt(cursor.getColumnIndex("b_color"));
                        int createdDate = cursor.getInt(cursor.getColumnIndex("b_created_date"));
                        BookmarkEntry tag = new BookmarkEntry();
                        tag.id = bookmarkId;
                        tag.title = title;
                        tag.color = color;
                        tag.createdDate = createdDate;
                        tag.addItemId(itemId);
                        itemTags.add(tag);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        Log.v("dbtrace", "dbtrace: getbookmark count: " + itemTags.size());
        return itemTags;
    }

    /**
     * Loads the child categories of main. Categories marked new or updated move to the front, in
     * the order they were read; for example, rows A (new), B, C (updated) come out as A, C, B. If
     * the query throws, resetDatabase is called and an empty list is returned.
     */
    public List<ContentItem> getSubcategories(CategoryIcons main){
        List<ContentItem> output = new ArrayList<>();

        String selectQuery = String.format(SqlQueries.SUBCATEGORIES_QUERY, main.categoryId);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return output;
        }

        try {
            if (cursor.moveToFirst()) {
                // Marks where the next new or updated category is inserted. It advances only for
                // those, so the other categories stay behind them in query order.
                int newItemsIndex = 0;
                do {
                    CategoryIcons item = new CategoryIcons();
                    item.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
                    cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.indexStart = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.indexEnd = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.subcategoryCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = !cursor.isNull(cursor.getColumnIndex("c_is_new")) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = !cursor.isNull(cursor.getColumnIndex("c_is_updated")) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.rank = ContentItem.KIND_IMAGE;

                    if(item.isNew || item.isUpdated){
                        output.add(newItemsIndex, item);
                        newItemsIndex++;
                    }
                    else {
                        output.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return output;
    }

    /**
     * Loads categories by id with the same row mapping and the same new-first ordering as
     * getSubcategories. Example: ids [4, 9] go into the IN list as "4,9".
     */
    public List<CategoryIcons> getCategoriesByIds(List<Integer> ids) {
        List<CategoryIcons> output = new ArrayList<>();

        String selectQuery = String.format(SqlQueries.CATEGORY_BY_IDS_QUERY, TextUtils.join(",", ids));
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return output;
        }

        try {
            if (cursor.moveToFirst()) {
                int newItemsIndex = 0;
                do {
                    CategoryIcons item = new CategoryIcons();
                    item.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
                    cursor.getInt(cursor.getColumnIndex("c_p_id"));
                    item.indexStart = cursor.getInt(cursor.getColumnIndex("c_index_1"));
                    item.indexEnd = cursor.getInt(cursor.getColumnIndex("c_index_2"));
                    item.itemCount = cursor.getInt(cursor.getColumnIndex("c_i_count"));
                    item.subcategoryCount = cursor.getInt(cursor.getColumnIndex("c_f_count"));
                    item.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    item.isNew = !cursor.isNull(cursor.getColumnIndex("c_is_new")) && cursor.getInt(cursor.getColumnIndex("c_is_new")) == 1;
                    item.isUpdated = !cursor.isNull(cursor.getColumnIndex("c_is_updated")) && cursor.getInt(cursor.getColumnIndex("c_is_updated")) == 1;
                    item.rank = ContentItem.KIND_IMAGE;

                    if(item.isNew || item.isUpdated){
                        output.add(newItemsIndex, item);
                        newItemsIndex++;
                    }
                    else {
                        output.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return output;
    }
    //endregion

    public List<Integer> getFavoriteIds(int limit, int randomOrder){
        // Returns favorite item ids, shuffled when randomOrder is 1, otherwise by f_id descending.
        // A limit of 0 or less adds no LIMIT. If the query throws, resetDatabase is called and an
        // empty list is returned.
        List<Integer> ids = new ArrayList<>();
        String selectQuery = String.format(SqlQueries.FAVORITES_JOIN_QUERY,
                randomOrder == 1 ? " ORDER BY RANDOM()" : " ORDER BY f_id DESC ",
                limit > 0 ? " LIMIT " + limit : "");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return ids;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Loads one page of favorites. sortType 3 sorts by title ascending and 2 by title descending;
     * 1 sorts by f_id ascending, and 0 or any other value by f_id descending. The chosen column
     * and direction are saved so getAdjacentItemId can walk favorites in the same order. A limit
     * of 0 or less means 100 rows.
     */
    public List<ContentItem> getFavorites(int offset, int limit, int sortType) {
        List<ContentItem> items = new ArrayList<>();

        boolean swipeEnabled = AppSettings.isSwipeEnabled(this.context);
        String selectQuery;
        String sortBy;
        String sortOrder;
        if(sortType == 3){
            sortOrder = SqlQueries.ORDER_ASC;
            sortBy = "ii_i_title";
        }
        else if(sortType == 2){
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "ii_i_title";
        }
        else if(sortType == 1){
            sortOrder = SqlQueries.ORDER_ASC;
            sortBy = "f_id";
        }
        else if(sortType == 0){
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "f_id";
        }
        else {
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "f_id";
        }

        AppSettings.savePreference(this.context,"last_favorite_sort_column", sortBy);
        AppSettings.savePreference(this.context,"last_favorite_sort_type", sortOrder);

        String categoryJoin = AppSettings.isAdFree(this.context) ? " LEFT JOIN category ON ii_col_int_2 = c_id" : "";

        selectQuery = String.format(SqlQueries.FAVORITES_PAGED_QUERY,
                        categoryJoin,
                        sortBy,
                        sortOrder,
                        "" + offset,
                        limit > 0 ? limit : 100);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentItem item = new ContentItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.rank = ContentItem.KIND_TEXT;
                    item.lang = swipeEnabled ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.favorite = 1;
                    // Values above Integer.MAX_VALUE are treated as milliseconds and divided by
                    // 1000, so 3,000,000,000 becomes 3,000,000. Smaller values are used as
                    // seconds.
                    item.favoriteDate = cursor.getLong(cursor.getColumnIndex("f_created_date")) > Integer.MAX_VALUE ? (int)(cursor.getLong(cursor.getColumnIndex("f_created_date")) / 1000) : cursor.getInt(cursor.getColumnIndex("f_created_date"));
                    item.edited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.added = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    // The category is built when ii_col_int_2 is set, even if the join found no
                    // category row, in which case c_id reads as 0.
                    if(AppSettings.isAdFree(this.context) && !cursor.isNull(cursor.getColumnIndex("ii_col_int_2"))){
                        item.category = new CategoryIcons();
                        item.category.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.category.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.category.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns the single count value from FAVORITES_COUNT_QUERY, or 0 when the query fails or
     * returns no row.
     */
    public int countFavorites(){
        String selectQuery = SqlQueries.FAVORITES_COUNT_QUERY;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0){
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        }
        catch (RuntimeException ex){ }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    //region HistoryHelper
    public int countHistory(int minTimestamp){
        // Counts the rows of HISTORY_QUERY. A positive minTimestamp keeps only entries created
        // after it; 0 or less counts all.
        int historyCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = minTimestamp > 0 ? " AND hi_created_date > " + minTimestamp : "";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(String.format(SqlQueries.HISTORY_QUERY, query), null);
            historyCount = cursor.getCount();
        }
        catch (RuntimeException ex){ }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return historyCount;
    }

    /**
     * Returns history item ids, shuffled when randomOrder is 1, otherwise newest entry first.
     * minTimestamp and limit are ignored at 0 or less. If the query throws, resetDatabase is
     * called.
     */
    public List<Integer> getHistoryIds(int limit, int minTimestamp, int randomOrder){
        List<Integer> ids = new ArrayList<>();
        String query = minTimestamp > 0 ? " AND hi_created_date > " + minTimestamp : "";
        String queryLimit = limit > 0 ? " LIMIT " + limit : "";
        String selectQuery = String.format(SqlQueries.HISTORY_GROUPED_QUERY,  query,
                randomOrder == 1 ? " ORDER BY RANDOM()" : " ORDER BY hi_id DESC ",
                queryLimit);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return ids;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(cursor.getColumnIndex("ii_i_id")));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Loads one 100-row page of history starting at offset. sortType 5 sorts by view count
     * ascending and 4 descending; 3 and 2 sort by title ascending and descending; 1 sorts by entry
     * id ascending, and any other value by entry id descending. The direction fills two slots of
     * the query. The saved column and direction let getAdjacentItemId follow the same order.
     */
    public List<ContentItem> getHistory(int sortType, int offset) {
        List<ContentItem> items = new ArrayList<>();

        String sortBy;
        String sortOrder;

        if(sortType == 5){
            sortOrder = SqlQueries.ORDER_ASC;
            sortBy = "viewcount";
        }
        else if(sortType == 4){
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "viewcount";
        }
        else if(sortType == 3){
            sortOrder = SqlQueries.ORDER_ASC;
            sortBy = "ii_i_title";
        }
        else if(sortType == 2){
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "ii_i_title";
        }
        else if(sortType == 1){
            sortOrder = SqlQueries.ORDER_ASC;
            sortBy = "hi_id";
        }
        else {
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "hi_id";
        }

        AppSettings.savePreference(this.context,"last_history_sort_column", sortBy);
        AppSettings.savePreference(this.context,"last_history_sort_type", sortOrder);
        String selectQuery = String.format(SqlQueries.HISTORY_VIEWCOUNT_QUERY,
                AppSettings.isAdFree(context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ",
                sortBy,
                sortOrder,
                sortOrder,
                "" + offset,
                "" + 100);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    SelectionState item = new SelectionState();
                    // Dates stored in milliseconds are divided down to seconds, as in
                    // getFavorites.
                    item.historyDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE ? (int)(cursor.getLong(cursor.getColumnIndex("hi_created_date")) / 1000) : cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    cursor.getInt(cursor.getColumnIndex("hi_id"));
                    item.viewCount = cursor.getInt(cursor.getColumnIndex("viewcount"));
                    item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.lang = AppSettings.isSwipeEnabled(this.context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                    item.edited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.added = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;

                    if(AppSettings.isAdFree(this.context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                        item.category = new CategoryIcons();
                        item.category.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.category.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.category.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }

                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns the count from ITEMS_COUNT_QUERY, or 1 when the query fails or returns no row.
     */
    public int countItems(){
        String query = SqlQueries.ITEMS_COUNT_QUERY;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        }
        catch (RuntimeException ex){ }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Loads one item with its flags, category and, if asked, its bookmarks. The body is the edit
     * text when the item is marked edited, otherwise the original text. Returns null when there is
     * no row or a query error occurs.
     */
    public ContentItem getItem(int itemId, boolean addBookmarks, boolean addBody) {
        boolean swipeEnabled = AppSettings.isSwipeEnabled(this.context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        ContentItem item = null;
        try {
            String query = "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id LEFT JOIN edit ON ii_i_id=e_i_id" +
                    (AppSettings.isAdFree(this.context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ")
                    + " WHERE " + "ii_i_id" + "=?"
                    ;
            cursor = db.rawQuery(query, new String[]{"" + itemId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new ContentItem();
                item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                item.lang = swipeEnabled ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                item.favorite = cursor.isNull(cursor.getColumnIndex("ii_fav")) ? 0 : cursor.getInt(cursor.getColumnIndex("ii_fav"));
                item.hasNote = !cursor.isNull(cursor.getColumnIndex("ii_note")) && cursor.getInt(cursor.getColumnIndex("ii_note")) == 1;
                item.edited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                item.added = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;

                if(item.edited){
                    item.body = cursor.getBlob(cursor.getColumnIndex("e_desc"));
                }
                else {
                    item.body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                }

                if(AppSettings.isAdFree(this.context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                    item.category = new CategoryIcons();
                    item.category.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
                    item.category.title = cursor.getString(cursor.getColumnIndex("c_title"));
                    item.category.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                }

                if (addBookmarks) {
                    item.bookmarks = getItemBookmarks(itemId);
                }
            }
        }
        catch (RuntimeException e){
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Stores a user-created item in items_from_user with the next free id, its body as bytes in
     * the platform default charset, and a search title built by Helper from the normalized title.
     * item.id and item.body are set on the passed object, so callers such as importData can use
     * the id right away. Returns true when the insert produced a row id.
     */
    public boolean addUserItem(ContentItem item){
        SQLiteDatabase db = this.getWritableDatabase();

        int nextId = getNextItemId();
        item.id = nextId;

        item.body = item.bodyText.getBytes();
        String normalizedTitle = Helper.normalizeQuery(item.title, context);
        String searchTitle = Helper.toSearchTitle(this.context, normalizedTitle);

        ContentValues values = new ContentValues();
        values.put("iu_i_id", nextId);
        values.put("iu_lang", item.lang);
        values.put("iu_title", item.title);
        values.put("iu_s_title", searchTitle);
        values.put("iu_body", item.body);
        long id = db.insert("items_from_user", null, values);
        return id >= 0;
    }

    /**
     * Returns an item holding only the id of the first row whose title equals searchQuery, or
     * null. Both placeholders bind the same text, so the row must also have the same length.
     */
    public ContentItem findItemByTitle(String searchQuery, boolean search, boolean withLimit) {
        AppSettings.isSwipeEnabled(this.context);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        ContentItem item = null;
        try {
            String query = "SELECT * FROM items_info WHERE ii_i_title = ? AND LENGTH(ii_i_title)=LENGTH(?)";

            cursor = db.rawQuery(query, new String[]{searchQuery, searchQuery});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new ContentItem();
                item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        }
        catch (RuntimeException ex){ }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Returns the id of the item whose title matches item.title through ITEM_ID_BY_TITLE_QUERY, or
     * -1. importData uses it to match exported user items.
     */
    public int findItemIdByTitle(ContentItem item) {
        SQLiteDatabase db = this.getReadableDatabase();
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(SqlQueries.ITEM_ID_BY_TITLE_QUERY, new String[]{item.title});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
            }
        }
        catch (RuntimeException ex){ }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Lists id, title and color of every bookmark that holds the item. A query error returns what
     * was read so far.
     */
    public List<ItemTag> getItemBookmarks(int itemId) {
        List<ItemTag> bookmarks = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String bookmarkItemQuery = SqlQueries.BOOKMARKS_FOR_ITEM_QUERY;
            String[] selectArgs = {"" + itemId};
            cursor = db.rawQuery(bookmarkItemQuery, selectArgs);
            if (cursor.moveToFirst()) {
                do {
                    ItemTag bookmark = new ItemTag();
                    bookmark.id = cursor.getInt(cursor.getColumnIndex("b_id"));
                    bookmark.title = cursor.getString(cursor.getColumnIndex("b_title"));
                    bookmark.color = cursor.getInt(cursor.getColumnIndex("b_color"));
                    bookmarks.add(bookmark);
                } while (cursor.moveToNext());
            }
        }
        catch (RuntimeException e){
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarks;
    }

    /**
     * Returns the item's history entries in the order of HISTORY_BY_ITEM_ORDERED_QUERY. Only the
     * date is kept, converted to seconds when it was stored in milliseconds.
     */
    public List<SelectionState> getHistoryEntries(int itemId) {
        List<SelectionState> history = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String historyQuery = SqlQueries.HISTORY_BY_ITEM_ORDERED_QUERY;
            String[] selectArgs = {"" + itemId};
            cursor = db.rawQuery(historyQuery, selectArgs);
            if (cursor.moveToFirst()) {
                do {
                    SelectionState historyItem = new SelectionState();
                    cursor.getInt(cursor.getColumnIndex("hi_id"));
                    historyItem.historyDate = cursor.getLong(cursor.getColumnIndex("hi_created_date")) > Integer.MAX_VALUE ? (int)(cursor.getLong(cursor.getColumnIndex("hi_created_date")) / 1000) : cursor.getInt(cursor.getColumnIndex("hi_created_date"));
                    history.add(historyItem);
                } while (cursor.moveToNext());
            }
        }
        catch (RuntimeException e){
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return history;
    }

    /**
     * Returns the first note row for the item with its id, text, position and dates, or null when
     * there is none.
     */
    public DictEntry getNote(int itemId) {
        DictEntry note = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String noteQuery = SqlQueries.NOTE_BY_ITEM_QUERY;
            String[] selectArgs = {"" + itemId};
            cursor = db.rawQuery(noteQuery, selectArgs);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                note = new DictEntry();
                note.setItemId(itemId);
                note.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                note.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                note.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                note.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                note.setUpdatedDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
            }

        }
        catch (RuntimeException e){
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return note;
    }

    /**
     * Returns id, original body and favorite flag. The body comes from i_body even when the item
     * has an edit.
     */
    public ContentItem getItemBody(int itemId) {
        ContentItem item = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String itemBodyQuery = SqlQueries.ITEM_WITH_DETAILS_QUERY;
            String[] selectArgs = {"" + itemId};
            cursor = db.rawQuery(itemBodyQuery, selectArgs);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new ContentItem();
                item.id = cursor.getInt(cursor.getColumnIndex("i_id"));
                item.body = cursor.getBlob(cursor.getColumnIndex("i_body"));
                item.favorite = !cursor.isNull(cursor.getColumnIndex("ii_fav")) ? cursor.getInt(cursor.getColumnIndex("ii_fav")) : 0;
            }

        }
        catch (RuntimeException e){
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Reads an export object back into the database in this order: favorites, notes, edits,
     * history, bookmarks, then user-added items. Favorites, history, bookmarks and bookmark items
     * are inserted only when the same row does not exist yet, so importing a file twice does not
     * duplicate them. A JSON or SQL error stops the import and returns false, and rows written
     * before it stay. The database is closed at the end in both cases.
     */
    public boolean importData(JSONObject data, ImportProgressListener callback) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            if (data.has("favority")) {
                JSONArray value = data.getJSONArray("favority");
                int count = value.length();
                for (int i = 0; i < value.length(); i++) {
                    // Cancelling breaks only the current loop. Each later section checks again
                    // before its first entry, so it also stops as long as the cancel state holds.
                    if(callback != null){
                        if(callback.isCancelled()) {
                            break;
                        }
                    }
                    int id = ((JSONObject) value.get(i)).getInt("id");
                    // The JSON int goes straight into the SQL text. NOT EXISTS skips items that
                    // are already favorites.
                    db.execSQL("INSERT INTO favorite (f_i_id) SELECT " + id + " WHERE NOT EXISTS(SELECT 1 FROM favorite WHERE f_i_id = " + id + ");");
                    if(callback != null)callback.onFavoriteProgress(i, count);
                }
            }

            if (data.has("note")) {
                JSONArray value = data.getJSONArray("note");
                int count = value.length();
                for (int i = 0; i < value.length(); i++) {
                    if(callback != null){
                        if(callback.isCancelled()) {
                            break;
                        }
                    }
                    int id = ((JSONObject) value.get(i)).getInt("id");
                    String note = ((JSONObject) value.get(i)).getString("note");
                    int position = ((JSONObject) value.get(i)).getInt("pos");
                    DictEntry entry = new DictEntry();
                    entry.setItemId(id);
                    entry.setNote(note);
                    entry.setPosition(position);
                    this.addNote(entry);
                    if(callback != null)callback.onNoteProgress(i, count);
                }
            }

            if (data.has("edit")) {
                JSONArray value = data.getJSONArray("edit");
                int count = value.length();
                for (int i = 0; i < value.length(); i++) {
                    if(callback != null){
                        if(callback.isCancelled()) {
                            break;
                        }
                    }
                    int id = ((JSONObject) value.get(i)).getInt("id");
                    String description = ((JSONObject) value.get(i)).getString("desc");
                    int ts = ((JSONObject) value.get(i)).getInt("ts");
                    ContentItem item = new ContentItem();
                    item.id = id;
                    this.addEdit(item, description, ts);
                    if(callback != null)callback.onEditProgress(i, count);
                }
            }

            if (data.has("history")) {
                JSONArray value = data.getJSONArray("history");
                int count = value.length();
                for (int i = 0; i < value.length(); i++) {
                    if(callback != null){
                        if(callback.isCancelled()) {
                            break;
                        }
                    }
                    int id = ((JSONObject) value.get(i)).getInt("id");
                    int ts = ((JSONObject) value.get(i)).getInt("ts");
                    // Times below 1 are replaced with the current time in seconds.
                    if(ts < 1) ts = (int)(System.currentTimeMillis() / 1000);
                    db.execSQL("INSERT INTO history (hi_i_id,hi_created_date) SELECT " + id + "," + ts + " WHERE NOT EXISTS(SELECT 1 FROM history WHERE hi_i_id=" + id + " AND hi_created_date=" + ts + ");");
                    if(callback != null)callback.onHistoryProgress(i, count);
                }
            }

            //save bookmarks
            HashMap<Integer, Integer> addedBookmarks = new HashMap<>();
            if (data.has("bookmark")) {
                JSONArray value = data.getJSONArray("bookmark");
                //first count items to add to show progress correctly
                int count = 0;
                // Totals the bookmark items across all bookmarks, so one progress count covers the
                // nested loop.
                for(int i = 0; i < value.length(); i++){
                    if(((JSONObject) value.get(i)).has("items")){
                        count += ((JSONObject) value.get(i)).getJSONArray("items").length();
                    }
                }

                //now add bookmarks
                int bookmarkItemIndex = 0;
                for (int i = 0; i < value.length(); i++) {
                    if(callback != null){
                        if(callback.isCancelled()) {
                            break;
                        }
                    }
                    Log.v("dbtrace", "dbtrace: bookmark 2. #" + i);
                    // A bookmark without an id is stored under the key -1 in the map.
                    int id = !((JSONObject) value.get(i)).has("id") ? -1 : ((JSONObject) value.get(i)).getInt("id");
                    int ts = ((JSONObject) value.get(i)).getInt("ts");
                    int color = ((JSONObject) value.get(i)).getInt("c");
                    String title = ((JSONObject) value.get(i)).getString("t");
                    // A bookmark counts as already present when its title, color and created date
                    // all match; it is then reused instead of added again.
                    db.execSQL("INSERT INTO bookmarks(b_title,b_color,b_created_date) SELECT ?,?,? WHERE NOT EXISTS(SELECT 1 FROM bookmarks WHERE b_title = ? and b_color = ? and b_created_date=?);", new String[]{title, "" + color, "" + ts, title, "" + color, "" + ts});
                    int newBookmarkId = -1;
                    Cursor cursor = null;
                    try {
                        // The new or existing row is looked up by the same three values to get its
                        // local id.
                        cursor = db.rawQuery("SELECT * FROM bookmarks WHERE b_title=? AND b_color=? AND b_created_date=?", new String[]{title, "" + color, "" + ts});
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            newBookmarkId = cursor.getInt(cursor.getColumnIndex("b_id"));
                        }
                    } catch (RuntimeException ex) {
                    } finally {
                        if(cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Maps the exported bookmark id to the local id. The items section uses this
                    // map, which is why bookmarks are imported before items.
                    addedBookmarks.put(id, newBookmarkId);

                    //add bookmark items
                    if(newBookmarkId > -1 && ((JSONObject) value.get(i)).has("items")){
                        JSONArray itemValue = ((JSONObject) value.get(i)).getJSONArray("items");
                        for(int j = 0; j < itemValue.length(); j++){
                            if(callback != null){
                                if(callback.isCancelled()) {
                                    break;
                                }
                            }
                            int itemId = ((JSONObject) itemValue.get(j)).getInt("id");
                            db.execSQL("INSERT INTO bookmark_items(bi_b_id,bi_i_id) SELECT ?,? WHERE NOT EXISTS(SELECT 1 FROM bookmark_items WHERE bi_b_id=? and bi_i_id=?);", new String[]{"" + newBookmarkId, "" + itemId, "" + newBookmarkId, "" + itemId});
                            if(callback != null)callback.onBookmarkItemProgress(bookmarkItemIndex, count);
                            bookmarkItemIndex++;
                        }
                    }
                }
            }

            if (data.has("items")) {
                JSONArray value = data.getJSONArray("items");
                int count = value.length();
                for (int i = 0; i < value.length(); i++) {
                    if(callback != null){
                        if(callback.isCancelled()) {
                            break;
                        }
                    }

                    ((JSONObject) value.get(i)).getInt("id");
                    String title = ((JSONObject) value.get(i)).getString("title");
                    ((JSONObject) value.get(i)).getString("searchTitle");
                    int lang = ((JSONObject) value.get(i)).getInt("lang");
                    String item_body = ((JSONObject) value.get(i)).getString("description");

                    boolean isFavorite = ((JSONObject) value.get(i)).getBoolean("favorite");
                    boolean hasNote = ((JSONObject) value.get(i)).getBoolean("note");
                    String noteText = ((JSONObject) value.get(i)).getString("noteText");
                    int notePosition = ((JSONObject) value.get(i)).getInt("notePosition");
                    boolean isEdited = ((JSONObject) value.get(i)).getBoolean("edit");
                    String editText = ((JSONObject) value.get(i)).getString("editText");

                    JSONArray histories = ((JSONObject) value.get(i)).getJSONArray("history");
                    JSONArray bookmarks = ((JSONObject) value.get(i)).getJSONArray("bookmark");

                    ContentItem item = new ContentItem();
                    item.title = title;
                    // User-added items are matched by title because their exported ids come from
                    // the source database. If no title matches, a new user item is created, and
                    // addUserItem writes its id back into item.
                    item.id = this.findItemIdByTitle(item);

                    if(item.id == -1){
                        item.title = title;
                        item.lang = lang;
                        item.bodyText = item_body;
                        this.addUserItem(item);
                    }

                    // Called with add true, toggleFavorite never removes a favorite that already
                    // exists.
                    if(isFavorite){
                        this.toggleFavorite(item.id, true);
                    }
                    if(hasNote){
                        DictEntry entry = new DictEntry();
                        entry.setItemId(item.id);
                        entry.setNote(noteText);
                        entry.setPosition(notePosition);
                        this.addNote(entry);
                    }
                    if(isEdited){
                        // A timestamp of -1 leaves out e_updated_date, so the table decides its
                        // value.
                        this.addEdit(item, editText, -1);
                    }

                    for(int j = 0; j < histories.length(); j++){
                        int ts = histories.getInt(j);
                        this.addHistory(item.id, ts);
                    }
                    for(int j = 0; j < bookmarks.length(); j++){
                        int bookmarkId = bookmarks.getInt(j);
                        // Only bookmarks imported in this run are linked. Bookmark ids missing
                        // from the map are skipped.
                        if(addedBookmarks.containsKey(bookmarkId)){
                            this.addBookmarkItem(item.id, addedBookmarks.get(bookmarkId));
                        }
                    }
                    if(callback != null)callback.onBookmarkProgress(i, count);
                }
            }
        }
        catch (JSONException | SQLException ex){
            ex.printStackTrace();
            // Closes the database before returning false. The next getWritableDatabase call
            // reopens it.
            db.close();
            return false;
        }
        db.close();
        return true;
    }

    /**
     * Loads one 100-row page of notes. limit is used as the row offset in notesQuery. sortType 3
     * and 2 sort by title ascending and descending; 1 sorts by update date ascending, and 0 or any
     * other value descending. The saved sort lets getAdjacentItemId walk notes in the same order.
     */
    public List<DictEntry> getNotes(int limit, int sortType) {
        List<DictEntry> notes = new ArrayList<>();
        String selectQuery;
        String categoryJoin = AppSettings.isAdFree(this.context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";
        String sortBy;
        String sortOrder;
        if(sortType == 3){
            sortOrder = SqlQueries.ORDER_ASC;
            sortBy = "ii_i_title";
        }
        else if(sortType == 2){
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "ii_i_title";
        }
        else if(sortType == 1){
            sortOrder = SqlQueries.ORDER_ASC;
            sortBy = "n_updated_date";
        }
        else if(sortType == 0){
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "n_updated_date";
        }
        else {
            sortOrder = SqlQueries.ORDER_DESC;
            sortBy = "n_updated_date";
        }

        AppSettings.savePreference(this.context,"last_note_sort_column", sortBy);
        AppSettings.savePreference(this.context,"last_note_sort_type", sortOrder);
        selectQuery = String.format(notesQuery,
                        categoryJoin,
                        sortBy,
                        sortOrder,
                        "" + limit);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return notes;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    DictEntry item = new DictEntry();
                    item.item = new ContentItem();
                    item.setId(cursor.getInt(cursor.getColumnIndex("n_id")));
                    item.setItemId(cursor.getInt(cursor.getColumnIndex("n_i_id")));
                    item.setNote(cursor.getString(cursor.getColumnIndex("n_note")));
                    item.setPosition(cursor.getInt(cursor.getColumnIndex("n_position")));
                    item.setCreatedDate(cursor.getInt(cursor.getColumnIndex("n_created_date")));
                    item.setUpdatedDate(cursor.getInt(cursor.getColumnIndex("n_updated_date")));
                    item.item.id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    item.item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    item.item.rank = ContentItem.KIND_TEXT;
                    item.item.lang = AppSettings.isSwipeEnabled(this.context) ? cursor.getInt(cursor.getColumnIndex("ii_lang")) : 0;
                    item.item.edited = !cursor.isNull(cursor.getColumnIndex("ii_edited")) && cursor.getInt(cursor.getColumnIndex("ii_edited")) == 1;
                    item.item.added = !cursor.isNull(cursor.getColumnIndex("ii_added")) && cursor.getInt(cursor.getColumnIndex("ii_added")) == 1;
                    item.item.hasNote = true;

                    if(AppSettings.isAdFree(this.context) && !cursor.isNull(cursor.getColumnIndex("c_id"))){
                        item.item.category = new CategoryIcons();
                        item.item.category.categoryId = cursor.getInt(cursor.getColumnIndex("c_id"));
                        item.item.category.title = cursor.getString(cursor.getColumnIndex("c_title"));
                        item.item.category.hasIcon = !cursor.isNull(cursor.getColumnIndex("c_icon")) && cursor.getInt(cursor.getColumnIndex("c_icon")) == 1;
                    }

                    notes.add(item);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Builds optional conditions: the category ids as an IN list, and language 0 or 1. Any other
     * itemLang adds no language filter. Example: catIds [3, 4] with itemLang 1 gives WHERE
     * ii_col_int_2 IN (3,4) AND ii_lang = 1. Each row becomes a ContentItem with only id and
     * title.
     */
    public List<ContentItem> getItemsByCategory(int limit, int itemLang, List<Integer> catIds){
        List<ContentItem> items = new ArrayList<>();
        StringBuilder conditions = new StringBuilder();

        if(catIds != null && catIds.size() > 0) {
            StringBuilder idsStr = new StringBuilder();
            for (Integer id : catIds) {
                idsStr.append(idsStr.length() == 0 ? "" : ",").append(id);
            }
            if(conditions.length() > 0){
                conditions.append(" AND ");
            }
            conditions.append("ii_col_int_2 IN (" + idsStr.toString() + ")");
        }

        if(itemLang == 0) {
            if(conditions.length() > 0){
                conditions.append(" AND ");
            }
            conditions.append(" ii_lang = 0 ");
        }
        else if(itemLang == 1){
            if(conditions.length() > 0){
                conditions.append(" AND ");
            }
            conditions.append("  ii_lang =1 ");
        }

        String selectQuery = String.format(SqlQueries.RANDOM_ITEMS_QUERY,
                conditions.length() > 0 ? " WHERE " + conditions.toString() : "",
                limit > 0 ? "LIMIT " + limit : "");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    String title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    items.add(new ContentItem(id, title, 0, 0));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Same conditions as getItemsByCategory, but runs RANDOM_ITEMS_FILTERED_QUERY and returns only
     * the ids.
     */
    public List<Integer> getItemIdsByCategory(int limit, int itemLang, List<Integer> catIds){
        List<Integer> items = new ArrayList<>();
        StringBuilder conditions = new StringBuilder();

        if(catIds != null && catIds.size() > 0) {
            StringBuilder idsStr = new StringBuilder();
            for (Integer id : catIds) {
                idsStr.append(idsStr.length() == 0 ? "" : ",").append(id);
            }
            if(conditions.length() > 0){
                conditions.append(" AND ");
            }
            conditions.append("ii_col_int_2 IN (" + idsStr.toString() + ")");
        }

        if(itemLang == 0) {
            if(conditions.length() > 0){
                conditions.append(" AND ");
            }
            conditions.append(" ii_lang = 0 ");
        }
        else if(itemLang == 1){
            if(conditions.length() > 0){
                conditions.append(" AND ");
            }
            conditions.append("  ii_lang = 1 ");
        }

        String selectQuery = String.format(SqlQueries.RANDOM_ITEMS_FILTERED_QUERY,
                conditions.length() > 0 ? " WHERE " + conditions.toString() : "",
                limit > 0 ? "LIMIT " + limit : "");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return items;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("ii_i_id"));
                    items.add(id);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException ex) {
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return items;
    }

    //region SearchHelper
    public List<ContentItem> searchSuggestions(String text) {
        // Lowercases the text with the app locale, has Helper build the match query, and returns
        // up to 100 items with id and title. A failing query gives an empty list.
        List<ContentItem> items = new ArrayList<>();

        text = text.toLowerCase(AppSettings.getLocale(this.context));
        String query = SqlQueries.SEARCH_MATCH_QUERY;
        String selectQuery = Helper.buildMatchQuery(this.context, query, text) + " LIMIT 0, 100";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return items;
        }
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    ContentItem item = new ContentItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("search_i_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("ii_i_title"));
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(!cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Searches items by normalized text, language and category, one 100-row page at a time
     * starting at listLength. In ad-free mode, category rows can be mixed into the results. Each
     * result row is read by fixed column position, so every query variant built here must keep the
     * same column order.
     */
    public List<ContentItem> searchItems(String query, int listLength, CategoryIcons catModel, boolean filterChange) {
        String normalizedQuery = Helper.normalizeQuery(query, this.context);
        // A category with children, opened without a query or filter change, shows its
        // subcategories instead of items. That list is not paged, so any later page is returned
        // empty.
        if(catModel != null && catModel.subcategoryCount > 0 && !filterChange && normalizedQuery.isEmpty()){
            if(listLength > 0) return new ArrayList<ContentItem>();
            return this.getSubcategories(catModel);
        }

        List<ContentItem> items = new ArrayList<>();
        // Outside a category, a query that normalizes to nothing returns no results instead of all
        // items.
        if(catModel == null && !query.isEmpty() && normalizedQuery.isEmpty()) return items;

        List<String> where = new ArrayList<>();

        boolean swipeEnabled = AppSettings.isSwipeEnabled(this.context);
        if(swipeEnabled){
            int mainLang = AppSettings.getPrimaryLanguage(this.context);
            if(mainLang == 0 || mainLang == 1){
                where.add("ii_lang=" + mainLang + " ");
            }
        }

        // Both variants put four values at this point of the select list, so the fixed positions
        // read below are the same with or without ad-free mode.
        String categoryColumns = AppSettings.isAdFree(this.context) ? "c_id, c_title,c_icon,c_index_1, " : " 9, 10, 11, 12, ";
        String categoryJoin = AppSettings.isAdFree(this.context) ? " LEFT JOIN category ON ii_col_int_2 = c_id " : " ";

        String selectQuery = String.format(SqlQueries.ITEMS_INFO_COLUMNS_QUERY, categoryColumns);

        // Voice mode reads from the search table and matches i_title with MATCH; otherwise
        // items_info is matched on ii_col_text_1 with LIKE. The condition keeps a %s, and the
        // whole query is then passed to Helper's builder with the normalized query.
        if(AppSettings.isVoiceEnabled(this.context)){
            selectQuery += SqlQueries.SEARCH_ITEMS_FROM_CLAUSE;
        }
        else{
            selectQuery += SqlQueries.ITEMS_INFO_FROM_CLAUSE;
        }

        selectQuery += categoryJoin;

        // A category without children filters on its own id. One with children uses its index
        // range, exclusive at both ends; for example, indexStart 10 and indexEnd 20 keep c_index_1
        // from 11 to 19.
        if(catModel != null && catModel != CategoryIcons.getInstance()){
            if(catModel.subcategoryCount == 0){
                where.add("ii_col_int_2 = " + catModel.categoryId);
            }
            else{
                where.add("c_index_1 > " + catModel.indexStart);
                where.add("c_index_1 < " + catModel.indexEnd);
            }
        }

        if(!normalizedQuery.isEmpty()){
            String matchCondition = "ii_col_text_1 LIKE %s ";
            if(AppSettings.isVoiceEnabled(this.context)){
                matchCondition = "i_title MATCH %s ";
            }
            where.add(matchCondition);
        }

        selectQuery += where.size() > 0 ? " WHERE " + TextUtils.join(" AND ", where) : " ";

        if(!normalizedQuery.isEmpty()){
            if(AppSettings.isVoiceEnabled(this.context)){
                selectQuery = Helper.buildMatchQuery(this.context, selectQuery, normalizedQuery);
            }
            else{
                selectQuery = Helper.buildLikeQuery(this.context, selectQuery, normalizedQuery);
            }
        }

        // In ad-free mode, the root category or one with children wraps the query in
        // CATEGORY_SEARCH_QUERY, which also receives the normalized query.
        if(AppSettings.isAdFree(this.context) && catModel != null && (catModel == CategoryIcons.getInstance() || catModel.subcategoryCount > 0)){
            selectQuery = String.format(SqlQueries.CATEGORY_SEARCH_QUERY, normalizedQuery, selectQuery);
        }
        // listLength is the row offset, so each call returns the next 100 rows after those already
        // shown.
        selectQuery += " LIMIT " + listLength + ",100";
        Log.v("dbtrace", "dbtrace: selectQuery: " + selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(selectQuery, null);
        }
        catch(RuntimeException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            if(e.getMessage().substring(0, 14).equals("no such table:")){
                this.resetDatabase(true);
            }
            else {
                this.resetDatabase(false);
            }
            return items;
        }
        if(cursor == null){
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                do {
                    // column 13 marks category rows
                    if(cursor.getInt(13) == 1){
                        // Category rows are read by position: 0 is the id, 2 the title, 4 the icon
                        // flag, 5 and 6 the counts, 7 and 8 the index range, and 9 and 10 the new
                        // and updated flags.
                        CategoryIcons item = new CategoryIcons();
                        item.categoryId = cursor.getInt(0);
                        cursor.getInt(1);
                        item.title = cursor.getString(2);
                        item.hasIcon = !cursor.isNull(4) && cursor.getInt(4) == 1;
                        item.itemCount = cursor.getInt(5);
                        item.subcategoryCount = cursor.getInt(6);
                        item.indexStart = cursor.getInt(7);
                        item.indexEnd = cursor.getInt(8);
                        item.isNew = !cursor.isNull(9) && cursor.getInt(9) == 1;
                        item.isUpdated = !cursor.isNull(10) && cursor.getInt(10) == 1;
                        item.rank = ContentItem.KIND_IMAGE;
                        items.add(item);

                    }
                    else {
                        // Item rows use positions 0 for id, 1 title, 2 favorite, 3 bookmark count,
                        // 5 note, 6 edited, 7 added, 8 language, and 9 to 11 category. Bookmarks
                        // are fetched with one extra query per row, only when the count is above
                        // zero.
                        ContentItem newItem = new ContentItem();
                        newItem.id = cursor.getInt(0);
                        newItem.title = cursor.getString(1);
                        newItem.rank = ContentItem.KIND_TEXT;
                        newItem.lang = AppSettings.isSwipeEnabled(this.context) ? cursor.getInt(8) : 0;
                        newItem.edited = !cursor.isNull(6) && cursor.getInt(6) == 1;
                        newItem.added = !cursor.isNull(7) && cursor.getInt(7) == 1;
                        newItem.favorite = cursor.isNull(2) ? 0 : cursor.getInt(2);
                        newItem.hasNote = !cursor.isNull(5) && cursor.getInt(5) == 1;
                        newItem.bookmarkCount = cursor.isNull(3) ? 0 : cursor.getInt(3);
                        if (!cursor.isNull(4)) cursor.getInt(4);
                        newItem.bookmarks = newItem.bookmarkCount > 0 ? this.getBookmarksForItem(newItem.id) : null;

                        if (newItem.title == null) {
                            newItem.title = "";
                        }

                        // In ad-free mode, positions 9 to 11 hold the joined category, read only
                        // when c_id is not NULL.
                        if (AppSettings.isAdFree(this.context) && !cursor.isNull(cursor.getColumnIndex("c_id"))) {
                            newItem.category = new CategoryIcons();
                            newItem.category.categoryId = cursor.getInt(9);
                            newItem.category.title = cursor.getString(10);
                            newItem.category.hasIcon = !cursor.isNull(11) && cursor.getInt(11) == 1;
                        }

                        items.add(newItem);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if(!cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }
    //endregion SearchHelper

    //region DataHelper
    public long addHistory(int itemId, int timestamp){
        // Inserts a view at the given time. Returns the new row id, or -1 when the insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("hi_i_id", itemId);
        values.put("hi_created_date", timestamp);

        return db.insert("history", null, values);
    }

    /**
     * hi_created_date is left out, so its value comes from the table definition.
     */
    public long addHistoryNow(int itemId){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("hi_i_id", itemId);

        return db.insert("history", null, values);
    }

    /**
     * On success the new row id is written back into note, so the caller can update or delete it
     * by id.
     */
    public boolean addNote(DictEntry note) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("n_i_id", note.getItemId());
        values.put("n_note", note.getNote());
        values.put("n_position", note.getPosition());

        long id = db.insert("note", null, values);
        if(id < 0) return false;

        note.setId((int)id);
        return true;
    }

    /**
     * Stores desc as UTF-8 bytes. A ts of -1 or less leaves out the date column. A constraint
     * violation is recorded and returns false.
     */
    public boolean addEdit(ContentItem item, String desc, int ts) {
        long id = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("e_i_id", item.id);
        values.put("e_desc", desc.getBytes(Charset.forName("UTF-8")));
        if(ts > -1){
            values.put("e_updated_date", ts);
        }
        try{
            id = db.insert("edit", null, values);
        }
        catch(SQLiteConstraintException ex){
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return id >= 0;
    }

    /**
     * Inserts without checking for an existing link. Returns the row id or -1.
     */
    public long addBookmarkItem(int itemId, int bookmarkId) {
        long returnValue = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bi_i_id", itemId);
        values.put("bi_b_id", bookmarkId);
        logDebug("add bookmark: itemId:" + itemId + "; bookmarkId:" + bookmarkId);
        returnValue = db.insert("bookmark_items", null, values);
        return returnValue;
    }

    /**
     * Returns false if the item is already in the bookmark. Otherwise it inserts the link, reloads
     * the item and the bookmark from the database, and stores the new row id in both choice.id and
     * choice.item.bookmarkItemId.
     */
    public boolean addItemToBookmark(ItemRef choice) {
        boolean exists = isItemInBookmark(choice.item.id, choice.detail.id);
        if(exists) return false;

        long returnValue = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("bi_b_id", choice.detail.id);
        values.put("bi_i_id", choice.item.id);
        returnValue = db.insert("bookmark_items", null, values);
        if(returnValue < 0) return false;

        choice.id = (int)returnValue;
        choice.item = getItem(choice.item.id, false, false);
        choice.detail = getBookmark(choice.detail.id);
        choice.item.bookmarkItemId = (int)returnValue;
        return true;
    }

    /**
     * Only title and color are written. Returns the new bookmark id, or -1 when the insert fails.
     */
    public long addBookmark(ItemTag tag) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("b_title", tag.title);
        values.put("b_color", tag.color);
        logDebug("add bookmark: title:" + tag.title + "; color:" + tag.color);
        long returnValue = db.insert("bookmarks", null, values);
        return returnValue;
    }

    /**
     * Looks up the item in favorite, then acts on that count and the add flag. If the lookup
     * fails, it returns STATUS_UNCHANGED without writing anything.
     */
    public int toggleFavorite(int itemId, boolean add){
        int returnValue = STATUS_UNCHANGED;
        String[] selectArgs = { String.valueOf(itemId) };
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = null;
        int count;
        try{
            String favoriteQuery = SqlQueries.FAVORITE_BY_ITEM_QUERY;
            cursor = db.rawQuery(favoriteQuery, selectArgs);
            count = cursor.getCount();
        }
        catch (Exception ex){
            return returnValue;
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // If present and add is true, returns ADDED without writing. If present and add is false,
        // deletes the row and returns REMOVED when exactly one row went. If absent, inserts
        // whatever add is, and returns ADDED when the row id is positive.
        if(count > 0 && add){
            return STATUS_ADDED;
        }
        else if(count > 0){
            long deleted = db.delete("favorite", "f_i_id=" + itemId, null);
            if(deleted == 1){
                returnValue = STATUS_REMOVED;
            }
        }
        else{
            ContentValues values = new ContentValues();
            values.put("f_i_id", itemId);
            long id = db.insert("favorite", null, values);
            if(id > 0) returnValue = STATUS_ADDED;

            logDebug("add favorite: id: " + itemId);
        }
        return returnValue;
    }
    //endregion DataHelper

    //region DeleteHelper
    public boolean deleteEdit(int itemId) {
        // Removes the item's edit row. Returns true when at least one row was deleted.
        SQLiteDatabase db = this.getWritableDatabase();

        long affected = db.delete("edit", "e_i_id = ?", new String[]{"" + itemId});
        return affected >= 1;
    }

    /**
     * Deletes the note by id with a bound argument. Returns true when a row was deleted.
     */
    public boolean deleteNote(int noteId) {
        SQLiteDatabase db = this.getWritableDatabase();

        long affected = db.delete("note", "n_id = ?", new String[]{"" + noteId});
        return affected >= 1;
    }

    /**
     * Also deletes by note id, but puts the id into the WHERE text. Returns true for any deleted
     * row.
     */
    public boolean removeNote(int noteId) {
        SQLiteDatabase db = this.getWritableDatabase();

        long affected = db.delete("note", "n_id=" + noteId, null);
        return affected > 0;
    }

    /**
     * Removes entries strictly later than timestamp and returns how many went.
     */
    public long deleteHistorySince(int timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("history", "hi_created_date > ? ", new String[]{"" + timestamp});
    }

    /**
     * Removes every history entry of the item and returns the count.
     */
    public long deleteHistory(int itemId) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("history", "hi_i_id=" + itemId, null);
    }

    public long deleteAllHistory() {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("history", null, null);
    }

    /**
     * Removes only the bookmark row. Its items in bookmark_items are removed separately by
     * deleteBookmarkItemsByBookmark.
     */
    public int deleteBookmark(int bookmarkId) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("bookmarks", "b_id = ?", new String[]{"" + bookmarkId});
    }

    /**
     * Deletes one bookmark_items row by its own id and returns the number removed.
     */
    public int deleteBookmarkItem(int bookmarkItemid) {
        SQLiteDatabase db = this.getWritableDatabase();

        int affected = db.delete("bookmark_items", "bi_id = ? ", new String[]{"" + bookmarkItemid});
        return affected;
    }

    /**
     * Removes the link between one bookmark and one item and returns the number removed.
     */
    public int removeItemFromBookmark(int bookmarkId, int itemId){
        SQLiteDatabase db = this.getWritableDatabase();
        int affected = db.delete("bookmark_items", "bi_b_id = ? AND bi_i_id = ?", new String[]{"" + bookmarkId, "" + itemId});
        return affected;
    }

    public long deleteAllNotes() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("note", null, null);
    }

    /**
     * Removes only the items_info row; other tables that reference the item are not touched here.
     */
    public boolean deleteItem(int itemId){
        SQLiteDatabase db = this.getWritableDatabase();

        long affected = db.delete("items_info", "ii_i_id = ?", new String[]{"" + itemId});
        return affected >= 1;
    }

    public long deleteAllFavorites(){
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("favorite", null, null);
    }

    public int deleteBookmarkItemsByBookmark(int bookmarkId){
        int affected;
        SQLiteDatabase db = this.getWritableDatabase();

        affected = db.delete("bookmark_items", "bi_b_id = ?", new String[]{"" + bookmarkId});
        return affected;
    }

    public long deleteAllBookmarkItems(){
        long affected = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        affected = db.delete("bookmark_items", null, null);
        return affected;
    }

    /**
     * Clears bookmark items first, then bookmarks. The returned count is the number of bookmarks
     * deleted.
     */
    public long deleteAllBookmarks(){
        long affected = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        affected = db.delete("bookmark_items", null, null);
        affected = db.delete("bookmarks", null, null);
        return affected;
    }
    //endregion DeleteHelper

    //region UpdateHelper
    public int updateBookmark(ItemTag tag) {
        // Writes title, color and both dates, so tag must carry the current created date as well.
        // Returns the number of rows changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("b_title", tag.title);
        values.put("b_color", tag.color);
        values.put("b_created_date", tag.createdDate);
        values.put("b_updated_date", tag.updatedDate);
        int id = db.update("bookmarks", values, "b_id = ? ",
                new String[]{"" + tag.id});

        return id;
    }

    /**
     * Replaces the text with its UTF-8 bytes and stamps the current time in seconds. Returns true
     * only when the item already had an edit row.
     */
    public boolean updateEdit(ContentItem item, String text) {
        int result = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("e_desc", text.getBytes(Charset.forName("UTF-8")));
        values.put("e_updated_date", (int)(System.currentTimeMillis() / 1000));
        result = db.update("edit", values, "e_i_id = ? ",
                new String[]{"" + item.id});
        return result >= 1;
    }

    /**
     * Writes text, position and the entry's own updated date. Returns true when a note row with
     * that id existed.
     */
    public boolean updateNote(DictEntry entry){
        int result = -1;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("n_note", entry.getNote());
        values.put("n_position", entry.getPosition());
        values.put("n_updated_date", entry.getUpdatedDate());
        result = db.update("note", values, "n_id = ? ", new String[]{"" + entry.getId()});
        return result >= 1;
    }
    //endregion UpdateHelper

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this when the file has no version yet. Setup is passed to
        // DatabaseImporter with the open database, this helper and the context.
        logDebug("on Create");

        DatabaseImporter.importUserData(db, this, this.context);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Keeps rollback-journal mode, which matches the -journal files the copy task deletes next
        // to its target file.
        db.disableWriteAheadLogging();
    }

    /**
     * Every upgrade with a context replaces the content database through a replacing copy, which
     * keeps the user tables through the merge. Entries in databaseUpdateFixes have the form
     * old-new, for example "5-6", and malformed entries are skipped. A pair matching both
     * versions, together with a fixed package name, starts recopyDatabase; without a match, a
     * replacing copy starts anyway.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.oldVersion = oldVersion;
        // Set before the copy starts, so initDatabase, which opened the file, does not report it
        // as ready.
        this.upgrading = true;
        if(this.context != null) {
            String[] updateFix = this.context.getResources().getStringArray(ArrayIds.databaseUpdateFixes);
            String applicationName = this.context.getPackageName();
            boolean recopied = false;
            for (int i = 0; i < updateFix.length; i++) {
                String[] change = updateFix[i].split("-");
                if (change.length != 2 || !isNumeric(change[0]) || !isNumeric(change[1])) {
                    continue;
                }
                int currentDatabaseVersion = Integer.parseInt(change[0]);
                int serverDatabaseVersion = Integer.parseInt(change[1]);

                if (oldVersion == currentDatabaseVersion && newVersion == serverDatabaseVersion && applicationName.equals("com.example.dictionary")) {
                    this.recopyDatabase();
                    recopied = true;
                }
            }
            if(!recopied) {
                this.copyDatabase(true);
            }
        }
    }

    /**
     * Gets the readable database, which opens it if needed, and closes it if it is open.
     */
    public synchronized void closeDatabase() {
        SQLiteDatabase db = this.getReadableDatabase();

        if (db != null)
            if (db.isOpen()) {
                db.close();
            }
    }

    /**
     * A bookmark and its item ids, built by getBookmarkEntries for export. equals and hashCode
     * depend only on id.
     */
    static class BookmarkEntry{
        int id;
        String title;
        int color;
        int createdDate;
        List<Integer> itemIds;

        BookmarkEntry(){
            itemIds = new ArrayList<>();
        }

        /**
         * Leaves itemIds unset. It is used only as a lookup probe for indexOf, which compares ids.
         */
        BookmarkEntry(int id){
            this.id = id;
        }

        public void addItemId(int id){
            this.itemIds.add(id);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || obj.getClass() != BookmarkEntry.class) return false;
            BookmarkEntry other = (BookmarkEntry) obj;
            return this.id == other.id;
        }

        @Override
        public int hashCode()
        {
            return id;
        }
    }

    /**
     * Callbacks for importData. current is the zero-based index of the entry and total the size of
     * its section; isCancelled is polled before each entry.
     */
    public interface ImportProgressListener {
        boolean isCancelled();

        void onFavoriteProgress(int current, int total);

        void onHistoryProgress(int current, int total);

        void onEditProgress(int current, int total);

        void onNoteProgress(int current, int total);

        /**
         * importData reports progress through the user-added items section with this method.
         */
        void onBookmarkProgress(int current, int total);

        void onBookmarkItemProgress(int current, int total);
    }

    public interface ExportOptions {

    }

    /**
     * Callbacks about copying and opening the database. Callers invoke them from the main thread,
     * either from the AsyncTask's main-thread steps or from initDatabase on the constructing
     * thread.
     */
    public interface DatabaseListener {
        void onCopyFinished();

        /**
         * copyDatabase passes the expected byte size and 100 as the progress maximum.
         */
        void onCopyStarted(long totalSize, int progressLimit);

        /**
         * currentProgress is a whole percent, and copiedBytes is the number of bytes written so
         * far.
         */
        void onCopyProgress(long currentProgress, long copiedBytes);

        void onStatusMessage(String message);

        void onDatabaseOpened();

        /**
         * Receives 2 when creating the empty file fails, and -1 when the asset copy fails.
         */
        void onError(int status);
    }


}
