/*
 * Runs a search screen over a dictionary repository. Text from typing, paste, voice, a shared
 * intent or the symbol buttons reaches afterTextChanged, which calls runSearch. runSearch cancels
 * any running task and loads the first page (history, preset items or search hits, depending on
 * settings) into items, which the ItemListAdapter shows. Scrolling near the end runs loadRunnable
 * on a worker thread, and publishRunnable appends that page on the UI thread unless searchTask has
 * changed in the meantime. Category rows push onto pageStack with the scroll position and query
 * they replaced, and popPage restores them. Long presses open an action mode for batch actions,
 * and events from other pagers update matching rows in place.
 */
package com.bravolor.mainmodel.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.dialog.BookmarkDialogFragment;
import com.bravolor.mainmodel.dialog.ItemEditDialog;
import com.bravolor.mainmodel.dialog.SearchSettingsDialog;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.CategoryIcons;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.HistoryFilters;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.SelectionState;
import com.bravolor.mainmodel.helper.ItemEventListener;
import com.bravolor.mainmodel.helper.ItemListAdapter;
import com.bravolor.mainmodel.helper.ItemRef;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.SearchView;
import com.bravolor.mainmodel.others.StringAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the list adapter's action listener, the search box's text watcher, the touch, click and
 * long-click handler, and the edit dialog's change listener, so most user input lands in methods
 * of this one class.
 */
public class SearchFragment extends BaseMenuFragment implements ItemListAdapter.ItemActionListener, View.OnClickListener, ItemEditDialog.ChangeListener, TextWatcher, View.OnTouchListener, View.OnLongClickListener {

    /**
     * Bundle keys. onSaveInstanceState writes the search text and created flag under these keys,
     * and onCreate reads them back.
     */
    public static String KEY_SEARCH_TEXT = "key_search_text";
    public static String KEY_FRAGMENT_CREATED = "key_fragment_created";
    /**
     * onCreate writes this key into the incoming saved-state bundle whenever one is passed.
     */
    public static String KEY_ONCREATE_CALLED = "key_oncreate_called";
    /**
     * Set in onCreate and consumed by the first onCreateView. That first view keeps its text gate
     * open, and every later view starts with the gate closed.
     */
    boolean firstCreate;
    /**
     * One gate per view. A closed gate swallows exactly one afterTextChanged search and then
     * reopens.
     */
    TextChangeGate textGate;
    HorizontalScrollView symbolScrollView;
    /**
     * Persisted under KEY_FRAGMENT_CREATED. When onCreate finds it false, this is a fresh start
     * and the filter flags are reset; after that it is forced true.
     */
    boolean stateRestored;
    /**
     * Row offset passed to the repository for paging. runSearch and reloadSearch reset it to 0,
     * and the scroll listener adds 100 before each extra page load.
     */
    int pageOffset;
    /**
     * Cleared around programmatic setText calls. afterTextChanged still swaps the icon but does
     * not start a search while it is false.
     */
    boolean textListening = true;
    /**
     * The query of the most recent runSearch. onCountChanged reads it to choose between the
     * empty-query views (history header, footer, switch) and the no-result view. It is also saved
     * in instance state.
     */
    String currentQuery = "";
    RewardAdFragment host;
    /**
     * Set when requestPage arrives while the fragment is not visible. onResume then opens
     * pendingPageId and pendingCategory and clears it.
     */
    private boolean pendingRestore = false;
    /**
     * Allows scroll-triggered paging. It is cleared as soon as a page load starts and set again by
     * runSearch or by publishRunnable when a page brings rows. An empty page therefore stops
     * further paging until the next search.
     */
    boolean hasMore;
    /**
     * The task loading the current first page. loadRunnable compares its captured copy with this
     * field to detect that a newer search replaced the list.
     */
    AsyncTask<String, String, String> searchTask;
    MenuItem viewModeItem;
    /**
     * Fetches the next page on a worker thread and hands it to publishRunnable. Built in onCreate.
     */
    private Runnable loadRunnable;
    /**
     * Runs on the UI thread and appends pendingItems to items.
     */
    private Runnable publishRunnable;
    private int pendingPageId;
    private CategoryIcons pendingCategory;
    /**
     * Rows shown by the adapter. The initial onCreate task assigns it; after that runSearch clears
     * and refills it in place, and paging appends to it.
     */
    List<ContentItem> items;
    /**
     * The last page fetched by loadRunnable, waiting to be appended by publishRunnable.
     */
    List<ContentItem> pendingItems;
    /**
     * Stack of opened category pages, with the top being getCurrentPage. Each entry's extras hold
     * positionIndex, topView and searchText of the screen it covered, which popPage restores.
     */
    List<CategoryIcons> pageStack = new ArrayList<>();
    DictionaryDbHelper repository;
    ItemListAdapter adapter;
    private ActionMode actionMode;
    RecyclerView resultList;
    SearchView searchInput;
    View searchBar;
    ImageView searchIcon;
    ImageView settingsButton;
    ImageView pasteButton;
    View sectionHeader;
    View sectionFooter;
    SwitchCompat modeSwitch;
    View noResultView;
    View addButton;
    View selectionBar;
    View filterBanner;
    View hintView;
    TextView bannerText;
    View undoButton;
    View contentContainer;

