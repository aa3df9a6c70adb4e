/*
 * Seeds sample user data into the app's SQLite database, but only when Espresso test classes are
 * on the classpath. importUserData reads a JSON script from a string resource. For each section
 * whose page AppSettings reports as enabled by default, it inserts the JSON entries and then
 * randomly chosen filler rows into the favorite, bookmarks, bookmark_items, note and history
 * tables. Every insert runs in its own try block, so a failed row is logged and skipped. A
 * malformed JSON structure ends the whole import through the outer JSONException catch. Timestamps
 * count backwards from the current time, so entries listed first get the newest dates.
 */
package com.bravolor.mainmodel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;

import app.resources.ResourceIds;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseImporter {

    /**
     * Cached result of the classpath probe; it stays null until isEspressoPresent runs for the
     * first time.
     */
    private static AtomicBoolean espressoPresent;

    /**
     * Looks up the Espresso class by name only on the first call and caches the outcome;
     * synchronized so concurrent first calls cannot race while filling the cache, and later calls
     * just read the cached flag.
     */
    public static synchronized boolean isEspressoPresent() {
        if (espressoPresent == null) {
            try {
                Class.forName("androidx.test.espresso.Espresso");
                espressoPresent = new AtomicBoolean(true);
            }
            catch (ClassNotFoundException e) {
                espressoPresent = new AtomicBoolean(false);
            }
        }
        return espressoPresent.get();
    }

    /**
     * Expects db to be writable and items_info to be filled, since item titles and random item ids
     * are resolved against that table. Returns without inserting when Espresso is absent or the
     * script is blank.
     */
    @SuppressWarnings("ConstantConditions")
    public static void importUserData(SQLiteDatabase db, DictionaryDbHelper dbHelper, Context context) {
        Log.v("database", "database: runSQL 1");
        // sample data is only seeded when Espresso is on the classpath
        if (!isEspressoPresent())
            return;
        String script = context.getString(ResourceIds.sampleUserData);
        Log.v("database", "database: runSQL 2. " + script);
        // A blank resource means no sample data; returning here also keeps new JSONObject from
        // throwing on empty text.
        if (script.trim().isEmpty())
            return;
        try {
            JSONObject jsonObject = new JSONObject(script);
            // item_title and item_id are optional top-level extras: each one adds a favorite and a
            // note for a single item, by title lookup or by id.
            String item_title = null;
            if (jsonObject.has("item_title"))
                item_title = jsonObject.getString("item_title");
            int item_id = -1;
            if (jsonObject.has("item_id"))
                item_id = jsonObject.getInt("item_id");
            if (AppSettings.isPageEnabledDefault(context, 3)) {
                JSONArray jsonFavoriteArray;
                if (jsonObject.has("favorite"))
                    jsonFavoriteArray = jsonObject.getJSONArray("favorite");
                else
                    jsonFavoriteArray = new JSONArray();
                // Appending item_id to the parsed array sends it through the same loop as the
                // listed favorites, so it takes the last listed slot.
                if (item_id > -1){
                    jsonFavoriteArray.put(item_id);
                }
                int maxIdRnd = 50;
                // f_id values count down from maxIdRnd plus the list length, so the random rows
                // end at 1. Example: favorites [3, "Foo"] plus item_id 7 give length 3, so the
                // listed rows take 53, 52 and 51, and the random rows take 50 down to 1.
                int favorite_id = maxIdRnd + jsonFavoriteArray.length();
                long created_date;
                // Favorite dates are in milliseconds: they start 1000 seconds before now and step
                // back 10,000 seconds per row.
                created_date = System.currentTimeMillis() - 1000000;
                for (int i = 0; i < jsonFavoriteArray.length(); i++) {
                    Object entry = jsonFavoriteArray.get(i);
                    try {
                        // Integer entries are item ids, and String entries are item titles
                        // resolved through a subquery on items_info with the title bound as a
                        // parameter. Other types insert nothing but still use up an id and a date
                        // step.
                        if (entry instanceof Integer) {
                            int favorite_item_id = jsonFavoriteArray.getInt(i);
                            db.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES (" + favorite_id + "," + favorite_item_id + "," + created_date + ")");
                        }//can be String or Int
                        else if (entry instanceof String) {
                            String favorite_item_name = jsonFavoriteArray.getString(i);
                            db.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES (" + favorite_id + ", (SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = ?)," + created_date + ")", new Object[]{favorite_item_name});
                        }
                        created_date -= 10000000;
                        favorite_id--;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // The random expression yields an item id from 1 to the items_info row count minus
                // 1. Because a failed insert decrements i, this loop exits only after maxIdRnd
                // inserts have succeeded.
                for (int i = 0; i < maxIdRnd; i++) {
                    try {
                        db.execSQL("INSERT INTO `favorite`(`f_id`,`f_i_id`,`f_created_date`) VALUES (" + favorite_id + ",(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)," + created_date + ")");
                        created_date -= 10000000;
                        favorite_id--;
                    }catch (Exception e){
                        e.printStackTrace();
                        // retry this slot with another random item
                        i--;
                    }
                }
                if (item_title != null && !item_title.isEmpty()){
                    try {
                        // f_id is left out of the column list here, and the row takes the date
                        // left over after the random rows; any failure is ignored.
                        db.execSQL("INSERT INTO `favorite`(`f_i_id`,`f_created_date`) VALUES ((SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = ?)," + created_date + ")", new Object[]{item_title});
                    }catch (Exception ignored){}
                }
            }
            if (AppSettings.isPageEnabledDefault(context, 5)){
                JSONArray jsonBookmarkArray;
                if (jsonObject.has("bookmark"))
                    jsonBookmarkArray = jsonObject.getJSONArray("bookmark");
                else
                    jsonBookmarkArray = new JSONArray();
                // Bookmark, bookmark item, note and history dates are in seconds, unlike the
                // millisecond favorite dates.
                long cross_platform_sql_time = (int) (System.currentTimeMillis() / 1000);
                for (int i = 0; i < jsonBookmarkArray.length(); i++) {
                    JSONObject objItem = jsonBookmarkArray.getJSONObject(i);
                    // id and color are required: getInt sits outside the row's try block, so a
                    // missing or non-numeric value throws JSONException to the outer catch and
                    // skips all later sections. title falls back to the default bookmark title
                    // plus the id, so id 4 gives that text followed by " 4".
                    int _bookmark_id = objItem.getInt("id");
                    String _bookmark_title;
                    if (objItem.has("title"))
                        _bookmark_title = objItem.getString("title");
                    else
                        _bookmark_title = context.getString(ResourceIds.defaultBookmarkTitle) + " " + _bookmark_id;
                    int _bookmark_color = objItem.getInt("color");
                    try {
                        db.execSQL("INSERT INTO `bookmarks`(`b_id`,`b_title`,`b_color`,`b_created_date`,`b_updated_date`) VALUES (" + _bookmark_id + ",?," + _bookmark_color + "," + cross_platform_sql_time + "," + cross_platform_sql_time + ")", new Object[]{_bookmark_title});
                        // The date steps only after a successful insert, so a failed row leaves no
                        // gap in the dates.
                        cross_platform_sql_time -= 1000;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                JSONArray jsonBookmarkItemArray;
                if (jsonObject.has("bookmark_item"))
                    jsonBookmarkItemArray = jsonObject.getJSONArray("bookmark_item");
                else
                    jsonBookmarkItemArray = new JSONArray();
                // Bookmark items start 1000 seconds before now and step back 1000 seconds per
                // successful row.
                cross_platform_sql_time = (int) ((System.currentTimeMillis() / 1000) - 1000);
                for (int i = 0; i < jsonBookmarkItemArray.length(); i++) {
                    JSONObject objItem = jsonBookmarkItemArray.getJSONObject(i);
                    // Both id and bookmark are read outside the try, so a missing key ends the
                    // import rather than skipping just this row.
                    Object item_identity = objItem.get("id");
                    int _bookmark_id = objItem.getInt("bookmark");
                    try {
                        if (item_identity instanceof Integer) {
                            int _book_item_id = objItem.getInt("id");
                            // bi_id counts down from the list length; three items get 3, 2 and 1
                            // in list order.
                            db.execSQL("INSERT INTO `bookmark_items`(`bi_id`,`bi_b_id`,`bi_i_id`,`bi_created_date`) VALUES (" + (jsonBookmarkItemArray.length() - i) + "," + _bookmark_id + "," + _book_item_id + "," + cross_platform_sql_time + ")");
                        }
                        //if you want to insert from a name.
                        else if (item_identity instanceof String) {
                            String item_name = objItem.getString("id");
                            db.execSQL("INSERT INTO `bookmark_items`(`bi_id`,`bi_b_id`,`bi_i_id`,`bi_created_date`) VALUES (" + (jsonBookmarkItemArray.length() - i) + "," + _bookmark_id + ",(SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = ?)," + cross_platform_sql_time + ")", new Object[]{item_name});
                        }
                        cross_platform_sql_time -= 1000;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if (AppSettings.isPageEnabledDefault(context, 8)){
                JSONArray jsonNoteArray;
                if (jsonObject.has("note"))
                    jsonNoteArray = jsonObject.getJSONArray("note");
                else
                    jsonNoteArray = new JSONArray();
                // Notes start 1100 seconds before now and step back 1123 seconds per successful
                // insert.
                long cross_platform_sql_time = (int) (System.currentTimeMillis() / 1000) - 1100;
                for (int i = 0; i < jsonNoteArray.length(); i++) {
                    JSONObject objItem = jsonNoteArray.getJSONObject(i);
                    String note_item_id;
                    // Without an id, note_item_id holds a SQL expression rather than a number. It
                    // is spliced into the statement, so SQLite picks a random item when the row is
                    // inserted.
                    if (objItem.has("id"))
                        note_item_id = String.valueOf(objItem.getInt("id"));
                    else
                        note_item_id = "(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)";
                    int _note_position;
                    if (objItem.has("position"))
                        _note_position = objItem.getInt("position");
                    else
                        _note_position = 0;
                    // The default note text is numbered from 1 by list position.
                    String _note_note;
                    if (objItem.has("note"))
                        _note_note = objItem.getString("note");
                    else
                        _note_note = context.getString(ResourceIds.defaultNoteText) + " " + (i + 1);
                    try {
                        db.execSQL("INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES (" + note_item_id + ",?," + _note_position + "," + cross_platform_sql_time + "," + cross_platform_sql_time + ")", new Object[]{_note_note});
                        cross_platform_sql_time -= 1123;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < 50; i++) {
                    // Filler notes continue the numbering after the listed notes: with two listed
                    // notes they are labelled 3 to 52.
                    String _sample_note = context.getString(ResourceIds.defaultNoteText) + " " + (jsonNoteArray.length() + i + 1);
                    try {
                        db.execSQL("INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES ((ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1),?,0,"+cross_platform_sql_time+","+cross_platform_sql_time+")", new Object[]{_sample_note});
                        cross_platform_sql_time -= 1123;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // retry this note with another random item
                        i--;
                    }
                }
                // The title note and the id note both use the date reached after the filler notes,
                // because neither insert steps it.
                if (item_title != null && !item_title.isEmpty()){
                    try {
                        db.execSQL("INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES ((SELECT `ii_i_id` FROM `items_info` WHERE `ii_i_title` = ?)," + "?," + "0," + cross_platform_sql_time + "," + cross_platform_sql_time + ")", new Object[]{item_title, context.getString(ResourceIds.defaultNoteText)});
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if (item_id > -1){
                    try {
                        db.execSQL("INSERT INTO `note`(`n_i_id`,`n_note`,`n_position`,`n_created_date`,`n_updated_date`) VALUES (" + item_id + "," + "?," + "0," + cross_platform_sql_time + "," + cross_platform_sql_time + ")", new Object[]{context.getString(ResourceIds.defaultNoteText)});
                    }
                    catch (Exception e){ e.printStackTrace(); }
                }
            }
            if (AppSettings.isPageEnabledDefault(context, 2)) {
                JSONArray jsonHistoryArray;
                if (jsonObject.has("history"))
                    jsonHistoryArray = jsonObject.getJSONArray("history");
                else
                    jsonHistoryArray = new JSONArray();
                // History starts 1029 seconds before now and steps back 1029 seconds per
                // successful row.
                long cross_platform_sql_time = (int) (System.currentTimeMillis() / 1000) - 1029;
                for (int i = 0; i < jsonHistoryArray.length(); i++) {
                    // Each history entry must be readable by getInt as an item id; otherwise
                    // JSONException leaves the loop and ends the import.
                    int history_item_id = jsonHistoryArray.getInt(i);
                    try {
                        // Listed entries take hi_id from the list length down to 1. The filler
                        // rows below take ids from the length plus 50 down to the length plus 1,
                        // so with two listed entries the filler ids run from 52 down to 3.
                        db.execSQL("INSERT INTO `history`(`hi_id`,`hi_i_id`,`hi_created_date`,`hi_updated_date`) VALUES (" + (jsonHistoryArray.length() - i) + "," + history_item_id + "," + cross_platform_sql_time + "," + cross_platform_sql_time + ")");
                        cross_platform_sql_time -= 1029;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                for (int i = 0; i < 50; i++) {
                    try {
                        db.execSQL("INSERT INTO `history`(`hi_id`,`hi_i_id`,`hi_created_date`,`hi_updated_date`) VALUES (" + (jsonHistoryArray.length() + 50 - i) + ",(ABS(RANDOM()) % ((select count(*) from items_info) - 1) + 1)," + cross_platform_sql_time + "," + cross_platform_sql_time + ")");
                        cross_platform_sql_time -= 1029;
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        // retry this entry with another random item
                        i--;
                    }
                }
            }
        }
        catch (JSONException e) {
            // Any JSON structure error lands here and stops every section not yet reached.
            e.printStackTrace();
        }
    }
}
