/*
 * Shows the user's bookmark sets in one list and, once a set is picked, that set's saved items in
 * a second list in the same screen. Sets are read on a background task in onCreate. loadContent
 * then puts a spinner into the host's action bar: entry 0 stands for all sets, and every other
 * entry opens one set, either with a crossfade (openSet) or by swapping the list in place
 * (loadSetFromSpinner). The fields sets, spinnerItems, items and selectedSet are shared by every
 * path, and a non-null selectedSet means the item list is showing, which also decides which menu
 * entries appear. Changes made on other pages arrive as callbacks tagged with a sender page id,
 * and the fragment skips those that carry its own id from getCurrentOption. Long-pressing items
 * starts a contextual action mode for multi-select actions.
 */
package com.bravolor.mainmodel.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.R;

import com.bravolor.mainmodel.dialog.BookmarkDialogFragment;
import com.bravolor.mainmodel.dialog.BookmarkEditDialog;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryAdapter;
import com.bravolor.mainmodel.helper.ItemAdapter;
import com.bravolor.mainmodel.helper.ItemRef;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.queries.SqlQueries;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.TrainingSetupDialog;
import com.bravolor.mainmodel.others.StringAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Most of the overridden on... methods are callbacks from the two adapters and from the host
 * activity, and the fragment applies them to its in-memory lists instead of reloading from the
 * database.
 */
public class BookmarkFragment extends BaseMenuFragment implements HistoryAdapter.HistoryListener {
    /**
     * Obtained in onCreate. The loads run on worker threads, while the deletes and toggles run on
     * the main thread inside click handlers.
     */
    DictionaryDbHelper db;
    /**
     * Built over the same sets list object in onCreate's post-execute, so in-place changes to sets
     * only need a notify call. It stays null until that first load finishes, which is why many
     * callbacks check it.
     */
    HistoryAdapter listAdapter;
    /**
     * Only one of the two recyclers is visible at a time; openSet and closeSet swap them with a
     * short fade.
     */
    RecyclerView setRecycler;
    RecyclerView itemRecycler;
    /**
     * Replaced on every set load and set back to null by closeSet, so it is non-null only while a
     * set's items are loaded.
     */
    ItemAdapter itemAdapter;
    /**
     * Taken from the activity in onCreateView; it receives the change broadcasts this fragment
     * sends and is told when the action mode opens and closes.
     */
    RewardAdFragment host;
    LinearLayout emptyLayout;
    ImageView emptyIcon;
    /**
     * A single list instance that listAdapter also reads. reloadSets and onBookmarksCleared clear
     * and refill it rather than replacing it, so the adapter keeps pointing at live data.
     */
    List<ItemTag> sets;
    /**
     * Items of the open set, assigned on a worker thread by the load tasks. Null when no set is
     * open, and the spinner listener uses that null to choose the animated openSet path.
     */
    List<ContentItem> items;
    /**
     * Taken from sets.get, so it is the same object as the matching row in sets, and changing its
     * fields also changes that row.
     */
    private ItemTag selectedSet;
    /**
     * Non-null while the multi-select bar is shown; onDestroyActionMode clears it.
     */
    private androidx.appcompat.view.ActionMode actionMode;
    Spinner setSpinner;
    ArrayAdapter<SpinnerItem> spinnerAdapter;
    /**
     * Position 0 is the all-sets entry with id -1, and each later position holds one set, in the
     * order sets had when the list was built.
     */
    List<SpinnerItem> spinnerItems;
    // MENU ITEMS
    MenuItem menuSearch, menuAddSet, menuReload, menuEdit, menuClearItems, menuDelete, menuTts, menuSelectAll, menuTraining, menuQuiz, menuSortId, menuSortSetsDefault;
    /**
     * menuExport, menuTraining and menuQuiz stay null when onCreateOptionsMenu hides them on a
     * settings check, so updateMenuItems skips them and never shows them again.
     */
    private MenuItem menuSelect, menuExport;

    /**
     * Adds every loaded item that is not already selected; does nothing when no set is loaded or
     * it is empty.
     */
    private void selectAllItems() {
        if (items == null || itemAdapter == null || items.size() == 0)
            return;
        for (ContentItem item : items) {
            if (!itemAdapter.getSelectedItems().contains(item)) {
                itemAdapter.getSelectedItems().add(item);
            }
            // Runs after each item, so the action mode starts on the first pass and its title ends
            // at the final count, for example 12 for a set of 12 unselected items.
            updateSelectionMode();
        }
    }

    /**
     * index comes in as a spinner position and is turned into a position in sets by looking up the
     * entry's set id. The set list fades out first, and the database read starts only when that
     * fade ends; onPostExecute then builds a new item adapter and fades the item list in.
     */
    private void openSet(int index) {
        SpinnerItem setSpinnerItem = spinnerItems.get(index);
        if (setSpinnerItem == null) {
            return;
        }
        // The probe ItemTag is built from the id alone, so this match depends on ItemTag's equals.
        // Example: spinner position 2 is the second set, and its index in sets can differ if sets
        // was re-sorted.
        index = sets.indexOf(new ItemTag(setSpinnerItem.bookmarkId));
        if (index < 0) {
            return;
        }
        selectedSet = sets.get(index);
        if (selectedSet == null) {
            return;
        }
        StringAsyncTask asyncTask = new StringAsyncTask() {
            @Override
            protected String doInBackground(String... strings) {
                // items is written here on the worker thread and read in onPostExecute on the main
                // thread once the task finishes.
                items = null;
                items = db.getBookmarkItems(selectedSet.id);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The fragment may have left its activity while the read ran; then the result is
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                // Resets the stored sort to bi_id descending, the same choice updateMenuItems
                // marks through menuSortId.
                AppSettings.savePreference(getContext(), "last_bookmark_sort_column", "bi_id");
                AppSettings.savePreference(getContext(), "last_bookmark_sort_type", SqlQueries.ORDER_DESC);
                // Ends any selection made on the previous adapter before it is replaced;
                // onDestroyActionMode clears that selection.
                if (actionMode != null) {
                    actionMode.finish();
                }

                itemAdapter = new ItemAdapter(getActivity(), BookmarkFragment.this, items);
                // Alpha goes to 0 before the view becomes visible, so the fade-in below starts
                // from transparent instead of flashing the full list.
                itemRecycler.setAlpha(0f);
                itemRecycler.setVisibility(View.VISIBLE);
                itemRecycler.setAdapter(itemAdapter);
                updateEmptyView(items.size());
                updateMenuItems();

                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(itemRecycler, "scaleY", 0.99f, 1f)).with
                        (ObjectAnimator.ofFloat(itemRecycler, "scaleX", 0.99f, 1f)).with
                        (ObjectAnimator.ofFloat(itemRecycler, "alpha", 0f, 1f));
                set.setDuration(100).setInterpolator(new AccelerateInterpolator());
                set.start();
            }
        };