    /**
     * Called on ACTION_UP over the search box. It focuses the box and asks the input method to
     * show the keyboard. The banner is hidden only when host.isFinished() is true.
     */
    private void focusSearchInput() {
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, 0);
        if (host.isFinished())
            host.hideBanner(null, true);
    }

    /**
     * Fills the search box from the first clipboard item. Newlines, tabs and carriage returns
     * become spaces, the text is passed through Helper.cleanText, then it is split on single
     * spaces with blanks skipped and repeated words skipped. For example "cat\tdog cat" becomes
     * [cat, dog], and a chooser dialog lists both. A single word goes straight into the box. Zero
     * words does nothing.
     */
    private void pasteFromClipboard() {
        // Hides the keyboard and drops focus before any dialog appears.
        onRefresh();
        if (!host.isUnfinished())
            host.hideBanner(null, false);

        // The paste button exists only after onCreateView, so a call before the view exists, or
        // after detach, does nothing.
        if (pasteButton == null || getContext() == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;
        // Only plain-text or HTML clips with a non-null first item text are read; any other clip
        // is ignored.
        if (clipboard.hasPrimaryClip() && (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) &&
                clipboard.getPrimaryClip() != null &&
                clipboard.getPrimaryClip().getItemAt(0) != null &&
                clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
            String str = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            List<String> words = new ArrayList<>();
            // Turns line and tab breaks into spaces so the single-space split below also separates
            // words across lines.
            str = str.replace("\n", " ").replace("\t", " ").replace("\r", " ");
            str = Helper.cleanText(str, getContext());
            str = str.trim();
            // Runs of spaces produce empty strings from split, and these are dropped by the
            // isEmpty check.
            for (String word : str.split(" ")) {
                if (!word.trim().isEmpty() && !words.contains(word))
                    words.add(word.trim());
            }
            if (words.size() == 0)
                return;
            // Setting the text fires afterTextChanged, which starts the search. The cursor is
            // placed after the word.
            if (words.size() == 1) {
                searchInput.setText(words.get(0));
                searchInput.setSelection(words.get(0).length());
                return;
            }
            // AlertDialog.Builder.setItems needs an array, and the click handler indexes into the
            // same array by position.
            final String[] items = new String[words.size()];
            for (int i = 0; i < words.size(); i++) {
                items[i] = words.get(i);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(ResourceIds.selectWordTitle);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    searchInput.setText(items[which]);
                    searchInput.setSelection(items[which].length());
                }
            });

            // Lets the user empty the clipboard from the chooser; clearClipboard replaces the clip
            // with an empty plain-text one.
            builder.setPositiveButton(ResourceIds.clearClipboard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearClipboard();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Long-pressing the paste button empties the clipboard without showing anything.
     */
    private void onClipboardLongPress() {
        clearClipboard();
    }

    /**
     * Picks the speech locale. When isSwipeEnabled is false, the locale code is used directly.
     * Otherwise getPrimaryLanguage decides: 0 uses the default locale if isBackgroundPlayEnabled,
     * 1 uses the alternate locale if isRoundedIcons, and any other value shows a popup to choose.
     * A disabled language shows a snackbar naming it instead of starting recognition.
     */
    private void startVoiceSearch() {

        if (!AppSettings.isSwipeEnabled(getContext())) {
            startSpeechRecognition(AppSettings.getLocaleCode(getActivity()));
        } else {
            if (AppSettings.getPrimaryLanguage(getActivity()) == 0) {
                if (AppSettings.isBackgroundPlayEnabled(getActivity())) {
                    startSpeechRecognition(AppSettings.getDefaultLocale(getActivity()));
                } else {
                    //show message
                    Helper.showSnackbar(getView(), getResources().getString(ResourceIds.speechUnsupported,
                            getResources().getString(ResourceIds.firstLanguageName)), null);
                }
            } else if (AppSettings.getPrimaryLanguage(getContext()) == 1) {
                if (AppSettings.isRoundedIcons(getActivity())) {
                    startSpeechRecognition(AppSettings.getAlternateLocale(getActivity()));
                } else {
                    //show message
                    Helper.showSnackbar(getView(), getResources().getString(ResourceIds.speechUnsupported,
                            getResources().getString(ResourceIds.secondLanguageName)), null);
                }
            } else {
                // Anchored to the search icon. The menu items map to the same two branches as the
                // 0 and 1 cases above.
                final PopupMenu popup = new PopupMenu(getContext(), searchIcon);
                popup.getMenuInflater().inflate(MenuIds.menuPopup, popup.getMenu());
                Helper.showMenuIcons(popup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == ViewIds.firstLanguageItem) {
                            if (AppSettings.isBackgroundPlayEnabled(getActivity())) {
                                startSpeechRecognition(AppSettings.getDefaultLocale(getActivity()));
                            } else {
                                //show message
                                Helper.showSnackbar(getView(), getResources().getString(ResourceIds.speechUnsupported,
                                        getResources().getString(ResourceIds.firstLanguageName)), null);
                            }
                        } else if (item.getItemId() == ViewIds.secondLanguageItem) {
                            if (AppSettings.isRoundedIcons(getActivity())) {
                                startSpeechRecognition(AppSettings.getAlternateLocale(getActivity()));
                            } else {
                                //show message
                                Helper.showSnackbar(getView(), getResources().getString(ResourceIds.speechUnsupported,
                                        getResources().getString(ResourceIds.secondLanguageName)), null);
                            }
                        }
                        popup.dismiss();
                        // The popup is dismissed explicitly above, and false is returned for every
                        // item.
                        return false;
                    }
                });
                popup.show();
            }
        }
    }

    /**
     * Restarts paging from offset 0 with both lists emptied and the list scrolled to the top, then
     * fetches one page on a new thread. searchTask is not replaced, so loadRunnable's identity
     * check accepts the page unless runSearch runs in between. Used when the history switch is
     * turned on.
     */
    private void reloadSearch() {
        if (items != null)
            items.clear();
        if (pendingItems != null)
            pendingItems.clear();

        resultList.scrollToPosition(0);
        pageOffset = 0;

        Thread myThread = new Thread(null, loadRunnable);
        myThread.start();
    }

    private void removeSearchFilter() {
        // Nothing to remove when the static keyword list is null or empty.
        if (HistoryFilters.KeywordFilters.keywords == null || HistoryFilters.KeywordFilters.keywords.size() == 0)
            return;

        // Finds the match filter by indexOf with a fresh MatchFilter, so the lookup relies on
        // MatchFilter.equals. After removal the banners are refreshed and the current text is
        // searched again with the remaining filters.
        int index = HistoryFilters.KeywordFilters.keywords.indexOf(new HistoryFilters.MatchFilter());
        if (index > -1) {
            HistoryFilters.KeywordFilters.keywords.remove(index);
            refreshFilterBanners();
            runSearch(searchInput.getText().toString(), null);
        }
    }

    /**
     * Opens the TTS dialog for the selected ids. The ids are taken with keyAt in index order, and
     * nothing happens when nothing is selected.
     */
    private void openTtsDialog() {
        if (adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0)
            return;
        int len = adapter.getSelectedItems().size();
        int[] selectedIds = new int[len];

        for (int i = 0; i < len; i++) {
            selectedIds[i] = adapter.getSelectedItems().keyAt(i);
        }
        if (selectedIds.length > 0) {
            DialogFragment dialog = TtsPlayerDialog.newInstance(selectedIds);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    // A failing show is recorded to Crashlytics instead of propagating. The
                    // analytics event below is logged either way.
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Analytics.logSelectContent(Analytics.PageName.page_search, Analytics.Event.TTS_PLAYER, getContext());
        }
    }

    /**
     * Keeps the action-mode title equal to the selection count. Finishing the mode when the count
     * drops to zero runs onDestroyActionMode, which clears the selection and nulls actionMode.
     */
    private void updateActionModeTitle() {
        boolean hasSelection = adapter.getSelectedCount() > 0;
        if (hasSelection && actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        } else if (!hasSelection && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Hidden when isSwipeEnabled is false. Otherwise the icon follows getPrimaryLanguage: 0
     * normal, 1 compact, anything else wide. A new click listener is set on each call, opening
     * createViewModePopup 10 pixels up into the anchor.
     */
    private void updateViewModeMenu() {
        if (viewModeItem == null)
            return;
        if (!AppSettings.isSwipeEnabled(getContext())) {
            viewModeItem.setVisible(false);
            return;
        }
        ImageView imageButton = viewModeItem.getActionView().findViewById(ViewIds.viewModeIcon);
        int viewMode = AppSettings.getPrimaryLanguage(getContext());
        if (viewMode == 0)
            imageButton.setImageResource(DrawableIds.icViewNormal);
        else if (viewMode == 1) {
            imageButton.setImageResource(DrawableIds.icViewCompact);
        } else {
            imageButton.setImageResource(DrawableIds.icViewWide);
        }
        viewModeItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupWindow popupWindow = createViewModePopup();
                popupWindow.showAsDropDown(viewModeItem.getActionView(), 0, -10);
            }
        });
    }

    /**
     * Shows the paste button unless the setting is off, the clipboard has no primary clip, the
     * clip is neither plain text nor HTML, or its first item text is blank. Any exception while
     * reading the clipboard also hides it.
     */
    private void updatePasteButtonVisibility() {

        if (pasteButton == null || getContext() == null) {
            return;
        }
        if (!AppSettings.isNotificationsEnabled(getContext())){
            pasteButton.setVisibility(View.GONE);
            return;
        }
        try {


            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null)
                return;
            if (!clipboard.hasPrimaryClip()) {
                pasteButton.setVisibility(View.GONE);
                return;
            }
            if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                    !clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                pasteButton.setVisibility(View.GONE);
                return;
            }
            if (clipboard.getPrimaryClip() != null &&
                    clipboard.getPrimaryClip().getItemAt(0) != null &&
                    clipboard.getPrimaryClip().getItemAt(0).getText() != null) {

                String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                if (text.trim().isEmpty()) {
                    pasteButton.setVisibility(View.GONE);
                    return;
                }
            }
        } catch (Exception e) {
            pasteButton.setVisibility(View.GONE);
            return;
        }
        pasteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Syncs the filter strip with the stored keyword filters and returns whether a match filter
     * exists. With no filters the whole selectionBar is hidden. A match filter always activates
     * the bar, but its own banner shows only when its mode differs from defaultMode. An enabled
     * keyboard filter builds the symbol buttons and shows the hint. When filters exist but none
     * activates the bar, selectionBar keeps its previous visibility.
     */
    private boolean refreshFilterBanners() {
        int keywordSize = HistoryFilters.KeywordFilters.getKeywords(getContext()).size();
        boolean activateBanner = false;
        if (keywordSize == 0) {
            selectionBar.setVisibility(View.GONE);
            return false;
        }
        boolean matchFound = false;
        int pos = HistoryFilters.KeywordFilters.getKeywords(getContext()).indexOf(new HistoryFilters.MatchFilter());
        if (pos < 0)
            filterBanner.setVisibility(View.GONE);
        else {
            matchFound = true;
            HistoryFilters.MatchFilter filter = (HistoryFilters.MatchFilter) HistoryFilters.KeywordFilters.getKeywords(getContext()).get(pos);
            // END_WITH gets its own label; every other mode shares one label.
            if (filter.mode == HistoryFilters.KeywordFilters.MatchMode.END_WITH)
                bannerText.setText(ResourceIds.endWithLabel);
            else
                bannerText.setText(ResourceIds.otherMatchLabel);

            // For example, a match filter still in its default mode leaves this banner GONE while
            // selectionBar becomes VISIBLE and the method returns true.
            filterBanner.setVisibility(filter.mode != filter.defaultMode ? View.VISIBLE : View.GONE);
            activateBanner = true;

        }

        pos = HistoryFilters.KeywordFilters.getKeywords(getContext()).indexOf(new HistoryFilters.KeyboardFilter());
        if (pos < 0)
            hintView.setVisibility(View.GONE);
        else {
            HistoryFilters.KeyboardFilter keyboardFilter = (HistoryFilters.KeyboardFilter) HistoryFilters.KeywordFilters.getKeywords(getContext()).get(pos);
            if (keyboardFilter.enabled) {
                activateBanner = true;
                populateSymbolButtons();
            }
            hintView.setVisibility(keyboardFilter.enabled ? View.VISIBLE : View.GONE);
        }
        if (activateBanner)
            selectionBar.setVisibility(View.VISIBLE);
        return matchFound;
    }

    /**
     * Marks every selected item as favorite on a background task. Each row comes from items when
     * present, or is loaded from the repository otherwise. Only a STATUS_ADDED result updates the
     * row flag and notifies the activity, on the UI thread. onPostExecute then ends the action
     * mode, redraws the list and shows a confirmation.
     */
    private void addSelectedToFavorites() {
        new StringAsyncTask() {
            @Override
            protected String doInBackground(String... strings) {
                if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
                    int len = adapter.getSelectedItems().size();
                    for (int i = 0; i < len; i++) {
                        ContentItem item = null;
                        // Walks the selection keys from last to first.
                        int itemId = adapter.getSelectedItems().keyAt(len - 1 - i);
                        int pos = items.indexOf(new ContentItem(itemId));
                        if (pos > -1) {
                            item = items.get(pos);
                        } else {
                            item = repository.getItem(itemId, false, false);
                        }

                        if (item != null) {
                            int status = repository.toggleFavorite(item.id, true);
                            if (status == DictionaryDbHelper.STATUS_ADDED) {
                                item.favorite = 1;
                                final ContentItem addedItem = item;
                                // The activity is cast to ItemEventListener, so it must implement
                                // that interface. The listener call is posted to the UI thread
                                // because this loop runs off it.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ItemEventListener) getActivity()).onFavoriteAdded(getCurrentOption(), addedItem);
                                    }
                                });

                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                actionMode.finish();
                adapter.notifyDataSetChanged();
                Helper.showMessage(getView(), ResourceIds.doneMessage, null);
            }
        }.execute("");
    }

    /**
     * Collects the selected ids from last key to first. One id opens the single-item add mode and
     * several open the multi-item mode. On dismiss the selection is cleared and the action mode is
     * ended and nulled before the confirmation shows.
     */
    private void openBookmarkDialog() {
        if (adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0)
            return;
        int len = adapter.getSelectedItems().size();
        int[] selectedIds = new int[len];
        for (int i = 0; i < len; i++) {
            selectedIds[i] = adapter.getSelectedItems().keyAt(len - 1 - i);
        }
        BookmarkDialogFragment dialog = BookmarkDialogFragment.newInstance(selectedIds, len > 1 ? BookmarkDialogFragment.AddMode.ADD_ITEMS : BookmarkDialogFragment.AddMode.ADD_ITEM);
        dialog.setDismissListener(new BookmarkDialogFragment.DismissListener() {
            @Override
            public void onDismissed() {
                if (adapter != null)
                    adapter.clearSelection();
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                Helper.showMessage(getView(), ResourceIds.doneMessage, null);
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public static void noop() {
    }

    /**
     * Opens the add-word dialog. The typed word is prefilled only when the add button is visible,
     * meaning no results, and the box is not empty. Its language mode is passed only when
     * isSwipeEnabled and the primary language is 0 or 1; otherwise -1 is passed. For example "foo"
     * with primary language 1 gives ("foo", 1).
     */
    private void addNewWord() {
        Analytics.logSelectContent(Analytics.PageName.page_search, Analytics.Event.ADD_NEW_WORD, getContext());
        searchInput.clearFocus();
        String addWord = null;
        int langMode = -1;
        if (addButton.getVisibility() == View.VISIBLE && !searchInput.getText().toString().isEmpty()) {
            addWord = searchInput.getText().toString();
            if (AppSettings.isSwipeEnabled(getContext())) {
                int primaryLanguage = AppSettings.getPrimaryLanguage(getContext());
                if (primaryLanguage == 0 || primaryLanguage == 1)
                    langMode = primaryLanguage;
            }
        }
        showEditWordDialog(addWord, langMode);
    }

    /**
     * Empties the clipboard by installing a plain-text clip with empty text. Like the other
     * clipboard methods, it does nothing before the view exists or once the fragment has lost its
     * context.
     */
    private void clearClipboard() {

        if (pasteButton == null || getContext() == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;
        ClipData clip = ClipData.newPlainText("simple text", "");
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Opens the export dialog with the selected ids in key order. The analytics event is logged
     * even if showing the dialog fails.
     */
    private void openExportDialog() {
        if (adapter.getSelectedItems() == null || adapter.getSelectedItems().size() == 0)
            return;
        int len = adapter.getSelectedItems().size();
        int[] selectedIds = new int[len];
        for (int i = 0; i < len; i++) {
            selectedIds[i] = adapter.getSelectedItems().keyAt(i);
        }
        DialogFragment dialog = ExportDialogFragment.newInstance(selectedIds);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Analytics.logSelectContent(Analytics.PageName.page_search, Analytics.Event.EXPORT_DLG, getContext());
    }

    /**
     * Puts the text of an ACTION_SEND text/plain intent into the search box, and the text watcher
     * then searches it. This runs on every onCreateView, so the same shared text is applied again
     * for as long as the activity keeps that intent. Any failure is recorded rather than thrown.
     */
    private void handleSharedText() {
        try {
            Intent intent = getActivity().getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (shared != null) {
                        searchInput.setText(shared);
                        Analytics.logSelectContent(Analytics.PageName.page_search, Analytics.Event.EXTERNAL_SEARCH, getContext());
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Fills the symbol strip once: it returns early when the row already has children, so repeated
     * refreshFilterBanners calls do not duplicate buttons. There is one button per entry of
     * getPageTitles.
     */
    private void populateSymbolButtons() {
        final String[] symbols = AppSettings.getPageTitles(getContext());

        ViewGroup symbolLayout = (ViewGroup) symbolScrollView.getChildAt(0);

        if (symbols == null || symbolLayout == null || symbolLayout.getChildCount() > 0)
            return;

        for (final String symbol : symbols) {
            View button = getActivity().getLayoutInflater().inflate(LayoutIds.symbolButton, null, false);
            TextView title = button.findViewById(ViewIds.symbolTitle);
            View clickArea = button.findViewById(ViewIds.symbolClickArea);
            title.setText(symbol);
            // The one symbol compared here keeps its case and uses the medium text appearance. The
            // deprecated Context overload of setTextAppearance is needed below API 23.
            if (symbol.equals("\u0259")) {
                title.setTransformationMethod(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    title.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                } else {
                    title.setTextAppearance(android.R.style.TextAppearance_Medium);
                }
            }
            clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces the current selection with the symbol and puts the cursor just
                    // after it. For example, with "ab" and the cursor at 1, tapping "x" gives
                    // "axb" with the cursor at 2. The +1 assumes a one-character symbol.
                    int startPosition = searchInput.getSelectionStart();
                    int endPosition = searchInput.getSelectionEnd();
                    try {
                        StringBuilder builder = new StringBuilder(searchInput.getText());
                        builder.delete(startPosition, endPosition);
                        builder.insert(startPosition, symbol);
                        searchInput.setText(builder.toString());
                        searchInput.setSelection(startPosition + 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        searchInput.append(symbol);
                        searchInput.setSelection(searchInput.getText().length());
                    }
                    searchInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            symbolLayout.addView(button);
        }
    }

    /**
     * Shows the add dialog tagged edit_dialog. onItemAdded opens the new item through the host.
     * onItemUpdated means the word already exists: when isAutoPlayEnabled, the alert offers an
     * edit button, otherwise only OK.
     */
    private void showEditWordDialog(String addWord, int langMode) {
        ItemEditDialog dialog = ItemEditDialog.newInstance(0, addWord, langMode, ItemEditDialog.ItemAction.ADD);
        dialog.setEditListener(new ItemEditDialog.EditListener() {
            @Override
            public void onItemAdded(ContentItem item) {
                if (host != null) {
                    host.openItemFromPage(item.id, getCurrentOption());
                }
            }

            @Override
            public void onItemUpdated(final ContentItem entry) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(ResourceIds.wordExistsMessage);
                if (AppSettings.isAutoPlayEnabled(getContext())) {
                    builder.setPositiveButton(ResourceIds.editWord, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Dismisses any dialog still tagged edit_dialog before opening the
                            // UPDATE dialog under the same tag, so two never stack. This fragment
                            // receives its changes as ChangeListener.
                            Fragment prevFrag = getFragmentManager().findFragmentByTag("edit_dialog");
                            if (prevFrag != null)
                                ((DialogFragment) prevFrag).dismiss();
                            ItemEditDialog dialog = ItemEditDialog.newInstance(entry.id, null, -1, ItemEditDialog.ItemAction.UPDATE);
                            dialog.setChangeListener(SearchFragment.this);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                try {
                                    dialog.show(getFragmentManager(), "edit_dialog");
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                } else
                    builder.setPositiveButton(android.R.string.ok, null);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        builder.create().show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }


            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "edit_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    /**
     * Called on click on the search box. It only hides the host banner, and only when
     * host.isFinished() is false.
     */
    private void showSearchPanel() {
        if (!host.isFinished())
            host.hideBanner(null, true);


    }

    /**
     * The icon doubles as microphone and clear button, matching afterTextChanged. With empty text
     * on a tablet it starts voice search; in every other case it empties the box, which triggers a
     * search, and brings up the keyboard.
     */
    private void onSearchIconClick() {
        if (!host.isUnfinished())
            host.hideBanner(null, true);
        if (searchInput.getText().toString().isEmpty() && AppSettings.isTablet(getActivity())) {
            startVoiceSearch();
        } else {
            searchInput.setText("");
            searchInput.requestFocus();
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }

    }

    /**
     * After a reset the current text is always searched again. After a save it is searched again
     * only when refreshFilterBanners reports a match filter.
     */
    private void openSearchSettings() {
        SearchSettingsDialog dialog = SearchSettingsDialog.newInstance();
        dialog.setListener(new SearchSettingsDialog.SearchSettingsListener() {
            @Override
            public void onReset() {
                refreshFilterBanners();
                runSearch(searchInput.getText().toString(), null);
            }

            @Override
            public void onSave() {

                boolean matchFound = refreshFilterBanners();
                if (matchFound)
                    runSearch(searchInput.getText().toString(), null);
            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "search_settings_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Restores a saved search state, with a transition when Helper.shouldAnimate allows one. The
     * list slides 200 px right while fading out over 150 ms. At the end it fades back in over 100
     * ms, the translation is reset, and the state is restored.
     */
    public void searchWithAnimation(final Bundle savedState) {
        if (!Helper.shouldAnimate(getContext())) {
            restoreSearchState(savedState);
            return;
        }

        ObjectAnimator animResult = ObjectAnimator.ofFloat(resultList, "translationX", 0f, 200f);
        final ObjectAnimator animResult2 = ObjectAnimator.ofFloat(resultList, "alpha", 1f, 0f);
        final ObjectAnimator animResult3 = ObjectAnimator.ofFloat(resultList, "alpha", 0f, 1f);
        animResult3.setDuration(100);
        AnimatorSet animatorSetResult = new AnimatorSet();
        animatorSetResult.setDuration(150);
        animatorSetResult.play(animResult).with(animResult2);
        animatorSetResult.start();
        animResult.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animResult3.start();
                resultList.setTranslationX(0f);
                restoreSearchState(savedState);
            }
        });
    }

    /**
     * Puts the saved text back with the watcher muted, then runs the search explicitly so it runs
     * exactly once. When it finishes, the saved row and pixel offset are scrolled to. A null
     * bundle means empty text and no scroll.
     */
    private void restoreSearchState(final Bundle savedState) {


        String query = "";
        if (savedState != null) {
            query = savedState.getString("searchText", "");
        }
        textListening = false;
        searchInput.setText(query);
        searchInput.clearFocus();
        textListening = true;
        runSearch(query, new SearchFinishListener() {
            @Override
            public void onFinish() {
                int pos = savedState == null ? -1 : savedState.getInt("positionIndex", -1);
                int top = savedState == null ? 0 : savedState.getInt("topView", 0);
                if (pos != -1 && resultList.getLayoutManager() != null)
                    ((LinearLayoutManager) resultList.getLayoutManager()).scrollToPositionWithOffset(pos, top);
            }
        });
    }


    /**
     * Touching the result list notifies the host through onAdReady.
     */
    private void onListTouched() {
        host.onAdReady();
    }

    /**
     * Hides the keyboard for the search box and drops its focus. Does nothing before the view
     * exists or once detached.
     */
    @Override
    public void onRefresh() {
        if (searchInput == null || getActivity() == null)
            return;
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        im.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    /**
     * Skips events whose pager equals this page's option, which means they came from this page.
     * Other pagers' deletions remove the matching row, matched by id through a ContentItem
     * carrying only that id, and update the count views.
     */
    @Override
    public void onItemDeleted(int pager, int itemId) {
        if (getCurrentOption() != pager && items != null && adapter != null) {
            ContentItem entry = new ContentItem();
            entry.id = itemId;
            int pos = items.indexOf(entry);
            if (pos < 0)
                return;
            items.remove(pos);
            adapter.notifyItemRemoved(pos);
            onCountChanged(items.size());
        }
    }

    /**
     * Starts a fresh first-page search, cancelling the previous task and resetting paging. The
     * background step chooses the data set. An empty query with isPremiumPromoted gives history,
     * or an empty list when history status is unset. An empty query with isDarkTheme gives the
     * preset items. Anything else goes to searchItems, limited to the current category or
     * CategoryIcons.getInstance() when isAdFree, and unlimited otherwise. The listener runs after
     * the list is refreshed.
     */
    public void runSearch(String query, final SearchFinishListener listener) {

        Log.v("devlog", "devlog: querysearch 1: " + query);
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }

        Log.v("devlog", "devlog: querysearch 2: " + query);
        hasMore = true;
        pageOffset = 0;
        // The background step reads this field rather than its params, so the query must be stored
        // before the task starts.
        currentQuery = query;


        searchTask = new AsyncTask<String, String, String>() {
            List<ContentItem> results;

            @Override
            protected String doInBackground(String... params) {
                Log.v("devlog", "devlog: querysearch 3");
                if (isCancelled())
                    return null;

                CategoryIcons source = null;
                if (AppSettings.isAdFree(getActivity())) {
                    source = getCurrentPage() != null ? getCurrentPage() : CategoryIcons.getInstance();
                }
                Log.v("devlog", "devlog: querysearch 4");
                if (currentQuery.isEmpty() && AppSettings.isPremiumPromoted(getActivity())) {
                    Log.v("devlog", "devlog: querysearch 5");
                    try {
                        // If getHistory throws, results stays null and onPostExecute leaves items
                        // unchanged.
                        results = AppSettings.isHistoryStatusSet(getContext()) ? repository.getHistory(0, pageOffset) : new ArrayList<ContentItem>();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (currentQuery.isEmpty() && AppSettings.isDarkTheme(getActivity())) {
                    Log.v("devlog", "devlog: querysearch 6");
                    results = repository.getPresetItems();

                } else {
                    Log.v("devlog", "devlog: querysearch 7");
                    try {
                        results = repository.searchItems(currentQuery, pageOffset, source, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        results = new ArrayList<>(); // a failed search shows no hits, not the last query's
                    }

                }


                return null;
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }


            @Override
            protected void onPostExecute(String status) {
                super.onPostExecute(status);
                // The repository's load callback is told the load finished before the cancellation
                // check, so it is told even for a cancelled task.
                if (repository != null && repository.callback != null) {
                    // hide progress view
                    repository.callback.onLoadFinished();
                }
                if (isCancelled())
                    return;
                if (results != null && items != null) {
                    // Refills the shared list in place instead of reassigning items.
                    items.clear();
                    items.addAll(results);
                }
                if (resultList != null)
                    resultList.scrollToPosition(0);
                if (adapter != null) {
                    adapter.setQuery(currentQuery);
                    adapter.notifyDataSetChanged();
                }
                onCountChanged(items != null ? items.size() : 0);

                if (listener != null)
                    listener.onFinish();
            }
        };
        // Uses the thread-pool executor so it can run alongside other tasks rather than wait in
        // the serial queue.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Flags the matching row as edited when another pager reports the item created, then redraws
     * that row.
     */
    @Override
    public void onItemCreated(int pager, ContentItem item) {
        if (getCurrentOption() != pager && item != null && items != null && adapter != null) {
            int pos = items.indexOf(item);
            if (pos < 0)
                return;
            items.get(pos).edited = true;
            adapter.notifyItemChanged(pos);

        }
    }

    /**
     * Pops the top category page. Its extras describe the screen underneath, so they are read
     * before removal. For example, searching "cat", scrolling to row 12 and opening a category
     * pushes {12, top, "cat"}, and popping restores "cat" at row 12. The title becomes the new
     * top's title, or the search title at top level.
     */
    public void popPage() {
        Bundle extras = null;
        if (pageStack != null && pageStack.size() > 0) {
            if (pageStack.get(pageStack.size() - 1).extras != null)
                extras = pageStack.get(pageStack.size() - 1).extras;
            pageStack.remove(pageStack.size() - 1);
        }
        if (getCurrentPage() != null)
            host.setTitle(getCurrentPage().title);
        else
            host.setTitle(ResourceIds.searchTitle);
        searchWithAnimation(extras);
    }

    /**
     * Clears the edited flag on the matching row when another pager reports a replacement.
     */
    @Override
    public void onItemReplaced(int pager, ContentItem item) {
        if (getCurrentOption() != pager && item != null && items != null && adapter != null) {
            int pos = items.indexOf(item);
            if (pos < 0)
                return;
            items.get(pos).edited = false;
            adapter.notifyItemChanged(pos);

        }
    }

    /**
     * Marks the matching row edited when another pager reports an edit.
     */
    @Override
    public void onItemEdited(int pager, ContentItem item) {
        if (getCurrentOption() != pager && items != null && adapter != null) {
            int pos = items.indexOf(item);
            if (pos < 0)
                return;
            items.get(pos).edited = true;
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Marks the row with a note. The row is looked up by the entry's item id through a ContentItem
     * built from it.
     */
    @Override
    public void onNoteAdded(int pagerId, DictEntry entry) {
        if (getCurrentOption() != pagerId && entry != null && items != null && adapter != null) {
            ContentItem listEntry = new ContentItem(entry.getItemId());
            int pos = items.indexOf(listEntry);
            if (pos < 0)
                return;
            items.get(pos).hasNote = true;
            adapter.notifyItemChanged(pos);

        }
    }

    /**
     * Request code 100 is matched in onActivityResult. When no recognizer activity exists, a
     * message is shown, and the analytics event is logged either way.
     */
    public void startSpeechRecognition(String locale) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(ResourceIds.speechPrompt));
        try {
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            Helper.showMessage(getView(), ResourceIds.speechNotAvailable, null);
        }
        Analytics.logSelectContent(Analytics.PageName.page_search, Analytics.Event.SPEECH_RECOGNIZE_DLG, getContext());
    }

    /**
     * Clears the note flag of the matching row for deletions reported by another pager.
     */
    @Override
    public void onNoteDeleted(int pagerId, DictEntry entry) {
        if (getCurrentOption() != pagerId && entry != null && items != null && adapter != null) {
            ContentItem listEntry = new ContentItem(entry.getItemId());
            int pos = items.indexOf(listEntry);
            if (pos < 0)
                return;
            items.get(pos).hasNote = false;
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Setting the same text again fires afterTextChanged, so the current query is searched again,
     * subject to textListening and the gate. The view-mode popup relies on this after changing the
     * mode.
     */
    public void refreshSearchText() {
        if (searchInput != null) {
            String text = searchInput.getText().toString();
            searchInput.setText(text);
        }
    }

    /**
     * Back press handling in steps. First it empties a non-empty search box, then it pops the
     * category page, and only then defers to the base class. For example, text inside a category
     * takes three back presses to leave.
     */
    @Override
    public boolean canGoBack() {
        if (searchInput != null && searchInput.getText().length() > 0) {
            searchInput.setText("");
            searchInput.clearFocus();
            return false;
        }
        if (getCurrentPage() != null) {
            popPage();
            return false;
        }
        return super.canGoBack();
    }

    /**
     * Removes the deleted tag from every row that carries it, matched through ItemTag equality,
     * and redraws once only if something changed.
     */
    @Override
    public void onBookmarkDeleted(int pager, int tagId) {
        if (getCurrentOption() != pager && items != null && adapter != null) {
            boolean changed = false;
            for (ContentItem entry : items) {
                if (entry.bookmarks != null && entry.bookmarks.size() != 0) {
                    int ind = entry.bookmarks.indexOf(new ItemTag(tagId));
                    if (ind < 0)
                        continue;
                    entry.bookmarks.remove(ind);
                    changed = true;
                }
            }
            if (changed)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a category page now if the fragment is visible; otherwise the request is stored until
     * onResume.
     */
    @Override
    public void requestPage(int pager, CategoryIcons category) {
        // postpone until the fragment becomes visible
        if (isVisible()) {
            pendingRestore = false;
            openPage(pager, category);
        } else {
            pendingRestore = true;
            pendingPageId = pager;
            pendingCategory = category;
        }
    }

    /**
     * Copies the updated tag's color, title and creation date onto each equal tag in the list,
     * then redraws once if any row changed.
     */
    @Override
    public void onBookmarkUpdated(int pager, ItemTag tag) {
        if (getCurrentOption() != pager && items != null && adapter != null) {
            boolean changed = false;
            for (ContentItem entry : items) {
                if (entry.bookmarks != null && entry.bookmarks.size() != 0) {
                    int ind = entry.bookmarks.indexOf(tag);
                    if (ind < 0)
                        continue;
                    entry.bookmarks.get(ind).color = tag.color;
                    entry.bookmarks.get(ind).title = tag.title;
                    entry.bookmarks.get(ind).createdDate = tag.createdDate;
                    changed = true;
                }
            }
            if (changed)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared data changed elsewhere, so every row is redrawn.
     */
    @Override
    public void onSharedDataChanged() {
        if (adapter == null)
            return;
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a category page requested by another pager. Requests carrying this page's own option
     * are ignored. Before onCreate has set up the menu, the page is pushed with empty saved state
     * and no search runs. Reopening the category already on top just empties the box. Otherwise
     * the current scroll and text are saved into the category's extras, the stack is reset to this
     * single page, and an empty-query search runs inside it, sliding the list in when done.
     */
    public void openPage(int pager, CategoryIcons category) {
        if (pager == getCurrentOption())
            return;
        if (!getMenuEnabled()) {
            category.extras = new Bundle();
            category.extras.putInt("positionIndex", 0);
            category.extras.putInt("topView", 0);
            category.extras.putString("searchText", "");
            pageStack = new ArrayList<>();
            pushPage(category);
            return;
        }
        // Emptying the box starts the search through the text watcher, so no explicit runSearch is
        // needed here.
        if (getCurrentPage() != null && getCurrentPage().categoryId == category.categoryId) {
            searchInput.setText("");
            return;
        }
        if (resultList == null)
            return;
        // get coordinate in scroll list and restore in search state
        int position = ((LinearLayoutManager) resultList.getLayoutManager()).findFirstVisibleItemPosition();
        View firstChild = resultList.getChildAt(0);
        // Pixel offset of the first laid-out row below the list padding. For example, a top of 40
        // with 16 px padding saves 24.
        int topView = firstChild == null ? 0 : firstChild.getTop() - resultList.getPaddingTop();
        category.extras = new Bundle();
        category.extras.putInt("positionIndex", position);
        category.extras.putInt("topView", topView);
        category.extras.putString("searchText", searchInput.getText().toString());
        if (pageStack == null)
            pageStack = new ArrayList<>();
        // Only one category level is kept when a page is opened from outside.
        pageStack.clear();
        // Pushed before runSearch because the background step reads getCurrentPage to choose its
        // category source.
        pushPage(category);
        textListening = false;
        searchInput.setText("");
        textListening = true;
        runSearch("", new SearchFinishListener() {
            @Override
            public void onFinish() {
                textListening = false;
                searchInput.setText("");
                textListening = true;
                ObjectAnimator animResult = ObjectAnimator.ofFloat(resultList, "translationX", 200f, 0f);
                ObjectAnimator animResult2 = ObjectAnimator.ofFloat(resultList, "alpha", 0f, 1f);
                AnimatorSet animatorSetResult = new AnimatorSet();
                animatorSetResult.setDuration(150);
                animatorSetResult.play(animResult).with(animResult2);
                animatorSetResult.start();
            }
        });
    }

    /**
     * Opens the bookmark manager for a single row, after hiding the host banner when
     * host.isUnfinished() is false.
     */
    @Override
    public void onBookmarkClick(ContentItem item) {
        if (!host.isUnfinished())
            host.hideBanner(null, false);
        Analytics.logSelectContent(Analytics.PageName.page_search, Analytics.Event.BOOKMARK_MANAGER, getContext());
        DialogFragment dialog = BookmarkDialogFragment.newInstance(new int[]{item.id}, BookmarkDialogFragment.AddMode.ADD_ITEM);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "sdsds");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    // updates the empty-result, history and add-word views for the given item count
    @Override
    public void onCountChanged(int count) {
        if (noResultView != null && sectionHeader != null) {
            // "No result" appears only for a non-blank query with zero rows.
            noResultView.setVisibility(count == 0 && !currentQuery.trim().isEmpty() ? View.VISIBLE : View.GONE);
            sectionHeader.setVisibility(View.GONE);
            // On the empty-query screen, the header shows when there are rows and
            // isPremiumPromoted. The footer shows when there are none. The history switch is reset
            // to unchecked and is visible only when the list is empty, isPremiumPromoted, and
            // history status is not yet set.
            if (currentQuery != null && currentQuery.trim().isEmpty()) {
                if (sectionHeader != null)
                    sectionHeader.setVisibility(count > 0 && AppSettings.isPremiumPromoted(getContext()) ? View.VISIBLE : View.GONE);
                if (sectionFooter != null)
                    sectionFooter.setVisibility(count == 0 && AppSettings.isPremiumPromoted(getContext()) ? View.VISIBLE : View.GONE);
                if (modeSwitch != null)
                    modeSwitch.setChecked(false);
                if (modeSwitch != null)
                    modeSwitch.setVisibility(count == 0 && AppSettings.isPremiumPromoted(getContext())
                            && !AppSettings.isHistoryStatusSet(getContext()) ? View.VISIBLE : View.INVISIBLE);
            } else {
                if (sectionHeader != null)
                    sectionHeader.setVisibility(View.GONE);
                if (sectionFooter != null)
                    sectionFooter.setVisibility(View.GONE);
                if (modeSwitch != null)
                    modeSwitch.setChecked(false);
                if (modeSwitch != null)
                    modeSwitch.setVisibility(View.INVISIBLE);
            }
            // The add-word button appears only when there are no rows, for any query.
            if (addButton != null)
                addButton.setVisibility(count != 0 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The icon is updated before the checks below, so muted programmatic edits still switch it: on
     * tablets an empty box shows the microphone, otherwise the close icon. A closed gate swallows
     * this one search and reopens.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (AppSettings.isTablet(getActivity())) {
            searchIcon.setImageResource(s.toString().isEmpty() ? DrawableIds.icMicrophone : DrawableIds.icClose);
        } else
            searchIcon.setImageResource(DrawableIds.icClose);

        if (!textListening)
            return;
        if (textGate.enabled)
            runSearch(s.toString(), null);
        else
            textGate.enabled = true;
    }

    /**
     * Reacts to a row tap. KIND_IMAGE rows are CategoryIcons pages: the current scroll and text
     * are saved into them, and an empty-query search runs inside the pushed page. KIND_PRESET rows
     * put their title into the box, which searches it. Any other row is opened through the host
     * after the last keyword is saved, together with the last category source when isAdFree (-1 at
     * top level).
     */
    @Override
    public void onItemClick(int pos) {
        host.onAdReady();
        ContentItem item = null;
        try {
            // A position past the end of items leaves item null, and the tap is ignored.
            item = items.get(pos);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        if (item != null) {
            if (item.rank == ContentItem.KIND_IMAGE) {
                CategoryIcons category = (CategoryIcons) item;
                // get coordinate in scroll list and restore in search state
                int position = ((LinearLayoutManager) resultList.getLayoutManager()).findFirstVisibleItemPosition();
                int topView = resultList.getChildAt(0) == null ? 0 : resultList.getChildAt(0).getTop()
                        - resultList.getPaddingTop();
                Bundle extras = new Bundle();
                extras.putInt("positionIndex", position);
                extras.putInt("topView", topView);
                extras.putString("searchText", searchInput.getText().toString());
                category.extras = extras;
                textListening = false;
                searchInput.setText("");
                textListening = true;
                // The page must be on the stack before runSearch, whose background step reads
                // getCurrentPage.
                pushPage(category);
                runSearch("", new SearchFinishListener() {
                    @Override
                    public void onFinish() {
                        ObjectAnimator animResult = ObjectAnimator.ofFloat(resultList, "translationX", 200f, 0f);
                        ObjectAnimator animResult2 = ObjectAnimator.ofFloat(resultList, "alpha", 0f, 1f);
                        AnimatorSet animatorSetResult = new AnimatorSet();
                        animatorSetResult.setDuration(150);
                        animatorSetResult.play(animResult).with(animResult2);
                        animatorSetResult.start();
                    }
                });
            } else if (item.rank == ContentItem.KIND_PRESET) {
                searchInput.setText(item.title);
                searchInput.clearFocus();
            } else {
                if (AppSettings.isAdFree(getContext()))
                    if (getCurrentPage() != null)
                        AppSettings.saveLastCategorySource(getContext(), getCurrentPage().categoryId);
                    else
                        AppSettings.saveLastCategorySource(getContext(), -1);
                AppSettings.saveLastSearchKeyword(getContext(), searchInput.getText().toString());
                host.openItemFromPage(item.id, getCurrentOption());
            }
        }
    }

    /**
     * Deletes the history row in the repository. When something was deleted, updateSelection is
     * set and the id is selected during action mode, the id is also dropped from the selection and
     * the title updated. This can end the action mode if it was the last id.
     */
    @Override
    public long deleteItem(int itemId, boolean updateSelection) {
        long result = repository.deleteHistory(itemId);
        // update action mode
        if (result > 0 && updateSelection && actionMode != null && adapter.getSelectedItems() != null
                && adapter.getSelectedItems().size() > 0
                && adapter.getSelectedItems().get(itemId)) {
            adapter.getSelectedItems().delete(itemId);
            updateActionModeTitle();
        }
        return result;
    }

    /**
     * Hands a replacement reported by the edit dialog to the host, with pager value -666.
     */
    @Override
    public void onItemReplaced(ContentItem item) {
        if (host != null)
            host.onItemReplaced(-666, item);
    }

    @Override
    public void onItemCreated(ContentItem entry) {
        if (host != null)
            host.onItemCreated(-666, entry);
    }

    /**
     * Check clicks matter only during action mode, and then act like a long press.
     */
    @Override
    public void onCheckClick(ItemListAdapter.SelectionState check) {
        if (actionMode == null)
            return;
        onLongPress(check);
    }

    /**
     * Toggles the favorite in the repository and reports the result to the host with this page's
     * option, 1. This fragment's own onFavoriteAdded and onFavoriteRemoved skip events carrying
     * that value. A generic favorite event is logged for every toggle.
     */
    @Override
    public void onItemToggled(ContentItem entry) {
        int status = repository.toggleFavorite(entry.id, false);
        if (status == DictionaryDbHelper.STATUS_REMOVED) {
            host.onFavoriteRemoved(getCurrentOption(), entry.id);
            Analytics.logSelectContent(Analytics.PageName.FAVORITE, Analytics.Event.DELETE, getContext());
        } else if (status == DictionaryDbHelper.STATUS_ADDED) {
            host.onFavoriteAdded(getCurrentOption(), entry);
            Analytics.logSelectContent(Analytics.PageName.FAVORITE, Analytics.Event.ADD, getContext());
        }
        Analytics.logSelectContent(Analytics.PageName.page_search, Analytics.Event.FAVORITE, getContext());
    }

    /**
     * Only KIND_TEXT rows can be selected. The first selection starts the action mode and redraws
     * all rows, and the last deselection finishes it.
     */
    @Override
    public void onLongPress(ItemListAdapter.SelectionState check) {
        if (check.item == null || check.item.rank != ContentItem.KIND_TEXT)
            return;
        adapter.toggleSelection(check);

        boolean hasSelection = adapter.getSelectedCount() > 0;
        if (hasSelection && actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if (!hasSelection && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null)
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    /**
     * Pushes a page and sets the activity title from it. getCurrentPage is non-null right after
     * the add.
     */
    public void pushPage(CategoryIcons item) {
        pageStack.add(item);
        if (getActivity() != null)
            getActivity().setTitle(getCurrentPage().title);
    }

    /**
     * Appends the new bookmark detail to the matching row, creating its list if it has none.
     * Requests with a null detail are ignored.
     */
    @Override
    public void onBookmarkItemAdded(int pager, ItemRef item) {
        if (getCurrentOption() != pager && items != null && adapter != null
                && item != null && item.detail != null) {

            int pos = items.indexOf(item.item);
            if (pos < 0)
                return;
            ContentItem listItem = items.get(pos);
            if (listItem.bookmarks == null)
                listItem.bookmarks = new ArrayList<>();
            listItem.bookmarks.add(item.detail);

            adapter.notifyItemChanged(pos);

        }
    }

    /**
     * Sets the favorite flag on the matching row for additions made on another pager.
     */
    @Override
    public void onFavoriteAdded(int pager, ContentItem item) {
        if (getCurrentOption() != pager && items != null && adapter != null
                && item != null) {

            int pos = items.indexOf(item);
            if (pos < 0)
                return;
            items.get(pos).favorite = 1;
            adapter.notifyItemChanged(pos);

        }
    }

    /**
     * Applies only while the history list is shown, meaning an empty query and isPremiumPromoted.
     * A row already listed gets its view count incremented and its date updated, and is moved to
     * the top unless getLastDescriptionSource is 1. A new row is inserted at position 0. Listed
     * rows are cast to SelectionState.
     */
    @Override
    public void onHistoryAdded(int pager, SelectionState item) {
        if (adapter != null && items != null && item != null) {
            if (currentQuery.trim().isEmpty() && AppSettings.isPremiumPromoted(getContext())) {
                int pos = items.indexOf(item);
                if (pos > -1) {
                    SelectionState entry = (SelectionState) items.get(pos);
                    entry.viewCount++;
                    entry.historyDate = item.historyDate;
                    if (AppSettings.getLastDescriptionSource(getContext()) != 1) {
                        items.remove(pos);
                        items.add(0, entry);
                    }
                } else
                    items.add(0, item);
                adapter.notifyDataSetChanged();
                onCountChanged(items.size());
            }
        }
    }

    /**
     * Handles the result of startSpeechRecognition (request 100). The first recognized phrase goes
     * into the box, which searches it, with the cursor at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchInput.setText(results.get(0));
            searchInput.setSelection(searchInput.getText().length());
        }
    }

    /**
     * Applies a page request deferred by requestPage while the fragment was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingRestore) {
            pendingRestore = false;
            openPage(pendingPageId, pendingCategory);
        }
    }

    /**
     * Dispatches clicks by view id. The paste button's id is compared last.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == searchInput.getId()) {
            showSearchPanel();
        } else if (view.getId() == searchIcon.getId()) {
            onSearchIconClick();
        } else if (view.getId() == settingsButton.getId()) {
            openSearchSettings();
        } else if (view.getId() == undoButton.getId()) {
            removeSearchFilter();
        } else if (view.getId() == pasteButton.getId()) {
            pasteFromClipboard();
        }

    }

    /**
     * Sets up state once and starts the first load in the background. When the menu is already
     * enabled, the fragment was already set up and the rest is skipped. The activity must be a
     * RewardAdFragment or the cast fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getMenuEnabled())
            return;
        setMenuEnabled(true);
        setHasOptionsMenu(true);
        this.host = (RewardAdFragment) getActivity();
        firstCreate = true;
        pageOffset = 0;

        // Restores the last query and the created flag. The loaded rows are not restored, because
        // the initial task below always loads empty-query content.
        if (savedInstanceState != null) {
            currentQuery = savedInstanceState.getString(KEY_SEARCH_TEXT, "");
            stateRestored = savedInstanceState.getBoolean(KEY_FRAGMENT_CREATED, false);
            savedInstanceState.putBoolean(KEY_ONCREATE_CALLED, true);
        }
        // Resets filter flags only on a fresh start, not when recreated from saved state.
        if (!stateRestored) {
            AppSettings.resetFilterFlags(getActivity());
        }
        stateRestored = true;
        repository = DictionaryDbHelper.getInstance(getActivity(), null);

        hasMore = true;
        // Runs on a worker thread to fetch the page at pageOffset for the current box text. It
        // captures searchTask at the start so that a page outliving a newer runSearch is dropped
        // on the UI thread.
        loadRunnable = new Runnable() {
            public void run() {
                final AsyncTask<String, String, String> search = searchTask;
                List<ContentItem> page = new ArrayList<>();
                String searchText = searchInput.getText().toString();
                // Skips loading only when the text is empty, isDarkTheme is set and
                // isPremiumPromoted is not, which is the preset list. In that case nothing is
                // posted and hasMore stays false.
                if (!searchText.isEmpty() || !AppSettings.isDarkTheme(getActivity()) || AppSettings.isPremiumPromoted(getActivity())) {

                    CategoryIcons source = null;
                    if (AppSettings.isAdFree(getActivity())) {
                        source = getCurrentPage() != null ? getCurrentPage() : CategoryIcons.getInstance();
                    }

                    // Errors, not just exceptions, are caught and recorded, and the page then
                    // stays empty.
                    try {
                        if (searchText.isEmpty() && AppSettings.isPremiumPromoted(getActivity())) {
                            //fetch history if applicable
                            page = AppSettings.isHistoryStatusSet(getContext()) ? repository.getHistory(0, pageOffset) : new ArrayList<ContentItem>();
                        } else {
                            try {
                                page = repository.searchItems(searchText, pageOffset, source, false);
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    } catch (Error err) {
                        FirebaseCrashlytics.getInstance().recordException(err);
                    }

                    final List<ContentItem> loaded = page;
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // a newer query has replaced the list: drop this page
                                if (search != searchTask)
                                    return;
                                pendingItems = loaded;
                                publishRunnable.run();
                            }
                        });
                }
            }
        };
        // Appends a non-empty pending page and reopens paging. An empty page leaves hasMore false,
        // so scrolling stops requesting more. The count views are refreshed in both cases.
        publishRunnable = new Runnable() {
            public void run() {
                if (pendingItems != null && pendingItems.size() > 0) {
                    items.addAll(pendingItems);
                    adapter.notifyDataSetChanged();
                    hasMore = true;
                }
                onCountChanged(items.size());
            }
        };
        // Initial load using the same data-set choice as runSearch with an empty query, but
        // assigning a new items list. onPostExecute builds the adapter over that list and attaches
        // it if the view already exists; otherwise onCreateView attaches it later. The restored
        // currentQuery is only passed to adapter.setQuery.
        new StringAsyncTask() {
            @Override
            protected String doInBackground(String... params) {

                CategoryIcons source = null;
                if (AppSettings.isAdFree(getActivity())) {
                    source = getCurrentPage() != null ? getCurrentPage() : CategoryIcons.getInstance();
                }

                if (AppSettings.isPremiumPromoted(getActivity())) {
                    items = AppSettings.isHistoryStatusSet(getContext()) ? repository.getHistory(0, pageOffset) : new ArrayList<ContentItem>();
                } else if (AppSettings.isDarkTheme(getActivity())) {
                    items = repository.getPresetItems();
                } else {
                    try {
                        items = repository.searchItems("", pageOffset, source, false);
                    } catch (Exception ex) {
                        // A failed search starts with an empty list, so items is never null when
                        // the adapter is built.
                        items = new ArrayList<ContentItem>();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                adapter = new ItemListAdapter(getContext(), SearchFragment.this, items);
                adapter.setQuery(currentQuery);
                if (resultList != null)
                    resultList.setAdapter(adapter);
                onCountChanged(items.size());
            }
        }.execute("");
    }

    /**
     * The add-word item is removed when isSmartWordsEnabled is false. The view-mode item is kept
     * in a field so updateViewModeMenu can change its icon later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(MenuIds.menuSearch, menu);
        if (!AppSettings.isSmartWordsEnabled(getContext()))
            menu.removeItem(ViewIds.addWordItem);
        viewModeItem = menu.findItem(ViewIds.viewModeMenuItem);
        updateViewModeMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the view and wires every listener to this fragment. Each view gets a new text gate,
     * which is closed for every view after the first so that restored text does not immediately
     * search again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        textGate = new TextChangeGate();
        if (!firstCreate)
            textGate.enabled = false;
        else
            firstCreate = false;
        View view = inflater.inflate(LayoutIds.searchFragment,
                container, false);
        // Set again because onCreate returns early when already set up, while a new view can still
        // be created.
        this.host = (RewardAdFragment) getActivity();


        resultList = view.findViewById(ViewIds.resultList);
        searchBar = view.findViewById(ViewIds.searchBar);
        searchInput = view.findViewById(ViewIds.searchInput);
        searchIcon = view.findViewById(ViewIds.searchIcon);
        settingsButton = view.findViewById(ViewIds.settingsButton);
        pasteButton = view.findViewById(ViewIds.pasteButton);
        contentContainer = view.findViewById(ViewIds.contentContainer);
        searchInput.setOnTouchListener(this);
        searchInput.setOnClickListener(this);
        searchInput.addTextChangedListener(this);
        searchIcon.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        pasteButton.setOnClickListener(this);
        pasteButton.setOnLongClickListener(this);
        addButton = view.findViewById(ViewIds.addButton);
        noResultView = view.findViewById(ViewIds.noResultView);
        sectionHeader = view.findViewById(ViewIds.sectionHeader);
        sectionFooter = view.findViewById(ViewIds.sectionFooter);
        modeSwitch = view.findViewById(ViewIds.modeSwitch);
        selectionBar = view.findViewById(ViewIds.selectionBar);
        filterBanner = view.findViewById(ViewIds.filterBanner);
        bannerText = view.findViewById(ViewIds.bannerText);
        undoButton = view.findViewById(ViewIds.undoButton);
        hintView = view.findViewById(ViewIds.hintView);
        symbolScrollView = view.findViewById(ViewIds.symbolScrollView);
        undoButton.setOnClickListener(this);
        // Checks the clipboard each time a view is created.
        updatePasteButtonVisibility();
        sectionHeader.setVisibility(AppSettings.isPremiumPromoted(getActivity()) ? View.VISIBLE : View.GONE);
        if (!AppSettings.isPremiumOrSpecial(getContext())) {
            settingsButton.setVisibility(View.GONE);
        }
        resultList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultList.setLayoutManager(layoutManager);


        if (AppSettings.isEspressoTest()) {
            resultList.setVerticalScrollBarEnabled(false);
            resultList.setHorizontalScrollBarEnabled(false);
        }

        // The history switch is wired only while history status is unset and isPremiumPromoted.
        // Turning it on detaches its listener before saving so the save happens once, then reloads
        // the list from offset 0.
        if (!AppSettings.isHistoryStatusSet(getActivity()) && AppSettings.isPremiumPromoted(getContext())) {
            modeSwitch.setOnCheckedChangeListener(null);
            modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        modeSwitch.setOnCheckedChangeListener(null);
                        // save switch state
                        AppSettings.saveHistoryStatus(getContext(), true);
                        reloadSearch();
                    }
                }
            });

            // With an empty box, old rows are cleared so history is not shown before the user
            // turns it on.
            if (searchInput.getText().toString().trim().isEmpty()) {
                // clear previous search history
                if (items != null && items.size() > 0) {
                    items.clear();
                    onCountChanged(items.size());
                }
            }
        }
        // The adapter exists only once the onCreate task has finished; until then that task
        // attaches it.
        if (adapter != null)
            resultList.setAdapter(adapter);
        resultList.setOnTouchListener(this);
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Requests the next page when fewer than 100 rows remain past the last visible
                // one. For example, 100 rows with row 5 visible gives 95 < 100, so the page at
                // offset 100 is fetched. Closing hasMore here prevents further loads until the
                // page arrives.
                if (hasMore && (totalItemCount - lastVisibleItem < 100)) {
                    pageOffset += 100;
                    Thread myThread = new Thread(null, loadRunnable);
                    myThread.start();
                    hasMore = false;
                }
            }
        });


        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Banners and count views are synced before handling shared text, so a shared query lands
        // on an up-to-date screen.
        refreshFilterBanners();
        onCountChanged(items != null ? items.size() : 0);
        handleSharedText();
        return view;
    }

    /**
     * Only the paste button has a long-press action; every other view returns false so default
     * handling continues.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == pasteButton.getId()) {
            onClipboardLongPress();
            return true;
        }

        return false;
    }

    /**
     * Only the add-word item is handled here, and every selection also reaches the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == ViewIds.addWordItem) {
            addNewWord();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the flag and the query that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_FRAGMENT_CREATED, stateRestored);
        outState.putString(KEY_SEARCH_TEXT, currentQuery);
        super.onSaveInstanceState(outState);
    }

    /**
     * Touch handling only reacts to ACTION_UP and never consumes the event, so clicks and
     * scrolling still reach the views.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == searchInput.getId() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            focusSearchInput();
        } else if (view.getId() == resultList.getId() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            onListTouched();
        }
        // return true prevents scrolling
        return false;
    }

    /**
     * Drops every row's bookmark list and redraws, for clears made on another pager.
     */
    @Override
    public void onBookmarkItemsCleared(int pagerId) {
        if (pagerId != getCurrentOption() && items != null && adapter != null) {
            for (ContentItem entry : items) {
                if (entry.bookmarks == null)
                    continue;
                entry.bookmarks.clear();
                entry.bookmarks = null;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Top of pageStack, or null at the top level.
     */
    public CategoryIcons getCurrentPage() {
        if (pageStack != null && pageStack.size() > 0) {
            return pageStack.get(pageStack.size() - 1);
        }
        return null;
    }

    @Override
    public void onItemEdited(ContentItem item) {
        if (host != null)
            host.onItemEdited(-666, item);
    }

    /**
     * Removes the emptied tag from every row that carries it, redrawing once if any changed.
     */
    @Override
    public void onBookmarkEmptied(int pager, int tagId) {
        if (getCurrentOption() != pager && items != null && adapter != null) {
            boolean changed = false;
            for (ContentItem entry : items) {
                if (entry.bookmarks != null && entry.bookmarks.size() != 0) {
                    int ind = entry.bookmarks.indexOf(new ItemTag(tagId));
                    if (ind < 0)
                        continue;
                    entry.bookmarks.remove(ind);
                    changed = true;
                }
            }
            if (changed)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same reset as onBookmarkItemsCleared: every row's bookmarks are nulled and the list redrawn.
     */
    @Override
    public void onBookmarksCleared(int pagerId) {
        if (pagerId != getCurrentOption() && items != null && adapter != null) {
            for (ContentItem entry : items) {
                if (entry.bookmarks == null)
                    continue;
                entry.bookmarks.clear();
                entry.bookmarks = null;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the favorite flag on every row and redraws.
     */
    @Override
    public void onFavoritesCleared(int pagerId) {
        if (pagerId != getCurrentOption() && items != null && adapter != null) {
            for (ContentItem entry : items) {
                entry.favorite = 0;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the view-mode popup. Three checkboxes mirror getPrimaryLanguage values 0, 1 and 2.
     * Each option saves its value, searches the current text again only when the value changed,
     * updates the menu icon and dismisses the popup.
     */
    public PopupWindow createViewModePopup() {
        final PopupWindow popupDialog = new PopupWindow(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.viewModePopup, null);
        View normalOption = layout.findViewById(ViewIds.normalOption);
        View compactOption = layout.findViewById(ViewIds.compactOption);
        View wideOption = layout.findViewById(ViewIds.wideOption);
        final CheckBox normalCheck = layout.findViewById(ViewIds.normalCheck);
        final CheckBox compactCheck = layout.findViewById(ViewIds.compactCheck);
        final CheckBox wideCheck = layout.findViewById(ViewIds.wideCheck);
        int viewMode = AppSettings.getPrimaryLanguage(getContext());
        normalCheck.setChecked(viewMode == 0);
        compactCheck.setChecked(viewMode == 1);
        wideCheck.setChecked(viewMode == 2);

        normalOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalCheck.setChecked(true);
                compactCheck.setChecked(false);
                wideCheck.setChecked(false);
                int prevMode = AppSettings.getPrimaryLanguage(getContext());
                AppSettings.savePrimaryLanguage(getContext(), 0);
                if (prevMode != 0)
                    refreshSearchText();
                updateViewModeMenu();
                popupDialog.dismiss();
            }
        });
        compactOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalCheck.setChecked(false);
                compactCheck.setChecked(true);
                wideCheck.setChecked(false);
                int prevMode = AppSettings.getPrimaryLanguage(getContext());
                AppSettings.savePrimaryLanguage(getContext(), 1);
                if (prevMode != 1)
                    refreshSearchText();
                updateViewModeMenu();
                popupDialog.dismiss();
            }
        });


        wideOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                normalCheck.setChecked(false);
                compactCheck.setChecked(false);
                wideCheck.setChecked(true);
                int prevMode = AppSettings.getPrimaryLanguage(getContext());
                AppSettings.savePrimaryLanguage(getContext(), 2);
                if (prevMode != 2)
                    refreshSearchText();
                updateViewModeMenu();
                popupDialog.dismiss();
            }
        });
        popupDialog.setFocusable(true);
        // The background comes from the theme's popup attribute.
        popupDialog.setBackgroundDrawable(getResources().getDrawable(Helper.resolveAttr(getContext(), AttrIds.popupBackground)));
        popupDialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupDialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupDialog.setContentView(layout);

        return popupDialog;
    }

    /**
     * Clears the note flag on every row and redraws.
     */
    @Override
    public void onNotesCleared(int pager) {
        if (pager != getCurrentOption() && items != null && adapter != null) {
            for (ContentItem entry : items) {
                entry.hasNote = false;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the paste button is re-evaluated on reset.
     */
    @Override
    public void onReset() {
        updatePasteButtonVisibility();
    }

    /**
     * Restores the plain title bar: the current category's title, or the search title at the top
     * level.
     */
    @Override
    public void loadContent() {
        if (host != null && host.getSupportActionBar() != null) {
            host.getSupportActionBar().setDisplayShowCustomEnabled(false);
            host.getSupportActionBar().setDisplayShowTitleEnabled(true);
            host.setTitle(getCurrentPage() != null ? getCurrentPage().title : getString(ResourceIds.searchTitle));
        }
    }

    /**
     * Removes one tag from one row, matched by item id and then by tag id, and redraws only that
     * row.
     */
    @Override
    public void onBookmarkItemRemoved(int pagerId, int tagId, int itemId) {
        if (getCurrentOption() != pagerId && items != null && adapter != null) {
            int pos = items.indexOf(new ContentItem(itemId));
            if (pos < 0)
                return;
            ContentItem entry = items.get(pos);
            if (entry.bookmarks == null || entry.bookmarks.size() == 0)
                return;
            int ind = entry.bookmarks.indexOf(new ItemTag(tagId));
            if (ind < 0)
                return;
            entry.bookmarks.remove(ind);
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Clears the favorite flag on the matching row for removals made on another pager.
     */
    @Override
    public void onFavoriteRemoved(int pagerId, int itemId) {
        if (getCurrentOption() != pagerId && items != null && adapter != null) {
            int pos = items.indexOf(new ContentItem(itemId));
            if (pos < 0)
                return;
            ContentItem moved = items.get(pos);
            moved.favorite = 0;
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * This page's fixed option id. Every cross-page handler here compares incoming pager values to
     * it and skips its own events.
     */
    @Override
    public int getCurrentOption() {
        return 1;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onItemDeleted(int position) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Action mode for batch operations on the selected text rows. It turns host loading on when
     * the mode starts and off when it ends, and clears the selection on exit.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(MenuIds.menuActionMode, menu);
            // Add-to-list is always hidden. The other actions are hidden according to settings and
            // to whether pages 3 and 5 are visible.
            menu.findItem(ViewIds.actionAddToList).setVisible(false);
            if (!AppSettings.isCompactLayout(getActivity()))
                menu.findItem(ViewIds.actionTts).setVisible(false);
            if (!AppSettings.isPageVisible(getContext(), 3))
                menu.findItem(ViewIds.actionFavorite).setVisible(false);
            if (!AppSettings.isPageVisible(getContext(), 5))
                menu.findItem(ViewIds.actionBookmark).setVisible(false);
            if (!AppSettings.isHapticEnabled(getActivity()))
                menu.findItem(ViewIds.actionExport).setVisible(false);
            host.setLoading(true);
            host.onRefresh();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never needs updating after creation.
            return false;
        }

        // Called when a menu item is clicked
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == ViewIds.actionBookmark) {
                openBookmarkDialog();
            } else if (itemId == ViewIds.actionFavorite) {
                addSelectedToFavorites();
            } else if (itemId == ViewIds.actionTts) {
                openTtsDialog();
            } else if (itemId == ViewIds.actionExport) {
                openExportDialog();
            }
            // Every click is reported as handled, including ids that match no branch.
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            host.setLoading(false);
            host.onRefresh();
            // The selection is cleared here, so every way of finishing the mode (empty selection,
            // favorites done, bookmark dialog dismissed) leaves nothing selected.
            adapter.clearSelection();
            if (actionMode != null)
                actionMode = null;
        }
    }

    /**
     * Mutable holder shared with afterTextChanged. When false, the next text change does not
     * search and reopens the gate.
     */
    public class TextChangeGate {
        public boolean enabled = true;
    }

    /**
     * Called on the UI thread by runSearch after the list has been refreshed. Used to restore
     * scroll or start an animation.
     */
    interface SearchFinishListener {
        void onFinish();
    }

}
