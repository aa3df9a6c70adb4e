/*
 * Shows the stored favorites as a paged, sortable RecyclerView list with multi-select actions, and
 * keeps that list in step with change events that arrive with an option number. onCreate builds
 * the state once: an async task loads the first pages, sized so a saved scroll position can be
 * restored, then creates the adapter. After that, a scroll listener starts background threads that
 * fetch 100 more rows at the current offset and hand them to the UI thread for merging. Long
 * clicks open a contextual action mode whose buttons act on the adapter's selected ids. Changes
 * this page makes are passed to the host with this page's option number, and each incoming
 * callback carrying that same number is skipped.
 */
package com.bravolor.mainmodel.backup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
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
import com.bravolor.mainmodel.helper.SelectableItemAdapter;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.TrainingSetupDialog;
import com.bravolor.mainmodel.others.StringAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseMenuFragment implements SelectableItemAdapter.ItemActionListener {
    /**
     * Shared with the background loaders, which read favorites from it off the UI thread.
     */
    private DictionaryDbHelper database;
    private SelectableItemAdapter adapter;

    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private ImageView emptyImage;
    private MenuItem clearMenuItem;
    private MenuItem trainingMenuItem;
    private MenuItem allMenuItem;
    private StringAsyncTask loadTask;

    private RewardAdFragment host;
    private androidx.appcompat.view.ActionMode actionMode;
    /**
     * Row index where the next page of 100 starts; it is raised before each scroll load and reset
     * to 0 when the list is rebuilt.
     */
    private int offset;
    /**
     * Sort order passed to every getFavorites call; 0 is chosen by the default sort menu item and
     * by reload().
     */
    private int sortMode;
    /**
     * Gate for scroll loading: cleared when a page request starts, set again only when that
     * request returns rows, so at most one page load is in flight.
     */
    private boolean canLoadMore;
    private Runnable loadRunnable;
    /**
     * Rows shown by the adapter; the adapter is built on this same list, so changing it here and
     * then notifying the adapter is how the screen updates.
     */
    private List<ContentItem> items;
    /**
     * Page fetched by loadRunnable on a worker thread and merged into items by updateRunnable on
     * the UI thread.
     */
    private List<ContentItem> pendingItems;
    private Runnable updateRunnable;

    public static void noOp() {
    }

    @Override
    public int getCurrentOption() {
        // Option number of this page: callbacks whose option equals it return early, and it is
        // sent to the host with the changes this page makes.
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The setup runs only while the menu flag is still false, and the flag is set at once, so
        // a later onCreate on the same instance keeps the loaded list, runnables and task.
        if (!getMenuEnabled()) {
            setMenuEnabled(true);
            setHasOptionsMenu(true);

            sortMode = 0;
            offset = 0;
            canLoadMore = true;
            // The fields are set before the runnables and task exist, so the first load starts at
            // offset 0 in default order with scroll loading allowed.
            database = DictionaryDbHelper.getInstance(getActivity(), null);

            // Runs on a worker thread; a failed query leaves an empty pendingItems, so
            // updateRunnable then adds nothing and leaves scroll loading off.
            loadRunnable = new Runnable() {
                @Override
                public void run() {
                    pendingItems = new ArrayList<>();
                    try {
                        pendingItems = database.getFavorites(offset, 0, sortMode);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    // List and adapter may only be touched on the UI thread, so the merge is
                    // posted there, and it is skipped once the fragment has no activity.
                    if (getActivity() != null && updateRunnable != null) {
                        getActivity().runOnUiThread(updateRunnable);
                    }
                }
            };

            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (items == null) return; // the first load is still running and brings the list
                    // Walks the page from the end so removing an index does not shift rows not yet
                    // checked; rows already in items (by ContentItem equality) are dropped, which
                    // prevents doubles after a reload or an entry added by onFavoriteAdded.
                    if (pendingItems != null && pendingItems.size() > 0) {
                        for (int i = pendingItems.size() - 1; i >= 0 ; i--) {
                            if (items.contains(pendingItems.get(i))) {
                                pendingItems.remove(i);
                            }
                        }

                        if(pendingItems.size() > 0) {
                            items.addAll(pendingItems);
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        // An empty page leaves canLoadMore false, so after the last page further
                        // scrolling starts no more queries.
                        canLoadMore = true;
                    }
                }
            };

            loadTask = new StringAsyncTask() {
                int scrollPosition;
                int baseOffset;

                @Override
                protected String doInBackground(String... params) {
                    // load enough pages of 100 items to restore the saved scroll position
                    int[] positions = AppSettings.getFavoriteScroll(getContext());
                    // With no saved position, -1 goes to getFavorites unchanged and baseOffset
                    // stays 0.
                    int limit = -1;
                    if (positions != null) {
                        scrollPosition = positions[0];
                        // Rounds up to whole pages so the saved row is loaded: position 250 gives
                        // ceil(251/100)=3, so limit 300 and baseOffset 200; position 0 gives limit
                        // 100 and baseOffset 0.
                        limit = (int)Math.ceil((float)(positions[0] + 1) / 100);
                        // Only a negative saved position makes the page count less than 1; one
                        // page of 100 is then loaded.
                        if (limit < 1) {
                            limit = 100;
                        } else {
                            limit = 100 * limit;
                        }
                        // Start of the last page loaded here; it becomes the scroll offset after
                        // restoring, so the next +100 in the scroll listener asks for the rows
                        // right after them.
                        baseOffset = limit - 100;
                    } else {
                        scrollPosition = -1;
                        baseOffset = 0;
                    }

                    try {
                        // items is assigned on the background thread; until this finishes it stays
                        // null and updateRunnable returns early.
                        items = database.getFavorites(offset, limit, sortMode);
                    } catch (Exception e) {
                        items = new ArrayList<>();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);

                    if (database != null && database.callback != null) {
                        database.callback.onLoadFinished();
                    }

                    // The adapter is created only here, after the first load; if the view does not
                    // exist yet, onCreateView attaches it later.
                    if (items != null && getActivity() != null) {
                        adapter = new SelectableItemAdapter(getContext(), FavoriteFragment.this, items);
                        if (recyclerView != null) {
                            recyclerView.setAdapter(adapter);
                        }
                        // Updates the empty view and the clear menu item for the loaded count,
                        // including zero.
                        onCountChanged(items.size());

                        // Position 0 needs no scroll, and offset is already 0 in that case,
                        // matching baseOffset.
                        if (scrollPosition > 0) {
                            offset = baseOffset;
                            if (recyclerView != null) {
                                recyclerView.scrollToPosition(scrollPosition);
                            }
                        }
                    }
                }
            };
            loadTask.execute("");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.options, menu);
        allMenuItem = menu.findItem(ViewIds.menuSortDefault);
        clearMenuItem = menu.findItem(ViewIds.menuClear);
        trainingMenuItem = menu.findItem(ViewIds.menuTraining);
        // Training and quiz entries are shown only when AppSettings reports their pages as
        // visible.
        trainingMenuItem.setVisible(AppSettings.isPageVisible(getContext(), 10));
        menu.findItem(ViewIds.menuQuiz).setVisible(AppSettings.isPageVisible(getContext(), 12));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentFavorite, container, false);
        emptyView = view.findViewById(ViewIds.emptyLayout);
        emptyImage = view.findViewById(ViewIds.emptyImage);
        // The host activity must implement RewardAdFragment; it receives opened items and the
        // change reports this page makes.
        host = (RewardAdFragment) getActivity();

        recyclerView = view.findViewById(ViewIds.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Covers the case where the first load finished before the view was created.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        if (AppSettings.isEspressoTest()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }
        // This is the manager set just above; keeping it final lets the scroll listener read the
        // counts.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        RecyclerView.OnScrollListener onScroll = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastItem = linearLayoutManager.findLastVisibleItemPosition();

                int loadMoreDistance = 100;
                // Loads early, once fewer than 100 rows remain below the last visible one: with
                // 100 rows loaded and row 5 visible, 95 < 100 asks for offset 100.
                if (canLoadMore && (totalItemCount - lastItem) < loadMoreDistance) {
                    offset += 100;
                    new Thread(null, loadRunnable).start();
                    canLoadMore = false;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        };
        recyclerView.addOnScrollListener(onScroll);

        emptyImage.setColorFilter(AppSettings.getPrimaryColor(getActivity()));
        // Shows the empty state straight away when nothing is loaded yet or the list is empty.
        onCountChanged(items != null ? items.size() : 0);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any open selection mode so its callback does not run against a destroyed fragment.
        finishActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any sort choice clears the list and reloads from offset 0 in the new order; menu items
        // not matched here fall back to order 0.
        if (item.getGroupId() == ViewIds.menuSortGroup) {
            item.setChecked(true);
            if (item.getItemId() == ViewIds.menuSortMode1) {
                sortMode = 1;
            } else if (item.getItemId() ==  ViewIds.menuSortMode3) {
                sortMode = 3;
            } else if (item.getItemId() ==  ViewIds.menuSortMode2) {
                sortMode = 2;
            } else {
                sortMode = 0;
            }
            resetAndLoad();
        } else if (item.getItemId() == ViewIds.menuClear) {
            showClearDialog();
        } else if (item.getItemId() == ViewIds.menuReload) {
            reload();
        } else if (item.getItemId() == ViewIds.menuTraining) {
            openTrainingSets();
        } else if (item.getItemId() == ViewIds.menuQuiz) {
            openQuizSets();
        } else if (item.getItemId() == ViewIds.menuPlayAll) {
            playAllTts();
        }
        // Every branch still passes the item to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike resetAndLoad, also goes back to sort order 0 and checks the default sort item so menu
     * and order agree; menu and view must exist already.
     */
    private void reload() {
        if (items != null) {
            items.clear();
        }
        if (pendingItems != null) {
            pendingItems.clear();
        }
        allMenuItem.setChecked(true);
        recyclerView.scrollToPosition(0);

        offset = 0;
        sortMode = 0;
        // Forgets the saved scroll so a later restore does not jump into a list that has been
        // rebuilt.
        AppSettings.clearFavoriteScroll(getContext());
        new Thread(null, loadRunnable).start();
    }

    private void playSelectedTts() {
        // Builds the id array from the selection keys in key order and opens the player only when
        // something is selected.
        if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
            int[] ids = new int[adapter.getSelectedItems().size()];
            for (int i = 0 ; i < ids.length; i++) {
                ids[i] = adapter.getSelectedItems().keyAt(i);
            }

            if (ids.length > 0) {
                DialogFragment tts = TtsPlayerDialog.newInstance(ids);
                // Showing a dialog while the activity is finishing can throw, so it is skipped
                // then and any other failure is only recorded.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        tts.show(getFragmentManager(), "tts_dialog");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                Analytics.logSelectContent(Analytics.PageName.page_favorite, Analytics.Event.TTS_PLAYER, getContext());
            }
        }
    }

    private void showBookmarkDialog () {
        if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
            int[] ids = new int[adapter.getSelectedItems().size()];
            for (int i = 0 ; i < ids.length ; i++) {
                // Fills the array from the last selected key to the first, so the ids go to the
                // bookmark dialog in the reverse of the selection's key order.
                ids[i] = adapter.getSelectedItems().keyAt(ids.length - 1 - i);
            }
            BookmarkDialogFragment addBookmarkDialogFragment = BookmarkDialogFragment.newInstance(ids,
                    BookmarkDialogFragment.AddMode.ADD_ITEMS);
            // Selection and action mode end only when the dialog is dismissed, so the selection
            // stays visible while the dialog is open.
            addBookmarkDialogFragment.setDismissListener(new BookmarkDialogFragment.DismissListener() {
                @Override
                public void onDismissed() {
                    if (adapter != null) {
                        adapter.clearSelection();
                    }
                    finishActionMode();
                    Helper.showMessage(getView(), ResourceIds.bookmarkAdded, null);
                }
            });
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    addBookmarkDialogFragment.show(getFragmentManager(), "bookmark_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    private void showClearDialog() {
        DialogInterface.OnClickListener clearAllListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is emptied only when the database reports success (result not -1);
                // otherwise the screen stays as it is.
                long result = database.deleteAllFavorites();
                if (result > -1) {
                    // The size is taken before clearing because the removal notice needs it: 42
                    // rows give notifyItemRangeRemoved(0, 42).
                    int count = items != null ? items.size() : 0;
                    if (items != null) {
                        items.clear();
                    }
                    if (pendingItems != null) {
                        pendingItems.clear();
                    }
                    if (adapter != null)
                        adapter.notifyItemRangeRemoved(0, count);
                    onCountChanged(0);
                    AppSettings.clearFavoriteScroll(getContext());
                    finishActionMode();

                    // Tells the host with this page's option, so this fragment's own
                    // onFavoritesCleared skips the event instead of clearing twice.
                    host.onFavoritesCleared(getCurrentOption());
                    Helper.showMessage(getView(), ResourceIds.itemsDeleted, null);
                }
            }
        };
        Helper.showConfirmDialog(ResourceIds.confirmDelete, 0, getContext(), true, false, clearAllListener);
    }

    private void deleteSelected() {
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {

                    // updateSelection is false, so deleteItem does not remove keys from the
                    // selection while this loop walks it by index; the action mode finishes
                    // afterwards and its callback clears the selection.
                    for (int i = 0; i < adapter.getSelectedItems().size(); i++) {
                        int itemId = adapter.getSelectedItems().keyAt(i);
                        long result = deleteItem(itemId, false);
                        if (result > 0) {
                            // A row leaves the list only when its database delete succeeded, found
                            // by a ContentItem built from the id alone.
                            items.remove(new ContentItem(itemId));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    onCountChanged(items.size());
                }
                finishActionMode();
                Helper.showMessage(getView(), ResourceIds.itemsDeleted, null);
            }
        };
        Helper.showConfirmDialog(ResourceIds.confirmDelete, 0, getContext(), false, false, deleteListener);
    }

    /**
     * Passes the selected ids in key order to the export dialog; nothing happens with an empty
     * selection.
     */
    private void exportSelected() {
        if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
            int[] ids = new int[adapter.getSelectedItems().size()];
            for (int i = 0 ; i < ids.length ; i++) {
                ids[i] = adapter.getSelectedItems().keyAt(i);
            }
            DialogFragment export = ExportDialogFragment.newInstance(ids);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    export.show(getFragmentManager(), "export_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.logSelectContent(Analytics.PageName.page_favorite, Analytics.Event.EXPORT_DLG, getContext());
        }
    }

    private void playAllTts() {
        // The returned ids are copied into a plain int array for the player; with no ids no dialog
        // opens and nothing is logged.
        List<Integer> ttsList = database.getFavoriteIds(-1, 2);
        int[] ids = new int[ttsList.size()];
        for (int i = 0; i < ttsList.size(); i++) {
            ids[i] = ttsList.get(i);
        }
        if (ids.length > 0) {
            DialogFragment tts = TtsPlayerDialog.newInstance(ids);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    tts.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.logSelectContent(Analytics.PageName.page_favorite, Analytics.Event.TTS_PLAYER, getContext());
        }
    }

    private void finishActionMode() {
        // Sets the field to null after finishing so repeated calls do nothing; the destroy
        // callback also clears it.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private void openTrainingSets() {
        try {
            // Training and quiz differ only in the second argument and in the logged event; a
            // failure to show is ignored, and the event is logged anyway.
            DialogFragment setManagerDialog = TrainingSetupDialog
                    .newInstanceWithSet(1, 1, new Set.FavoriteSet());
            setManagerDialog.show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
            // unable to show dialog
        }

        Analytics.logSelectContent(Analytics.PageName.page_favorite, Analytics.Event.TRAINING, getContext());
    }

    private void openQuizSets() {
        try {
            DialogFragment setManagerDialog = TrainingSetupDialog.newInstanceWithSet(1, 2, new Set.FavoriteSet());
            setManagerDialog.show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
            // unable to show dialog
        }

        Analytics.logSelectContent(Analytics.PageName.page_favorite, Analytics.Event.QUIZ, getContext());
    }

    private void updateActionModeTitle () {
        // Keeps the title equal to the selected count, and ends the mode once the count falls to
        // zero.
        boolean activate = adapter.getSelectedCount() > 0;
        if (activate && actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        } else if (!activate && actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onItemDeleted(int option, int itemId) {
        // Every change callback returns early for its own option, or when the list or adapter does
        // not exist yet.
        if (getCurrentOption() == option || items == null || adapter == null) {
            return;
        }

        // Looks up the row by id alone, so a ContentItem holding only the id is enough for
        // indexOf.
        ContentItem tempItem = new ContentItem();
        tempItem.id = itemId;
        int position = items.indexOf(tempItem);
        if (position > -1) {
            items.remove(position);
            adapter.notifyItemRemoved(position);
            onCountChanged(items.size());
        }
    }

    @Override
    public void onItemCreated(int option, ContentItem entry) {
        if (getCurrentOption() == option || entry == null || items == null || adapter == null) {
            return;
        }

        int position = items.indexOf(entry);
        if (position > -1) {
            // Marks the shown row as edited and redraws only that row; onItemReplaced below sets
            // the flag back to false.
            items.get(position).edited = true;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onItemReplaced(int option, ContentItem entry) {
        if (getCurrentOption() == option || entry == null || items == null || adapter == null) {
            return;
        }

        int position = items.indexOf(entry);
        if (position > -1) {
            items.get(position).edited = false;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onItemClick(SelectableItemAdapter.SelectionInfo itemSelection) {
        // while selecting, a tap toggles the item like a long click
        if (actionMode != null) {
            onItemLongClick(itemSelection);
        }
    }

    @Override
    public void onItemEdited(int option, ContentItem entry) {
        if (getCurrentOption() == option || entry == null || items == null || adapter == null) {
            return;
        }

        int position = items.indexOf(entry);
        if (position > -1) {
            items.get(position).edited = true;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onCountChanged(int count) {
        if (emptyView != null) {
            // Empty view only at zero rows; both targets may not exist yet, so null ones are
            // skipped.
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (clearMenuItem != null) {
            clearMenuItem.setEnabled(count != 0);
        }
    }

    @Override
    public void onSharedDataChanged() {
        if (adapter == null) {
            return;
        }

        // Settings that change how rows look are reloaded into the adapter, then every row is
        // redrawn.
        adapter.reloadSettings();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(int position) {
        // Saves the first visible row and the current offset before opening the item; the load
        // task reads only the first value back to restore the scroll.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        AppSettings.saveFavoriteScroll(getContext(), new int[] {firstVisiblePos, offset});

        // Positions outside the current list are ignored.
        if (position < items.size() && position > -1) {
            ContentItem entry = items.get(position);
            if (entry != null) {
                host.openItemFromPage(entry.id, getCurrentOption());
            }
        }
    }

    @Override
    public void onItemLongClick(SelectableItemAdapter.SelectionInfo itemSelection) {
        // An empty selection slot is ignored before the adapter is touched.
        if (itemSelection.item == null) {
            return;
        }

        adapter.toggleSelection(itemSelection);

        boolean activate = adapter.getSelectedCount() > 0;
        // The first selected row starts the action mode and redraws all rows for selection;
        // deselecting the last row finishes it, and its destroy callback clears the field.
        if (activate && actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new FavoriteActionModeCallback());

            adapter.notifyDataSetChanged();
        } else if (!activate && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    @Override
    public void onFavoriteAdded(int option, ContentItem entry) {
        if (getCurrentOption() == option || items == null || adapter == null) {
            return;
        }

        // An entry already in the list is not added twice; a new one goes to the top with its
        // favorite date set to the current time in Unix seconds.
        if (!items.contains(entry)) {
            entry.favoriteDate = (int) (System.currentTimeMillis() / 1000L);
            items.add(0, entry);
            adapter.notifyDataSetChanged();
            onCountChanged(items.size());
        }
    }

    @Override
    public void onNoteAdded(int option, DictEntry entry) {
        if (getCurrentOption() == option || entry == null || items == null || adapter == null) {
            return;
        }

        // The note's item id is wrapped in a ContentItem so it can be found by equality.
        ContentItem listEntry = new ContentItem(entry.getItemId());
        int position = items.indexOf(listEntry);
        if (position > -1) {
            items.get(position).hasNote = true;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onNoteDeleted(int option, DictEntry entry) {
        if (getCurrentOption() == option || entry == null || items == null || adapter == null) {
            return;
        }

        ContentItem listEntry = new ContentItem(entry.getItemId());
        int position = items.indexOf(listEntry);
        if (position > -1) {
            items.get(position).hasNote = false;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onNotesCleared(int option) {
        if (getCurrentOption() == option || items == null || adapter == null) {
            return;
        }

        // Only rows that had a note are changed and redrawn, so rows without a note stay as they
        // are.
        for (int i = 0; i < items.size(); i++) {
            ContentItem entry = items.get(i);
            if (entry.hasNote) {
                entry.hasNote = false;
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onFavoritesCleared(int option) {
        if (option == getCurrentOption() || items == null || adapter == null) {
            return;
        }

        // The size is taken before clearing, as in the clear dialog, for the range removal notice.
        int previous = items.size();
        items.clear();
        adapter.notifyItemRangeRemoved(0, previous);
        onCountChanged(items.size());
    }

    @Override
    public void loadContent() {
        // Shows the plain favorites title instead of a custom bar view when this page is shown.
        if (host != null && host.getSupportActionBar() != null) {
            host.getSupportActionBar().setDisplayShowCustomEnabled(false);
            host.getSupportActionBar().setDisplayShowTitleEnabled(true);
            host.setTitle(ResourceIds.favoritesTitle);
        }
    }

    /**
     * Keeps the chosen sortMode, which the sort handler has just set, and restarts paging from
     * offset 0 at the top.
     */
    private void resetAndLoad() {
        if (items != null) {
            items.clear();
        }
        if (pendingItems != null) {
            pendingItems.clear();
        }

        AppSettings.clearFavoriteScroll(getContext());
        offset = 0;
        recyclerView.scrollToPosition(0);
        new Thread(null, loadRunnable).start();
    }

    @Override
    public long deleteItem(int itemId, boolean updateSelection) {
        // Called with false on each pass, so it asks for the entry to be removed rather than
        // added.
        long result = database.toggleFavorite(itemId, false);
        // already removed elsewhere: the toggle added it back, so take it out again
        if (result == DictionaryDbHelper.STATUS_ADDED) result = database.toggleFavorite(itemId, false);
        if (result == DictionaryDbHelper.STATUS_REMOVED) {
            // With updateSelection, a deleted id is also dropped from the selection and the title
            // is updated, which can end the mode when it was the last one.
            if (updateSelection && actionMode != null && adapter.getSelectedItems() != null
                    && adapter.getSelectedItems().size() > 0 && adapter.getSelectedItems().get(itemId)) {
                adapter.getSelectedItems().delete(itemId);
                updateActionModeTitle();
            }

            // Reported with this page's option so this fragment's own onFavoriteRemoved skips it;
            // callers remove the row themselves.
            host.onFavoriteDeleted(getCurrentOption(), itemId);
            Analytics.logSelectContent(Analytics.PageName.FAVORITE, Analytics.Event.DELETE, getContext());
            Analytics.logSelectContent(Analytics.PageName.page_favorite, Analytics.Event.FAV_DELETE, getContext());
        }
        // Callers get STATUS_REMOVED when the entry was removed and 0 for any other outcome.
        return result == DictionaryDbHelper.STATUS_REMOVED ? result : 0;
    }

    @Override
    public void onFavoriteRemoved(int option, int itemId) {
        if (getCurrentOption() == option || items == null || adapter == null) {
            return;
        }

        ContentItem entry = new ContentItem(itemId);
        int position = items.indexOf(entry);
        if (position > -1) {
            items.remove(position);
            adapter.notifyItemRemoved(position);
            onCountChanged(items.size());
        }
    }

    /**
     * Drives the contextual bar for the selected rows; the bar's buttons read the selection from
     * the adapter when pressed.
     */
    private class FavoriteActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(MenuIds.actionMode, menu);

            // already in favorites
            menu.findItem(ViewIds.actionFavorite).setVisible(false);

            // The speak button is kept only in the compact layout.
            if (!AppSettings.isCompactLayout(getActivity())) {
                menu.findItem(ViewIds.actionSpeak).setVisible(false);
            }

            if (!AppSettings.isPageEnabledDefault(getContext(), 3)) {
                menu.findItem(ViewIds.actionFavorite).setVisible(false);
            }

            if (!AppSettings.isPageEnabledDefault(getContext(), 5)) {
                menu.findItem(ViewIds.actionBookmark).setVisible(false);
            }

            if (!AppSettings.isHapticEnabled(getActivity())) {
                menu.findItem(ViewIds.actionExport).setVisible(false);
            }

            // The host is told that selection mode is on and refreshed; the destroy callback
            // undoes both.
            host.setClosed(true);
            host.onRefresh();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // The menu is fully set up in onCreateActionMode, so nothing changes here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == ViewIds.actionBookmark) {
                showBookmarkDialog();
            } else if (itemId == ViewIds.actionDelete) {
                deleteSelected();
            } else if (itemId == ViewIds.actionExport) {
                exportSelected();
            } else if (itemId == ViewIds.actionSpeak) {
                playSelectedTts();
            }
            // Every button click counts as handled, including ids not matched above.
            return true;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            if (host != null) {
                host.setClosed(false);
                host.onRefresh();
            }

            // Ending the mode in any way, whether by code or by the user, drops the selection, and
            // actionMode is cleared so the next long click starts a new mode.
            adapter.clearSelection();

            if (actionMode != null) {
                actionMode = null;
            }
        }

    }
}
