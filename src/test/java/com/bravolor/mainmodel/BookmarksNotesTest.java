/*
 * Robolectric tests that start MainActivity and drive the bookmark-set and notes pages through
 * menus, dialogs and the word page. Each test then checks both the rows the lists show and the
 * rows left in the DictionaryDbHelper tables. The page, titles, menu, confirm and wordButton
 * helpers come from FavoritesHistoryTest, and each UI step is followed by TestApp.idle so queued
 * work finishes before an assertion reads the screen. The adapter tests bind one row holder to two
 * items in turn, as RecyclerView does when it reuses a row, to check that a rebind resets what the
 * earlier item set.
 */
package com.bravolor.mainmodel;

import static com.bravolor.mainmodel.FavoritesHistoryTest.confirm;
import static com.bravolor.mainmodel.FavoritesHistoryTest.menu;
import static com.bravolor.mainmodel.FavoritesHistoryTest.page;
import static com.bravolor.mainmodel.FavoritesHistoryTest.titles;
import static com.bravolor.mainmodel.FavoritesHistoryTest.wordButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.database.Cursor;
import androidx.preference.PreferenceManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.backup.FavoriteFragment;
import com.bravolor.mainmodel.dialog.BookmarkAdapter;
import com.bravolor.mainmodel.backup.DescriptionFragment;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.EntryListAdapter;
import com.bravolor.mainmodel.helper.ItemAdapter;
import com.bravolor.mainmodel.helper.ItemTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Bookmarks (page 5) and Notes (page 8), driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksNotesTest {

    /** Types the name into the bookmark editor on screen and presses its Add/Save button. */
    static AlertDialog saveSet(String name) {
        // Takes the most recently shown dialog, so this must be called while the set editor is the
        // newest dialog on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameInput)).setText(name);
        // After a rejected name the editor stays open, which is why the dialog is returned for the
        // caller to inspect.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the save and the list reload that follows it time to finish before the caller
        // reads the list.
        TestApp.idle(300);
        return dialog;
    }

    /**
     * Creates a set through the menu, rejects a blank name, adds word 1 to the set from the word
     * page, opens the set, then deletes it and checks that both the set and its word links are
     * gone.
     */
    @Test public void aSetMadeHereGetsAWordFromTheWordPageAndIsDeleted() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        RecyclerView items = page(main, 5);
        RecyclerView sets = ((View) items.getParent()).findViewById(R.id.set_list);
        menu(main, R.id.menu_add_set);
        // A name made only of spaces counts as empty: the editor must stay showing, with an error
        // set on its input.
        AlertDialog editor = saveSet("  ");
        assertTrue(editor.isShowing());
        assertNotNull(((EditText) editor.findViewById(R.id.nameInput)).getError());
        saveSet("Travel words");
        assertEquals(List.of("Travel words"), titles(sets, R.id.historyName));

        // Opens word 1 from page 1 and taps word-page button 2, which the next line expects to
        // have opened the "bookmark_dialog" picker.
        DescriptionFragment word = wordButton(main, 1, 1, 2);
        DialogFragment picker = (DialogFragment) word.getFragmentManager().findFragmentByTag("bookmark_dialog");
        TestApp.idle(300);
        RecyclerView choices = picker.getDialog().findViewById(R.id.bookmark_list);
        // Called only for its measure and layout, so the picker's rows exist as children before
        // getChildAt(0) is clicked.
        titles(choices, R.id.title);
        choices.getChildAt(0).performClick();
        picker.getDialog().findViewById(R.id.add_button).performClick();
        TestApp.idle(400);
        // Returning from the word page to the sets list must refresh that set's count to 1.
        main.onBackPressed();
        TestApp.idle(400);
        assertEquals(List.of("1"), titles(sets, R.id.historyCount));

        // Tapping the set row loads its words into the items list; word 1 shows there as
        // "airport".
        sets.getChildAt(0).performClick();
        TestApp.idle(600);
        assertEquals(List.of("airport"), titles(items, R.id.itemTitle));

        menu(main, R.id.menu_delete);
        confirm();
        assertEquals(List.of(), titles(sets, R.id.historyName));
        assertEquals(0, db.getAllBookmarks().size());
        // Checks the word links in bookmark_items as well, so deleting the set must remove its
        // items and not just its row in bookmarks.
        Cursor left = db.getReadableDatabase().rawQuery("SELECT * FROM bookmark_items", null);
        assertEquals(0, left.getCount());
        left.close();
    }

    /**
     * Selects every favourite, opens the bookmark picker and presses Add before its sets have
     * loaded; the first press must neither crash nor save, and a second press creates "Fruit"
     * holding both words.
     */
    @Test public void aSetAddedBeforeTheSetsHaveLoadedWaitsForThem() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        FavoriteFragment fav = TtsExportTest.favorites(main, 1, 2);
        RecyclerView list = fav.getView().findViewById(R.id.recyclerView);
        // Long-clicks each row in turn so that all of them become selected; the final assertion
        // expects 2 words.
        for (int i = 0; i < list.getChildCount(); i++) { list.getChildAt(i).performLongClick(); TestApp.idle(50); }
        ((ActionMode) ReflectionHelpers.getField(fav, "actionMode")).getMenu().performIdentifierAction(R.id.actionBookmark, 0);
        main.getSupportFragmentManager().executePendingTransactions(); // the dialog is up, its sets still loading
        Dialog picker = TtsExportTest.dialog(main, "bookmark_dialog");
        ((EditText) picker.findViewById(R.id.title_input)).setText("Fruit");
        // Keeps the previous handler so it can be put back once the press has run, because a crash
        // on a background thread would otherwise surface outside this test.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e)); // on a phone it ends the app
        picker.findViewById(R.id.add_button).performClick();
        TestApp.idle(400);
        // Restored before the assertions, so a failing assertion cannot leave the collecting
        // handler in place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
        // The press made while loading must save nothing.
        assertEquals(0, db.getAllBookmarks().size());
        // This press comes after the idle, so the sets have loaded and the set is created with
        // both selected words.
        picker.findViewById(R.id.add_button).performClick();
        TestApp.idle(400);
        assertEquals("Fruit", db.getAllBookmarks().get(0).title);
        assertEquals(2, db.getAllBookmarks().get(0).itemsCount);
    }

    /**
     * A colourless set (colour -1) and a red set holding 3 words in selection mode: the colour
     * view must show after a rebind, and a chosen set's count must include the word being added.
     */
    @Test public void aRecycledSetRowShowsItsColourAndItsCountWithTheTap() {
        MainActivity main = TestApp.start().get();
        ItemTag plain = new ItemTag(1), red = new ItemTag(2);
        plain.color = -1;
        red.color = Color.RED;
        red.itemsCount = 3;
        BookmarkAdapter adapter = new BookmarkAdapter(main, (a, p) -> { }, List.of(plain, red));
        adapter.setSelectionMode(true);
        // One holder is bound to position 0 and then to 1, as happens when a scrolled-off row is
        // reused.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1); // the row reused for a set with a colour
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.color).getVisibility());
        row.itemView.performClick(); // chosen: the word makes it 4
        // The chosen state must survive a rebind: 3 stored words plus the word being added show as
        // "4".
        adapter.onBindViewHolder(row, 1); // scrolled away and back
        assertEquals("4", ((TextView) row.itemView.findViewById(R.id.count)).getText().toString());
        // A second tap unchooses the set, so the count falls back to its stored 3.
        row.itemView.performClick();
        assertEquals("3", ((TextView) row.itemView.findViewById(R.id.count)).getText().toString());
    }

    /**
     * Inserts the set "Old" with created and updated times of 1000, renames it through menu_edit
     * and expects only the updated time to change.
     */
    @Test public void renamingASetKeepsItsCreationDate() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        db.getWritableDatabase().execSQL("INSERT INTO bookmarks (b_title, b_color, b_created_date, b_updated_date) VALUES ('Old', 5, 1000, 1000)");
        RecyclerView items = page(main, 5);
        RecyclerView sets = ((View) items.getParent()).findViewById(R.id.set_list);
        // Opens the set so that menu_edit acts on it.
        sets.getChildAt(0).performClick();
        TestApp.idle(600);

        menu(main, R.id.menu_edit);
        saveSet("New");
        assertEquals(List.of("New"), titles(sets, R.id.historyName));
        Cursor row = db.getReadableDatabase().rawQuery("SELECT b_title, b_created_date, b_updated_date FROM bookmarks", null);
        row.moveToFirst();
        assertEquals("New", row.getString(0));
        assertEquals(1000, row.getInt(1));
        // A value above 1000 shows that the rename wrote a fresh updated time while leaving the
        // created time at 1000.
        assertTrue(row.getInt(2) > 1000);
        row.close();
    }

    /**
     * Two sets each linked to word 4 show a count of 1; after the links are deleted and the
     * "key_up_book_itm" flag is set, a pause and resume must refresh both counts to 0.
     */
    @Test public void clearingAllBookmarkedWordsInTheSettingsZeroesEverySetCount() {
        ActivityController<MainActivity> app = TestApp.start();
        MainActivity main = app.get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        for (String name : new String[]{"One", "Two"}) {
            ItemTag set = new ItemTag();
            set.title = name;
            // addBookmark returns a long id, which is narrowed to int for ItemTag.id and then used
            // to link word 4 to the set.
            set.id = (int) db.addBookmark(set);
            db.addBookmarkItem(4, set.id);
        }
        RecyclerView items = page(main, 5);
        RecyclerView sets = ((View) items.getParent()).findViewById(R.id.set_list);
        assertEquals(List.of("1", "1"), titles(sets, R.id.historyCount));

        db.deleteAllBookmarkItems();
        // The flag is set by hand along with the deletion; the test expects the activity to read
        // it on resume and reload the sets.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_up_book_itm", true).apply();
        // Pausing and resuming the same activity runs onResume without recreating it, so the sets
        // list read earlier is still the one on screen.
        app.pause().resume();
        TestApp.idle(300);
        assertEquals(List.of("0", "0"), titles(sets, R.id.historyCount));
    }

    /**
     * The clear is confirmed while the notes' first load is still held back; once that load runs
     * late, it must not bring the notes back.
     */
    @Test public void deletingAllNotesBeforeTheirFirstLoadLeavesThemEmpty() {
        List<Runnable> held = new ArrayList<>();
        MainActivity main = FavoritesHistoryTest.startHoldingLoads(held);
        RecyclerView notes = page(main, 8);
        menu(main, R.id.menu_clear_all);
        confirm();
        FavoritesHistoryTest.run(held);
        assertEquals(List.of(), titles(notes, R.id.title));
    }

    /**
     * Writes a note for word 3 through word-page button 3, checks the row's word, text and time,
     * then deletes it from the row and checks that the database has no note left for that word.
     */
    @Test public void aNoteWrittenOnTheWordPageShowsInTheNotesAndItsDeleteRemovesIt() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        RecyclerView notes = page(main, 8);
        DescriptionFragment word = wordButton(main, 3, 1, 3);
        // Button 3 is expected to open the note editor under the tag "note_manager".
        DialogFragment editor = (DialogFragment) word.getFragmentManager().findFragmentByTag("note_manager");
        TestApp.idle(300);
        ((EditText) editor.getDialog().findViewById(R.id.noteInput)).setText("flies south");
        editor.getDialog().findViewById(R.id.saveButton).performClick();
        TestApp.idle(400);
        main.onBackPressed();
        TestApp.idle(400);
        assertEquals(List.of("bird"), titles(notes, R.id.title));
        assertEquals(List.of("flies south"), titles(notes, R.id.note));
        assertTrue(titles(notes, app.resources.ViewIds.dateText).get(0).contains(":")); // today's, shown as a time

        // Tapping the row's details area is expected to ask for confirmation before the note is
        // deleted.
        notes.getChildAt(0).findViewById(R.id.detailsLayout).performClick();
        confirm();
        assertEquals(List.of(), titles(notes, R.id.title));
        assertNull(db.getNote(3));
    }

    /**
     * Runs the reused-row category check on ItemAdapter and on EntryListAdapter; the latter takes
     * each word wrapped in a DictEntry that carries a note.
     */
    @Test public void aReusedRowShowsNoCategoryForAWordWithout() {
        Context context = RuntimeEnvironment.getApplication();
        List<ContentItem> words = FavoritesHistoryTest.catAndOwnWord();
        FavoritesHistoryTest.categoryShownOnlyForTheFirst(new ItemAdapter(context, null, words), R.id.itemAction);
        DictEntry catNote = new DictEntry(), ownNote = new DictEntry();
        catNote.item = words.get(0);
        ownNote.item = words.get(1);
        catNote.setNote("a pet");
        ownNote.setNote("mine");
        FavoritesHistoryTest.categoryShownOnlyForTheFirst(new EntryListAdapter(context, null, List.of(catNote, ownNote)), R.id.infoRow);
    }
}