        // Fade-out of the set list over 100 ms; the load task is started from its end listener.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(setRecycler, "scaleY", 1f, 0.99f)).with
                (ObjectAnimator.ofFloat(setRecycler, "scaleX", 1f, 0.99f)).with
                (ObjectAnimator.ofFloat(setRecycler, "alpha", 1f, 0f));
        set.setDuration(100).setInterpolator(new AccelerateInterpolator());
        set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setRecycler.setVisibility(View.GONE);
                itemRecycler.setVisibility(View.VISIBLE);
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Reverse of openSet: fades the item list out, then drops the item state, updates the menu and
     * empty view for the set list, and fades the set list in. Used when the spinner goes back to
     * position 0 and in onDestroy.
     */
    private void closeSet() {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(itemRecycler, "scaleY", 1f, 0.99f)).with
                (ObjectAnimator.ofFloat(itemRecycler, "scaleX", 1f, 0.99f)).with
                (ObjectAnimator.ofFloat(itemRecycler, "alpha", 1f, 0f));
        set.setDuration(100).setInterpolator(new AccelerateInterpolator());
        // The end listener only fires after the set has been started, so when itemRecycler is null
        // the state reset below does not run.
        if (itemRecycler != null)
            set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (itemRecycler != null)
                    itemRecycler.setVisibility(View.GONE);
                // Setting items back to null makes the next spinner pick go through the animated
                // openSet again.
                items = null;
                itemAdapter = null;
                selectedSet = null;
                updateMenuItems();
                // With no set open, the empty view reflects the number of sets, and 0 while sets
                // has not loaded yet.
                updateEmptyView(sets != null ? sets.size() : 0);
                if (setRecycler != null) {
                    setRecycler.setAlpha(0f);
                    setRecycler.setVisibility(View.VISIBLE);
                    AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(setRecycler, "scaleY", 0.99f, 1f)).with
                            (ObjectAnimator.ofFloat(setRecycler, "scaleX", 0.99f, 1f)).with
                            (ObjectAnimator.ofFloat(setRecycler, "alpha", 0f, 1f));
                    set.setDuration(100).setInterpolator(new AccelerateInterpolator());
                    set.start();
                }
            }
        });
    }

    /**
     * Sorts the loaded items in place by order code: 3 is title A to Z ignoring case, 2 is title Z
     * to A, 1 is bookmarkItemId ascending, and any other value is bookmarkItemId descending.
     * Example: ids 5, 9, 7 with order 0 become 9, 7, 5. The id comparisons return 1 or -1 and
     * never 0.
     */
    private void sortItems(final int order) {
        if (items == null)
            return;
        Collections.sort(items, new Comparator<ContentItem>() {
            @Override
            public int compare(ContentItem first, ContentItem second) {
                if (order == 3)
                    return first.title.compareToIgnoreCase(second.title);
                else if (order == 2)
                    return -1 * first.title.compareToIgnoreCase(second.title);
                else if (order == 1)
                    return first.bookmarkItemId > second.bookmarkItemId ? 1 : -1;
                else
                    return first.bookmarkItemId < second.bookmarkItemId ? 1 : -1;

            }
        });
        // Scrolls to the top before redrawing, so the first entry of the new order is in view.
        itemRecycler.scrollToPosition(0);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Same order codes as sortItems, but applied to set titles and to updatedDate, with 1 being
     * oldest first and 0 newest first. It reorders sets only, so spinnerItems keeps its earlier
     * order.
     */
    private void sortSets(final int order) {
        Collections.sort(sets, new Comparator<ItemTag>() {
            @Override
            public int compare(ItemTag first, ItemTag second) {
                if (order == 3)
                    return first.title.compareToIgnoreCase(second.title);
                else if (order == 2)
                    return -1 * first.title.compareToIgnoreCase(second.title);
                else if (order == 1)
                    return Integer.compare(first.updatedDate, second.updatedDate);
                else
                    return Integer.compare(second.updatedDate, first.updatedDate);

            }
        });
        setRecycler.scrollToPosition(0);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Callback for the multi-select bar. While it is open the host is marked closed and refreshed,
     * and both steps are reversed when it closes.
     */
    private class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_menu, menu);
            // Entries are hidden according to AppSettings checks; the page numbers passed in come
            // from AppSettings' own scheme.
            if (!AppSettings.isCompactLayout(getActivity()))
                menu.findItem(R.id.action_tts).setVisible(false);
            if (!AppSettings.isPageVisible(getContext(), 3))
                menu.findItem(R.id.action_mark).setVisible(false);
            if (!AppSettings.isPageVisible(getContext(), 5))
                menu.findItem(R.id.action_add_to_set).setVisible(false);
            if (!AppSettings.isHapticEnabled(getActivity()))
                menu.findItem(R.id.action_export).setVisible(false);

            host.setClosed(true);
            host.onRefresh();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no update after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_add_to_set) {
                addSelectedToSet();
            } else if (id == R.id.action_mark) {
                addSelectedToFavorites();
            } else if (id == R.id.action_tts) {
                startTtsSelected();
            } else if (id == R.id.action_delete) {
                deleteSelectedItems();
            } else if (id == R.id.action_export) {
                exportSelectedItems();
            }
            // Returns true for every item, so unknown ids are also reported as handled.
            return true;
        }

        /**
         * Runs whether the mode is closed by code or by the user. Clearing the field lets the next
         * selection start a new mode.
         */
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            host.setClosed(false);
            host.onRefresh();
            if (itemAdapter != null) {
                itemAdapter.clearSelection();
            }
            if (actionMode != null)
                actionMode = null;
        }
    }

    /**
     * Starts the action mode when something is selected and none is open, then sets the title to
     * the count. With nothing selected it does not close an open mode; refreshSelectionCount and
     * onRowLongClick handle that.
     */
    private void updateSelectionMode() {
        if (itemAdapter.getSelectedCount() > 0) {
            if (actionMode == null) {
                actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                // Rebinds every row once the mode begins, so all rows redraw now that selection is
                // active.
                itemAdapter.notifyDataSetChanged();
            }
            actionMode.setTitle(String.valueOf(itemAdapter.getSelectedCount()));
        }

    }

    /**
     * Keeps the action mode in step after the selection shrinks: it updates the count, or finishes
     * the mode when the count reaches 0.
     */
    private void refreshSelectionCount() {
        if (itemAdapter == null)
            return;
        boolean hasSelectedItem = itemAdapter.getSelectedCount() > 0;
        if (hasSelectedItem && actionMode != null) {
            actionMode.setTitle(String.valueOf(itemAdapter.getSelectedCount()));
        } else if (!hasSelectedItem && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Switches the menu between the set-list state and the open-set state. Each item is
     * null-checked because this can run from a load task before onCreateOptionsMenu has filled the
     * fields, and the hidden-by-settings items stay null.
     */
    private void updateMenuItems() {
        if (selectedSet != null) {
            if (menuSearch != null)
                menuSearch.setVisible(false);
            if (menuAddSet != null)
                menuAddSet.setVisible(false);
            if (menuReload != null)
                menuReload.setVisible(false);
            if (menuSelect != null)
                menuSelect.setVisible(true);
            if (menuExport != null)
                menuExport.setVisible(true);
            if (menuTraining != null)
                menuTraining.setVisible(true);
            if (menuQuiz != null)
                menuQuiz.setVisible(true);
            if (menuTts != null)
                menuTts.setVisible(true);
            if (menuEdit != null)
                menuEdit.setVisible(true);
            if (menuClearItems != null)
                menuClearItems.setVisible(true);
            if (menuDelete != null)
                menuDelete.setVisible(true);
            if (menuSelectAll != null)
                menuSelectAll.setVisible(true);

            if (menuSortId != null)
                menuSortId.setChecked(true);

            // Actions that work on the loaded items are disabled, though still shown, while the
            // open set is empty or still loading.
            if (menuExport != null)
                menuExport.setEnabled(items != null && items.size() > 0);
            if (menuTraining != null)
                menuTraining.setEnabled(items != null && items.size() > 0);
            if (menuQuiz != null)
                menuQuiz.setEnabled(items != null && items.size() > 0);
            if (menuTts != null)
                menuTts.setEnabled(items != null && items.size() > 0);
            if (menuClearItems != null)
                menuClearItems.setEnabled(items != null && items.size() > 0);
            if (menuSelectAll != null)
                menuSelectAll.setEnabled(items != null && items.size() > 0);
        } else { // no selected
            if (menuSearch != null)
                menuSearch.setVisible(true);
            if (menuAddSet != null)
                menuAddSet.setVisible(true);
            if (menuReload != null)
                menuReload.setVisible(true);
            if (menuSelect != null)
                menuSelect.setVisible(false);
            if (menuExport != null)
                menuExport.setVisible(false);
            if (menuTraining != null)
                menuTraining.setVisible(false);
            if (menuQuiz != null)
                menuQuiz.setVisible(false);
            if (menuTts != null)
                menuTts.setVisible(false);
            if (menuEdit != null)
                menuEdit.setVisible(false);
            if (menuClearItems != null)
                menuClearItems.setVisible(false);
            if (menuDelete != null)
                menuDelete.setVisible(false);
            if (menuSelectAll != null)
                menuSelectAll.setVisible(false);

        }
    }


    /**
     * Marks each selected item as a favorite. toggleFavorite is called with true, and the entry
     * and host are only updated when the database reports STATUS_ADDED, so items already marked
     * are left as they are.
     */
    private void addSelectedToFavorites() {
        if (itemAdapter == null ||
                itemAdapter.getSelectedItems() == null ||
                itemAdapter.getSelectedItems().size() == 0)
            return;

        int size = itemAdapter.getSelectedItems().size();

        for (int i = 0; i < size; i++) {
            ContentItem entry = itemAdapter.getSelectedItems().get(i);
            if (entry == null) {
                continue;
            }
            int result = db.toggleFavorite(entry.id, true);
            if (result == DictionaryDbHelper.STATUS_ADDED) {
                entry.favorite = 1;
                host.onFavoriteAdded(getCurrentOption(), entry);
            }
        }

        // Only reached from the action-mode menu, so actionMode is set here; finishing it also
        // clears the selection.
        actionMode.finish();
        listAdapter.notifyDataSetChanged();
        Helper.showMessage(getView(), R.string.items_updated, null);
    }


    /**
     * Collects the selected item ids in reverse selection order and opens the dialog that adds
     * them to a set. Example: selection a, b, c gives ids c, b, a. A single id uses ADD_ITEM mode,
     * and more than one uses ADD_ITEMS.
     */
    private void addSelectedToSet() {
        if (itemAdapter == null ||
                itemAdapter.getSelectedItems() == null ||
                itemAdapter.getSelectedItems().size() == 0)
            return;

        int size = itemAdapter.getSelectedItems().size();
        int[] selected = new int[size];
        for (int i = 0; i < size; i++) {
            selected[i] = itemAdapter.getSelectedItems().get(size - 1 - i).id;
        }

        BookmarkDialogFragment dialog = BookmarkDialogFragment.newInstance(selected, size > 1 ? BookmarkDialogFragment.AddMode.ADD_ITEMS : BookmarkDialogFragment.AddMode.ADD_ITEM);
        // When the dialog closes, the selection and action mode are cleared and a message is
        // shown, whatever was chosen in the dialog.
        dialog.setDismissListener(new BookmarkDialogFragment.DismissListener() {
            @Override
            public void onDismissed() {
                if (itemAdapter != null)
                    itemAdapter.clearSelection();

                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                Helper.showMessage(getView(), R.string.items_updated, null);
            }
        });
        // Showing a dialog on a finishing activity is skipped, and any exception from show is
        // recorded to Crashlytics instead of crashing.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        try {
            dialog.show(getFragmentManager(), "bookmark_dialog");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Passes 0 and no tag, where openSetEditor passes 1 and the open set.
     */
    private void showCreateSetDialog() {

        if (getActivity() == null || getActivity().isFinishing())
            return;
        try {
            BookmarkEditDialog.showEditDialog(getActivity(), 0, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends the ids of every loaded item, in list order, to the export dialog. The analytics event
     * is logged even when the activity is finishing and the dialog is not shown.
     */
    private void exportAllItems() {
        if (items == null)
            return;

        int[] selected = new int[items.size()];

        for (int i = 0; i < items.size(); i++) {
            selected[i] = items.get(i).id;
        }

        DialogFragment dialog = ExportDialogFragment.newInstance(selected);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_BOOKMARK, Analytics.Event.EXPORT_DLG, getContext());
    }

    /**
     * Same as exportAllItems but with the selected ids, kept in selection order, unlike
     * addSelectedToSet.
     */
    private void exportSelectedItems() {
        if (itemAdapter == null ||
                itemAdapter.getSelectedItems() == null ||
                itemAdapter.getSelectedItems().size() == 0)
            return;

        int size = itemAdapter.getSelectedItems().size();
        int[] selected = new int[size];
        for (int i = 0; i < size; i++) {
            selected[i] = itemAdapter.getSelectedItems().get(i).id;
        }

        DialogFragment dialog = ExportDialogFragment.newInstance(selected);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_BOOKMARK, Analytics.Event.EXPORT_DLG, getContext());
    }

    /**
     * Clears the field right away as well as in onDestroyActionMode, so callers can rely on it
     * being null afterwards.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Puts a custom spinner view in place of the host's action-bar title and fills spinnerItems
     * from sets. It returns without change until the host, its action bar and the loaded sets all
     * exist, which is why onCreate's post-execute calls loadContent again.
     */
    private void setupSpinner() {
        if (host == null || host.getSupportActionBar() == null || sets == null) {
            return;
        }

        host.getSupportActionBar().setDisplayShowCustomEnabled(true);
        host.getSupportActionBar().setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.spinner_header, null);
        setSpinner = v.findViewById(R.id.set_spinner);
        View arrow = v.findViewById(R.id.spinner_arrow);
        host.getSupportActionBar().setCustomView(v, new androidx.appcompat.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // first entry stands for the list of all sets
        spinnerItems = new ArrayList<>();
        spinnerItems.add(new SpinnerItem(-1, getString(R.string.all_sets)));
        for (ItemTag tag : sets) {
            spinnerItems.add(new SpinnerItem(tag.id, tag.title));
        }

        // Both views are inflated fresh on every call, ignoring convertView, and read their labels
        // from spinnerItems by position.
        spinnerAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), R.layout.spinner_item, spinnerItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Get custom view
                convertView = getActivity().getLayoutInflater().inflate(R.layout.drop_down_item, parent, false);
                TextView text = convertView.findViewById(android.R.id.text1);
                // Set text
                SpinnerItem spinnerItem = spinnerItems.get(position);
                text.setText(spinnerItem.label);
                // The entry that is currently selected in the spinner is drawn bold in the
                // drop-down.
                text.setTypeface(null, position == setSpinner.getSelectedItemPosition() ? Typeface.BOLD : Typeface.NORMAL);
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
                TextView text = convertView.findViewById(android.R.id.text1);
                SpinnerItem spinnerItem = spinnerItems.get(position);
                text.setText(spinnerItem.label);
                return convertView;
            }
        };
        setSpinner.setAdapter(spinnerAdapter);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The separate arrow view opens the spinner as if the spinner itself had been
                // tapped.
                setSpinner.performClick();
            }
        });
        setSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Any selection belongs to the list that is about to change, so the bar is closed
                // first.
                finishActionMode();
                // Position 0 only closes an open set; the spinner also reports its initial
                // position 0, which has no effect while no set is open. With no items loaded, a
                // set is opened with the crossfade; otherwise the open list is swapped in place.
                if (position == 0) {
                    if (selectedSet != null)
                        closeSet();

                } else if (items == null) {
                    openSet(position);
                } else {
                    loadSetFromSpinner(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Plays all loaded items. The dialog is only opened when there is at least one id.
     */
    private void startTtsAll() {

        if (items == null)
            return;
        int size = items.size();
        int[] selected = new int[size];
        for (int i = 0; i < items.size(); i++) {
            selected[i] = items.get(i).id;
        }

        if (size > 0) {
            DialogFragment dialog = TtsPlayerDialog.newInstance(selected);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.logSelectContent(Analytics.PageName.PAGE_BOOKMARK, Analytics.Event.TTS_PLAYER, getContext());
        }

    }

    /**
     * Plays only the selected items, in selection order.
     */
    private void startTtsSelected() {

        if (itemAdapter == null ||
                itemAdapter.getSelectedItems() == null ||
                itemAdapter.getSelectedItems().size() == 0)
            return;
        int size = itemAdapter.getSelectedItems().size();
        int[] selected = new int[size];
        for (int i = 0; i < size; i++) {
            selected[i] = itemAdapter.getSelectedItems().get(i).id;
        }

        if (size > 0) {
            DialogFragment dialog = TtsPlayerDialog.newInstance(selected);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.logSelectContent(Analytics.PageName.PAGE_BOOKMARK, Analytics.Event.TTS_PLAYER, getContext());
        }
    }

    /**
     * Same lookup and load as openSet, but with no animation and without resetting the stored
     * sort. Used when another set is already showing and its list is reused.
     */
    private void loadSetFromSpinner(int index) {
        SpinnerItem setSpinnerItem = spinnerItems.get(index);
        if (setSpinnerItem == null) {
            return;
        }
        index = sets.indexOf(new ItemTag(setSpinnerItem.bookmarkId));
        if (index < 0) {
            return;
        }
        selectedSet = sets.get(index);
        if (selectedSet == null) {
            return;
        }
        StringAsyncTask asyncTask = new StringAsyncTask() {
            @Override
            protected String doInBackground(String... strings) {
                items = null;
                items = db.getBookmarkItems(selectedSet.id);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (getActivity() == null) {
                    return;
                }
                if (actionMode != null) {
                    actionMode.finish();
                }
                itemAdapter = new ItemAdapter(getActivity(), BookmarkFragment.this, items);
                itemRecycler.setAdapter(itemAdapter);
                updateEmptyView(items.size());
                updateMenuItems();
            }

        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the setup dialog with a set holding only the open bookmark. startTraining is the same
     * apart from the second argument and the analytics event. Exceptions from show are discarded
     * without a Crashlytics record.
     */
    private void startQuiz() {
        if (selectedSet == null)
            return;

        Set.BookmarkSet bookmarkSet = new Set.BookmarkSet();
        bookmarkSet.addBookmark(selectedSet.id);

        try {
            TrainingSetupDialog.newInstanceWithSet(1, 2, bookmarkSet).show(getFragmentManager(), "set_manager");
        } catch (Exception e) {

        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_BOOKMARK, Analytics.Event.QUIZ, getContext());
    }


    private void startTraining() {
        if (selectedSet == null)
            return;

        Set.BookmarkSet bookmarkSet = new Set.BookmarkSet();
        bookmarkSet.addBookmark(selectedSet.id);

        try {
            TrainingSetupDialog.newInstanceWithSet(1, 1, bookmarkSet).show(getFragmentManager(), "set_manager");
        } catch (Exception e) {

        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_BOOKMARK, Analytics.Event.TRAINING, getContext());
    }

    /**
     * Equality and hash use bookmarkId only, so lookups use a probe such as new SpinnerItem(setId,
     * "") and the label does not matter. label is mutable so renames can update an entry in place.
     */
    private class SpinnerItem {
        public int bookmarkId;
        public String label;

        SpinnerItem(int id, String label) {
            bookmarkId = id;
            this.label = label;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || SpinnerItem.class != obj.getClass()) {
                return false;
            }
            SpinnerItem spinnerItem = (SpinnerItem) obj;
            return bookmarkId == spinnerItem.bookmarkId;
        }

        @Override
        public int hashCode() {
            return bookmarkId;
        }
    }

    /**
     * Needs an open set and a non-empty selection, and it deletes only after the user confirms.
     */
    private void deleteSelectedItems() {
        if (itemAdapter == null ||
                itemAdapter.getSelectedItems() == null ||
                itemAdapter.getSelectedItems().size() == 0 || selectedSet == null)
            return;

        Helper.showConfirmDialog(R.string.confirm_delete, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                for (int i = 0; i < itemAdapter.getSelectedItems().size(); i++) {
                    ContentItem entry = itemAdapter.getSelectedItems().get(i);
                    // false keeps deleteItem away from the selection list this loop is reading.
                    // Only entries the database actually removed are taken out of items.
                    long result = deleteItem(entry.id, entry.bookmarkItemId, false);
                    if (result > 0) {
                        items.remove(entry);
                    }
                }
                itemAdapter.notifyDataSetChanged();
                updateEmptyView(items.size());

                // update the set's item count
                int index = sets.indexOf(selectedSet);
                if (index > -1) {
                    sets.get(index).itemsCount = items.size();
                    listAdapter.notifyItemChanged(index);
                }
                actionMode.finish();
                Helper.showMessage(getView(), R.string.items_removed, null);
            }
        });
    }


    /**
     * Empties the set list on screen at once, then rereads all bookmarks on a plain thread and
     * refills sets and spinnerItems on the UI thread. menuSortSetsDefault is checked because the
     * reload brings back the database order. It needs the options menu to exist, since that field
     * is used without a null check.
     */
    private void reloadSets() {
        if (sets == null || listAdapter == null || setRecycler == null)
            return;
        sets.clear();
        listAdapter.notifyDataSetChanged();
        setRecycler.scrollToPosition(0);
        menuSortSetsDefault.setChecked(true);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // These are checked again on the worker thread because the fragment may have
                // detached since the reload began.
                if (db == null || sets == null || listAdapter == null || getActivity() == null || spinnerItems == null)
                    return;
                List<ItemTag> list = new ArrayList<>();
                try {
                    // A failed read is swallowed and leaves the list empty.
                    list = db.getAllBookmarks();
                } catch (Exception e) {

                }
                final List<ItemTag> loaded = list;
                // The string is read before posting, while getActivity was last seen non-null.
                final String allSets = getString(R.string.all_sets);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same sets instance is refilled, and the spinner list is rebuilt with
                        // the all-sets entry first so positions line up again.
                        sets.addAll(loaded);
                        spinnerItems.clear();
                        spinnerItems.add(new SpinnerItem(-1, allSets));
                        for (ItemTag tag : sets) {
                            spinnerItems.add(new SpinnerItem(tag.id, tag.title));
                        }
                        listAdapter.notifyDataSetChanged();
                        spinnerAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        // load the sets in the background
        Thread thread = new Thread(null, runnable);
        thread.start();
    }

    /**
     * Back with a set open selects spinner entry 0, which closes the set through the spinner
     * listener, and returns false so the back press goes no further. Otherwise it lets the back
     * press through.
     */
    @Override
    public boolean canGoBack() {
        if (selectedSet != null) {
            if (setSpinner != null)
                setSpinner.setSelection(0);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only reacts to clears from other pages; this fragment updates its own state where it starts
     * the clear. Every set count is zeroed and any open set is closed.
     */
    @Override
    public void onBookmarkItemsCleared(int pageId) {
        if (pageId == getCurrentOption() || sets == null || listAdapter == null || setSpinner == null) {
            return;
        }
        if (selectedSet != null) {
            setSpinner.setSelection(0);
        }

        for (ItemTag tag : sets) {
            tag.itemsCount = 0;
        }
        listAdapter.notifyItemRangeChanged(0, sets.size());
    }

    /**
     * Another page removed an item from a set: that set's count goes down by one, and the item is
     * dropped from the open list when it belongs to the open set, found by a ContentItem probe
     * built from the id.
     */
    @Override
    public void onBookmarkItemRemoved(int pageId, int tagId, int itemId) {
        if (getCurrentOption() == pageId || sets == null || listAdapter == null) {
            return;
        }

        int index = sets.indexOf(new ItemTag(tagId));
        if (index > -1) {
            sets.get(index).itemsCount--;
            listAdapter.notifyItemChanged(index);
        }

        if (selectedSet != null && items != null &&
                itemAdapter != null && selectedSet.id == tagId) {

            index = items.indexOf(new ContentItem(itemId));
            if (index > -1) {
                items.remove(index);
                itemAdapter.notifyDataSetChanged();
            }
            updateEmptyView(items.size());
        }
    }


    /**
     * After confirmation, removes every item from the given set. The UI is only updated when at
     * least one row was deleted. In this file it is only called from the menu while a set is open,
     * where itemAdapter exists.
     */
    public void clearSetItems(final int setId) {

        Helper.showConfirmDialog(R.string.confirm_delete, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int cleared = db.deleteBookmarkItemsByBookmark(setId);
                if (cleared > 0) {
                    host.onBookmarkEmptied(getCurrentOption(), setId);
                    Helper.showMessage(getView(), R.string.set_cleared, null);
                    // The size is read before clear so the range notification covers the rows that
                    // were shown.
                    int size = items != null ? items.size() : 0;
                    if (items != null) {
                        items.clear();
                    }
                    itemAdapter.notifyItemRangeRemoved(0, size);
                    int index = sets.indexOf(new ItemTag(setId));
                    if (index > -1) {
                        sets.get(index).itemsCount = 0;
                        listAdapter.notifyItemChanged(index);
                    }
                    updateEmptyView(0);
                    Analytics.logSelectContent(Analytics.PageName.PAGE_BOOKMARK, Analytics.Event.CLEAR_ITEMS, getContext());
                }
            }
        });
    }

    public static void doNothing() {
        // do nothing
    }

    /**
     * After confirmation, deletes the set and then its items. Removing the spinner entry before
     * selecting position 0 means the listener closes any open set and the deleted set can no
     * longer be picked.
     */
    public void deleteSet(final int setId) {

        Helper.showConfirmDialog(R.string.confirm_delete, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int result = db.deleteBookmark(setId);
                if (result > 0) {
                    db.deleteBookmarkItemsByBookmark(setId);
                    Helper.showMessage(getView(), R.string.set_removed, null);
                    int index = spinnerItems.indexOf(new SpinnerItem(setId, ""));
                    if (index > -1) {
                        spinnerItems.remove(index);
                        spinnerAdapter.notifyDataSetChanged();
                    }
                    setSpinner.setSelection(0);
                    index = sets.indexOf(new ItemTag(setId));
                    if (index > -1) {
                        sets.remove(index);
                        listAdapter.notifyItemRemoved(index);
                    }
                    host.onBookmarkDeleted(getCurrentOption(), setId);
                    Analytics.logSelectContent(Analytics.PageName.BOOKMARK, Analytics.Event.REMOVE, getContext());
                }
            }
        });
    }

    /**
     * Needs an open set and a live activity; errors from showing the editor are recorded to
     * Crashlytics.
     */
    public void openSetEditor() {
        if (selectedSet == null)
            return;

        if (getActivity() == null || getActivity().isFinishing())
            return;
        try {
            BookmarkEditDialog.showEditDialog(getActivity(), 1, selectedSet);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Rebuilds the spinner and its entries each time it runs.
     */
    @Override
    public void loadContent() {
        setupSpinner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Set sort entries map to codes 0 to 3 for sortSets. Item sort entries map to codes for
        // sortItems and store a matching column and direction. Example: title descending stores
        // "ii_i_title" with ORDER_DESC and runs sortItems(2). The result of super is returned in
        // every case.
        if (item.getGroupId() == R.id.sort_sets_group) {
            item.setChecked(true);
            if (item.getItemId() == R.id.sort_sets_count_desc) {
                sortSets(0);
            } else if (item.getItemId() == R.id.sort_sets_count_asc) {
                sortSets(1);
            } else if (item.getItemId() == R.id.sort_sets_name_desc) {
                sortSets(2);
            } else {
                sortSets(3);
            }
        } else if (item.getGroupId() == R.id.sort_items_group) {
            item.setChecked(true);

            String sortColumn, sortType;

            if (item.getItemId() == R.id.sort_items_id_desc) {
                sortColumn = "bi_id";
                sortType = SqlQueries.ORDER_DESC;
                sortItems(0);
            } else if (item.getItemId() == R.id.sort_items_id_asc) {
                sortColumn = "bi_id";
                sortType = SqlQueries.ORDER_ASC;
                sortItems(1);
            } else if (item.getItemId() == R.id.sort_items_title_desc) {
                sortColumn = "ii_i_title";
                sortType = SqlQueries.ORDER_DESC;
                sortItems(2);
            } else {
                sortColumn = "ii_i_title";
                sortType = SqlQueries.ORDER_ASC;
                sortItems(3);
            }

            AppSettings.savePreference(getContext(), "last_bookmark_sort_column", sortColumn);
            AppSettings.savePreference(getContext(), "last_bookmark_sort_type", sortType);
        } else if (item.getItemId() == R.id.menu_export) {
            exportAllItems();
        } else if (item.getItemId() == R.id.menu_tts) {
            startTtsAll();
        } else if (item.getItemId() == R.id.menu_edit) {
            openSetEditor();
        } else if (item.getItemId() == R.id.menu_clear_items) {
            if (selectedSet != null)
                clearSetItems(selectedSet.id);
        } else if (item.getItemId() == R.id.menu_delete) {

            if (selectedSet != null)
                deleteSet(selectedSet.id);
        } else if (item.getItemId() == R.id.menu_select_all) {
            selectAllItems();

        } else if (item.getItemId() == R.id.menu_reload) {
            reloadSets();
        } else if (item.getItemId() == R.id.menu_add_set) {
            showCreateSetDialog();
        } else if (item.getItemId() == R.id.menu_training) {
            startTraining();
        } else if (item.getItemId() == R.id.menu_quiz) {
            startQuiz();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A delete from another page: the item leaves the open list, and the open set's count drops.
     * selectedSet is the same object as its row in sets, so notifying that row shows the new
     * count.
     */
    @Override
    public void onItemDeleted(int senderId, int itemId) {
        if (getCurrentOption() == senderId) {
            return;
        }
        if (selectedSet != null && items != null &&
                itemAdapter != null && listAdapter != null) {
            int index = items.indexOf(new ContentItem(itemId));
            if (index > -1) {
                items.remove(index);
                itemAdapter.notifyDataSetChanged();

                selectedSet.itemsCount--;
                listAdapter.notifyItemChanged(sets.indexOf(selectedSet));
            }
        }
    }

    /**
     * The page id this fragment puts on the events it sends and compares against sender ids to
     * skip its own events.
     */
    @Override
    public int getCurrentOption() {
        return 5;
    }

    /**
     * onItemCreated, onItemReplaced and onItemEdited only change the edited flag of a matching
     * loaded item: true, false and true. The match uses ContentItem's equals.
     */
    @Override
    public void onItemCreated(int senderId, ContentItem entry) {
        if (getCurrentOption() == senderId) {
            return;
        }
        if (selectedSet != null && items != null &&
                itemAdapter != null && listAdapter != null) {
            int index = items.indexOf(entry);
            if (index > -1) {
                items.get(index).edited = true;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onItemReplaced(int senderId, ContentItem entry) {
        if (getCurrentOption() == senderId) {
            return;
        }
        if (selectedSet != null && items != null &&
                itemAdapter != null && listAdapter != null) {
            int index = items.indexOf(entry);
            if (index > -1) {
                items.get(index).edited = false;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onItemEdited(int senderId, ContentItem entry) {
        if (getCurrentOption() == senderId) {
            return;
        }
        if (selectedSet != null && items != null &&
                itemAdapter != null && listAdapter != null) {
            int index = items.indexOf(entry);
            if (index > -1) {
                items.get(index).edited = true;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Notes are matched through a ContentItem probe built from the entry's item id; a null entry
     * is ignored.
     */
    @Override
    public void onNoteAdded(int senderId, DictEntry entry) {
        if (getCurrentOption() == senderId || entry == null) {
            return;
        }
        if (selectedSet != null && items != null &&
                itemAdapter != null && listAdapter != null) {
            int index = items.indexOf(new ContentItem(entry.getItemId()));
            if (index > -1) {
                items.get(index).hasNote = true;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onNoteDeleted(int senderId, DictEntry entry) {
        if (getCurrentOption() == senderId || entry == null) {
            return;
        }
        if (selectedSet != null && items != null &&
                itemAdapter != null && listAdapter != null) {
            int index = items.indexOf(new ContentItem(entry.getItemId()));
            if (index > -1) {
                items.get(index).hasNote = false;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Returns -1 when no set is open, otherwise the database result, where above 0 means a row was
     * removed. itemId is the item's id and itemTagId is the bookmark-item row. On success the host
     * is told, and the item leaves the selection only when updateSelected is true and a non-empty
     * selection is active.
     */
    @Override
    public long deleteItem(int itemId, int itemTagId, boolean updateSelected) {
        if (selectedSet == null) {
            return -1;
        }
        int result = db.deleteBookmarkItem(itemTagId);
        if (result > 0) {
            host.onBookmarkItemRemoved(getCurrentOption(), selectedSet.id, itemId);

            if (!updateSelected ||
                    actionMode == null ||
                    itemAdapter.getSelectedItems() == null ||
                    itemAdapter.getSelectedItems().size() <= 0) {
                // do nothing
            } else if (itemAdapter.getSelectedItems().contains(new ContentItem(itemId))) {
                itemAdapter.getSelectedItems().remove(new ContentItem(itemId));
                refreshSelectionCount();
            }
            int index = sets.indexOf(selectedSet);
            if (index > -1) {
                ItemTag tag = sets.get(index);
                // deleteSelectedItems removes the entry from items only after this call, so size
                // minus one is the new count, floored at 0. Example: 4 loaded items gives 3.
                tag.itemsCount = items.size() - 1 < 0 ? 0 : items.size() - 1;
                listAdapter.notifyItemChanged(index);
            }
        }
        return result;
    }

    /**
     * Another page removed all bookmarks: sets and items are emptied, the spinner is cut back to
     * the all-sets entry, and selecting it closes any open set.
     */
    @Override
    public void onBookmarksCleared(int pageId) {

        if (pageId == getCurrentOption() || sets == null || listAdapter == null || spinnerItems == null || spinnerAdapter == null || setSpinner == null) {
            return;
        } else {
            // The count is read before clear so the removal range matches the rows that were
            // shown.
            int count = sets.size();
            sets.clear();
            listAdapter.notifyItemRangeRemoved(0, count);
            if (items != null)
                items.clear();
            spinnerItems.clear();
            spinnerItems.add(new SpinnerItem(-1, getString(R.string.all_sets)));
            spinnerAdapter.notifyDataSetChanged();
            setSpinner.setSelection(0);
        }
    }

    /**
     * Only rows that had a note are redrawn.
     */
    @Override
    public void onNotesCleared(int pageId) {

        if (pageId == getCurrentOption() || selectedSet == null || items == null || itemAdapter == null || listAdapter == null) {
            return;
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).hasNote) {
                    items.get(i).hasNote = false;
                    itemAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Ignores positions outside the loaded items. The open set id is saved before the host opens
     * the item for this page.
     */
    @Override
    public void onRowClick(int index) {

        if (items == null || index >= items.size() || index < 0) {
            return;
        }
        ContentItem entry = items.get(index);
        if (entry == null) {
            return;
        }

        if (selectedSet != null) {
            AppSettings.saveLastBookmarkSource(getContext(), selectedSet.id);
        }
        host.openItemFromPage(entry.id, getCurrentOption());
    }

    /**
     * Uses the adapter's own count, so the empty view follows whatever list the item adapter now
     * holds.
     */
    @Override
    public void onDataChanged() {
        if (itemAdapter != null) {
            updateEmptyView(itemAdapter.getItemCount());
        }
    }

    /**
     * Toggles the pressed item, starts the action mode on the first selection, and finishes it
     * when none are left. Example: a third selected item sets the title to "3".
     */
    @Override
    public void onRowLongClick(ItemAdapter.SelectionInfo info) {
        if (info.item == null || itemAdapter == null) {
            return;
        }
        itemAdapter.toggleSelection(info);

        boolean hasSelectedItem = itemAdapter.getSelectedCount() > 0;
        if (hasSelectedItem && actionMode == null) {
            actionMode = ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            itemAdapter.notifyDataSetChanged();
        } else if (!hasSelectedItem && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(itemAdapter.getSelectedCount()));
        }
    }

    /**
     * A check tap only acts once the action mode is open; before that, only a long press starts
     * selecting.
     */
    @Override
    public void onCheckClick(ItemAdapter.SelectionInfo info) {
        if (actionMode != null) {
            this.onRowLongClick(info);
        }
    }

    /**
     * A set was edited on another page: title, color and createdDate are copied onto the open set,
     * the spinner label and the row in sets. When the open set is that row, both updates hit the
     * same object.
     */
    @Override
    public void onBookmarkUpdated(int senderId, ItemTag selectedTag) {

        if (senderId == getCurrentOption() || sets == null || listAdapter == null || spinnerItems == null || spinnerAdapter == null) {
            return;
        } else {
            if (selectedSet != null && selectedSet.id == selectedTag.id) {
                selectedSet.color = selectedTag.color;
                selectedSet.title = selectedTag.title;
                selectedSet.createdDate = selectedTag.createdDate;
            }

            int index = spinnerItems.indexOf(new SpinnerItem(selectedTag.id, ""));
            if (index > -1) {
                spinnerItems.get(index).label = selectedTag.title;
                spinnerAdapter.notifyDataSetChanged();
            }
            index = sets.indexOf(selectedTag);
            if (index > -1) {
                sets.get(index).title = selectedTag.title;
                sets.get(index).color = selectedTag.color;
                sets.get(index).createdDate = selectedTag.createdDate;
                listAdapter.notifyItemChanged(index);
            }
        }

    }

    /**
     * Both adapters reload their text appearance and redraw every row.
     */
    @Override
    public void onSharedDataChanged() {

        if (listAdapter != null && sets != null) {
            listAdapter.updateTextAppearance();
            listAdapter.notifyItemRangeChanged(0, sets.size());
        }
        if (selectedSet != null && itemAdapter != null && items != null) {
            itemAdapter.updateTextAppearance();
            itemAdapter.notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * An item was bookmarked elsewhere. A known set gets its count raised by one; an unknown set
     * is inserted first with a count of 1, and after the all-sets entry in the spinner. When that
     * set is open, the item is put at the top with its new bookmark row id.
     */
    @Override
    public void onBookmarkItemAdded(int senderId, ItemRef ref) {
        if (getCurrentOption() == senderId || sets == null || listAdapter == null || spinnerItems == null || spinnerAdapter == null) {
            return;
        }

        int index = sets.indexOf(ref.detail);

        if (index > -1) {
            sets.get(index).itemsCount++;
            listAdapter.notifyItemChanged(index);
        } else {
            ref.detail.itemsCount = 1;
            sets.add(0, ref.detail);
            listAdapter.notifyDataSetChanged();

            spinnerItems.add(1, new SpinnerItem(ref.detail.id, ref.detail.title));
            spinnerAdapter.notifyDataSetChanged();
        }
        if (selectedSet == null) {
            updateEmptyView(sets.size());
        }

        if (selectedSet != null && items != null &&
                itemAdapter != null && ref.detail.id == selectedSet.id) {
            ref.item.bookmarkItemId = ref.id;
            items.add(0, ref.item);
            itemAdapter.notifyDataSetChanged();
            updateEmptyView(items.size());
        }
    }

    /**
     * A new set from another page goes to the top of the list and right after the all-sets spinner
     * entry. The list is scrolled to position 0 first so the new row is in view.
     */
    @Override
    public void onBookmarkAdded(int senderId, ItemTag tag) {
        if (getCurrentOption() == senderId || sets == null || listAdapter == null || spinnerItems == null || spinnerAdapter == null) {
            return;
        }

        setRecycler.scrollToPosition(0);
        sets.add(0, tag);
        listAdapter.notifyDataSetChanged();

        spinnerItems.add(1, new SpinnerItem(tag.id, tag.title));
        spinnerAdapter.notifyDataSetChanged();
        if (selectedSet == null) {
            updateEmptyView(sets.size());
        }
    }

    /**
     * A tap on a set row only selects the matching spinner entry, and the spinner listener opens
     * the set. The entry is found by id because sortSets can reorder sets while spinnerItems keeps
     * its own order.
     */
    @Override
    public void onItemClick(int pos) {
        if (setSpinner == null) {
            return;
        }
        if (host != null) {
            host.setAppBarExpanded(true, true);
        }

        ItemTag tag = sets.get(pos);
        int index = spinnerItems.indexOf(new SpinnerItem(tag.id, ""));
        if (index > -1) {
            setSpinner.setSelection(index);
        }
    }

    /**
     * A count of 0 shows the empty layout; otherwise it is made INVISIBLE rather than GONE, so it
     * keeps its space in the layout.
     */
    public void updateEmptyView(int count) {

        if (emptyLayout == null) {
            return;
        } else {

            emptyLayout.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Clears selectedSet, then returns early when getMenuEnabled already reports true; otherwise
     * it sets that flag and loads all sets once on a background task, falling back to an empty
     * list when the read fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedSet = null;
        if (getMenuEnabled()) {
            return;
        }
        setMenuEnabled(true);
        db = DictionaryDbHelper.getInstance(getActivity(), null);
        StringAsyncTask task = new StringAsyncTask() {

            @Override
            protected String doInBackground(String... params) {
                try {
                    sets = db.getAllBookmarks();
                } catch (Exception e) {
                    sets = new ArrayList<ItemTag>();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The database callback is told the load finished before the activity check, so it
                // fires even if the fragment has detached.
                if (db != null &&
                        db.callback != null) {
                    db.callback.onLoadFinished();
                }

                if (getActivity() == null) {
                    return;
                }

                listAdapter = new HistoryAdapter(getActivity(), BookmarkFragment.this, sets);
                // If the view already exists, the adapter is attached here; otherwise onCreateView
                // attaches it.
                if (setRecycler != null) {
                    setRecycler.setAdapter(listAdapter);
                }
                updateEmptyView(sets.size());
                if (isResumed() && getUserVisibleHint()) loadContent(); // shown before its sets were read
            }
        };
        // Plain execute runs on AsyncTask's default serial executor, whereas the set loads use the
        // thread pool.
        task.execute("");
    }

    /**
     * Looks up the menu items into the fields, hides export, training and quiz when settings
     * disable them, and then applies the current state through updateMenuItems.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.options_menu, menu);
        menuSearch = menu.findItem(R.id.menu_search);
        menuAddSet = menu.findItem(R.id.menu_add_set);
        menuReload = menu.findItem(R.id.menu_reload);
        menuSelect = menu.findItem(R.id.menu_select);
        menuTts = menu.findItem(R.id.menu_tts);
        menuEdit = menu.findItem(R.id.menu_edit);
        menuClearItems = menu.findItem(R.id.menu_clear_items);
        menuDelete = menu.findItem(R.id.menu_delete);
        menuSelectAll = menu.findItem(R.id.menu_select_all);
        menuSortId = menu.findItem(R.id.sort_items_id_desc);

        menuSortSetsDefault = menu.findItem(R.id.sort_sets_count_desc);
        if (AppSettings.isHapticEnabled(getContext())) {
            menuExport = menu.findItem(R.id.menu_export);
        } else {
            menu.findItem(R.id.menu_export).setVisible(false);
        }

        if (AppSettings.isPageVisible(getContext(), 10)) {
            menuTraining = menu.findItem(R.id.menu_training);
        } else {
            menu.findItem(R.id.menu_training).setVisible(false);
        }

        if (AppSettings.isPageVisible(getContext(), 12)) {
            menuQuiz = menu.findItem(R.id.menu_quiz);
        } else {
            menu.findItem(R.id.menu_quiz).setVisible(false);
        }
        updateMenuItems();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The activity must be a RewardAdFragment, or the cast fails. The item recycler gets its
     * layout manager now, but an adapter only when a set is opened.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.bookmark_layout, container, false);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        emptyIcon = rootView.findViewById(R.id.empty_icon);
        host = (RewardAdFragment) getActivity();
        setRecycler = rootView.findViewById(R.id.set_list);
        itemRecycler = rootView.findViewById(R.id.item_list);
        setRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        setRecycler.setLayoutManager(layoutManager);
        if (listAdapter != null) {
            setRecycler.setAdapter(listAdapter);
        }
        itemRecycler.setHasFixedSize(true);
        itemRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyIcon.setColorFilter(AppSettings.getPrimaryColor(getActivity()));
        updateEmptyView(sets != null ? sets.size() : 0);
        return rootView;
    }

    /**
     * Closes the action mode and resets the open set. The reset in closeSet runs only when its 100
     * ms fade ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        finishActionMode();
        closeSet();
    }
}
