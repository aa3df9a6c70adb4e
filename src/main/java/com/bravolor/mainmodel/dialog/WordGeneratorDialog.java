/*
 * Lets the user choose which sources feed word generation (everything, favorites, bookmarks,
 * history, notes, categories) and, on save, rewrites the static filter list in HistoryFilters in
 * MANUAL mode. onCreate loads bookmarks and, for ad-free users, categories, and seeds both id
 * selections with -1, meaning all items. onCreateDialog builds the views and fills the selection
 * from saved instance state or, on first show, from HistoryFilters through restoreSelection. Row
 * clicks toggle checkboxes or open reusable popup menus that edit the selections, and the
 * updatingAllCheck flag keeps onClick and onCheckedChanged from undoing each other.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.CategoryIcons;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.HistoryFilters;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.RewardAdFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WordGeneratorDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WordGeneratorDialog extends DialogFragment implements  View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Bundle keys shared by newInstance and onCreate; if the action string is missing,
     * ActionType.valueOf in onCreate throws.
     */
    public static String ARG_ITEM_ID = "item_key_id";
    public static String ARG_ACTION_TYPE = "action_type";
    /**
     * Passed through the arguments as its enum name and parsed back with valueOf in onCreate.
     */
    public enum ActionType {TYPE_RANDOM, TYPE_PREVIOUS, TYPE_NEXT}

    View allRow;
    View favoriteRow;
    View historyRow;
    View bookmarkRow;
    View noteRow;
    View categoryRow;
    CheckBox allCheck;
    CheckBox favoriteCheck;
    CheckBox bookmarkCheck;
    CheckBox historyCheck;
    CheckBox noteCheck;
    CheckBox categoryCheck;
    TextView historyText;
    TextView bookmarkText;
    TextView categoryText;
    PopupMenu historyMenu;
    PopupMenu bookmarkMenu;
    PopupMenu categoryMenu;
    DictionaryDbHelper repository;
    /**
     * The menu listener keeps -1 and real ids apart and refills an empty list with -1, so after a
     * popup edit the list holds either the sentinel or concrete ids.
     */
    List<Integer> selectedBookmarkIds;
    List<Integer> selectedCategoryIds;
    /**
     * Defaults to ALL and is replaced from saved state, from a restored HistoryFilter, or from the
     * history popup.
     */
    private HistoryFilters.TimeRange selectedHistoryRange = HistoryFilters.TimeRange.ALL;
    /**
     * While true, onCheckedChanged unchecks allCheck on any source checkbox change; onClick sets
     * it false only while copying allCheck's state to the other boxes, so that cascade does not
     * undo itself.
     */
    boolean updatingAllCheck = true;
    List<ItemTag> bookmarks;
    /**
     * Stays null unless the user is ad-free, since onCreate loads it only then; the category row
     * is hidden otherwise, so showCategoryMenu and updateCategoryText are reached only in the
     * ad-free case.
     */
    List<ContentItem> categories;

    /**
     * Stores the item id and the action name in the arguments so they survive fragment recreation,
     * which needs the empty public constructor below.
     */
    public static WordGeneratorDialog newInstance(int itemId, ActionType actionType) {
        WordGeneratorDialog fragment = new WordGeneratorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putString(ARG_ACTION_TYPE, actionType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public WordGeneratorDialog() {
        // Required empty public constructor
    }

    /**
     * A source counts only when its row is visible, using the same isPageVisible codes and ad-free
     * check as onCreateDialog, so boxes checked while hidden (the all-row cascade checks them too)
     * are ignored both in this test and when filters are added.
     */
    private void applyFilter() {

        boolean hasFilter = (allCheck.isChecked() || (AppSettings.isPageVisible(getContext(), 3) && favoriteCheck.isChecked())
                || (AppSettings.isPageVisible(getContext(), 5) && bookmarkCheck.isChecked())
                || (AppSettings.isPageVisible(getContext(), 2)  && historyCheck.isChecked())
            || (AppSettings.isPageVisible(getContext(), 8)  && noteCheck.isChecked())
                || (AppSettings.isAdFree(getContext())  && categoryCheck.isChecked()));

        // With no visible source checked, the previous filters stay untouched and the dialog stays
        // open, showing only a toast.
        if(!hasFilter ) {
            Toast.makeText(getContext(), ResourceIds.noSourceSelected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset comes first so filters from an earlier save never mix with these; MANUAL mode is
        // what restoreSelection later reads back.
        HistoryFilters.reset();
        HistoryFilters.setMode(HistoryFilters.FilterMode.MANUAL);
        // ALL replaces every other choice: when the all box is checked, no per-source filter is
        // added even if other boxes are checked too.
        if(allCheck.isChecked()) {
            HistoryFilters.addFilter(new HistoryFilters.FilterItem(HistoryFilters.FilterType.ALL));
        } else {
            if(AppSettings.isPageVisible(getContext(), 3) && favoriteCheck.isChecked()) {
                HistoryFilters.addFilter(new HistoryFilters.FilterItem(HistoryFilters.FilterType.FAVORITE));
            }
            if(AppSettings.isPageVisible(getContext(), 8) && noteCheck.isChecked()) {
                HistoryFilters.addFilter(new HistoryFilters.FilterItem(HistoryFilters.FilterType.NOTE));
            }
            if(AppSettings.isPageVisible(getContext(), 5) && bookmarkCheck.isChecked()) {
                // The filter gets the dialog's own list object by reference, so it carries either
                // the -1 sentinel for all bookmarks or the chosen ids.
                HistoryFilters.BookmarkFilter filter = new HistoryFilters.BookmarkFilter(HistoryFilters.FilterType.BOOKMARK);
                filter.bookmarkIds = selectedBookmarkIds;
                HistoryFilters.addFilter(filter);
            }
            if(AppSettings.isPageVisible(getContext(), 2) && historyCheck.isChecked()) {
                HistoryFilters.HistoryFilter filter = new HistoryFilters.HistoryFilter();
                filter.range = selectedHistoryRange;
                HistoryFilters.addFilter(filter);
            }
            if(AppSettings.isAdFree(getContext()) && categoryCheck.isChecked()) {
                // Categories reuse BookmarkFilter with type CATEGORY; its bookmarkIds carry
                // category ids, with -1 meaning all categories.
                HistoryFilters.BookmarkFilter filter = new HistoryFilters.BookmarkFilter(HistoryFilters.FilterType.CATEGORY);
                filter.bookmarkIds = selectedCategoryIds;
                HistoryFilters.addFilter(filter);
            }
        }

        Analytics.logSelectContent(Analytics.PageName.WORD_GENERATOR, Analytics.Event.SAVE, getContext());
        // Dismissal is tried only while the hosting activity exists and is not finishing; the
        // filters are stored either way.
        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                dismiss();
            }catch(Exception e) {}
        }

    }
    /**
     * Builds the popup once, anchored to the bookmark row, with an all-items entry of id -1
     * followed by one entry per bookmark whose item id is the bookmark id; the group is checkable
     * but not exclusive, so several entries can show checks.
     */
    private void showBookmarkMenu() {
        if(bookmarkMenu == null) {
            bookmarkMenu = new PopupMenu(getActivity(), bookmarkRow);
            MenuInflater inflater = bookmarkMenu.getMenuInflater();
            inflater.inflate(MenuIds.selectionMenu, bookmarkMenu.getMenu());
            bookmarkMenu.getMenu().add(ViewIds.selectionGroup, -1, 1, ResourceIds.allItems);
            for(ItemTag t : bookmarks) {
                bookmarkMenu.getMenu().add(ViewIds.selectionGroup, t.id, 1, t.title);
            }
            bookmarkMenu.getMenu().setGroupCheckable(ViewIds.selectionGroup, true, false);
            bookmarkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // After the toggle the list is kept consistent: checking -1 clears concrete
                    // ids, checking a concrete id drops -1, and unchecking the last id restores
                    // -1. Example: from [-1], checking 7 gives [7]; checking 9 gives [7, 9];
                    // unchecking both returns to [-1]; checking all items while at [7, 9] gives
                    // [-1].
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()) {
                        if(item.getItemId() == -1) {
                            selectedBookmarkIds.clear();
                        } else {
                            int existIndex = selectedBookmarkIds.indexOf(-1);
                            if(existIndex > -1) {
                                selectedBookmarkIds.remove(existIndex);
                            }
                        }
                        selectedBookmarkIds.add(item.getItemId());
                    } else {
                        int existindex = selectedBookmarkIds.indexOf(item.getItemId());
                        if(existindex > -1) {
                            selectedBookmarkIds.remove(existindex);
                        }
                        if(selectedBookmarkIds.size() == 0) {
                            selectedBookmarkIds.add(-1);
                        }
                    }
                    updateBookmarkText();
                    // The menu closes after each tap, so every opening applies exactly one toggle
                    // before the summary text is refreshed.
                    bookmarkMenu.dismiss();

                    return true;
                }
            });
        }
        // Check marks are resynced from selectedBookmarkIds on every show because the menu object
        // is reused while the list can change through restore or the listener; this also shows the
        // -1 entry checked whenever the sentinel is present.
        for(int i = 0; i < bookmarkMenu.getMenu().size();i++) {
            MenuItem item = bookmarkMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarkIds.contains(item.getItemId()));

        }

        bookmarkMenu.show();
    }

    /**
     * Same scheme as showBookmarkMenu but for categories, with categoryId as the menu item id;
     * every element of categories must be a CategoryIcons or the cast throws ClassCastException.
     */
    private void showCategoryMenu() {
        if(categoryMenu == null) {
            categoryMenu = new PopupMenu(getActivity(), categoryRow);
            MenuInflater inflater = categoryMenu.getMenuInflater();
            inflater.inflate(MenuIds.selectionMenu, categoryMenu.getMenu());
            categoryMenu.getMenu().add(ViewIds.selectionGroup, -1, 1, ResourceIds.allItems);
            for(ContentItem t : categories) {
                CategoryIcons c = (CategoryIcons)t;
                categoryMenu.getMenu().add(ViewIds.selectionGroup, c.categoryId, 1, c.title);
            }
            categoryMenu.getMenu().setGroupCheckable(ViewIds.selectionGroup, true, false);
            categoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()) {
                        if(item.getItemId() == -1) {
                            selectedCategoryIds.clear();
                        } else {
                            int existIndex = selectedCategoryIds.indexOf(-1);
                            if(existIndex > -1) {
                                selectedCategoryIds.remove(existIndex);
                            }
                        }
                        selectedCategoryIds.add(item.getItemId());
                    } else {
                        int existindex = selectedCategoryIds.indexOf(item.getItemId());
                        if(existindex > -1) {
                            selectedCategoryIds.remove(existindex);
                        }
                        if(selectedCategoryIds.size() == 0) {
                            selectedCategoryIds.add(-1);
                        }
                    }
                    updateCategoryText();
                    categoryMenu.dismiss();

                    return true;
                }
            });
        }
        for(int i = 0; i < categoryMenu.getMenu().size();i++) {
            MenuItem item = categoryMenu.getMenu().getItem(i);
            item.setChecked(selectedCategoryIds.contains(item.getItemId()));

        }

        categoryMenu.show();
    }
    /**
     * Builds the range popup from the menu resource once and maps a tapped item to a TimeRange; an
     * item matching none of the four ids leaves the range unchanged but still refreshes the text.
     */
    private void showHistoryMenu() {
        if(historyMenu == null) {
            historyMenu = new PopupMenu(getActivity(), historyRow);
            MenuInflater inflater = historyMenu.getMenuInflater();
            inflater.inflate(MenuIds.historyRangeMenu, historyMenu.getMenu());
            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);
                    if(item.getItemId() == ViewIds.historyDay) {
                        selectedHistoryRange = HistoryFilters.TimeRange.DAY;
                    } else if(item.getItemId() == ViewIds.historyWeek) {
                        selectedHistoryRange = HistoryFilters.TimeRange.WEEK;
                    } else if(item.getItemId() == ViewIds.historyMonth) {
                        selectedHistoryRange = HistoryFilters.TimeRange.MONTH;
                    } else if(item.getItemId() == ViewIds.historyAll) {
                        selectedHistoryRange = HistoryFilters.TimeRange.ALL;
                    }
                    updateHistoryText();
                    historyMenu.dismiss();
                    return true;
                }
            });
        }
        // Marks the item matching selectedHistoryRange before showing; HOUR has no menu item, so
        // with HOUR nothing gets marked here.
        for(int i = 0; i < historyMenu.getMenu().size();i++) {
            MenuItem item = historyMenu.getMenu().getItem(i);
            if(selectedHistoryRange == HistoryFilters.TimeRange.DAY && item.getItemId() == ViewIds.historyDay) {
                item.setChecked(true);
            }else if(selectedHistoryRange == HistoryFilters.TimeRange.WEEK && item.getItemId() == ViewIds.historyWeek) {
                item.setChecked(true);
            }else if(selectedHistoryRange == HistoryFilters.TimeRange.MONTH && item.getItemId() == ViewIds.historyMonth) {
                item.setChecked(true);
            }else if(selectedHistoryRange == HistoryFilters.TimeRange.ALL && item.getItemId() == ViewIds.historyAll) {
                item.setChecked(true);
            }
        }

        historyMenu.show();

    }

    /**
     * Empty list shows none, the -1 sentinel shows all, otherwise the titles of selected bookmarks
     * in the order of bookmarks rather than of selection. Example: ids [9, 4] with bookmarks 4 "A"
     * and 9 "B" show "A, B"; ids matching no loaded bookmark, such as a restored id that no longer
     * exists, leave the list empty and show none.
     */
    private void updateBookmarkText() {
        if(selectedBookmarkIds.size() == 0) {
            bookmarkText.setText(ResourceIds.noneSelected);
        } else if(selectedBookmarkIds.contains(-1)) {
            bookmarkText.setText(ResourceIds.allItems);
        } else {
            List<String> bookmarkLst = new ArrayList<>();
            for(ItemTag t : bookmarks) {
                if(selectedBookmarkIds.contains(t.id)) {
                    bookmarkLst.add(t.title);
                }
            }
            if(bookmarkLst.size() == 0) {
                bookmarkText.setText(ResourceIds.noneSelected);
            } else {
                bookmarkText.setText(TextUtils.join(", ", bookmarkLst));
            }
        }
    }

    /**
     * Same rules as updateBookmarkText, matched on categoryId; needs categories loaded, so it runs
     * only for ad-free users.
     */
    private void updateCategoryText() {
        if(selectedCategoryIds.size() == 0) {
            categoryText.setText(ResourceIds.noneSelected);
        } else if(selectedCategoryIds.contains(-1)) {
            categoryText.setText(ResourceIds.allItems);
        } else {
            List<String> categoryLst = new ArrayList<>();
            for(ContentItem t : categories) {
                CategoryIcons c = (CategoryIcons)t;
                if(selectedCategoryIds.contains(c.categoryId)) {
                    categoryLst.add(c.title);
                }
            }
            if(categoryLst.size() == 0) {
                categoryText.setText(ResourceIds.noneSelected);
            } else {
                categoryText.setText(TextUtils.join(", ", categoryLst));
            }
        }
    }

    /**
     * HOUR gets a label here even though the popup offers no hour item, so a range restored from a
     * stored HistoryFilter still displays; any other value, including ALL, falls to the last
     * branch.
     */
    private void updateHistoryText() {
        if (selectedHistoryRange == HistoryFilters.TimeRange.HOUR) {
            historyText.setText(ResourceIds.historyHour);
        } else if (selectedHistoryRange == HistoryFilters.TimeRange.DAY) {
            historyText.setText(ResourceIds.historyDay);
        } else if (selectedHistoryRange == HistoryFilters.TimeRange.WEEK) {
            historyText.setText(ResourceIds.historyWeek);
        } else if (selectedHistoryRange == HistoryFilters.TimeRange.MONTH) {
            historyText.setText(ResourceIds.historyMonth);
        } else {
            historyText.setText(ResourceIds.historyAll);
        }
    }

    /**
     * Pre-checks the dialog from the global filter state: AUTO mode uses the last description
     * source from AppSettings, whose codes match those passed to isPageVisible for the same rows,
     * and MANUAL mode mirrors what applyFilter stored. Any other mode pre-checks nothing. Setting
     * boxes here fires onCheckedChanged, which only unchecks allCheck, and allCheck is set only in
     * branches that check nothing else.
     */
    private void restoreSelection() {
        if(HistoryFilters.mode == HistoryFilters.FilterMode.AUTO) {
            int lastDescSource = AppSettings.getLastDescriptionSource(getContext());
            if(lastDescSource == 3) { //favorite
                favoriteCheck.setChecked(true);
            } else if(lastDescSource == 2) { //history
                historyCheck.setChecked(true);
            } else if(lastDescSource == 5) { //bookmark
                bookmarkCheck.setChecked(true);
                // A stored bookmark source of -1 or below keeps the default [-1]; the category
                // source below uses > 0, so a stored 0 also keeps all categories.
                if(AppSettings.getLastBookmarkSource(getContext()) > -1) {
                    selectedBookmarkIds.clear();
                    selectedBookmarkIds.add(AppSettings.getLastBookmarkSource(getContext()));
                }
            } else if(lastDescSource == 8) { //note
                noteCheck.setChecked(true);
            } else if(lastDescSource == 1) { //category
                // Without ad-free access the category row is hidden, so a remembered category
                // source falls back to all.
                if(AppSettings.isAdFree(getContext())) {
                    categoryCheck.setChecked(true);
                    if(AppSettings.getLastCategorySource(getContext()) > 0) {
                        selectedCategoryIds.clear();
                        selectedCategoryIds.add(AppSettings.getLastCategorySource(getContext()));
                    }
                } else {
                    allCheck.setChecked(true);
                }
            } else {
                allCheck.setChecked(true);
            }
        } else if(HistoryFilters.mode == HistoryFilters.FilterMode.MANUAL) {
            // Each lookup probes the list with a fresh FilterItem of the wanted type, so it finds
            // a stored filter only if FilterItem equality matches by type; the casts assume
            // BOOKMARK and CATEGORY entries are BookmarkFilter and HISTORY is HistoryFilter, as
            // applyFilter stores them.
            int allIndex = HistoryFilters.filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.ALL));
            HistoryFilters.FilterItem all = null;
            if(allIndex > -1) {
                all = HistoryFilters.filters.get(allIndex);
            }
            HistoryFilters.FilterItem favorite = null;
            int favoritIndex = HistoryFilters.filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.FAVORITE));
            if(favoritIndex > -1) {
                favorite = HistoryFilters.filters.get(favoritIndex);
            }

            HistoryFilters.BookmarkFilter bookmark = null;
            int bookmarkIndex = HistoryFilters.filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.BOOKMARK));
            if(bookmarkIndex > -1) {
                bookmark = (HistoryFilters.BookmarkFilter)HistoryFilters.filters.get(bookmarkIndex);
            }

            HistoryFilters.HistoryFilter history = null;
            int historyIndex = HistoryFilters.filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.HISTORY));
            if(historyIndex > -1) {
                history = (HistoryFilters.HistoryFilter)HistoryFilters.filters.get(historyIndex);
            }

            HistoryFilters.FilterItem note = null;
            int noteIndex = HistoryFilters.filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.NOTE));
            if(noteIndex > -1) {
                note = HistoryFilters.filters.get(noteIndex);
            }

            HistoryFilters.BookmarkFilter category = null;
            int categoryIndex = HistoryFilters.filters.indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.CATEGORY));
            if(categoryIndex > -1) {
                category = (HistoryFilters.BookmarkFilter)HistoryFilters.filters.get(categoryIndex);
            }


            // ALL wins: the method returns before any other box is checked, leaving the bookmark
            // and category selections at their -1 default.
            if(all != null) {
                allCheck.setChecked(true);
                return;
            }

            if(favorite != null) {
                favoriteCheck.setChecked(true);
            }
            if(note != null) {
                noteCheck.setChecked(true);
            }

            if(history != null) {
                historyCheck.setChecked(true);
                selectedHistoryRange = history.range;
            }

            if(bookmark != null) {
                bookmarkCheck.setChecked(true);
                selectedBookmarkIds.clear();
                // A null list or one containing -1 both become [-1], so a stored [-1, 4] collapses
                // to all bookmarks; otherwise the ids are copied into the dialog's own list.
                if(bookmark.bookmarkIds == null) {
                    selectedBookmarkIds.add(-1);
                } else {
                    int existindex = bookmark.bookmarkIds.indexOf(-1);
                    if(existindex > -1) {
                        selectedBookmarkIds.add(-1);
                    } else {
                        selectedBookmarkIds.addAll(bookmark.bookmarkIds);
                    }
                }

            }

            if(category != null) {
                categoryCheck.setChecked(true);
                selectedCategoryIds.clear();
                if(category.bookmarkIds == null) {
                    selectedCategoryIds.add(-1);
                } else {
                    int existindex = category.bookmarkIds.indexOf(-1);
                    if(existindex > -1) {
                        selectedCategoryIds.add(-1);
                    } else {
                        // Copied id by id into the dialog's own list rather than sharing the
                        // stored filter's list.
                        for(int id : category.bookmarkIds) {
                            selectedCategoryIds.add(id);
                        }
                    }
                }

            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Data is loaded and both selections are seeded with -1 here, before onCreateDialog runs,
        // so its restore code can clear and refill them.
        repository = DictionaryDbHelper.getInstance(getActivity(), null);
        bookmarks = repository.getAllBookmarks();
        if(AppSettings.isAdFree(getContext())) {
            categories = repository.getSubcategories(CategoryIcons.getInstance());
        }
        selectedBookmarkIds = new ArrayList<>();
        selectedBookmarkIds.add(-1);

        selectedCategoryIds = new ArrayList<>();
        selectedCategoryIds.add(-1);

        if (getArguments() != null) {
            ActionType action = ActionType.valueOf( getArguments().getString(ARG_ACTION_TYPE));
            int itemId = getArguments().getInt(ARG_ITEM_ID);
        }
        // Logs OPEN each time onCreate runs, including when the fragment is recreated.
        Analytics.logSelectContent(Analytics.PageName.WORD_GENERATOR, Analytics.Event.OPEN, getContext());

        super.onCreate(savedInstanceState);
    }

    /**
     * Saved state takes priority over restoreSelection: with a bundle, only the three selections
     * are read back and the checkboxes are not pre-checked from HistoryFilters.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if(savedInstanceState != null) {
            String historyRange = savedInstanceState.getString("selected_history");
            // onSaveInstanceState always writes the enum name, so valueOf gets a valid constant
            // whenever the bundle came from this fragment.
            selectedHistoryRange = HistoryFilters.TimeRange.valueOf(historyRange);
            int[] selectedBookmarks = savedInstanceState.getIntArray("selected_bookmarks");
            if(selectedBookmarks != null) {
                selectedBookmarkIds.clear();
                for(int id : selectedBookmarks) {
                    selectedBookmarkIds.add(id);
                }
            }
            int[] selectedCategories = savedInstanceState.getIntArray("selected_categories");
            if(selectedCategories != null) {
                selectedCategoryIds.clear();
                for(int id : selectedCategories) {
                    selectedCategoryIds.add(id);
                }
            }
        }
        View view = getActivity().getLayoutInflater().inflate(LayoutIds.wordGeneratorDialog, null);

        // The hosting activity must be a RewardAdFragment, or this cast throws ClassCastException.
        RewardAdFragment adFragment = (RewardAdFragment)getActivity();
        allRow = view.findViewById(ViewIds.allRow);
        favoriteRow = view.findViewById(ViewIds.favoriteRow);
        bookmarkRow = view.findViewById(ViewIds.bookmarkRow);
        historyRow = view.findViewById(ViewIds.historyRow);
        noteRow = view.findViewById(ViewIds.noteRow);
        categoryRow = view.findViewById(ViewIds.categoryRow);
        allRow.setOnClickListener(this);
        favoriteRow.setOnClickListener(this);
        bookmarkRow.setOnClickListener(this);
        historyRow.setOnClickListener(this);
        noteRow.setOnClickListener(this);
        categoryRow.setOnClickListener(this);

        allCheck = view.findViewById(ViewIds.allCheck);
        favoriteCheck = view.findViewById(ViewIds.favoriteCheck);
        historyCheck = view.findViewById(ViewIds.historyCheck);
        bookmarkCheck = view.findViewById(ViewIds.bookmarkCheck);
        noteCheck = view.findViewById(ViewIds.noteCheck);
        categoryCheck = view.findViewById(ViewIds.categoryCheck);
        historyText = view.findViewById(ViewIds.historyText);
        bookmarkText = view.findViewById(ViewIds.bookmarkText);
        categoryText = view.findViewById(ViewIds.categoryText);

        view.findViewById(ViewIds.cancelButton).setOnClickListener(this);
        view.findViewById(ViewIds.saveButton).setOnClickListener(this);
        // Row visibility uses the same conditions as applyFilter, so only rows shown here can
        // contribute a filter.
        view.findViewById(ViewIds.categoryRow).setVisibility(AppSettings.isAdFree(getContext()) ? View.VISIBLE : View.GONE);
        favoriteRow.setVisibility(AppSettings.isPageVisible(getContext(), 3) ? View.VISIBLE : View.GONE);
        bookmarkRow.setVisibility(AppSettings.isPageVisible(getContext(), 5) ? View.VISIBLE : View.GONE);
        historyRow.setVisibility(AppSettings.isPageVisible(getContext(), 2) ? View.VISIBLE : View.GONE);
        noteRow.setVisibility(AppSettings.isPageVisible(getContext(), 8) ? View.VISIBLE : View.GONE);
        // allCheck gets no checked-change listener; only the five source boxes report changes, and
        // each change clears allCheck through onCheckedChanged.
        bookmarkCheck.setOnCheckedChangeListener(this);
        historyCheck.setOnCheckedChangeListener(this);
        categoryCheck.setOnCheckedChangeListener(this);
        favoriteCheck.setOnCheckedChangeListener(this);
        noteCheck.setOnCheckedChangeListener(this);

        // restoreSelection runs after the listeners are attached and only on first creation.
        if(savedInstanceState == null) {
            restoreSelection();
        }
        updateHistoryText();
        updateBookmarkText();
        if(AppSettings.isAdFree(getContext())) {
            updateCategoryText();
        }


        // A plain Dialog with no title, closable by touching outside and stretched to fill the
        // screen; the window layout is set after setContentView.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        dialog.setCanceledOnTouchOutside(true);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * The lists are copied into int arrays in order under the keys that onCreateDialog reads.
     * Example: [3, 7] is saved as {3, 7} and rebuilt as [3, 7].
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int[] selectedBookmarks = new int[selectedBookmarkIds.size()];
        for(int i = 0; i < selectedBookmarkIds.size(); i++) {
            selectedBookmarks[i] = selectedBookmarkIds.get(i);
        }
        int[] selectedCategories = new int[selectedCategoryIds.size()];
        for(int i = 0; i < selectedCategoryIds.size(); i++) {
            selectedCategories[i] = selectedCategoryIds.get(i);
        }
        outState.putIntArray("selected_bookmarks", selectedBookmarks);
        outState.putIntArray("selected_categories", selectedCategories);
        outState.putString("selected_history",  selectedHistoryRange.toString());
    }

    /**
     * The first chain handles save, cancel and the all row; the source rows act only in the second
     * chain.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == ViewIds.saveButton) {
            applyFilter();
        } else if(v.getId() == ViewIds.cancelButton) {
            cancel();
        } else if(v.getId() == ViewIds.allRow) {
            // Flips all, then copies its new state to each source box with updatingAllCheck off;
            // otherwise the first copy would uncheck allCheck and the remaining boxes would copy
            // false. Example: all unchecked, tap gives all checked plus five checked boxes, and
            // all stays checked.
            allCheck.setChecked(!allCheck.isChecked());
            updatingAllCheck = false;
            favoriteCheck.setChecked(allCheck.isChecked());
            bookmarkCheck.setChecked(allCheck.isChecked());
            historyCheck.setChecked(allCheck.isChecked());
            noteCheck.setChecked(allCheck.isChecked());
            categoryCheck.setChecked(allCheck.isChecked());
            updatingAllCheck = true;
        } else if(v.getId() == ViewIds.bookmarkRow) {

        }

        // Favorite and note rows toggle their box directly; history, bookmark and category rows
        // open their popup instead, so the row click does not toggle those boxes.
        if(v.getId() == ViewIds.favoriteRow) {
            favoriteCheck.setChecked(!favoriteCheck.isChecked());
        } else if(v.getId() == ViewIds.noteRow) {
            noteCheck.setChecked(!noteCheck.isChecked());
        } else if(v.getId() == ViewIds.historyRow) {
            showHistoryMenu();
        } else if(v.getId() == ViewIds.bookmarkRow) {
            showBookmarkMenu();
        } else if(v.getId() == ViewIds.categoryRow) {
            showCategoryMenu();
        }

    }

    /**
     * Any change of a source box, by the user or by code, unchecks allCheck unless the all-row
     * cascade is running.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(updatingAllCheck) {
            allCheck.setChecked(false);
        }

    }


    /**
     * Logs CANCEL before checking the activity, so the event is recorded even when no dismissal
     * happens; any exception from dismiss is ignored.
     */
    public void cancel() {
        Analytics.logSelectContent(Analytics.PageName.WORD_GENERATOR, Analytics.Event.CANCEL, getContext());
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        try {
            super.dismiss();
        }catch(Exception e) {}
    }
}
