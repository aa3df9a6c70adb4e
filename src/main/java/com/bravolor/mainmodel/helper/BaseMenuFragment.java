/*
 * Base fragment for pages that share one options menu: it keeps a menu item checked when the
 * current page is the saved default start page, and loads page content lazily once the fragment is
 * both started and visible. It also declares many event callbacks with empty or default bodies, so
 * each subclass overrides just the events it handles. getCurrentOption is the only abstract method
 * and identifies the page.
 */
package com.bravolor.mainmodel.helper;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.appads.AppAdsManager;

import app.resources.ViewIds;

public abstract class BaseMenuFragment extends Fragment
{
    /**
     * The default-start-page menu item, looked up each time the menu is created; null before that
     * or when the menu has no such item.
     */
    private MenuItem selectedMenuItem;
    /**
     * Only stored and returned here.
     */
    private boolean menuEnabled = false;

    /**
     * The two conditions for loading content; both must hold at the same time.
     */
    private Boolean started = false;
    private Boolean visibleHint = false;


    public boolean getMenuEnabled()
    {
        return menuEnabled;
    }
    /**
     * Unchecks the default-page item when another option becomes current, and leaves it checked if
     * the option stays the same.
     */
    public void uncheckMenuItem(int newOptionId)
    {
        if(getCurrentOption() != newOptionId && selectedMenuItem != null) selectedMenuItem.setChecked(false);
    }
    public void setMenuEnabled(boolean menuEnabled)
    {
        this.menuEnabled = menuEnabled;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        selectedMenuItem = menu.findItem(ViewIds.defaultPageMenuItem);
        // Checked only when the saved default start page equals this page's option id.
        if (selectedMenuItem != null) selectedMenuItem.setChecked(AppSettings.getDefaultStartPage(getContext()) == getCurrentOption());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Selecting the item makes this page the default, saves it and tells the activity, which
        // must be a RewardAdFragment or the cast fails. Other items fall through to the
        // superclass.
        if (selectedMenuItem != null && item.getItemId() == selectedMenuItem.getItemId())
        {
            selectedMenuItem.setChecked(true);
            AppSettings.saveDefaultStartPage(getContext(), getCurrentOption());
            ((RewardAdFragment) getActivity()).onDefaultPageChanged(getCurrentOption());
        }

        return super.onOptionsItemSelected(item);
    }


    // Content is loaded only once the fragment is both started and visible to the user
    @Override
    public void onStart()
    {
        super.onStart();

        started = true;
        if(visibleHint && started) { loadContent(); }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Clearing the flag keeps a visibility change while stopped from loading content.
        started = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        visibleHint = isVisibleToUser;
        // Whichever of onStart or this call comes second triggers loadContent, so content can load
        // again on each restart or re-show.
        if(started && visibleHint) { loadContent(); }
    }

    public void onOptionChanged(int optionId)
    {

    }
    public void onReset()
    {

    }
    public void onRefresh()
    {

    }
    public void onNotesCleared(int optionId)
    {

    }
    public void onBookmarkItemAdded(int optionId, ItemRef bookmarkItem)
    {

    }
    public void onBookmarkAdded(int optionId, ItemTag tag)
    {

    }
    public void onItemEdited(int optionId, ContentItem item)
    {

    }
    public void onSharedDataChanged()
    {

    }
    public void onBookmarkUpdated(int optionId, ItemTag tag)
    {

    }
    public void onItemDeleted(int optionId, int itemId)
    {

    }
    public void onFavoriteRemoved(int optionId, int itemId)
    {

    }
    public void onBookmarkDeleted(int optionId, int tagId)
    {

    }
    public void onBookmarkEmptied(int optionId, int tagId)
    {

    }
    public void requestPage(int optionId, CategoryIcons category)
    {

    }
    public void onItemReplaced(int optionId, ContentItem item)
    {

    }
    /**
     * Defaults here are true for canGoBack and false for hasContent; subclasses override them as
     * needed.
     */
    public boolean canGoBack()
    {
        return true;
    }
    public void onAppAdClicked(int optionId, AppAdsManager.Result appToShow)
    {

    }
    public void onNoteDeleted(int optionId, DictEntry note)
    {

    }
    public void onCountChanged(int optionId, int newCount)
    {

    }
    public void onNoteAdded(int optionId, DictEntry note)
    {

    }
    public void onItemCreated(int optionId, ContentItem item)
    {

    }
    public void onNoteUpdated(int optionId, DictEntry note)
    {

    }
    public void onDataLoaded()
    {

    }
    public boolean hasContent()
    {
        return false;
    }
    public void loadContent()
    {

    }
    public void onFavoriteAdded(int optionId, ContentItem item)
    {

    }
    public void onHistoryAdded(int optionId, SelectionState item)
    {

    }
    public void onHistoryCleared(int optionId)
    {

    }
    public void onBookmarksCleared(int optionId)
    {

    }
    public void onBookmarkItemsCleared(int optionId)
    {

    }
    public void onBookmarkItemRemoved(int optionId, int tagId, int itemId)
    {

    }
    public void onFavoritesCleared(int optionId)
    {

    }
    public void onHourMinuteSet(int hour, int minute)
    {

    }
    /**
     * Identifies this page; compared with the saved default start page and with the option id
     * passed to uncheckMenuItem.
     */
    public abstract int getCurrentOption();
}
