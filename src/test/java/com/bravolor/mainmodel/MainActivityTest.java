/*
 * Robolectric tests that start MainActivity through TestApp and check five things: the tab order
 * it builds from saved settings, opening a word from the search list and going back, the recents
 * icon, that the database has no callback once the screen is destroyed, and that the History page
 * receives a word opened from Search. The two texts helpers walk a view tree and collect what it
 * shows. openFromSearchList uses them to find the row that shows a word and click it. Any settings
 * are saved through AppSettings before TestApp.start, so the activity is built with them.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravolor.mainmodel.backup.HistoryFragment;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Issue 9: the main screen, its tab pages, the word page and the host events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context is used both for the AppSettings calls and for the
     * DictionaryDbHelper singleton looked up after the activity is gone.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depth-first walk that skips a view whose visibility is not VISIBLE. It returns before
     * looking at children, so nothing under a GONE or INVISIBLE container is collected. Empty
     * TextViews are left out, and texts keep the order of the tree.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Gives a fresh list on each call; a root that is not VISIBLE gives an empty list.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /** Clicks the row of the search page's list that shows the word. */
    private static void openFromSearchList(MainActivity main, String word) {
        // Only rows that are laid out as children of the RecyclerView are searched, not every
        // adapter item, so the word must be on screen.
        RecyclerView list = main.findViewById(R.id.resultList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(word)) {
                list.getChildAt(i).performClick();
                TestApp.idle(1000);
                return;
            }
        }
        // Reached only when no row matched; the message lists what the rows did show, to make the
        // failure readable.
        throw new AssertionError(word + " not in the search list: " + texts(list));
    }

    @Test
    public void fromTheLauncherIntoTheTabsInTheUsersOrder() {
        // All three settings are written before the activity starts; the expected titles and the
        // selected tab below are what these saved values must produce.
        AppSettings.savePageOrder(app, 3, -1);
        AppSettings.savePageVisibility(app, 7, false);
        AppSettings.saveDefaultStartPage(app, 2);
        MainActivity main = TestApp.start().get();

        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Favorites", "Search", "History", "Bookmarks", "Notes", "Flash cards", "Quiz", "Reminders", "Toolbar"), titles);
        // it starts on the default start page, which loaded its content (its title) as it was shown
        assertEquals(2, tabs.getSelectedTabPosition());
        // The activity title is set by the page's content, so a History title proves the start
        // page was loaded and not just selected.
        assertEquals(main.getString(R.string.historyTitle), main.getTitle().toString());
        tabs.getTabAt(0).select();
        TestApp.idle(300);
        assertEquals(main.getString(R.string.favoritesTitle), main.getTitle().toString());
    }

    @Test
    public void aWordOpenedFromAListShowsTheWordPageAndBackReturns() {
        MainActivity main = TestApp.start().get();
        View wordPage = main.findViewById(R.id.wordContainer);
        assertEquals(View.GONE, wordPage.getVisibility());

        // Before this call the word container is GONE; clicking the apple row must both fill it
        // and make it visible.
        openFromSearchList(main, "apple");
        assertEquals(View.VISIBLE, wordPage.getVisibility());
        assertTrue(texts(wordPage).toString(), texts(wordPage).contains("apple"));

        // Going back must remove the word fragment, hide its container again and leave the pager
        // on item 0 with the result list showing.
        main.onBackPressed();
        TestApp.idle(500);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.wordContainer));
        assertEquals(View.GONE, wordPage.getVisibility());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(main.findViewById(R.id.resultList).isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as on a device
    public void theRecentsEntryShowsTheTaskIcon() throws ReflectiveOperationException {
        MainActivity main = TestApp.start().get();
        // The task description is read from Activity's private field by reflection, and its icon
        // is then checked.
        Field task = Activity.class.getDeclaredField("mTaskDescription");
        task.setAccessible(true);
        // the icon is decoded with BitmapFactory, which makes no bitmap of an XML drawable
        assertNotNull(((ActivityManager.TaskDescription) task.get(main)).getIcon());
    }

    @Test
    public void aClosedMainScreenLeavesNoCallbackOnTheDatabase() {
        ActivityController<MainActivity> main = TestApp.start();
        // The lifecycle is driven by hand after finish, so onDestroy runs before the singleton is
        // checked.
        main.get().finish();
        main.pause().stop().destroy();
        // A null callback on the shared helper shows the destroyed activity did not stay
        // registered with the database.
        assertNull(DictionaryDbHelper.getInstance(app, null).callback);
    }

    @Test
    public void theWordPagesHistoryEventReachesTheHistoryPage() {
        // History recording is switched on before start, so that opening a word can record it.
        AppSettings.saveHistoryStatus(app, true);
        MainActivity main = TestApp.start().get();
        HistoryFragment history = null;
        // If the manager held several HistoryFragment instances, the last one found would be used.
        for (Fragment page : main.getSupportFragmentManager().getFragments())
            if (page instanceof HistoryFragment) history = (HistoryFragment) page;
        assertNotNull("the History page beside Search is made", history);
        // Apple must be absent from History first, so that the later check proves the open added
        // it.
        assertTrue(texts(history.getView()).toString(), !texts(history.getView()).contains("apple"));

        openFromSearchList(main, "apple");
        // the History page, not shown and not reloaded, lists the word the word page recorded
        RecyclerView list = history.getView().findViewById(R.id.recyclerView);
        // The History page is not on screen, so its list gets no layout pass by itself; measuring
        // and laying it out at 480 by 800 makes it create rows that texts can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(texts(list).toString(), texts(list).contains("apple"));
    }
}
