/*
 * Shows the stored notes in a paged RecyclerView list and keeps that list in step with the other
 * pages of the host activity. onCreate loads the first page on a StringAsyncTask and then builds
 * the adapter. Later pages come from loadTask on a plain thread, which hands its result to
 * postLoadTask on the UI thread for merging. The fields entries, pageBatch, offset, sortMode and
 * canLoadMore are shared by these tasks, the scroll listener and the menu handlers. A long click
 * opens a contextual action mode over the selected rows. Changes made here are reported to the
 * host, and changes reported from other pages are applied through the listener callbacks.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.dialog.BookmarkDialogFragment;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.fb.Analytics.Event;
import com.bravolor.mainmodel.fb.Analytics.PageName;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.EntryListAdapter;
import com.bravolor.mainmodel.helper.EntryListAdapter.EntryActionListener;
import com.bravolor.mainmodel.helper.EntryListAdapter.SelectionItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.others.StringAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements EntryActionListener so the adapter can report clicks, selection toggles, removal
 * requests and count changes back to this fragment.
 */
public class NoteListFragment extends BaseMenuFragment implements EntryActionListener {
    /**
     * The activity cast in onCreateView; it opens items, receives change notifications and sets
     * the action bar title.
     */
    RewardAdFragment host;
    List<DictEntry> entries;
    /**
     * Page fetched most recently by loadTask. It is written on the worker thread and read by
     * postLoadTask on the UI thread.
     */
    List<DictEntry> pageBatch;
    LinearLayout emptyView;
    ImageView emptyIcon;
    DictionaryDbHelper noteRepository;
    EntryListAdapter adapter;
    MenuItem allItem;
    MenuItem clearItem;
    MenuItem exportItem;
    MenuItem ttsItem;
    /**
     * Non-null only while the contextual bar is open; both finishActionMode and
     * onDestroyActionMode set it back to null.
     */
    private ActionMode actionMode;
    RecyclerView recyclerView;
    /**
     * Row offset passed to getNotes. The scroll listener adds 100 before each page request, and
     * both reloads reset it to 0.
     */
    int offset;
    /**
     * Sort order passed to getNotes. It is set from the sort menu group (0 to 3), and reloadAll
     * resets it to 0.
     */
    int sortMode;
    /**
     * Gate for the scroll listener. It is cleared when a page request starts and set again only
     * after postLoadTask merges a non-empty page.
     */
    boolean canLoadMore;
    private Runnable postLoadTask;
    private Runnable loadTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the menu is already enabled, setup and the initial load are skipped, so a later
        // onCreate on the same instance does not reset the list or start another load.
        if (this.getMenuEnabled()) {
            return;
        }
        this.setMenuEnabled(true);
        this.setHasOptionsMenu(true);
        this.sortMode = 0;
        this.offset = 0;
        this.canLoadMore = true;
        this.noteRepository = DictionaryDbHelper.getInstance(this.getActivity(), null);
        this.loadTask = new Runnable() {
            @Override
            public void run() {
                NoteListFragment.this.pageBatch = new ArrayList();
                // Runs on the worker thread and uses whatever offset and sortMode hold at that
                // moment, so the order in which the scroll listener and the reloads set them
                // matters.
                NoteListFragment.this.pageBatch = NoteListFragment.this.noteRepository.getNotes(NoteListFragment.this.offset, NoteListFragment.this.sortMode);
                // When the fragment is detached there is no activity, so the page is never merged.
                if (NoteListFragment.this.getActivity() != null) {
                    NoteListFragment.this.getActivity().runOnUiThread(NoteListFragment.this.postLoadTask);
                }
            }
        };
        this.postLoadTask = new Runnable() {
            @Override
            public void run() {
                // An empty or null page returns before canLoadMore is set again, so the scroll
                // listener stops asking for more pages once a fetch comes back with nothing.
                if (NoteListFragment.this.entries == null || NoteListFragment.this.pageBatch == null || NoteListFragment.this.pageBatch.size() <= 0) {
                    return;
                }

                // Drop entries that are already shown before appending the page
                int i = NoteListFragment.this.pageBatch.size() - 1;
                // Walks from the end so that remove(i) does not shift rows that are still
                // unchecked. For example, with the batch [A,B,C] and B already shown, i=2 keeps C,
                // i=1 removes B and i=0 keeps A, leaving [A,C]. The contains check relies on
                // DictEntry's equals.
                while (i >= 0) {
                    if (NoteListFragment.this.entries.contains(NoteListFragment.this.pageBatch.get(i))) {
                        NoteListFragment.this.pageBatch.remove(i);
                    }
                    --i;
                }

                // The adapter is notified only when something was actually appended.
                if (NoteListFragment.this.pageBatch.size() > 0) {
                    NoteListFragment.this.entries.addAll(NoteListFragment.this.pageBatch);
                    if (NoteListFragment.this.adapter != null) {
                        NoteListFragment.this.adapter.notifyDataSetChanged();
                    }
                }

                // The count is refreshed even when every fetched row was a duplicate, so the empty
                // view and the menu items stay correct.
                NoteListFragment.this.onItemCountChanged(NoteListFragment.this.entries.size());
                NoteListFragment.this.canLoadMore = true;
            }
        };
        // Initial load. doInBackground replaces entries with the first page, using the offset 0
        // and sortMode 0 set just above.
        new StringAsyncTask() {
            @Override
            protected String doInBackground(String... params) {

                NoteListFragment.this.entries = NoteListFragment.this.noteRepository.getNotes(NoteListFragment.this.offset, NoteListFragment.this.sortMode);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Lets whatever callback is registered on the repository know that the first load
                // has completed.
                if (NoteListFragment.this.noteRepository != null && NoteListFragment.this.noteRepository.callback != null) {
                    NoteListFragment.this.noteRepository.callback.onLoadFinished();
                }

                // The adapter is built only if rows came back and the fragment is still attached.
                // Later code changes entries in place and then notifies the adapter.
                if (NoteListFragment.this.entries != null && NoteListFragment.this.getActivity() != null) {
                    NoteListFragment.this.adapter = new EntryListAdapter(NoteListFragment.this.getContext(), NoteListFragment.this, NoteListFragment.this.entries);
                    // The view may not exist yet; in that case onCreateView attaches the adapter
                    // once the view is created.
                    if (NoteListFragment.this.recyclerView != null) {
                        NoteListFragment.this.recyclerView.setAdapter(NoteListFragment.this.adapter);
                    }

                    NoteListFragment.this.onItemCountChanged(NoteListFragment.this.entries.size());
                }

            }
        }.execute("");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The four items are kept so that onItemCountChanged can enable or disable them, and so
        // that reloadAll can re-check the default sort item.
        inflater.inflate(MenuIds.MENU_NOTE_LIST, menu);
        this.allItem = menu.findItem(ViewIds.menu_sort_default);
        this.clearItem = menu.findItem(ViewIds.menu_clear_all);
        this.exportItem = menu.findItem(ViewIds.menu_export_all);
        this.ttsItem = menu.findItem(ViewIds.menu_tts_all);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.LAYOUT_NOTE_LIST, container, false);
        this.emptyView = view.findViewById(ViewIds.empty_view);
        this.emptyIcon = view.findViewById(ViewIds.empty_icon);
        // Throws a ClassCastException if the hosting activity is not a RewardAdFragment.
        this.host = (RewardAdFragment) this.getActivity();
        this.recyclerView = view.findViewById(ViewIds.recycler_view);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        // This covers the case where the initial load finished before the view was created;
        // otherwise onPostExecute attaches the adapter.
        if (this.adapter != null) {
            this.recyclerView.setAdapter(this.adapter);
        }

        // Scroll bars are turned off while running under Espresso tests.
        if (AppSettings.isEspressoTest()) {
            this.recyclerView.setVerticalScrollBarEnabled(false);
            this.recyclerView.setHorizontalScrollBarEnabled(false);
        }

        final LinearLayoutManager finalLayoutManager = (LinearLayoutManager)this.recyclerView.getLayoutManager();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Load the next page once the end of the list comes near
                int totalItemCount = finalLayoutManager.getItemCount();
                int lastVisibleItem = finalLayoutManager.findLastVisibleItemPosition();
                // Fires on any scroll, in either direction. For example, with 150 rows loaded and
                // row 60 the last visible, 150 - 60 = 90 is below 100, so offset moves from 100 to
                // 200 and a page request starts.
                if (NoteListFragment.this.canLoadMore && totalItemCount - lastVisibleItem < 100) {
                    NoteListFragment.this.offset += 100;
                    (new Thread(null, NoteListFragment.this.loadTask)).start();
                    // Closes the gate so that further scroll events start no new request until
                    // postLoadTask opens it again.
                    NoteListFragment.this.canLoadMore = false;
                }

            }
        });
        this.emptyIcon.setColorFilter(AppSettings.getPrimaryColor(this.getActivity()));
        // Before the first load finishes, entries is null, so the count is 0 and the empty view
        // shows until onPostExecute reports the real count.
        this.onItemCountChanged(this.entries != null ? this.entries.size() : 0);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open contextual bar so that it does not outlive the fragment.
        this.finishActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item in the sort group is checked and mapped to a sortMode. Items other than the
        // three named ones map to 0. reloadList then refetches from offset 0 using the new order.
        if (item.getGroupId() == ViewIds.menu_sort_group) {
            item.setChecked(true);
            if (item.getItemId() == ViewIds.menu_sort_mode_one) {
                this.sortMode = 1;
            } else if (item.getItemId() == ViewIds.menu_sort_mode_three) {
                this.sortMode = 3;
            } else if (item.getItemId() == ViewIds.menu_sort_mode_two) {
                this.sortMode = 2;
            } else {
                this.sortMode = 0;
            }

            this.reloadList();
        } else if (item.getItemId() == ViewIds.menu_clear_all) {
            this.confirmClearAll();
        } else if (item.getItemId() == ViewIds.menu_reload) {
            this.reloadAll();
        } else if (item.getItemId() == ViewIds.menu_export_all) {
            this.exportAll();
        } else if (item.getItemId() == ViewIds.menu_tts_all) {
            this.ttsAll();
        }

        // super is called for every item, including the ones already handled above, and its result
        // is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemLongClick(SelectionItem selectedItem) {

        // The action mode starts when the first row is selected and finishes when the last one is
        // deselected. While it is open, its title shows the selected count.
        this.adapter.toggleItem(selectedItem);
        boolean selected = this.adapter.getSelectedCount() > 0;
        if (selected && this.actionMode == null) {
            this.actionMode = ((AppCompatActivity)this.getActivity()).startSupportActionMode(new ActionModeCallback());
            // All rows are redrawn so that each one can show its selection state.
            this.adapter.notifyDataSetChanged();
        } else if (!selected && this.actionMode != null) {
            // Finishing runs ActionModeCallback.onDestroyActionMode, which clears the selection
            // and the actionMode field.
            this.actionMode.finish();
        }

        if (this.actionMode != null) {
            this.actionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()));
        }

    }

    @Override
    public void onSharedDataChanged() {
        if (this.adapter == null) {
            return;
        }
        this.adapter.refreshTextAppearance();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onRemoveRequested(DictEntry item, boolean selected) {
        // The repository delete comes first; the selection and the host are updated only when it
        // succeeds.
        boolean success = this.noteRepository.removeNote(item.getId());
        if (success) {
            // deleteSelected passes false here, so this branch never edits the selection list
            // while that method is looping over it.
            if (selected && this.actionMode != null && this.adapter.getSelectedItems().size() > 0) {
                // The lookup key carries only the id, so whether indexOf finds the selected row
                // depends on SelectionItem's equals.
                SelectionItem selectionItem = new EntryListAdapter.SelectionItem(item.getId(), null);
                int position = this.adapter.getSelectedItems().indexOf(selectionItem);
                if (position > -1) {
                    this.adapter.getSelectedItems().remove(position);
                    this.updateActionModeTitle();
                }

            }

            // Passes this page's option so that other pages can drop the note, while this page's
            // own onNoteDeleted ignores it.
            this.host.onNoteDeleted(this.getCurrentOption(), item);
            Analytics.logSelectContent(Analytics.PageName.PAGE_NOTE, Analytics.Event.DELETE, this.getContext());
        }

        return success;
    }

    @Override
    public void onSelectionToggle(SelectionItem selectedItem) {
        // A tap toggles selection only while the action mode is open; otherwise nothing happens.
        if (this.actionMode != null) {
            this.onItemLongClick(selectedItem);
        }

    }

    @Override
    public void onItemCountChanged(int count) {
        if (this.emptyView != null) {
            // INVISIBLE hides the empty view but keeps the layout space it occupies.
            this.emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.clearItem != null) {
            this.clearItem.setEnabled(count != 0);
        }

        if (this.exportItem != null) {
            this.exportItem.setEnabled(count != 0);
        }

        if (this.ttsItem != null) {
            this.ttsItem.setEnabled(count != 0);
        }

    }

    @Override
    public void onItemClick(int position) {
        // Out-of-range positions are ignored; the item is opened by the id of its content item.
        if (position < this.entries.size() && position >= 0) {
            DictEntry item = this.entries.get(position);
            if (item != null) {
                this.host.openItemFromPage(item.item.id, this.getCurrentOption());
            }
        }

    }

    @Override
    public void onItemDeleted(int currentOption, int itemId) {
        // Events that carry this page's option are skipped because this page already applied them
        // itself. The loop returns when no entry has a matching id; otherwise only the first match
        // is removed.
        if (this.getCurrentOption() != currentOption && this.entries != null && this.adapter != null) {
            Iterator<DictEntry> iterator = this.entries.iterator();

            DictEntry item;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                item = iterator.next();
            } while(item.item.id != itemId);

            this.entries.remove(item);
            this.adapter.notifyDataSetChanged();
            this.onItemCountChanged(this.entries.size());
        }
    }

    @Override
    public void onNoteUpdated(int currentOption, DictEntry dictEntry) {
        // Moves a note that is already listed to the top; notes that are not listed are ignored.
        if (this.getCurrentOption() != currentOption && dictEntry != null && this.entries != null && this.adapter != null && this.entries.contains(dictEntry)) {
            this.entries.remove(dictEntry);
            this.entries.add(0, dictEntry);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNoteDeleted(int currentOption, DictEntry dictEntry) {
        if (this.getCurrentOption() != currentOption && dictEntry != null && this.entries != null && this.adapter != null) {
            // indexOf relies on DictEntry's equals, and nothing changes when the note is not
            // shown.
            int index = this.entries.indexOf(dictEntry);
            if (index > -1) {
                this.entries.remove(index);
                this.adapter.notifyDataSetChanged();
                this.onItemCountChanged(this.entries.size());
            }

        }
    }

    @Override
    public void onNoteAdded(int currentOption, DictEntry dictEntry) {
        if (this.getCurrentOption() != currentOption && dictEntry != null && this.entries != null && this.adapter != null) {
            // New notes are placed at the top.
            this.entries.add(0, dictEntry);
            this.adapter.notifyDataSetChanged();
            this.onItemCountChanged(this.entries.size());
        }
    }

    @Override
    public void onItemCreated(int currentOption, ContentItem contentItem) {
        // Marks the first row with a matching content id as edited and redraws only that row.
        if (this.getCurrentOption() != currentOption && contentItem != null && this.entries != null && this.adapter != null) {
            for(int i = 0; i < this.entries.size(); ++i) {
                DictEntry entry = this.entries.get(i);
                if (entry.item.id == contentItem.id) {
                    entry.item.edited = true;
                    this.adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onItemEdited(int currentOption, ContentItem contentItem) {
        // Same as onItemCreated: the first row with a matching content id is marked as edited.
        if (this.getCurrentOption() != currentOption && contentItem != null && this.entries != null && this.adapter != null) {
            for(int i = 0; i < this.entries.size(); ++i) {
                DictEntry entry = this.entries.get(i);
                if (entry.item.id == contentItem.id) {
                    entry.item.edited = true;
                    this.adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public void onItemReplaced(int currentOption, ContentItem contentItem) {
        // Clears the edited flag on the first row with a matching content id.
        if (this.getCurrentOption() != currentOption && contentItem != null && this.entries != null && this.adapter != null) {
            for(int i = 0; i < this.entries.size(); ++i) {
                DictEntry entry = this.entries.get(i);
                if (entry.item.id == contentItem.id) {
                    entry.item.edited = false;
                    this.adapter.notifyItemChanged(i);
                    return;
                }
            }

        }
    }

    @Override
    public void onNotesCleared(int option) {
        if (option != this.getCurrentOption() && this.entries != null && this.adapter != null) {
            // The pending page is also emptied so that it cannot bring back rows that were just
            // cleared.
            if (this.pageBatch != null) {
                this.pageBatch.clear();
            }

            this.entries.clear();
            this.adapter.notifyDataSetChanged();
            this.onItemCountChanged(this.entries.size());
        }
    }

    private void addSelectedToFavorites() {
        // Walks the selection from last to first. Only ids for which toggleFavorite reports
        // STATUS_ADDED get favorite = 1 and a host notification.
        if (this.adapter.getSelectedItems() != null && this.adapter.getSelectedItems().size() > 0) {
            int count = this.adapter.getSelectedItems().size();

            for(int j = 0; j < count; ++j) {
                SelectionItem item = this.adapter.getSelectedItems().get(count - 1 - j);
                ContentItem detail = item.entry.item;
                if (detail != null && this.noteRepository.toggleFavorite(detail.id, true) == DictionaryDbHelper.STATUS_ADDED) {
                    detail.favorite = 1;
                    this.host.onFavoriteAdded(this.getCurrentOption(), detail);
                }
            }

            // The action mode is closed here before the list is redrawn.
            this.actionMode.finish();
            this.adapter.notifyDataSetChanged();
            Helper.showMessage(this.getView(), app.resources.ResourceIds.MESSAGE_DONE, null);
        }

    }

    private void showBookmarkDialog() {
        if (this.adapter.getSelectedItems() != null && this.adapter.getSelectedItems().size() != 0) {
            // Ids are stored in reverse selection order; for example, the selection [a,b,c] gives
            // idArr [c,b,a].
            int[] idArr = new int[this.adapter.getSelectedItems().size()];

            for(int j = 0; j < idArr.length; ++j) {
                SelectionItem item = this.adapter.getSelectedItems().get(idArr.length - 1 - j);
                idArr[j] = item.entry.item.id;
            }

            BookmarkDialogFragment fragment = BookmarkDialogFragment.newInstance(idArr, BookmarkDialogFragment.AddMode.ADD_ITEMS);
            // When the dialog closes, the selection is cleared and the contextual bar is closed.
            fragment.setDismissListener(new BookmarkDialogFragment.DismissListener() {
                @Override
                public void onDismissed() {
                    if (NoteListFragment.this.adapter != null) {
                        NoteListFragment.this.adapter.clearSelection();
                    }

                    NoteListFragment.this.finishActionMode();
                    Helper.showMessage(NoteListFragment.this.getView(), app.resources.ResourceIds.MESSAGE_DONE, null);
                }
            });
            // The dialog is shown only while the activity is not finishing. Exceptions thrown by
            // show are reported to Crashlytics instead of being thrown.
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                try {
                    fragment.show(this.getFragmentManager(), "bookmark_dialog");
                } catch (Exception ignored) {
                    FirebaseCrashlytics.getInstance().recordException(ignored);
                }
            }
        }

    }

    private void confirmClearAll() {
        Helper.showConfirmDialog(ResourceIds.CONFIRM_DELETE, 0, this.getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only when the user confirms. A negative status leaves both the list and the
                // host unchanged.
                long status = NoteListFragment.this.noteRepository.deleteAllNotes();
                if (status > -1L) {
                    // The count is taken before clearing because notifyItemRangeRemoved needs the
                    // number of rows that were removed.
                    int count = NoteListFragment.this.entries != null ? NoteListFragment.this.entries.size() : 0;
                    if (NoteListFragment.this.entries != null) {
                        NoteListFragment.this.entries.clear();
                    }

                    if (NoteListFragment.this.pageBatch != null) {
                        NoteListFragment.this.pageBatch.clear();
                    }

                    if (NoteListFragment.this.adapter != null) {
                        NoteListFragment.this.adapter.notifyItemRangeRemoved(0, count);
                    }
                    NoteListFragment.this.onItemCountChanged(0);
                    NoteListFragment.this.finishActionMode();
                    // Tells other pages to clear their note lists; this page skips the echo
                    // because the option matches its own.
                    NoteListFragment.this.host.onNotesCleared(NoteListFragment.this.getCurrentOption());
                    Helper.showMessage(NoteListFragment.this.getView(), app.resources.ResourceIds.MESSAGE_DELETED, null);
                }

            }
        });
    }

    private void exportAll() {
        if (this.entries != null && this.entries.size() != 0) {
            // Only rows loaded so far are exported, in list order.
            int[] idArr = new int[this.entries.size()];

            for(int i = 0; i < this.entries.size(); ++i) {
                idArr[i] = this.entries.get(i).item.id;
            }

            DialogFragment fragment = ExportDialogFragment.newInstance(idArr);
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                try {
                    fragment.show(this.getFragmentManager(), "export_dialog");
                } catch (Exception ignored) {
                    FirebaseCrashlytics.getInstance().recordException(ignored);
                }
            }

            Analytics.logSelectContent(PageName.PAGE_NOTE, Event.EXPORT_DLG, this.getContext());
        }
    }

    private void exportSelected() {
        if (this.adapter.getSelectedItems() != null && this.adapter.getSelectedItems().size() != 0) {
            // Unlike showBookmarkDialog, this keeps the ids in selection order.
            int[] idArr = new int[this.adapter.getSelectedItems().size()];

            for(int i = 0; i < idArr.length; ++i) {
                SelectionItem item = this.adapter.getSelectedItems().get(i);
                idArr[i] = item.entry.item.id;
            }

            DialogFragment fragment = ExportDialogFragment.newInstance(idArr);
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                try {
                    fragment.show(this.getFragmentManager(), "export_dialog");
                } catch (Exception ignored) {
                    FirebaseCrashlytics.getInstance().recordException(ignored);
                }
            }

            Analytics.logSelectContent(PageName.PAGE_NOTE, Event.EXPORT_DLG, this.getContext());
        }
    }

    private void finishActionMode() {
        if (this.actionMode != null) {
            // The field is set to null so that a second call does nothing.
            this.actionMode.finish();
            this.actionMode = null;
        }

    }

    private void ttsSelected() {
        if (this.adapter.getSelectedItems() != null && this.adapter.getSelectedItems().size() != 0) {
            // Ids are sent to the text-to-speech player in selection order.
            int[] idArr = new int[this.adapter.getSelectedItems().size()];

            for(int i = 0; i < idArr.length; ++i) {
                SelectionItem item = this.adapter.getSelectedItems().get(i);
                idArr[i] = item.entry.item.id;
            }

            if (idArr.length > 0) {
                DialogFragment fragment = TtsPlayerDialog.newInstance(idArr);
                if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                    try {
                        fragment.show(this.getFragmentManager(), "tts_dialog");
                    } catch (Exception ignored) {
                        FirebaseCrashlytics.getInstance().recordException(ignored);
                    }
                }

                Analytics.logSelectContent(PageName.PAGE_NOTE, Event.TTS_PLAYER, this.getContext());
            }
        }

    }

    private void deleteSelected() {
        Helper.showConfirmDialog(ResourceIds.CONFIRM_DELETE, 0, this.getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each selected entry is deleted through onRemoveRequested with selected=false,
                // and entries that were deleted successfully are removed from the list. The
                // contextual bar closes and the message shows whether or not anything was
                // selected.
                if (NoteListFragment.this.adapter.getSelectedItems() != null && NoteListFragment.this.adapter.getSelectedItems().size() > 0) {
                    for(int i = 0; i < NoteListFragment.this.adapter.getSelectedItems().size(); ++i) {
                        SelectionItem item = NoteListFragment.this.adapter.getSelectedItems().get(i);
                        if (NoteListFragment.this.onRemoveRequested(item.entry, false)) {
                            NoteListFragment.this.entries.remove(item.entry);
                        }
                    }

                    NoteListFragment.this.adapter.notifyDataSetChanged();
                }

                NoteListFragment.this.finishActionMode();
                Helper.showMessage(NoteListFragment.this.getView(), app.resources.ResourceIds.MESSAGE_DELETED, null);
            }
        });
    }

    private void reloadAll() {
        if (this.entries != null) {
            // Clears the visible list before the fetch so that postLoadTask's duplicate check does
            // not drop fresh rows.
            this.entries.clear();
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }

        if (this.pageBatch != null) {
            this.pageBatch.clear();
        }

        // Unlike reloadList, this also resets the sort order to 0 and re-checks the default sort
        // item.
        this.allItem.setChecked(true);
        // Scrolling back to the top happens before offset is reset and the first page is fetched
        // on a worker thread.
        this.recyclerView.scrollToPosition(0);
        this.offset = 0;
        this.sortMode = 0;
        (new Thread(null, this.loadTask)).start();
    }

    private void ttsAll() {
        if (this.entries != null && this.entries.size() != 0) {
            int[] idArr = new int[this.entries.size()];

            for(int i = 0; i < idArr.length; ++i) {
                idArr[i] = this.entries.get(i).item.id;
            }

            DialogFragment fragment = TtsPlayerDialog.newInstance(idArr);
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                try {
                    fragment.show(this.getFragmentManager(), "tts_dialog");
                } catch (Exception ignored) {
                    FirebaseCrashlytics.getInstance().recordException(ignored);
                }
            }

            Analytics.logSelectContent(PageName.PAGE_NOTE, Event.TTS_PLAYER, this.getContext());
        }
    }

    private void updateActionModeTitle() {
        // The title tracks the selected count, and the action mode closes once nothing is
        // selected.
        boolean selected = this.adapter.getSelectedCount() > 0;
        if (selected && this.actionMode != null) {
            this.actionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()));
        } else if (!selected && this.actionMode != null) {
            this.actionMode.finish();
        }

    }

    /**
     * Refetches from offset 0 with the current sortMode still in place.
     */
    private void reloadList() {
        if (this.entries != null) {
            this.entries.clear();
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }

        if (this.pageBatch != null) {
            this.pageBatch.clear();
        }

        this.offset = 0;
        this.recyclerView.scrollToPosition(0);
        (new Thread(null, this.loadTask)).start();
    }

    @Override
    public void loadContent() {
        // Switches the action bar from a custom view to a plain title for this page.
        if (this.host != null && this.host.getSupportActionBar() != null) {
            this.host.getSupportActionBar().setDisplayShowCustomEnabled(false);
            this.host.getSupportActionBar().setDisplayShowTitleEnabled(true);
            this.host.setTitle(ResourceIds.NOTE_LIST_TITLE);
        }
    }

    public static void noOp() {
    }

    @Override
    public int getCurrentOption() {
        // The value this page sends with its host notifications; the listener callbacks ignore
        // events that carry the same value.
        return 8;
    }

    /**
     * Drives the contextual bar opened by onItemLongClick.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private ActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(MenuIds.MENU_ACTION_MODE, menu);
            // Each action is hidden according to its settings check: tts outside the compact
            // layout, read and bookmark when their pages are not visible, and export when
            // isHapticEnabled is false.
            if (!AppSettings.isCompactLayout(NoteListFragment.this.getActivity())) {
                menu.findItem(ViewIds.menu_tts).setVisible(false);
            }

            if (!AppSettings.isPageVisible(NoteListFragment.this.getContext(), 3)) {
                menu.findItem(ViewIds.menu_read).setVisible(false);
            }

            if (!AppSettings.isPageVisible(NoteListFragment.this.getContext(), 5)) {
                menu.findItem(ViewIds.menu_bookmark_add).setVisible(false);
            }

            if (!AppSettings.isHapticEnabled(NoteListFragment.this.getActivity())) {
                menu.findItem(ViewIds.menu_export).setVisible(false);
            }

            // Tells the host that the contextual bar is open and asks it to refresh;
            // onDestroyActionMode reverses this.
            NoteListFragment.this.host.setClosed(true);
            NoteListFragment.this.host.onRefresh();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu set up in onCreateActionMode is never changed
            // afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == ViewIds.menu_bookmark_add) {
                NoteListFragment.this.showBookmarkDialog();
            } else if (id == ViewIds.menu_delete) {
                NoteListFragment.this.deleteSelected();
            } else if (id == ViewIds.menu_export) {
                NoteListFragment.this.exportSelected();
            } else if (id == ViewIds.menu_tts) {
                NoteListFragment.this.ttsSelected();
            } else if (id == ViewIds.menu_read) {
                NoteListFragment.this.addSelectedToFavorites();
            }

            // Every click is reported as handled, including ids that match no branch.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (NoteListFragment.this.host != null) {
                NoteListFragment.this.host.setClosed(false);
                NoteListFragment.this.host.onRefresh();
            }

            // The selection is cleared however the mode ends, whether from the back button, a
            // finish call or an action.
            NoteListFragment.this.adapter.clearSelection();
            if (NoteListFragment.this.actionMode != null) {
                NoteListFragment.this.actionMode = null;
            }

        }
    }
}
