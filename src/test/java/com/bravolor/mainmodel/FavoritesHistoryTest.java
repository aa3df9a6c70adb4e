/*
 * Robolectric tests of the favourites and history pages, plus the static helpers
 * BookmarksNotesTest reuses. page switches the ViewPager by page id and returns that page's list,
 * and titles lays the list out and reads one TextView from each row. menu and confirm press a
 * toolbar item and the OK button of the newest dialog, and wordButton opens a word page and taps
 * one of its option buttons. startHoldingLoads queues AsyncTask work instead of running it, until
 * run releases it, so a test can act before the pages' first loads finish.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravolor.mainmodel.backup.DescriptionFragment;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.CategoryIcons;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ItemRegistry;
import com.bravolor.mainmodel.helper.SelectableItemAdapter;
import com.bravolor.mainmodel.helper.SettingItem;
import com.bravolor.mainmodel.pager.TabFragmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Favourites (page 3) and History (page 2), driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesHistoryTest {

    /** Shows the page with the given id and returns its list. */
    static RecyclerView page(MainActivity main, int pageId) {
        ViewPager pager = main.findViewById(R.id.pager);
        // getPositionOfId maps the page id to the adapter position, because page ids and pager
        // positions need not match.
        pager.setCurrentItem(((TabFragmentAdapter) pager.getAdapter()).getPositionOfId(pageId));
        // Rebuilds the options menu so that menu() finds the items of the page just shown.
        main.invalidateOptionsMenu();
        TestApp.idle(1000);
        // The page's fragment is the one whose getCurrentOption equals the id; its list id differs
        // by page: item_list for 5, recycler_view for 8, recyclerView for the others.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof BaseMenuFragment && ((BaseMenuFragment) f).getCurrentOption() == pageId)
                return (RecyclerView) f.getView().findViewById(pageId == 5 ? R.id.item_list : pageId == 8 ? R.id.recycler_view : R.id.recyclerView);
        throw new AssertionError("no page " + pageId);
    }

    /** The titles the list shows, top first. */
    static List<String> titles(RecyclerView list, int titleId) {
        // An exact 480 x 2000 measure and layout makes the list bind its rows without a window;
        // only rows that fit in the 2000 px height become children and are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Ending the animations drops rows still animating out, so removed items are not read as
        // titles.
        list.getItemAnimator().endAnimations();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(titleId)).getText().toString());
        return out;
    }

    /** Chooses an item of the shown page's options menu, as a tap on it does. */
    static void menu(MainActivity main, int itemId) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(itemId);
        // Sends the item through onMenuItemSelected with FEATURE_OPTIONS_PANEL, the same path a
        // tap on an options item takes.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        TestApp.idle(300);
    }

    /** Presses OK in the dialog on screen. */
    static void confirm() {
        // The newest dialog is cast to AlertDialog, so any other kind of dialog on top throws
        // ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
    }

    /** Opens the word page from the given page and taps the word-page button with the given toolbar id. */
    static DescriptionFragment wordButton(MainActivity main, int wordId, int sourcePage, int buttonId) {
        main.openItemFromPage(wordId, sourcePage);
        TestApp.idle(1500);
        DescriptionFragment word = (DescriptionFragment) main.getSupportFragmentManager().findFragmentById(R.id.wordContainer);
        // A buttonId of 0 only opens the word, which is how the history test records views.
        if (buttonId > 0) tapWordButton(main, word, buttonId);
        return word;
    }

    /**
     * Finds the button's position in ItemRegistry's list, which must match the order of
     * optionsList, then scrolls there so a holder exists before its icon is clicked; an unknown id
     * fails the test.
     */
    static void tapWordButton(MainActivity main, DescriptionFragment word, int buttonId) {
        RecyclerView options = word.getView().findViewById(R.id.optionsList);
        List<SettingItem> items = ItemRegistry.getItems(main);
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).itemId == buttonId) {
                options.scrollToPosition(i);
                TestApp.idle(100);
                options.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.icon).performClick();
                TestApp.idle(1000);
                return;
            }
        throw new AssertionError("no word button " + buttonId);
    }

    /** Starts the app with its background tasks (the pages' first loads) held back, as on a slow device, until run(held). */
    static MainActivity startHoldingLoads(List<Runnable> held) {
        Intent next = TestApp.splash(new Intent(Intent.ACTION_MAIN));
        // Every AsyncTask is added to held instead of being executed, until run is called.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The intent returned by the splash step is the one used to start MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.idle(500);
        return main;
    }

    static void run(List<Runnable> held) {
        // Runs a copy, because a task may add more work to held during the loop; work added that
        // way is not run in this pass.
        new ArrayList<>(held).forEach(Runnable::run);
        TestApp.idle(300);
    }

    /**
     * Word 2 is favourited, and the clear is confirmed before the first load runs; once the load
     * is released, both the list and the database must be empty.
     */
    @Test public void clearingFavouritesBeforeTheirFirstLoadEmptiesThem() {
        List<Runnable> held = new ArrayList<>();
        MainActivity main = startHoldingLoads(held);
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        db.toggleFavorite(2, true);
        RecyclerView list = page(main, 3);
        menu(main, R.id.menuClear);
        confirm();
        run(held);
        assertEquals(List.of(), titles(list, R.id.itemTitle));
        assertEquals(0, db.countFavorites());
    }

    @Test public void turningTheHistoryOnBeforeItsFirstLoadShowsIt() {
        List<Runnable> held = new ArrayList<>();
        MainActivity main = startHoldingLoads(held);
        // The history time is stored in seconds, hence the division by 1000 and the cast to int.
        DictionaryDbHelper.getInstance(main, null).addHistory(4, (int) (System.currentTimeMillis() / 1000));
        RecyclerView list = page(main, 2);
        main.findViewById(R.id.panelSwitch).performClick();
        TestApp.idle(400);
        run(held);
        assertEquals(List.of("bread"), titles(list, R.id.itemTitle));
    }

    /**
     * Favourites words 2 and 3 through word-page button 1; the list shows the newest first, so
     * deleting row 1 removes "apple".
     */
    @Test public void favouriteAddedOnWordPageShowsAndItsDeleteRemovesIt() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        RecyclerView list = page(main, 3);
        wordButton(main, 2, 1, 1);
        wordButton(main, 3, 1, 1);
        main.onBackPressed();
        TestApp.idle(400);
        assertEquals(List.of("bird", "apple"), titles(list, R.id.itemTitle));

        list.getChildAt(1).findViewById(R.id.itemDeleteContainer).performClick();
        confirm();
        assertEquals(List.of("bird"), titles(list, R.id.itemTitle));
        assertEquals(1, db.countFavorites());
    }

    /**
     * The favourites page is shown once while still empty, and a word favourited later must appear
     * when the page is shown again.
     */
    @Test public void aWordFavouritedFromSearchShowsOnTheFavouritesPageVisitedBefore() {
        MainActivity main = TestApp.start().get();
        assertEquals(List.of(), titles(page(main, 3), R.id.itemTitle));
        page(main, 1);
        wordButton(main, 2, 1, 1);
        main.onBackPressed();
        TestApp.idle(400);
        assertEquals(List.of("apple"), titles(page(main, 3), R.id.itemTitle));
    }

    /**
     * The favourite is removed in the database after the list has shown it, so the row's delete
     * must not toggle it back on; the count must stay 0.
     */
    @Test public void deletingAFavouriteRemovedElsewhereDoesNotAddItBack() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        db.toggleFavorite(2, true);
        RecyclerView list = page(main, 3);
        assertEquals(List.of("apple"), titles(list, R.id.itemTitle));
        db.toggleFavorite(2, false);

        list.getChildAt(0).findViewById(R.id.itemDeleteContainer).performClick();
        confirm();
        assertEquals(0, db.countFavorites());
    }

    @Test public void viewedWordsFillTheHistoryAndClearLastHourRemovesExactlyThose() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        // Two hours back (2 * 3600 s) puts word 4 outside the last hour, so the later clear must
        // keep it.
        db.addHistory(4, (int) (System.currentTimeMillis() / 1000) - 2 * 3600);
        RecyclerView list = page(main, 2);
        main.findViewById(R.id.panelSwitch).performClick();
        TestApp.idle(400);
        // Views words 1, 2, 3 and 2 again; newest first, this gives apple (twice, count "2"),
        // bird, airport and then the older bread.
        for (int id : new int[]{1, 2, 3, 2}) wordButton(main, id, 1, 0);
        main.onBackPressed();
        TestApp.idle(400);
        assertEquals(List.of("apple", "bird", "airport", "bread"), titles(list, R.id.itemTitle));
        assertEquals(List.of("2", "1", "1", "1"), titles(list, R.id.itemCount));

        menu(main, R.id.clearHour);
        confirm();
        assertEquals(List.of("bread"), titles(list, R.id.itemTitle));
    }

    @Test public void nextFromTheHistoryOpensTheNextWordOfTheList() {
        MainActivity main = TestApp.start().get();
        DictionaryDbHelper db = DictionaryDbHelper.getInstance(main, null);
        int now = (int) (System.currentTimeMillis() / 1000);
        // All four entries share one time, and the test relies on the list showing "bird" (word 3)
        // second.
        for (int id : new int[]{5, 1, 3, 2}) db.addHistory(id, now);
        RecyclerView list = page(main, 2);
        main.findViewById(R.id.panelSwitch).performClick();
        TestApp.idle(400);
        assertEquals("bird", titles(list, R.id.itemTitle).get(1));

        list.getChildAt(1).performClick();
        TestApp.idle(1500);
        DescriptionFragment word = (DescriptionFragment) main.getSupportFragmentManager().findFragmentById(R.id.wordContainer);
        tapWordButton(main, word, 8);
        TestApp.idle(1000);
        word = (DescriptionFragment) main.getSupportFragmentManager().findFragmentById(R.id.wordContainer);
        // Button 8 on bird's page must open word 1, the row shown after bird in the history list.
        assertEquals(1, word.getArguments().getInt("item_id"));
    }

    /** A word of a category, then a word the user added, which has none. */
    static List<ContentItem> catAndOwnWord() {
        ContentItem cat = new ContentItem(5, "cat", 0, 0), own = new ContentItem(50, "my word", 0, 0);
        cat.category = new CategoryIcons();
        cat.category.title = "Animals";
        return List.of(cat, own);
    }

    /** Binds the adapter's two rows in turn to one row: the category view shows for the first only. */
    static void categoryShownOnlyForTheFirst(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int viewId) {
        // One holder is bound to both words in turn, so the second bind must hide the category
        // view that the first bind showed.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(viewId).getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(viewId).getVisibility());
    }

    @Test public void aReusedRowShowsNoCategoryForAWordWithout() {
        // Applies the same reused-row check to SelectableItemAdapter, using its
        // itemCategoryContainer view.
        categoryShownOnlyForTheFirst(new SelectableItemAdapter(RuntimeEnvironment.getApplication(), null, catAndOwnWord()), R.id.itemCategoryContainer);
    }
}
