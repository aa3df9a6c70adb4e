/*
 * Opens words from the main search list into the description page and drives its toolbar strip,
 * overflow menu and the note, bookmark, generator and history dialogs, then checks the rows or
 * page text they produce. Each test begins with the history filters reset, a fresh app and the
 * item registry reloaded, because strip and menu lookups take positions and ids from that
 * registry. Actions are followed by idles so posted work is done before SQL counts are read
 * through the app's database helper.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.backup.DescriptionFragment;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.HistoryFilters;
import com.bravolor.mainmodel.helper.ItemRegistry;
import com.bravolor.mainmodel.helper.SettingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.resources.R;

/** The word page: opened from the search list, its toolbar strip and the dialogs it opens. */
@RunWith(RobolectricTestRunner.class)
public class WordPageTest {

    private MainActivity main;

    @Before public void start() {
        HistoryFilters.reset();
        main = TestApp.start().get();
        // Reloaded after start so the registry is built for the new activity.
        ItemRegistry.reload(main);
    }

    @Test public void openingAWordShowsItAndRecordsTheView() {
        // With history on, opening apple, id 2, writes one history row for it.
        AppSettings.saveHistoryStatus(main, true);
        View page = open("apple").getView();
        assertEquals("apple", text(page, R.id.shortDescription));
        assertTrue(text(page, R.id.descriptionText).contains("la manzana"));
        assertEquals("Food and drink", text(page, R.id.relatedTitle));
        assertEquals(1, count("SELECT * FROM history WHERE hi_i_id = 2"));
    }

    @Test public void favouriteFromTheStripWritesTheRow() {
        open("apple");
        // Strip item 1 toggles the favourite; adding writes the row at once, while removing needs
        // the positive button of the dialog.
        strip(1).performClick();
        TestApp.idle(300);
        assertEquals(1, count("SELECT * FROM favorite WHERE f_i_id = 2"));

        strip(1).performClick(); // removing asks first
        TestApp.idle(300);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
        assertEquals(0, count("SELECT * FROM favorite WHERE f_i_id = 2"));
    }

    @Test public void favouriteFromTheOverflowMenuIsSaved() {
        // With item 1 saved as off and the registry reloaded, the favourite action is reached
        // through the overflow menu under the same id.
        AppSettings.saveToolbarState(main, 1, false);
        ItemRegistry.reload(main);
        open("apple");
        menuItem(1);
        TestApp.idle(300);
        assertEquals(1, count("SELECT * FROM favorite WHERE f_i_id = 2"));
    }

    @Test public void nextPreviousAndRandomFollowTheSource() {
        open("bird");                                      // id 3, opened from the search: all words by id
        // Item 8 steps forward and item 9 back through the source.
        strip(8).performClick();
        TestApp.idle(800);
        assertEquals("bread", title());                   // id 4
        strip(9).performClick();
        TestApp.idle(800);
        assertEquals("bird", title());

        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        db.toggleFavorite(12, false);                      // horse
        db.toggleFavorite(5, false);                       // cat
        // Long-pressing item 8 opens the generator; tapping the all row twice clears every choice,
        // then only favourites are picked and saved.
        strip(8).performLongClick();                       // the source: favourites only
        TestApp.idle(300);
        Dialog generator = ShadowDialog.getLatestDialog();
        generator.findViewById(R.id.allRow).performClick();      // all on, then all off
        generator.findViewById(R.id.allRow).performClick();
        generator.findViewById(R.id.favoriteRow).performClick();
        generator.findViewById(R.id.saveButton).performClick();
        TestApp.idle(300);

        strip(8).performClick();
        TestApp.idle(800);
        assertEquals("cat", title());                      // the first favourite after id 3
        strip(8).performClick();
        TestApp.idle(800);
        assertEquals("horse", title());
        menuItem(6);                                       // random, from the overflow menu
        TestApp.idle(800);
        assertEquals("cat", title());                      // the only other favourite
    }

