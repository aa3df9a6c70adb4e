/*
 * Shows the user's lookup history as a paged, filterable, selectable list backed by
 * DictionaryDbHelper. onCreate starts a background task that loads the first page into items and
 * builds the adapter. Scrolling near the end advances offset and runs loadRunnable on a new
 * thread, which posts loadFinishedRunnable to the UI thread to append rows not already shown. The
 * options menu filters, reloads, clears by time range, opens training or quiz setup, and flips a
 * saved history status that enables or disables the refresh, toggle and edit items. Long clicks
 * start a selection action mode whose actions work on the selected ids, and callbacks from other
 * pages keep items in sync.
 */
package com.bravolor.mainmodel.backup;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.dialog.BookmarkDialogFragment;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.SelectableItemAdapter;
import com.bravolor.mainmodel.helper.SelectionState;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.TrainingSetupDialog;
import com.bravolor.mainmodel.others.StringAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes itself as the listener when it builds its SelectableItemAdapter, so the adapter's clicks,
 * long clicks and deletes come back into this fragment.
 */
public class HistoryFragment
        extends BaseMenuFragment
        implements SelectableItemAdapter.ItemActionListener {

    /**
     * Windows offered by the clear-history menu; clearHistory turns each into a cutoff, except
     * ALL, which deletes every row.
     */
    private enum TimeRange {HOUR, DAY, WEEK, MONTH, ALL}


    /**
     * Created only when the first load finishes in onPostExecute, so it is null before that and
     * most callbacks check it first.
     */
    private SelectableItemAdapter adapter;
    /**
     * The activity cast in onCreate; used to open items, report new favourites and mark itself
     * closed while the action mode is open.
     */
    private RewardAdFragment host;
    /**
     * Non-null while the selection action mode is open; set back to null by finishActionMode and
     * by onDestroyActionMode.
     */
    private androidx.appcompat.view.ActionMode actionMode;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why enable and
     * disable check each one.
     */
    private MenuItem refreshItem;

    /**
     * filter is the code passed to getHistory, where 0 goes with the all-filter item; offset is
     * the row offset of the next page and grows by 100 for each page loaded on scroll.
     */
    private int filter, offset;
    /**
     * Cleared when a scroll load starts and set again only when that load returns rows, so an
     * empty page stops further scroll loads.
     */
    private boolean canLoadMore;

    private MenuItem allFilterItem;
    private MenuItem toggleItem;
    private MenuItem editItem;

    /**
     * switchPanel is shown while no history status is saved; panelSwitch only forwards its state
     * to menuSwitch, whose listener does the real enabling.
     */
    private View switchPanel;
    private SwitchCompat panelSwitch;
    private SwitchCompat menuSwitch;

    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * items is the list the adapter shows; loadedItems holds one page fetched off the UI thread
     * before it is merged in.
     */
    private List<ContentItem> items, loadedItems;
    private Runnable loadRunnable, loadFinishedRunnable;

    public HistoryFragment() {
    }

    /**
     * The same value is compared with sourceId in the sync callbacks so events raised by this page
     * are ignored, and is passed to the host when opening or favouriting items.
     */
    @Override
    public int getCurrentOption() {
        // page identifier of the history list
        return 2;
    }

    public static void newInstance() {
    }

    private DictionaryDbHelper dataStore;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base fragment already reports the menu as enabled, all setup below, including
        // the first load, is skipped; setMenuEnabled(true) marks it as done.
        if (getMenuEnabled()) return;
        setMenuEnabled(true);

        // The cast requires the hosting activity to be a RewardAdFragment; any other activity
        // throws ClassCastException here.
        host = (RewardAdFragment) getActivity();
        setHasOptionsMenu(true);
        filter = 0;
        offset = 0;
        canLoadMore = true;

        dataStore = DictionaryDbHelper.getInstance(getActivity(), null);

        loadRunnable = new Runnable() {
            @Override
            public void run() {
                loadedItems = new ArrayList<>();
                // Runs on the worker thread with the filter and offset as they are when the thread
                // reads them; the activity check avoids posting when the fragment is detached.
                loadedItems = dataStore.getHistory(filter, offset);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(loadFinishedRunnable);
                }
            }
        };
        loadFinishedRunnable = new Runnable() {
            @Override
            public void run() {
                if (items == null) return; // the first load is still running and brings the list
                if (loadedItems != null && loadedItems.size() > 0) {
                    // Walks backwards so that remove(i) does not shift entries still to be
                    // checked; rows already in items are dropped so overlapping pages do not show
                    // a row twice.
                    for (int i = loadedItems.size() - 1; i >= 0; i--) {
                        if (items.contains(loadedItems.get(i))) {
                            loadedItems.remove(i);
                        }
                    }
                    if (loadedItems.size() > 0) {
                        items.addAll(loadedItems);
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    // Paging resumes only after a page that had rows, even if every row was a
                    // duplicate; an empty page leaves canLoadMore false.
                    canLoadMore = true;
                }
                // Runs even when nothing was appended, so the empty view and edit item match the
                // list after every load.
                onCountChanged(items.size());
            }
        };

        // The first page comes through this task; its string argument and result are unused.
        @SuppressLint("StaticFieldLeak") StringAsyncTask task = new StringAsyncTask() {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    // A failed query is recorded and replaced by an empty list, so onPostExecute
                    // still builds an adapter and shows the empty view.
                    items = dataStore.getHistory(filter, offset);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    items = new ArrayList<>();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String str) {
                super.onPostExecute(str);

                if (dataStore != null && dataStore.callback != null) {
                    dataStore.callback.onLoadFinished();
                }

                // With no context the fragment is detached and no adapter is built; recyclerView
                // may not exist yet, in which case onCreateView attaches the adapter later, so
                // either order works.
                if (items != null && getContext() != null) {
                    adapter = new SelectableItemAdapter(getContext(), HistoryFragment.this, items);
                    if (recyclerView != null) recyclerView.setAdapter(adapter);
                    onCountChanged(items.size());
                }
            }
        };
        task.execute("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.fragmentHistory, container, false);
        recyclerView = root.findViewById(ViewIds.recyclerView);
        emptyView = root.findViewById(ViewIds.emptyView);
        switchPanel = root.findViewById(ViewIds.switchPanel);
        panelSwitch = root.findViewById(ViewIds.panelSwitch);
        ImageView emptyImage = root.findViewById(ViewIds.emptyImage);
        emptyImage.setColorFilter(AppSettings.getPrimaryColor(getActivity()));
        // Under Espresso tests the scroll bars are turned off below.
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        if (adapter != null)
            recyclerView.setAdapter(adapter);
        if (AppSettings.isEspressoTest()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView r, int newState) {
                super.onScrollStateChanged(r, newState);
            }

            @Override
            public void onScrolled(RecyclerView r, int dx, int dy) {
                // Loads the next page when fewer than 100 rows lie past the last visible one: with
                // 100 rows and row 5 the last visible, 100 − 5 = 95 < 100, so offset goes from 0
                // to 100 and a thread fetches it. Clearing canLoadMore right after the start stops
                // further scroll events from starting more loads.
                int totalItemCount = layoutManager.getItemCount();
                int lastItem = layoutManager.findLastVisibleItemPosition();
                if (canLoadMore && totalItemCount - lastItem < 100) {
                    offset += 100;
                    new Thread(null, loadRunnable).start();
                    canLoadMore = false;
                }
            }
        });
        // Before the first load finishes items is null, so the empty view shows until
        // onPostExecute reports the real count.
        onCountChanged(items == null ? 0 : items.size());

        // With no saved history status the panel appears with its switch off; the listener is
        // detached first so setChecked does not fire it.
        if (!AppSettings.isHistoryStatusSet(getActivity())) {
            panelSwitch.setOnCheckedChangeListener(null);
            panelSwitch.setChecked(false);
            panelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (menuSwitch != null) {
                        menuSwitch.setChecked(isChecked);
                    }
                }
            });
            switchPanel.setVisibility(View.VISIBLE);
        }
        return root;
    }

    /**
     * Empties the list, checks the all-filter item and resets filter and offset before loading
     * page one in the background. It needs the menu and the view to exist, since allFilterItem and
     * recyclerView are used without checks.
     */
    private void reload() {
        if (items != null) {
            items.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        if (loadedItems != null)
            loadedItems.clear();

        allFilterItem.setChecked(true);
        recyclerView.scrollToPosition(0);

        offset = 0;
        filter = 0;

        new Thread(null, loadRunnable).start();
    }

    /**
     * Like reload but keeps the current filter, so a newly picked filter loads from offset 0.
     */
    private void resetList() {
        if (items != null) {
            items.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        if (loadedItems != null) {
            loadedItems.clear();
        }
        offset = 0;
        recyclerView.scrollToPosition(0);
        new Thread(null, loadRunnable).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.historyMenu, menu);

        allFilterItem = menu.findItem(ViewIds.filterAll);
        MenuItem switchMenuItem = menu.findItem(ViewIds.historySwitchItem);
        // The switch lives in the action view of its menu item, not in the layout, and drives
        // enableFeatures and disableFeatures.
        menuSwitch = switchMenuItem.getActionView().findViewById(ViewIds.historySwitch);
        refreshItem = menu.findItem(ViewIds.refresh);
        toggleItem = menu.findItem(ViewIds.toggle);
        editItem = menu.findItem(ViewIds.edit);

        MenuItem trainingItem = menu.findItem(ViewIds.training);
        // Training and quiz entries appear only when AppSettings.isPageVisible allows their page
        // numbers.
        trainingItem.setVisible(AppSettings.isPageVisible(getContext(), 10));

        MenuItem quizItem = menu.findItem(ViewIds.quiz);
        quizItem.setVisible(AppSettings.isPageVisible(getContext(), 12));

        // Refresh, toggle and edit follow the saved status; onCountChanged later also disables
        // edit whenever the list is empty.
        refreshItem.setEnabled(AppSettings.isHistoryStatusSet(getActivity()));
        toggleItem.setEnabled(AppSettings.isHistoryStatusSet(getActivity()));
        editItem.setEnabled(AppSettings.isHistoryStatusSet(getActivity()));
        // Detaching the listener before restoring the saved state keeps setChecked from calling
        // enable or disable, which would save the status again and, when enabling, reload the
        // list.
        menuSwitch.setOnCheckedChangeListener(null);
        menuSwitch.setChecked(AppSettings.isHistoryStatusSet(getActivity()));
        menuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableFeatures();
                } else {
                    disableFeatures();
                }
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Turns the three items off, resets the panel switch to off without firing it, shows the panel
     * and saves the status as false.
     */
    private void disableFeatures() {
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
        }
        if (toggleItem != null) {
            toggleItem.setEnabled(false);
        }
        if (editItem != null) {
            editItem.setEnabled(false);
        }
        panelSwitch.setOnCheckedChangeListener(null);
        panelSwitch.setChecked(false);
        panelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (menuSwitch != null) {
                    menuSwitch.setChecked(isChecked);
                }
            }
        });
        switchPanel.setVisibility(View.VISIBLE);
        AppSettings.saveHistoryStatus(getContext(), false);
    }

    /**
     * Turns the three items on, hides the panel, saves the status as true and reloads the list
     * from the first page with the all filter.
     */
    private void enableFeatures() {
        if (refreshItem != null) {
            refreshItem.setEnabled(true);
        }
        if (toggleItem != null) {
            toggleItem.setEnabled(true);
        }
        if (editItem != null) {
            editItem.setEnabled(true);
        }
        switchPanel.setVisibility(View.GONE);
        AppSettings.saveHistoryStatus(getContext(), true);
        reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Filter items share a group: the chosen one is checked, its id is mapped to a filter
        // code, with any other group item giving 0, and the list restarts from offset 0.
        if (menuItem.getGroupId() == ViewIds.filterGroup) {
            menuItem.setChecked(true);
            if (menuItem.getItemId() == ViewIds.filterTranslation) {
                filter = 1;
            } else if (menuItem.getItemId() == ViewIds.filterImage) {
                filter = 5;
            } else if (menuItem.getItemId() == ViewIds.filterMeta) {
                filter = 4;
            } else if (menuItem.getItemId() == ViewIds.filterInvalid) {
                filter = 3;
            } else if (menuItem.getItemId() == ViewIds.filterApp) {
                filter = 2;
            } else {
                filter = 0;
            }
            resetList();
        } else if (menuItem.getItemId() == ViewIds.refresh) {
            reload();
        } else if (menuItem.getItemId() == ViewIds.clearHour) {
            clearHistory(TimeRange.HOUR);
        } else if (menuItem.getItemId() == ViewIds.clearDay) {
            clearHistory(TimeRange.DAY);
        } else if (menuItem.getItemId() == ViewIds.clearWeek) {
            clearHistory(TimeRange.WEEK);
        } else if (menuItem.getItemId() == ViewIds.clearMonth) {
            clearHistory(TimeRange.MONTH);
        } else if (menuItem.getItemId() == ViewIds.clearAll) {
            clearHistory(TimeRange.ALL);
        } else if (menuItem.getItemId() == ViewIds.training) {
            showTrainingDialog();
        } else if (menuItem.getItemId() == ViewIds.quiz) {
            showQuizDialog();
        }

        // Every item still goes on to the base class, and its result is what the menu receives.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Any exception from building or showing the dialog is ignored, but the analytics event is
     * logged either way; the quiz version differs only in the second argument, 2 instead of 1.
     */
    private void showTrainingDialog() {
        try {
            TrainingSetupDialog
                    .newInstanceWithSet(1, 1, new Set.HistorySet())
                    .show(getFragmentManager(), "set_manager");
        } catch (Exception ignored) {
        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_HISTORY, Analytics.Event.TRAINING, getContext());
    }

    private void showQuizDialog() {
        try {
            TrainingSetupDialog
                    .newInstanceWithSet(1, 2, new Set.HistorySet())
                    .show(getFragmentManager(), "set_manager");
        } catch (Exception ignored) {
        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_HISTORY, Analytics.Event.QUIZ, getContext());
    }

    /**
     * Asks for confirmation first. Other ranges delete rows newer than a cutoff in epoch seconds:
     * (now ms − window ms) / 1000, cast to int. For DAY the window is 86,400,000 ms, so now =
     * 10,000,000,000 ms gives 9,913,600. The window is computed in long because 30 days is
     * 2,592,000,000 ms, over Integer.MAX_VALUE. The fall-through case is HOUR. The list reloads
     * only when at least one row was deleted.
     */
    private void clearHistory(final TimeRange range) {
        Helper.showConfirmDialog(ResourceIds.confirmDelete, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long deleteCount = range == TimeRange.ALL ? dataStore.deleteAllHistory() :
                        dataStore.deleteHistorySince(
                                (int) (range == TimeRange.DAY ? (System.currentTimeMillis() - (60L * 60L * 24L * 1000L)) / 1000L :
                                        range == TimeRange.WEEK ? (System.currentTimeMillis() - (60L * 60L * 24L * 7L * 1000L)) / 1000L :
                                                range == TimeRange.MONTH ? (System.currentTimeMillis() - (60L * 60L * 24L * 30L * 1000L)) / 1000L :
                                                        (System.currentTimeMillis() - (60L * 60L * 1000L)) / 1000L));
                if (deleteCount > 0) {
                    Helper.showMessage(getView(), ResourceIds.deletedMessage, null);
                    reload();
                }
            }
        });
    }

    /**
     * On confirmation each selected id is deleted with updateSelection false, so the selection is
     * not edited while its keys are being walked; a deleted id's entry is then removed from items.
     * The message shows whether or not anything was deleted.
     */
    private void deleteSelected() {
        Helper.showConfirmDialog(ResourceIds.confirmDelete, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
                    for (int i = 0; i < adapter.getSelectedItems().size(); i++) {
                        int itemId = adapter.getSelectedItems().keyAt(i);
                        if (deleteItem(itemId, false) > 0) {
                            items.remove(new SelectionState(itemId));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                finishActionMode();
                Helper.showMessage(getView(), ResourceIds.deletedMessage, null);
            }
        });
    }

    /**
     * The selection's keys are item ids; they are copied into an array in key order for the player
     * dialog, which is shown only while the activity is not finishing, with failures recorded.
     */
    private void showTtsDialog() {
        // nothing to do without a selection
        if (adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) return;

        // get ids of selected items
        int size = adapter.getSelectedItems().size();
        final int[] ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = adapter.getSelectedItems().keyAt(i);
        }
        // if we have selected items
        if (size > 0) {
            DialogFragment dialog = TtsPlayerDialog.newInstance(ids);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.logSelectContent(Analytics.PageName.PAGE_HISTORY, Analytics.Event.TTS_PLAYER, getContext());
        }
    }

    /**
     * Same id collection as the TTS dialog, handed to the export dialog; the analytics event is
     * logged even if the dialog could not be shown.
     */
    private void showExportDialog() {
        // nothing to do without a selection
        if (adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) return;

        // get ids of selected items
        int size = adapter.getSelectedItems().size();
        final int[] ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = adapter.getSelectedItems().keyAt(i);
        }
        DialogFragment dialog = ExportDialogFragment.newInstance(ids);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_HISTORY, Analytics.Event.EXPORT_DLG, getContext());
    }

    /**
     * Walks the selected keys from last to first. Each id is loaded from the database; only when
     * toggleFavorite reports STATUS_ADDED is the item marked favourite and reported to the host,
     * so items that were already favourites are not reported again. Finishing the action mode lets
     * onDestroyActionMode clear the selection before the list redraws.
     */
    private void addSelectedToFavorites() {
        if (adapter != null && adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
            // walk through the selected items
            int size = adapter.getSelectedItems().size();
            for (int i = 0; i < size; i++) {
                int id = adapter.getSelectedItems().keyAt(size - 1 - i);
                ContentItem item = dataStore.getItem(id, false, false);
                if (item != null) {
                    if (dataStore.toggleFavorite(item.id, true) == DictionaryDbHelper.STATUS_ADDED) {
                        item.favorite = 1;
                        host.onFavoriteAdded(getCurrentOption(), item);
                    }
                }
            }
            actionMode.finish();
            adapter.notifyDataSetChanged();
            Helper.showMessage(getView(), ResourceIds.addedMessage, null);
        }
    }

    /**
     * Ids are collected from last to first. The selection is cleared and the action mode closed
     * only when the bookmark dialog is dismissed, so the selection stays visible while it is open.
     */
    private void addSelectedToBookmarks() {
        // nothing to do without a selection
        if (adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0) return;

        // get ids of selected items
        int size = adapter.getSelectedItems().size();
        final int[] ids = new int[size];
        for (int i = 0; i < size; i++) {
            ids[i] = adapter.getSelectedItems().keyAt(size - 1 - i);
        }
        BookmarkDialogFragment bookDialog
                = BookmarkDialogFragment.newInstance(ids, BookmarkDialogFragment.AddMode.ADD_ITEMS);
        bookDialog.setDismissListener(new BookmarkDialogFragment.DismissListener() {
            @Override
            public void onDismissed() {
                if (adapter != null) {
                    adapter.clearSelection();
                }
                finishActionMode();
                Helper.showMessage(getView(), ResourceIds.addedMessage, null);
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookDialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Safe to call with no action mode; nulling here as well as in onDestroyActionMode keeps a
     * second call from finishing twice.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Clears the list when another page cleared history, leaving the database alone; the count of
     * 0 shows the empty view and disables edit.
     */
    @Override
    public void onHistoryCleared(int sourceId) {
        if (sourceId == getCurrentOption()) return;
        if (items != null) items.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        onCountChanged(0);
    }

    @Override
    public void onNotesCleared(int sourceId) {
        // Only rows whose hasNote flag actually changes are redrawn.
        if (sourceId == getCurrentOption()) return;
        // unpin all items in the items list and update the state
        if (items != null && adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                ContentItem item = items.get(i);
                if (item.hasNote) {
                    item.hasNote = false;
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onItemDeleted(int sourceId, int itemId) {
        // The probe ContentItem carries only the id and is passed to indexOf to find the row; a
        // match is removed with an animated single-row notification and the count is refreshed.
        if (getCurrentOption() == sourceId || items == null || adapter == null)
            return;
        // find the item and remove it
        ContentItem item = new ContentItem();
        item.id = itemId;
        int pos = items.indexOf(item);
        if (pos > -1) {
            items.remove(pos);
            adapter.notifyItemRemoved(pos);
            onCountChanged(items.size());
        }
    }

    @Override
    public void onSharedDataChanged() {
        // Nothing to redraw before the first load has built the adapter.
        if (adapter == null) return;
        // update preferences in the adapter
        adapter.reloadSettings();
        // redraw the list
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(int pos) {
        // notify the host activity about the selected item
        if (items != null && pos < items.size() && pos >= 0 && items.get(pos) != null) {
            host.openItemFromPage(items.get(pos).id, getCurrentOption());
        }
    }

    @Override
    public void onItemReplaced(int sourceId, ContentItem item) {
        // The matching row has its edited flag cleared and is redrawn; rows not loaded yet are
        // left alone.
        if (getCurrentOption() == sourceId || item == null || items == null || adapter == null)
            return;
        // find the item and clear its hidden flag
        int pos = items.indexOf(item);
        if (pos > -1) {
            items.get(pos).edited = false;
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onItemEdited(int sourceId, ContentItem item) {
        // The matching row has its edited flag set and is redrawn.
        if (getCurrentOption() == sourceId || item == null || items == null || adapter == null)
            return;
        // find the item and set its hidden flag
        int pos = items.indexOf(item);
        if (pos > -1) {
            items.get(pos).edited = true;
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onItemCreated(int sourceId, ContentItem item) {
        // Handled the same way as an edit: a matching loaded row gets edited set to true.
        if (getCurrentOption() == sourceId || item == null || items == null || adapter == null)
            return;
        // find the item and set its hidden flag
        int pos = items.indexOf(item);
        if (pos > -1) {
            items.get(pos).edited = true;
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onNoteDeleted(int sourceId, DictEntry item) {
        // The DictEntry is turned into a ContentItem probe by its item id so indexOf can search
        // items; a match has hasNote cleared.
        if (getCurrentOption() == sourceId || item == null || items == null || adapter == null)
            return;
        // find the item and deactivate the pin status
        ContentItem listItem = new ContentItem(item.getItemId());
        int pos = items.indexOf(listItem);
        if (pos > -1) {
            items.get(pos).hasNote = false;
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onNoteAdded(int sourceId, DictEntry item) {
        // Same lookup as onNoteDeleted, but hasNote is set to true.
        if (getCurrentOption() == sourceId || item == null || items == null || adapter == null)
            return;
        // find the item and activate the pin status
        ContentItem listItem = new ContentItem(item.getItemId());
        int pos = items.indexOf(listItem);
        if (pos > -1) {
            items.get(pos).hasNote = true;
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void loadContent() {
        // Switches the action bar from a custom view to the plain history title; does nothing when
        // the host or its action bar is missing.
        if (host != null && host.getSupportActionBar() != null) {
            host.getSupportActionBar().setDisplayShowCustomEnabled(false);
            host.getSupportActionBar().setDisplayShowTitleEnabled(true);
            host.setTitle(ResourceIds.historyTitle);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open action mode so it does not outlive the fragment.
        finishActionMode();
    }

    /**
     * Finds the query and moves the item to the top of the list
     *
     * @param sourceId The identifier of origin
     * @param item     The item entered
     */
    @Override
    public void onHistoryAdded(int sourceId, SelectionState item) {
        // if it is the origin, ignore
        if (getCurrentOption() == sourceId || adapter == null) return;
        // if the list is initialized, add the item
        if (items != null && item != null) {
            // check if the query exists in this list. If it exists remove it from the inner list
            int pos = items.indexOf(item);
            // if the item already exists
            if (pos > -1) {
                // The cast requires the matching entry to be a SelectionState; a plain ContentItem
                // there would throw ClassCastException. An entry at position 7 with viewCount 3
                // becomes 4, takes the new date and moves to position 0, shifting rows 0 to 6 down
                // by one.
                SelectionState existing = (SelectionState) items.get(pos);
                existing.viewCount++;
                existing.historyDate = item.historyDate;
                items.remove(pos);
                items.add(0, existing);
            } else {
                // if the item doesn't exists
                items.add(0, item);
            }
            adapter.notifyDataSetChanged();
            onCountChanged(items.size());
        }
    }

    /**
     * Occurs when an item deleted from the adapter
     *
     * @param itemId          The identifier of deleted item
     * @param updateSelection Whether the item is also removed from the current selection
     */
    @Override
    public long deleteItem(int itemId, boolean updateSelection) {
        // delete the item from the local database storage
        long res = dataStore.deleteHistory(itemId);
        // When updateSelection is set and the id is selected, it is dropped from the selection and
        // the title refreshed, which closes the action mode once nothing is left selected. Callers
        // use the returned count to decide whether to remove the row from items.
        if (res > 0) {
            if (updateSelection && actionMode != null && adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
                if (adapter.getSelectedItems().get(itemId)) {
                    adapter.getSelectedItems().delete(itemId);
                    updateActionModeTitle();
                }
            }

            Analytics.logSelectContent(Analytics.PageName.PAGE_HISTORY, Analytics.Event.DELETE, getContext());
        }
        return res;
    }

    /**
     * Occurs when an item is long-clicked
     *
     * @param item The selection info
     */
    @Override
    public void onItemLongClick(SelectableItemAdapter.SelectionInfo item) {
        // toggle the selection and show the action mode if needed
        adapter.toggleSelection(item);
        // The first selected row starts the action mode and redraws every row in selection style;
        // removing the last selection finishes it, and onDestroyActionMode then clears the
        // selection and nulls the field.
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && actionMode == null) {
            // there are some selected items, start the actionMode
            actionMode
                    = ((androidx.appcompat.app.AppCompatActivity) getActivity())
                    .startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && actionMode != null) {
            // there no selected items, finish the actionMode
            actionMode.finish();
        }
        // After finish() the field may already be null through onDestroyActionMode, so the title
        // is set only while a mode is still open.
        if (actionMode != null) {
            // set action mode title item count
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    /**
     * Shows the selected count as the title, or closes the action mode when the count has dropped
     * to 0.
     */
    private void updateActionModeTitle() {
        // set action mode title item count
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            return;
        }
        if (!hasCheckedItems && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Callback called when the items count changed
     *
     * @param count The new item count
     */
    @Override
    public void onCountChanged(int count) {
        // INVISIBLE rather than GONE keeps the empty view's layout space; edit is enabled only
        // while there are rows.
        if (emptyView != null) emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        if (editItem != null) editItem.setEnabled(count != 0);
    }

    /**
     * Occurs on an item clicked
     *
     * @param item The item clicked
     */
    @Override
    public void onItemClick(SelectableItemAdapter.SelectionInfo item) {
        // While the action mode is open a plain click toggles selection like a long click;
        // otherwise nothing happens here.
        if (actionMode != null) {
            onItemLongClick(item);
        }
    }

    /**
     * Owns the selection action mode's menu and forwards each action to the matching selection
     * method in the fragment.
     */
    private class ActionModeCallback
            implements androidx.appcompat.view.ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(MenuIds.actionModeMenu, menu);

            // hide the actions that are not available
            if (!AppSettings.isCompactLayout(getActivity())) {
                MenuItem item = menu.findItem(ViewIds.actionTts);
                item.setVisible(false);
            }
            if (!AppSettings.isPageVisible(getContext(), 3)) {
                MenuItem item = menu.findItem(ViewIds.actionApplyStatus);
                item.setVisible(false);
            }
            if (!AppSettings.isPageVisible(getContext(), 5)) {
                MenuItem item = menu.findItem(ViewIds.actionBookmark);
                item.setVisible(false);
            }
            if (!AppSettings.isHapticEnabled(getActivity())) {
                MenuItem item = menu.findItem(ViewIds.actionExport);
                item.setVisible(false);
            }

            // Marks the host closed and refreshes it while the mode is open; onDestroyActionMode
            // reverses both.
            host.setClosed(true);
            host.onRefresh();
            return true;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            if (host != null) {
                host.setClosed(false);
                host.onRefresh();
            }
            // Clearing the selection here covers every way the mode ends, including the system
            // back action.
            adapter.clearSelection();
            if (actionMode != null) {
                actionMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            // Every click is reported as handled, including ids not listed here.
            if (item.getItemId() == ViewIds.actionBookmark) {
                addSelectedToBookmarks();
            } else if (item.getItemId() == ViewIds.actionDelete) {
                deleteSelected();
            } else if (item.getItemId() == ViewIds.actionExport) {
                showExportDialog();
            } else if (item.getItemId() == ViewIds.actionTts) {
                showTtsDialog();
            } else if (item.getItemId() == ViewIds.actionApplyStatus) {
                addSelectedToFavorites();
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework nothing on the menu changed.
            return false;
        }
    }
}
