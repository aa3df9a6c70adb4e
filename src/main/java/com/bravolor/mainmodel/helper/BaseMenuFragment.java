package com.bravolor.mainmodel.helper;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.appads.AppAdsManager;

import app.resources.ViewIds;

public abstract class BaseMenuFragment extends Fragment
{
    private MenuItem selectedMenuItem;
    private boolean menuEnabled = false;

    private Boolean started = false;
    private Boolean visibleHint = false;


    public boolean getMenuEnabled()
    {
        return menuEnabled;
    }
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
        if (selectedMenuItem != null) selectedMenuItem.setChecked(AppSettings.getDefaultStartPage(getContext()) == getCurrentOption());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (selectedMenuItem != null && item.getItemId() == selectedMenuItem.getItemId())
        {
            selectedMenuItem.setChecked(true);
            AppSettings.saveDefaultStartPage(getContext(), getCurrentOption());
            ((RewardAdFragment) getActivity()).onAdFailed(getCurrentOption());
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

        started = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        visibleHint = isVisibleToUser;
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
    public void onOptionApplied(int optionId)
    {

    }
    public void onItemHidden(int optionId, ItemRef item)
    {

    }
    public void onItemShown(int optionId, ItemTag item)
    {

    }
    public void onItemRemoved(int optionId, ContentItem item)
    {

    }
    public void onSelectionStarted()
    {

    }
    public void onSelectionCleared(int optionId, ItemTag item)
    {

    }
    public void onRangeChanged(int startIndex, int endIndex)
    {

    }
    public void onPositionChanged(int optionId, int index)
    {

    }
    public void onTagDeleted(int optionId, int tagId)
    {

    }
    public void onTagRemoved(int optionId, int tagId)
    {

    }
    public void requestPage(int optionId, CategoryIcons category)
    {

    }
    public void onItemUpdated(int optionId, ContentItem item)
    {

    }
    public boolean canShowAds()
    {
        return true;
    }
    public void onAppAdClicked(int optionId, AppAdsManager.Result appToShow)
    {

    }
    public void onAlarmUpdated(int alarmId, DictEntry item)
    {

    }
    public void onCountChanged(int optionId, int newCount)
    {

    }
    public void onAlarmAdded(int alarmId, DictEntry item)
    {

    }
    public void onFirstItemAdded(int optionId, ContentItem item)
    {

    }
    public void onAlarmRemoved(int alarmId, DictEntry item)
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
    public void onItemEdited(int optionId, ContentItem item)
    {

    }
    public void onItemOpened(int optionId, SelectionState item)
    {

    }
    public void onColorSelected(int color)
    {

    }
    public void onDaySelected(int selectedDay)
    {

    }
    public void onTimeSet(int time)
    {

    }
    public void onDateSet(int year, int month, int day)
    {

    }
    public void onSoundSelected(int param)
    {

    }
    public void onHourMinuteSet(int hour, int minute)
    {

    }
    public abstract int getCurrentOption();
}