    @Test public void aSavedNoteShowsOnThePage() {
        // Strip item 3 opens the note dialog tagged note_manager.
        DescriptionFragment word = open("apple");
        strip(3).performClick();
        TestApp.idle(300);
        Dialog dialog = noteDialog();
        dialog.findViewById(R.id.saveButton).performClick();   // empty: refused
        assertEquals(0, count("SELECT * FROM note"));
        ((EditText) dialog.findViewById(R.id.noteInput)).setText("fruit");
        // Saving fruit writes one note row for id 2 and shows it as the first note.
        dialog.findViewById(R.id.saveButton).performClick();
        TestApp.idle(300);
        assertEquals(1, count("SELECT * FROM note WHERE n_i_id = 2 AND n_note = 'fruit'"));
        assertEquals("fruit", text(word.getView(), R.id.firstNoteText));
        assertEquals(View.VISIBLE, word.getView().findViewById(R.id.firstNoteLayout).getVisibility());
    }

    @Test public void aBookmarkAddedFromTheDialogHoldsTheWord() {
        open("apple");
        // Strip item 2 opens the bookmark dialog; a new bookmark titled Fruit is created, the word
        // is added, and the join of bookmark items to bookmarks must find it.
        strip(2).performClick();
        TestApp.idle(500);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bookmark_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.title_input)).setText("Fruit");
        dialog.findViewById(R.id.new_bookmark_button).performClick();
        dialog.findViewById(R.id.add_button).performClick();
        TestApp.idle(500);
        assertEquals(1, count("SELECT * FROM bookmark_items JOIN bookmarks ON bi_b_id = b_id WHERE b_title = 'Fruit' AND bi_i_id = 2"));
    }

    @Test public void copyingWordAndTranslationCopiesBoth() {
        // Menu item 16 copies the word; with copying type 2 the clip starts with the word line and
        // contains the translation.
        AppSettings.saveCopyingType(2, main);              // "Word and translation"
        open("apple");
        menuItem(16);
        android.content.ClipboardManager clip = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("apple\n") && copied.contains("la manzana"));
    }

    @Test public void theHistoryOfAWordListsItsViews() {
        AppSettings.saveHistoryStatus(main, true);
        open("apple");
        // Two opens give two history rows; menu item 14 lists them in a RecyclerView, the first
        // child of the dialog's custom frame.
        open("apple");
        menuItem(14);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("history_manager")).getDialog();
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test public void closeLeavesTheWordPage() {
        open("apple").getView().findViewById(R.id.closeButton).performClick();
        TestApp.idle(300);
        // The page is found by its tag, so null means the description fragment was removed.
        assertEquals(null, word());
    }

    // helpers

    private DescriptionFragment open(String query) {
        ((EditText) main.findViewById(R.id.searchInput)).setText(query);
        // The search gets a second to fill the list; only its first row is clicked, so the query
        // must place the wanted word first.
        TestApp.idle(1000);
        RecyclerView list = main.findViewById(R.id.resultList);
        list.getChildAt(0).performClick();
        TestApp.idle(1000);
        return word();
    }

    /**
     * Null when no word page is shown.
     */
    private DescriptionFragment word() {
        return (DescriptionFragment) main.getSupportFragmentManager().findFragmentByTag("description");
    }

    private String title() {
        return text(word().getView(), R.id.shortDescription);
    }

    /** The icon of the strip's item with that id, scrolled into view. */
    private View strip(int itemId) {
        List<SettingItem> items = ItemRegistry.getItems(main);
        // indexOf builds a new SettingItem from the id, so it finds the item only through equality
        // on that id.
        int index = items.indexOf(new SettingItem(itemId));
        RecyclerView strip = word().getView().findViewById(R.id.optionsList);
        // Scrolling first lets the holder be laid out; an off-screen position would give no
        // holder.
        strip.scrollToPosition(index);
        TestApp.idle(100);
        return strip.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.icon);
    }

    /** Opens the page's overflow menu and taps the item with that id. */
    private void menuItem(int itemId) {
        // The popup made by the toolbar button is read from the fragment's overflowMenu field;
        // performIdentifierAction runs the item without showing the menu.
        word().getView().findViewById(R.id.toolbarButton).performClick();
        try {
            java.lang.reflect.Field menu = DescriptionFragment.class.getDeclaredField("overflowMenu");
            menu.setAccessible(true);
            ((PopupMenu) menu.get(word())).getMenu().performIdentifierAction(itemId, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestApp.idle(300);
    }

    private Dialog noteDialog() {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("note_manager")).getDialog();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int count(String sql) {
        // Counts the rows a query returns rather than reading a COUNT value; try-with-resources
        // closes the cursor.
        try (Cursor c = DictionaryDbHelper.getInstance(main, null).getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }
}
