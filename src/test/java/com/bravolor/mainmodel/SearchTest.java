/*
 * Tests the search page inside MainActivity against the test dictionary. The tests type into
 * searchInput, click rows, menu items and dialog buttons, then read row titles, the title bar and
 * the word page's item_id. Before each test the keyword filters are reset and a new activity is
 * started. search finds the SearchFragment among the manager's fragments on every call, so view,
 * list, rows and row always read the current page. Dialogs are found by fragment tag or as the
 * latest shown dialog. DictionaryDbHelper is queried directly to check favourites, added and
 * edited words, and searchItems itself.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.backup.DescriptionFragment;
import com.bravolor.mainmodel.backup.SearchFragment;
import com.bravolor.mainmodel.dialog.ItemEditDialog;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.HistoryFilters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.resources.R;

/** Search page (page 1): typing, categories, the word page, favourites, action mode, filters, paste, voice, shared text, adding a word. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private MainActivity activity;

    @Before
    public void openSearch() {
        // The keyword filters are static state, so they are reset first to keep a filter saved in
        // one test out of the next.
        HistoryFilters.KeywordFilters.reset();
        activity = TestApp.start().get();
    }

    private SearchFragment search() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SearchFragment) return (SearchFragment) f;
        // Fails when the current activity holds no SearchFragment, so a missing page surfaces here
        // rather than as a null view.
        throw new AssertionError("no search page");
    }

    private View view(int id) {
        return search().getView().findViewById(id);
    }

    private void type(String text) {
        ((TextView) view(R.id.searchInput)).setText(text);
        TestApp.idle(400);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.resultList);
    }

    /** Opens the search settings, taps the given views in them, and saves. */
    private void saveSearchSettings(int... taps) {
        // With no taps given, the settings are saved unchanged.
        view(R.id.settingsButton).performClick();
        TestApp.idle(300);
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("search_settings_dialog");
        for (int id : taps) settings.getDialog().findViewById(id).performClick();
        settings.getDialog().findViewById(R.id.saveButton).performClick();
        TestApp.idle(400);
    }

    /**
     * Reads only rows attached as children, in screen order, so items scrolled out of view are not
     * listed.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.itemTitle)).getText().toString());
        return titles;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the itemView access would then throw.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private Fragment wordPage() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.wordContainer);
    }

    private AlertDialog editDialog() {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_dialog")).getDialog();
    }

    @Test
    public void queryListsMatchingWordsAndTapOpensWordPage() {
        type("ca");
        // "ca" matches two words; clicking the second, caballo, opens the word page for item 26.
        assertEquals(Arrays.asList("cat", "caballo"), rows());

        row(1).performClick();
        TestApp.idle(500);
        assertTrue(wordPage() instanceof DescriptionFragment);
        assertEquals(26, wordPage().getArguments().getInt("item_id"));
    }

    @Test
    public void categoryRowNarrowsListAndBackReturns() {
        assertEquals("Animals", rows().get(0));
        row(0).performClick();
        TestApp.idle(500);
        // A category row switches the page into that category: the title becomes the category
        // name, and the list holds its 10 words.
        assertEquals("Animals", activity.getTitle().toString());
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals(Arrays.asList("bird", "cat", "dog", "fish"), rows().subList(0, 4));

        type("p");
        // Typing inside a category narrows only that category's words.
        assertEquals(Arrays.asList("pájaro", "perro", "pez"), rows());

        // The first back returns the category to its full 10 items; the second leaves the category
        // and restores the Search title and the 44 rows of the empty box.
        activity.onBackPressed();
        TestApp.idle(400);
        assertEquals(10, list().getAdapter().getItemCount());
        activity.onBackPressed();
        TestApp.idle(600);
        assertEquals("Search", activity.getTitle().toString());
        assertEquals(44, list().getAdapter().getItemCount());
    }

    @Test
    public void emptyBoxListsCategoriesAndWordsAndNoHitShowsAddViews() {
        // With an empty box the category rows come first, followed by words.
        assertEquals(Arrays.asList("Animals", "Food and drink", "Travel", "Greetings", "airport", "apple"), rows());
        assertEquals(View.GONE, view(R.id.noResultView).getVisibility());
        // With hits the add button is INVISIBLE rather than GONE; with no hit both it and the
        // no-result view become VISIBLE.
        assertEquals(View.INVISIBLE, view(R.id.addButton).getVisibility());

        type("zzq");
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.noResultView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.addButton).getVisibility());
    }

    @Test
    public void addedWordOpensAndIsSearchable() {
        type("zebra");
        shadowOf(activity).clickMenuItem(R.id.addWordItem);
        TestApp.idle(300);
        AlertDialog dialog = editDialog();
        // The add dialog starts with the typed query as the title.
        assertEquals("zebra", ((EditText) dialog.findViewById(R.id.editWordTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editWordBody)).setText("la cebra");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(500);

        // After saving, the word page opens on the new item; its id is read from there to fetch
        // the stored row.
        int id = wordPage().getArguments().getInt("item_id");
        ContentItem added = DictionaryDbHelper.getInstance(activity, null).getItem(id, false, true);
        assertEquals("zebra", added.title);
        assertTrue(added.added);
        assertEquals("la cebra", new String(added.body));

        activity.onBackPressed();
        // Going back and typing a prefix must find the added word like any other.
        type("zeb");
        assertEquals(Arrays.asList("zebra"), rows());
    }

    @Test
    public void existingWordOffersEditInPlaceOfTheAddDialog() {
        shadowOf(activity).clickMenuItem(R.id.addWordItem);
        TestApp.idle(300);
        ((EditText) editDialog().findViewById(R.id.editWordTitle)).setText("dog");
        editDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(400);

        int dialogs = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ItemEditDialog) dialogs++;
        // Only one ItemEditDialog may remain, so the edit dialog replaces the add dialog.
        assertEquals("the add dialog is replaced, not stacked", 1, dialogs);
        EditText title = editDialog().findViewById(R.id.editWordTitle);
        assertEquals("dog", title.getText().toString());
        // The edit dialog locks the title, so only the body can change.
        assertFalse(title.isEnabled());

        ((EditText) editDialog().findViewById(R.id.editWordBody)).setText("el perro");
        editDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
        // Item 7 is the dog entry; saving marks it edited and stores the new body.
        ContentItem dog = DictionaryDbHelper.getInstance(activity, null).getItem(7, false, true);
        assertTrue(dog.edited);
        assertEquals("el perro", new String(dog.body));
    }

    @Test
    public void starTogglesFavouriteAndBookmarkIconOpensBookmarkDialog() {
        type("dog");
        // The star toggles item 7's favourite flag from 0 to 1 and back.
        row(0).findViewById(R.id.itemStar).performClick();
        TestApp.idle(200);
        assertEquals(1, DictionaryDbHelper.getInstance(activity, null).getItem(7, false, false).favorite);
        row(0).findViewById(R.id.itemStar).performClick();
        TestApp.idle(200);
        assertEquals(0, DictionaryDbHelper.getInstance(activity, null).getItem(7, false, false).favorite);

        row(0).findViewById(R.id.itemBookmarkButton).performClick();
        TestApp.idle(300);
        // The bookmark button must show a dialog fragment under this tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("sdsds"));
    }

    @Test
    public void longPressStartsActionModeOnWords() {
        type("b");
        // A long press starts action mode on the first word. A plain click then adds the second
        // row to the selection, so two are selected and the tabs are hidden.
        row(0).performLongClick();
        TestApp.idle(200);
        row(1).performClick();
        TestApp.idle(200);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(2, ((com.bravolor.mainmodel.helper.ItemListAdapter) list().getAdapter()).getSelectedCount());
    }

    @Test
    public void endWithFilterAndItsUndoRerunTheSearch() {
        type("t");
        assertEquals(Arrays.asList("Travel", "thank you", "ticket", "train", "tren"), rows());
        // Choosing the end-with match shows words that end in t instead of those that start with
        // it, and shows the filter banner.
        saveSearchSettings(R.id.endWithRadio);
        assertEquals(Arrays.asList("Travel", "airport", "cat", "ticket"), rows());
        assertTrue(view(R.id.filterBanner).isShown());

        // Undo hides the banner and runs the starts-with search again.
        view(R.id.undoButton).performClick();
        TestApp.idle(400);
        assertFalse(view(R.id.filterBanner).isShown());
        assertEquals(Arrays.asList("Travel", "thank you", "ticket", "train", "tren"), rows());
    }

    @Test
    public void searchSettingsSavedWithoutAMatchChoiceKeepTheHits() {
        type("ca");
        saveSearchSettings();
        assertEquals(Arrays.asList("cat", "caballo"), rows());
    }

    @Test
    public void wordDeletedOnAnotherPageLeavesTheList() {
        type("ca");
        // After the activity is told of the deletion, cat leaves the list and caballo stays,
        // without a new search being typed.
        activity.notifyItemDeleted(4, 5);
        TestApp.idle(300);
        assertEquals(Arrays.asList("caballo"), rows());
    }

    @Test
    public void pasteVoiceAndSharedTextFillTheBox() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "the dog, the cat"));
        view(R.id.pasteButton).performClick();
        TestApp.idle(300);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // The clipboard text yields three choices; picking the third searches for cat alone.
        assertEquals(3, pick.getListView().getCount());
        shadowOf(pick.getListView()).performItemClick(2);
        TestApp.idle(400);
        assertEquals(Arrays.asList("cat"), rows());

        // The preference is set before the voice search starts.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("primary_language", 1).commit();
        type("");
        view(R.id.searchIcon).performClick();
        // Tapping the search icon with an empty box starts a speech recognition activity for a
        // result. Its result with one word is fed back and fills the box.
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.speech.action.RECOGNIZE_SPEECH", speech.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra("android.speech.extra.RESULTS", new ArrayList<>(Arrays.asList("perro")));
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, result);
        TestApp.idle(400);
        assertEquals(Arrays.asList("perro"), rows());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "gato")
                .setClassName(activity, MainActivity.class.getName());
        // A send intent with plain text builds a new activity. The field is replaced, so view and
        // rows read the new page, whose box and list must show the shared word.
        activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        TestApp.idle(600);
        assertEquals("gato", ((TextView) view(R.id.searchInput)).getText().toString());
        assertEquals(Arrays.asList("gato"), rows());
    }

    // the rules under the search box: accents, case, quotes and several words, in both FTS MATCH and LIKE modes
    @Test
    public void searchItemsIgnoresAccentsCaseAndQuotesInBothModes() throws Exception {
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(activity, null);
        // The private static voiceFlag is set to each value of the loop in turn. The saved value
        // is put back in finally, so the field is restored even when an assertion fails.
        Field voice = AppSettings.class.getDeclaredField("voiceFlag");
        voice.setAccessible(true);
        Object saved = voice.get(null);
        try {
            for (Boolean fts : new Boolean[]{true, false}) {
                voice.set(null, fts);
                assertEquals(Arrays.asList("pájaro"), titles(db.searchItems("PAJARO", 0, null, false)));
                assertEquals(Arrays.asList("estación"), titles(db.searchItems("estacion", 0, null, false)));
                // Doubled spaces and an unfinished accented word still find the phrase.
                assertEquals(Arrays.asList("buenos días"), titles(db.searchItems("Buenos  Dí", 0, null, false)));
                // An apostrophe inside the query is ignored instead of ending the match.
                assertEquals(Arrays.asList("good morning"), titles(db.searchItems("good' morn", 0, null, false)));
                // A query made only of quote and percent characters returns an empty list without
                // an error in both modes.
                assertTrue(db.searchItems("'\"%", 0, null, false).isEmpty());
                // An apostrophe between letters that match no word still gives no hits.
                assertTrue(db.searchItems("o'q", 0, null, false).isEmpty());
            }
        } finally {
            voice.set(null, saved);
        }
    }

    /**
     * Keeps the titles in the order searchItems returned, so the assertions also check ranking.
     */
    private static List<String> titles(List<ContentItem> items) {
        List<String> titles = new ArrayList<>();
        for (ContentItem item : items) titles.add(item.title);
        return titles;
    }
}
