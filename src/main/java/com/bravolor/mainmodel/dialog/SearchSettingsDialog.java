/*
 * Full-screen settings dialog for narrowing a search by history time range, chosen bookmarks,
 * chosen categories, content checkboxes and a start-with or end-with match mode. Save and reset
 * rebuild or clear the keyword filters in HistoryFilters.KeywordFilters, notify the optional
 * SearchSettingsListener, then dismiss. onCreate loads the bookmarks, and the categories only when
 * AppSettings.isAdFree is true. onCreateDialog then inflates the layout, restores either saved
 * instance state or the stored filters, and routes every row and button to onClick. Bookmark and
 * category selections are lists of ids in which -1 means all items, and the lazily built popup
 * menus are kept in step with them.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Dialog;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.CategoryIcons;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.HistoryFilters;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.RewardAdFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchSettingsDialog extends DialogFragment
                                  implements View.OnClickListener,
                                CompoundButton.OnCheckedChangeListener {
    private SearchSettingsListener listener;
    View allRow, bookmarkToggleRow, historyRow, bookmarksRow, categoryToggleRow, categoriesRow;
    CheckBox allCheckBox, bookmarkCheckBox, starredCheckBox, unreadCheckBox, categoryCheckBox, archivedCheckBox;
    TextView historyText, bookmarksText, categoriesText;
    RadioButton startWithRadio, endWithRadio;
    View hintRow;
    CheckBox saveFilterCheckBox;
    /**
     * Each popup is created on its first show and reused afterwards.
     */
    PopupMenu historyMenu, bookmarksMenu, categoriesMenu;
    /**
     * Starts at ALL and changes only through the history menu; it survives recreation as its enum
     * name.
     */
    HistoryFilters.TimeRange historyRange = HistoryFilters.TimeRange.ALL;
    List<ItemTag> bookmarks;
    /**
     * Selected bookmark ids, or [-1] for all. The menu handler never leaves it empty: unchecking
     * the last id puts -1 back.
     */
    List<Integer> selectedBookmarks;
    DictionaryDbHelper database;
    /**
     * Stays null unless AppSettings.isAdFree was true in onCreate, which is why the categories row
     * and text are only used in that case.
     */
    List<ContentItem> categories;
    List<Integer> selectedCategories;

    /**
     * True except while the all-row handler sets every checkbox at once. While it is true, any
     * change to a single content checkbox unchecks the all checkbox.
     */
    boolean ignoreCheckChanges = true;

    /**
     * Any value that is not matched, ALL included, shows the all-time label. HOUR has a label, but
     * the history menu only ever sets DAY, WEEK, MONTH or ALL.
     */
    private void updateHistoryText() {
        if(historyRange == HistoryFilters.TimeRange.HOUR) {
            historyText.setText(ResourceIds.historyLastHour);
        } else if(historyRange == HistoryFilters.TimeRange.DAY) {
            historyText.setText(ResourceIds.historyLastDay);
        } else if(historyRange == HistoryFilters.TimeRange.WEEK) {
            historyText.setText(ResourceIds.historyLastWeek);
        } else if(historyRange == HistoryFilters.TimeRange.MONTH) {
            historyText.setText(ResourceIds.historyLastMonth);
        } else {
            historyText.setText(ResourceIds.historyAllTime);
        }
    }

    /**
     * Copies the stored keyword filters into the controls. The entry equal to a probe FilterItem
     * of type FILTER is cast to MatchFilter and sets the start/end radio. The entry equal to a
     * default KeyboardFilter sets the save-filter checkbox. If getKeywords returns null, or an
     * entry is not found, the layout defaults stay.
     */
    private void restoreSettings() {
        if(HistoryFilters.KeywordFilters.getKeywords(getContext()) == null) {
            return;
        }

        int index = HistoryFilters.KeywordFilters.getKeywords(getContext()).indexOf(new HistoryFilters.FilterItem(HistoryFilters.FilterType.FILTER));

        HistoryFilters.MatchFilter matchFilter = null;
        if(index > -1) {
            matchFilter = (HistoryFilters.MatchFilter)HistoryFilters.KeywordFilters.getKeywords(getContext()).get(index);
        }
        if(matchFilter != null) {
            if(matchFilter.mode == HistoryFilters.KeywordFilters.MatchMode.START_WITH) {
                startWithRadio.setChecked(true);
            } else {
                endWithRadio.setChecked(true);
            }
        }

        index = HistoryFilters.KeywordFilters.getKeywords(getContext()).indexOf(new HistoryFilters.KeyboardFilter());
        HistoryFilters.KeyboardFilter keyboardFilter = null;
        if(index > -1) {
            keyboardFilter = (HistoryFilters.KeyboardFilter) HistoryFilters.KeywordFilters.getKeywords(getContext()).get(index);
        }
        if(keyboardFilter != null) {
            saveFilterCheckBox.setChecked(keyboardFilter.enabled);
        }
    }

    public static SearchSettingsDialog newInstance() {
        return new SearchSettingsDialog();
    }

    /**
     * Sets the all checkbox and the start-with radio back to their defaults, clears the stored
     * keyword filters, then notifies and closes.
     */
    private void onReset() {
        allCheckBox.setChecked(true);
        startWithRadio.setChecked(true);

        HistoryFilters.KeywordFilters.reset();

        if(listener != null) {
            listener.onReset();
        }

        Analytics.logSelectContent(Analytics.PageName.SEARCH_SETTINGS, Analytics.Event.RESET, getContext());

        dismiss();
    }

    private void onSave() {
        if(!saveSettings()) return;

        if(listener != null) {
            listener.onSave();
        }

        Analytics.logSelectContent(Analytics.PageName.SEARCH_SETTINGS, Analytics.Event.SAVE, getContext());

        dismiss();
    }

    /**
     * Rebuilds the filters from nothing. First it clears them. When premium is unlocked it adds a
     * keyboard filter, applied with the context first. It always adds a match filter: START_WITH
     * if that radio is checked, END_WITH otherwise. It always returns true, so onSave always goes
     * on.
     */
    private boolean saveSettings() {
        HistoryFilters.KeywordFilters.reset();

        if(AppSettings.isPremiumUnlocked(getContext())) {
            HistoryFilters.KeyboardFilter keyboardFilter = new HistoryFilters.KeyboardFilter(saveFilterCheckBox.isChecked());
            keyboardFilter.apply(getContext());
            HistoryFilters.KeywordFilters.addFilter(keyboardFilter);
        }

        HistoryFilters.MatchFilter matchFilter = new HistoryFilters.MatchFilter(startWithRadio.isChecked() ?
                HistoryFilters.KeywordFilters.MatchMode.START_WITH : HistoryFilters.KeywordFilters.MatchMode.END_WITH);
        HistoryFilters.KeywordFilters.addFilter(matchFilter);

        return true;
    }

    /**
     * The first call builds the menu: an all-items entry with id -1, then one entry per bookmark
     * keyed by its id. Every call then resets the check marks from selectedBookmarks before
     * showing. Because the menu is cached, it only lists the bookmarks loaded in onCreate.
     */
    private void showBookmarksMenu() {
        final List<ItemTag> bookmarks = this.bookmarks;
        if(bookmarksMenu == null) {
            bookmarksMenu = new PopupMenu(getActivity(), bookmarksRow);
            bookmarksMenu.getMenuInflater().inflate(MenuIds.checkableList, bookmarksMenu.getMenu());
            bookmarksMenu.getMenu().add(ViewIds.checkableGroup, -1, 1, ResourceIds.allItems);
            for(ItemTag item : bookmarks) {
                bookmarksMenu.getMenu().add(ViewIds.checkableGroup, item.id, 1, item.title);
            }
            // Checkable but not exclusive, so several bookmarks can be checked at once.
            bookmarksMenu.getMenu().setGroupCheckable(ViewIds.checkableGroup, true, false);
            bookmarksMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Flips the tapped item, then updates the list. Checking all clears every id;
                    // checking a bookmark removes -1; unchecking drops the id and falls back to -1
                    // when nothing is left. For example, [-1] and a tap on id 7 gives [7], and
                    // tapping 7 again gives [] and then [-1].
                    menuItem.setChecked(!menuItem.isChecked());

                    if(menuItem.isChecked()) {
                        if(menuItem.getItemId() == -1) {
                            selectedBookmarks.clear();
                        } else {
                            // The value is found with indexOf and removed by position, because
                            // remove with an int argument takes an index rather than a value.
                            int index = selectedBookmarks.indexOf(-1);
                            if(index > -1) {
                                selectedBookmarks.remove(index);
                            }
                        }

                        selectedBookmarks.add(menuItem.getItemId());
                    } else {
                        int index = selectedBookmarks.indexOf(menuItem.getItemId());
                        if(index > -1) {
                            selectedBookmarks.remove(index);
                        }
                        if(selectedBookmarks.size() == 0) {
                            selectedBookmarks.add(-1);
                        }
                    }
                    updateBookmarksText();
                    bookmarksMenu.dismiss();
                    return true;
                }
            });
        }

        // Menu items keep their own checked state between shows, so the marks are recomputed from
        // the list every time.
        for(int i = 0; i < bookmarksMenu.getMenu().size(); i++) {
            MenuItem item = bookmarksMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarks.contains(item.getItemId()));
        }

        bookmarksMenu.show();
    }

    /**
     * Uses the same scheme as showBookmarksMenu, keyed by each category's categoryId. Every entry
     * in categories must be a CategoryIcons or the cast throws, and categories must be non-null.
     * It is reached only from the categories row, which is hidden unless AppSettings.isAdFree is
     * true.
     */
    private void showCategoriesMenu() {
        final List<ContentItem> categories = this.categories;
        if(categoriesMenu == null) {
            categoriesMenu = new PopupMenu(getActivity(), categoriesRow);
            categoriesMenu.getMenuInflater().inflate(MenuIds.checkableList, categoriesMenu.getMenu());
            categoriesMenu.getMenu().add(ViewIds.checkableGroup, -1, 1, ResourceIds.allItems);
            for(ContentItem item : categories) {
                categoriesMenu.getMenu().add(ViewIds.checkableGroup, ((CategoryIcons) item).categoryId, 1, item.title);
            }
            categoriesMenu.getMenu().setGroupCheckable(ViewIds.checkableGroup, true, false);
            categoriesMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    menuItem.setChecked(!menuItem.isChecked());

                    if(menuItem.isChecked()) {
                        if(menuItem.getItemId() == -1) {
                            selectedCategories.clear();
                        } else {
                            int index = selectedCategories.indexOf(-1);
                            if(index > -1) {
                                selectedCategories.remove(index);
                            }
                        }

                        selectedCategories.add(menuItem.getItemId());
                    } else {
                        int index = selectedCategories.indexOf(menuItem.getItemId());
                        if(index > -1) {
                            selectedCategories.remove(index);
                        }
                        if(selectedCategories.size() == 0) {
                            selectedCategories.add(-1);
                        }
                    }
                    updateCategoriesText();
                    categoriesMenu.dismiss();
                    return true;
                }
            });
        }

        for(int i = 0; i < categoriesMenu.getMenu().size(); i++) {
            MenuItem item = categoriesMenu.getMenu().getItem(i);
            item.setChecked(selectedCategories.contains(item.getItemId()));
        }

        categoriesMenu.show();
    }

    /**
     * A click checks the item and maps its id to DAY, WEEK, MONTH or ALL; any other id leaves
     * historyRange unchanged. Before each show, the item matching historyRange is checked.
     */
    private void showHistoryMenu() {
        if(historyMenu == null) {
            historyMenu = new PopupMenu(getActivity(), historyRow);
            historyMenu.getMenuInflater().inflate(MenuIds.historyRanges, historyMenu.getMenu());
            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);
                    if(item.getItemId() == ViewIds.historyDayItem) {
                        historyRange = HistoryFilters.TimeRange.DAY;
                    } else if(item.getItemId() == ViewIds.historyWeekItem) {
                        historyRange = HistoryFilters.TimeRange.WEEK;
                    } else if(item.getItemId() == ViewIds.historyMonthItem) {
                        historyRange = HistoryFilters.TimeRange.MONTH;
                    } else if(item.getItemId() == ViewIds.historyAllItem) {
                        historyRange = HistoryFilters.TimeRange.ALL;
                    }
                    updateHistoryText();
                    historyMenu.dismiss();
                    return true;
                }
            });
        }

        for(int i = 0; i < historyMenu.getMenu().size(); i++) {
            MenuItem item = historyMenu.getMenu().getItem(i);
            if(historyRange == HistoryFilters.TimeRange.DAY && item.getItemId() == ViewIds.historyDayItem) {
                item.setChecked(true);
            } else if(historyRange == HistoryFilters.TimeRange.WEEK && item.getItemId() == ViewIds.historyWeekItem) {
                item.setChecked(true);
            } else if(historyRange == HistoryFilters.TimeRange.MONTH && item.getItemId() == ViewIds.historyMonthItem) {
                item.setChecked(true);
            } else if(historyRange == HistoryFilters.TimeRange.ALL && item.getItemId() == ViewIds.historyAllItem) {
                item.setChecked(true);
            }
        }

        historyMenu.show();
    }

    /**
     * An empty list shows none selected, and a list containing -1 shows all items. Otherwise it
     * joins the titles of the selected bookmarks in the order of the bookmarks list: with
     * bookmarks A (id 3) and B (id 7) and the selection [7, 3], it shows "A, B". Ids that match no
     * bookmark are skipped, and if none match it shows none selected.
     */
    private void updateBookmarksText() {
        if(selectedBookmarks.size() == 0) {
            bookmarksText.setText(ResourceIds.noneSelected);
        } else if(selectedBookmarks.contains(-1)) {
            bookmarksText.setText(ResourceIds.allItems);
        } else {
            List<String> names = new ArrayList<>();
            for(ItemTag bookmark : bookmarks) {
                if(selectedBookmarks.contains(bookmark.id)) {
                    names.add(bookmark.title);
                }
            }
            if(names.size() == 0) {
                bookmarksText.setText(ResourceIds.noneSelected);
            } else {
                bookmarksText.setText(TextUtils.join(", ", names));
            }
        }
    }

    /**
     * Works like updateBookmarksText, matching on each category's categoryId. categories must be
     * non-null unless the list is empty or holds -1.
     */
    private void updateCategoriesText() {
        if(selectedCategories.size() == 0) {
            categoriesText.setText(ResourceIds.noneSelected);
        } else if(selectedCategories.contains(-1)) {
            categoriesText.setText(ResourceIds.allItems);
        } else {
            List<String> names = new ArrayList<>();
            for(ContentItem category : categories) {
                if(selectedCategories.contains(((CategoryIcons) category).categoryId)) {
                    names.add(category.title);
                }
            }
            if(names.size() == 0) {
                categoriesText.setText(ResourceIds.noneSelected);
            } else {
                categoriesText.setText(TextUtils.join(", ", names));
            }
        }
    }

    /**
     * Attached to the five content checkboxes. It fires only on a real change in state, so setting
     * a box to the value it already has does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(ignoreCheckChanges) {
            allCheckBox.setChecked(false);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == ViewIds.resetButton) {
            onReset();
        } else if(view.getId() == ViewIds.saveButton) {
            onSave();
        } else if(view.getId() == ViewIds.cancelButton) {
            onCancel();
        } else if(view.getId() == ViewIds.allRow) {
            // Flips the all checkbox and copies its new state to every content checkbox with the
            // flag off. The flag must be set back afterwards, or later user changes would stop
            // clearing all.
            allCheckBox.setChecked(!allCheckBox.isChecked());

            ignoreCheckChanges = false;
            bookmarkCheckBox.setChecked(allCheckBox.isChecked());
            starredCheckBox.setChecked(allCheckBox.isChecked());
            unreadCheckBox.setChecked(allCheckBox.isChecked());
            categoryCheckBox.setChecked(allCheckBox.isChecked());
            archivedCheckBox.setChecked(allCheckBox.isChecked());
            ignoreCheckChanges = true;
        } else if(view.getId() == ViewIds.bookmarkToggleRow) {
            // Toggling through the row fires onCheckedChanged, which unchecks all.
            bookmarkCheckBox.setChecked(!bookmarkCheckBox.isChecked());
        } else if(view.getId() == ViewIds.categoryToggleRow) {
            categoryCheckBox.setChecked(!categoryCheckBox.isChecked());
        } else if(view.getId() == ViewIds.historyRow) {
            showHistoryMenu();
        } else if(view.getId() == ViewIds.bookmarksRow) {
            showBookmarksMenu();
        } else if(view.getId() == ViewIds.categoriesRow) {
            showCategoriesMenu();
        }
    }

    /**
     * Bookmarks fall back to an empty list on an SQLite error. Categories are loaded only when
     * ad-free and stay null otherwise. Both selections start as all items, and onCreateDialog may
     * replace them from saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        database = DictionaryDbHelper.getInstance(getActivity(), null);
        try {
            bookmarks = database.getAllBookmarks();
        } catch (SQLiteException e) {
            bookmarks = new ArrayList<>();
        }
        if(AppSettings.isAdFree(getContext())) {
            categories = database.getSubcategories(CategoryIcons.getInstance());
        }
        // -1 stands for "all items"
        selectedBookmarks = new ArrayList<>();
        selectedBookmarks.add(-1);
        selectedCategories = new ArrayList<>();
        selectedCategories.add(-1);

        Analytics.logSelectContent(Analytics.PageName.SEARCH_SETTINGS, Analytics.Event.LAUNCH, getContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, the range and selections come from the keys written by
        // onSaveInstanceState. valueOf needs the enum name stored there, and each array replaces
        // the defaults set in onCreate.
        if(savedInstanceState != null) {
            historyRange = HistoryFilters.TimeRange.valueOf(savedInstanceState.getString("selected_history"));
            int[] temp = savedInstanceState.getIntArray("selected_bookmarks");
            if(temp != null) {
                selectedBookmarks.clear();
                for(int i : temp) {
                    selectedBookmarks.add(i);
                }
            }
            temp = savedInstanceState.getIntArray("selected_categories");
            if(temp != null) {
                selectedCategories.clear();
                for(int i : temp) {
                    selectedCategories.add(i);
                }
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(LayoutIds.searchSettingsDialog, null);
        final RewardAdFragment host = (RewardAdFragment) getActivity();

        allRow = view.findViewById(ViewIds.allRow);
        bookmarkToggleRow = view.findViewById(ViewIds.bookmarkToggleRow);
        bookmarksRow = view.findViewById(ViewIds.bookmarksRow);
        historyRow = view.findViewById(ViewIds.historyRow);
        categoryToggleRow = view.findViewById(ViewIds.categoryToggleRow);
        categoriesRow = view.findViewById(ViewIds.categoriesRow);

        allRow.setOnClickListener(this);
        bookmarkToggleRow.setOnClickListener(this);
        bookmarksRow.setOnClickListener(this);
        historyRow.setOnClickListener(this);
        categoryToggleRow.setOnClickListener(this);
        categoriesRow.setOnClickListener(this);

        allCheckBox = view.findViewById(ViewIds.allCheckBox);
        bookmarkCheckBox = view.findViewById(ViewIds.bookmarkCheckBox);
        unreadCheckBox = view.findViewById(ViewIds.unreadCheckBox);
        starredCheckBox = view.findViewById(ViewIds.starredCheckBox);
        categoryCheckBox = view.findViewById(ViewIds.categoryCheckBox);
        archivedCheckBox = view.findViewById(ViewIds.archivedCheckBox);
        historyText = view.findViewById(ViewIds.historyText);
        bookmarksText = view.findViewById(ViewIds.bookmarksText);
        categoriesText = view.findViewById(ViewIds.categoriesText);
        startWithRadio = view.findViewById(ViewIds.startWithRadio);
        endWithRadio = view.findViewById(ViewIds.endWithRadio);
        hintRow = view.findViewById(ViewIds.hintRow);
        saveFilterCheckBox = view.findViewById(ViewIds.saveFilterCheckBox);

        view.findViewById(ViewIds.cancelButton).setOnClickListener(this);
        view.findViewById(ViewIds.saveButton).setOnClickListener(this);
        view.findViewById(ViewIds.resetButton).setOnClickListener(this);

        // Row visibility follows AppSettings. A GONE row cannot be clicked, so its menu or toggle
        // cannot be reached even though it has a listener.
        view.findViewById(ViewIds.optionsSection).setVisibility(AppSettings.isLandscapeOnly(getContext()) ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.categoriesRow).setVisibility(AppSettings.isAdFree(getContext()) ? View.VISIBLE : View.GONE);
        bookmarkToggleRow.setVisibility(AppSettings.isPageVisible(getContext(), 3) ? View.VISIBLE : View.GONE);
        bookmarksRow.setVisibility(AppSettings.isPageVisible(getContext(), 5) ? View.VISIBLE : View.GONE);
        historyRow.setVisibility(AppSettings.isPageVisible(getContext(), 2) ? View.VISIBLE : View.GONE);
        categoryToggleRow.setVisibility(AppSettings.isPageVisible(getContext(), 8) ? View.VISIBLE : View.GONE);

        // These checkbox listeners are attached before restoreSettings runs. restoreSettings only
        // touches the radios and the save-filter checkbox, none of which carry this listener, so
        // restoring never unchecks all.
        starredCheckBox.setOnCheckedChangeListener(this);
        unreadCheckBox.setOnCheckedChangeListener(this);
        archivedCheckBox.setOnCheckedChangeListener(this);
        bookmarkCheckBox.setOnCheckedChangeListener(this);
        categoryCheckBox.setOnCheckedChangeListener(this);

        // Stored filters are read only on a fresh open; after recreation the bundle values above
        // are used instead.
        if(savedInstanceState == null) {
            restoreSettings();
        }
        updateHistoryText();
        updateBookmarksText();
        if(AppSettings.isAdFree(getContext())) {
            updateCategoriesText();
        }

        // Same premium condition that decides whether saveSettings adds the keyboard filter.
        hintRow.setVisibility(AppSettings.isPremiumUnlocked(getContext()) ? View.VISIBLE : View.GONE);

        // A plain untitled Dialog that fills the window and cancels on an outside touch. Its
        // buttons come from the custom layout, not from the Dialog.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Unboxes both lists into int arrays and stores the range by enum name, under the keys
     * onCreateDialog reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int[] temp = new int[selectedBookmarks.size()];
        for(int i = 0; i < selectedBookmarks.size(); i++) {
            temp[i] = selectedBookmarks.get(i);
        }
        int[] tempCats = new int[selectedCategories.size()];
        for(int i = 0; i < selectedCategories.size(); i++) {
            tempCats[i] = selectedCategories.get(i);
        }

        outState.putIntArray("selected_bookmarks", temp);
        outState.putIntArray("selected_categories", tempCats);
        outState.putString("selected_history", historyRange.toString());
    }

    /**
     * A separate method from DialogFragment's onCancel(DialogInterface). Only the cancel button
     * calls it, and it logs the cancel event before dismissing.
     */
    public void onCancel() {
        Analytics.logSelectContent(Analytics.PageName.SEARCH_SETTINGS, Analytics.Event.CANCEL, getContext());
        super.dismiss();
    }

    /**
     * Optional: with no listener, save and reset still update the filters and close. It is a plain
     * field, not kept in the bundle, so after recreation it is null until set again.
     */
    public void setListener(SearchSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Called after the filters have been rebuilt (onSave) or cleared (onReset), just before the
     * dialog dismisses.
     */
    public interface SearchSettingsListener {
        void onReset();
        void onSave();
    }
}
