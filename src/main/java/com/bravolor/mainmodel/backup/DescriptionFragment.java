/*
 * Shows one dictionary item's description page. It loads the item and its note from
 * DictionaryDbHelper, builds the description on a background AsyncTask and puts it in a TextView,
 * or in a WebView when the application's package name equals one specific value. A horizontal
 * RecyclerView of SettingItem toolbar entries, plus a cached overflow PopupMenu, routes most
 * actions by numeric item id: favorite, bookmarks, notes, sharing, copying, speech, font size,
 * navigation and editing. Changes go to the host activity, cast to RewardAdFragment, tagged with
 * getCurrentOption() (4). Broadcasts carrying 4 are skipped here. Text selection runs through a
 * custom ActionMode callback, and speech through a SpeechEngine whose callbacks clear the toolbar
 * highlights.
 */
package com.bravolor.mainmodel.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ArrayIds;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ResAnimSlide;
import app.resources.ResBool;
import app.resources.ResourceIds;
import app.resources.Styles;
import app.resources.ViewIds;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAdsLayout;
import com.bravolor.mainmodel.custom.JellyBeanSpanFixTextView;
import com.bravolor.mainmodel.dialog.BookmarkDialogFragment;
import com.bravolor.mainmodel.dialog.HistoryDialog;
import com.bravolor.mainmodel.dialog.ItemEditDialog;
import com.bravolor.mainmodel.dialog.NoteEditDialog;
import com.bravolor.mainmodel.dialog.ToolbarEditorDialog;
import com.bravolor.mainmodel.dialog.WordGeneratorDialog;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.g.SpeechEngine;
import com.bravolor.mainmodel.g.SpeechListener;
import com.bravolor.mainmodel.g.TtsStates;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BaseMenuFragment;
import com.bravolor.mainmodel.helper.ColorItem;
import com.bravolor.mainmodel.helper.ConfirmItem;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryFilters;
import com.bravolor.mainmodel.helper.ItemRef;
import com.bravolor.mainmodel.helper.ItemRegistry;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.OptionsAdapter;
import com.bravolor.mainmodel.helper.PlainItem;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.helper.SelectionState;
import com.bravolor.mainmodel.helper.SettingItem;
import com.bravolor.mainmodel.helper.ToggleItem;
import com.bravolor.mainmodel.others.HtmlListTagHandler;
import com.bravolor.mainmodel.others.StringAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.html.text.format.TextFormatter;

/**
 * One instance implements all the listener interfaces, so toolbar clicks, dialog results, host
 * broadcasts and speech events all arrive here. State lives in instance fields. closeFragment
 * detaches and reattaches this same instance, so that state outlives each rebuilt view.
 */
public class DescriptionFragment extends BaseMenuFragment implements Helper.ItemActionListener, SpeechListener,
        View.OnClickListener, NoteEditDialog.Listener, View.OnLongClickListener, ItemEditDialog.ChangeListener,
        OptionsAdapter.ItemActionListener {

    /**
     * Argument key for the id of the item to show. newInstance writes it, and saveHistoryEntry
     * reads it once from onCreate.
     */
    private static String ITEM_ID_KEY = "item_id";
    /**
     * Bundle key that onSaveInstanceState always writes as true and onCreate reads back into
     * savedState.
     */
    private static String ANIM_FINISHED_KEY = "key_anim_finished";
    /**
     * Last ACTION_UP and ACTION_DOWN positions on descriptionText, in that view's own coordinates.
     * searchSelection places its results popup there, preferring the release point.
     */
    private Point upPoint;
    private Point downPoint;
    WebView webView;
    /**
     * Stays null unless AppSettings.isCompactLayout was true when init or refreshViews ran, which
     * is why most speech paths null-check it.
     */
    SpeechEngine speechController;
    /**
     * Formatted description built by the background task. It doubles as a flag: null means the
     * next onCreateView must build the text again. Navigation code clears it before asking the
     * host to open another item.
     */
    SpannableString spannedText;
    /**
     * True once instance state has been saved, either in this run or as restored from the bundle
     * in onCreate.
     */
    boolean savedState;

    // ads ui
    AppAdsLayout adsLayout;
    ImageView helpButton;

    // note ui
    LinearLayout firstNoteLayout;
    LinearLayout secondNoteLayout;
    TextView firstNoteText;
    TextView secondNoteText;

    // anchor for the search results popup
    View anchorView;

    /**
     * Toolbar entries from ItemRegistry. The list object is handed to the adapter, so the toolbar
     * editor callbacks refill it in place rather than replacing it.
     */
    List<SettingItem> items;
    RecyclerView recyclerView;
    OptionsAdapter adapter;
    /**
     * Toolbar entries located by findMenuItem in refreshViews. Each is null when the user's
     * toolbar has no entry with that id and class, and callers check for that before use.
     */
    ConfirmItem favoriteEntry;
    ToggleItem bookmarkEntry;
    ColorItem noteEntry;
    PlainItem titleSpeechEntry;
    PlainItem descriptionSpeechEntry;

    FirebaseCrashlytics crashlytics;
    /**
     * Kept in a field so the search callback can hand itself to searchWord again for the next,
     * shorter prefix.
     */
    SearchCallback searchCallback;

    /**
     * Read from the arguments in saveHistoryEntry and used by onCreateView to load the item and
     * its note.
     */
    private int itemId;
    DictionaryDbHelper repository;
    /**
     * The activity cast to RewardAdFragment. It is assigned only after the item loaded in
     * onCreateView, so it stays null when the item was not found.
     */
    RewardAdFragment host;
    ContentItem currentItem;
    /**
     * History record for this view. It exists only when saveHistoryEntry wrote history, and is
     * filled from currentItem and sent to the host on the first view build.
     */
    SelectionState viewTracker;
    DictEntry currentNote;
    /**
     * Built lazily on the first toolbar-button tap and reused afterwards. The toolbar editor
     * callbacks reset it to null so the next tap rebuilds it from the new layout.
     */
    PopupMenu overflowMenu = null;
    /**
     * Created once on the first copy and reused. It removes itself after showing its toast, so
     * each copy re-adds it.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

    TextView shortDescriptionView;
    JellyBeanSpanFixTextView descriptionText;
    TextView fullDescriptionView;
    LinearLayout footerLayout;
    ImageView toolbarButton;
    ImageView expandButton;
    ImageView closeButton;
    ImageView languageButton;
    LinearLayout messageLayout;
    View relatedButton;
    TextView relatedTitle;
    /**
     * True until the first onCreateView finishes. While true it enables the history notification
     * and the footer slide-up; once false, later rebuilds use the side slide-in instead.
     */
    boolean animateEntry;
    /**
     * Set by closeFragment for the rebuild that follows. It skips the slide-in and makes
     * expand-icon rotation take 0 ms; onCreateView clears it after use.
     */
    boolean instantAnimation;
    /**
     * Movement method the TextView had before LinkMovementMethod replaced it. It is put back while
     * a text selection action mode is open, and LinkMovementMethod returns when the mode ends.
     */
    MovementMethod defaultMovementMethod;
    SelectionActionCallback selectionCallback;

    /**
     * The id travels in the arguments bundle, so it is available again when the system recreates
     * the fragment from saved state.
     */
    public static DescriptionFragment newInstance(final int itemId) {
        final DescriptionFragment descriptionFragment = new DescriptionFragment();
        final Bundle args = new Bundle();
        args.putInt(ITEM_ID_KEY, itemId);
        descriptionFragment.setArguments(args);
        return descriptionFragment;
    }

    /**
     * Dispatches by comparing the clicked view's id with each known view. The ads and help views
     * get this listener on every build; the others only after the item loaded, and relatedButton
     * only when it is shown.
     */
    @Override
    public void onClick(final View view) {

        if (view.getId() == toolbarButton.getId()) {
            showToolbarMenu();
        } else if (view.getId() == expandButton.getId()) {
            toggleExpand();
        } else if (view.getId() == closeButton.getId()) {
            resetSearch();
        } else if (view.getId() == adsLayout.getId()) {
            adsLayout.refreshAd();
        } else if (view.getId() == helpButton.getId()) {
            showAdsDialog();
        } else if (view.getId() == relatedButton.getId()) {
            openRelated();
        }
    }

    /**
     * Opens the overflow menu anchored to the toolbar button. The menu is built on the first call
     * from the menuToolbar resource plus every remaining registry entry, then cached in
     * overflowMenu.
     */
    private void showToolbarMenu() {
        if (overflowMenu == null) {
            overflowMenu = new PopupMenu(getContext(), toolbarButton, Gravity.CENTER);

            overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    if (item.getItemId() == ViewIds.editToolbar) {
                        showToolbarManager();
                    } else {
                        onItemClick(new SettingItem(item.getItemId()), null);
                    }
                    return false;
                }
            });

            overflowMenu.getMenuInflater().inflate(MenuIds.menuToolbar, overflowMenu.getMenu());
            // Starts from every registered item in sorted order. Only entries that are supported,
            // not granted and not id 15 survive the loop below.
            final List<SettingItem> list = ItemRegistry.buildItems(getActivity());
            ItemRegistry.sortItems(list);

            // drop unsupported, granted and toolbar-editor entries
            for (int i = 0; i < list.size(); i++) {
                final SettingItem it = list.get(i);
                if (!it.isSupported() || it.isGranted() || it.itemId == 15) {
                    // After a removal at i the next entry moves into i, so i-- makes the loop test
                    // that index again. With removable entries at 0 and 1, the second is removed
                    // at index 0 on the next pass.
                    list.remove(i);
                    i--;
                }
            }

            for (int i = 0; i < list.size(); i++) {
                // Using i as the order keeps the sorted sequence. Each menu id equals its
                // SettingItem id, which is the value the click listener passes on.
                overflowMenu.getMenu().add(1, list.get(i).itemId, i, list.get(i).titleRes).setIcon(list.get(i).iconRes);
            }
            Helper.showMenuIcons(overflowMenu);
        }

        overflowMenu.show();
    }

    /**
     * Explains the ads in a cancelable dialog. Only the OK button asks adsLayout to load an ad;
     * dismissing does nothing.
     */
    private void showAdsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(ResourceIds.adsInfoMessage);
        builder.setCancelable(true);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
				if(adsLayout!=null){
					adsLayout.loadAd();
				}
            }
        });
        
        builder.show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crashlytics = FirebaseCrashlytics.getInstance();
        animateEntry = true;
        instantAnimation = false;
        repository = DictionaryDbHelper.getInstance(getActivity(), null);
        savedState = false;
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBoolean(ANIM_FINISHED_KEY);
        }
        saveHistoryEntry();
        init();
    }

    /**
     * Requests the SpeechEngine for the two fallback language tags only in compact layout, and
     * resets the global TtsStates to STOP. The follow-up stop clears highlights through
     * updateHighlightState, which returns at once here because adapter is not created until
     * onCreateView.
     */
    private void init() {
        if (AppSettings.isCompactLayout(getActivity())) {
            speechController = SpeechEngine.getInstance(AppSettings.getFallbackLanguageTag(getActivity()),
                    AppSettings.getFallbackLanguageTag2(getActivity()), this);
            TtsStates.state = TtsStates.State.STOP;
        }
        if (speechController != null) {
            speechController.stop();
            updateHighlightState();
        }
    }

    /**
     * Reads the item id from the arguments and, when history is enabled, records the item in
     * history and creates a new {@link SelectionState} stamped with the current time.
     */
    private void saveHistoryEntry() {
        if (getArguments() != null) {
            itemId = getArguments().getInt(ITEM_ID_KEY);
            if (AppSettings.isHistoryStatusSet(getContext())) {
                // A last description source of 2 skips history. viewTracker then stays null, so
                // onCreateView sends no history notification either.
                if (AppSettings.getLastDescriptionSource(getContext()) != 2) {
                    repository.addHistoryNow(itemId);
                    viewTracker = new SelectionState();
                    // Milliseconds divided by 1000 give whole epoch seconds, cast to int.
                    viewTracker.historyDate = (int) (System.currentTimeMillis() / 1000);
                }
            }
        }
    }

    /**
     * Only the slide entry animation is loaded here, with listener callbacks that do nothing. Any
     * other transition falls back to the default handling.
     */
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter,
                                       final int nextAnim) {

        if (nextAnim == ResAnimSlide.animationEntry) {
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Builds the page in a fixed order: load item and note, inflate, find views, exit early if the
     * item is missing, wire toolbar and notes, then start the text build and the entry animations.
     * It is also the rebuild path after closeFragment's detach and attach, so instance flags
     * decide which steps repeat.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // If the lookup throws an Error, currentItem stays null. The check below then returns the
        // bare layout with only the ad views wired.
        try {
            currentItem = repository.getItem(itemId, true, true);
        } catch (Error error) {

        }
        try {
            currentNote = repository.getNote(itemId);
        } catch (Error error) {

        }

        View view;
        // One specific application package gets the alternate layout, whose description is HTML
        // shown in a WebView. Every other package uses the main layout with a TextView. The same
        // package test later picks how the background task parses the body.
        if (getActivity() != null && getActivity().getApplicationContext() != null && getActivity().getApplicationContext().getPackageName().equals("com.ttdictionary.russiancities")) {
            view = inflater.inflate(LayoutIds.layoutAlternate, container, false);
        } else {
            view = inflater.inflate(LayoutIds.layoutMain, container, false);
        }

        recyclerView = view.findViewById(ViewIds.optionsList);
        anchorView = view.findViewById(ViewIds.searchAnchor);
        closeButton = view.findViewById(ViewIds.closeButton);
        expandButton = view.findViewById(ViewIds.expandButton);
        toolbarButton = view.findViewById(ViewIds.toolbarButton);
        languageButton = view.findViewById(ViewIds.languageIcon);
        shortDescriptionView = view.findViewById(ViewIds.shortDescription);
        descriptionText = view.findViewById(ViewIds.descriptionText);
        fullDescriptionView = view.findViewById(ViewIds.fullDescription);
        webView = view.findViewById(ViewIds.descriptionWebView);
        if (webView != null) {
            // The description HTML is displayed with JavaScript turned off.
            webView.getSettings().setJavaScriptEnabled(false);
        }
        footerLayout = view.findViewById(ViewIds.footerLayout);
        messageLayout = view.findViewById(ViewIds.messageLayout);
        relatedButton = view.findViewById(ViewIds.relatedButton);
        relatedTitle = view.findViewById(ViewIds.relatedTitle);

        firstNoteLayout = view.findViewById(ViewIds.firstNoteLayout);
        secondNoteLayout = view.findViewById(ViewIds.secondNoteLayout);
        firstNoteText = view.findViewById(ViewIds.firstNoteText);
        secondNoteText = view.findViewById(ViewIds.secondNoteText);

        // ads ui
        adsLayout = view.findViewById(ViewIds.adsLayout);
        helpButton = view.findViewById(ViewIds.adsHelpButton);

        // The ad views are wired before the missing-item exit, so their clicks reach onClick in
        // both cases.
        adsLayout.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // exit if content item not found
        if (currentItem == null) {
            return view;
        }

        host = (RewardAdFragment) getActivity();

        // record this view in history when the description is shown the first time
        if (viewTracker != null && animateEntry) {
            // Fills the history record from the loaded item. The host hears about it only on the
            // first build, because animateEntry is cleared at the end of this method.
            viewTracker.copyFrom(currentItem);
            if (host != null) {
                host.notifyHistoryAdded(-1, viewTracker);
            }
        }

        // add listener for editing note
        firstNoteLayout.setOnLongClickListener(this);
        secondNoteLayout.setOnLongClickListener(this);

        // ads layout stays hidden
        adsLayout.setVisibility(View.GONE);
        // On the first build this runs before refreshViews has found noteEntry or created the
        // adapter, so only the note layouts change. refreshViews calls it again once the toolbar
        // entries exist.
        updateNoteViews();

        // The related-category button appears only for ad-free users whose item has a category,
        // and it shows that category's title.
        if (AppSettings.isAdFree(getActivity()) && currentItem != null && currentItem.category != null) {
            relatedButton.setVisibility(View.VISIBLE);
            relatedButton.setOnClickListener(this);
            relatedTitle.setText(currentItem.category.title);
        } else {
            relatedButton.setVisibility(View.GONE);
        }

        // apply text appearance from settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(descriptionText != null){
                descriptionText.setTextAppearance(AppSettings.getTextSizeStyle(getActivity()));
            }
        } else {
            if(descriptionText != null){
                descriptionText.setTextAppearance(getActivity(), AppSettings.getTextSizeStyle(getActivity()));
            }
        }

        // set size if required
        if (AppSettings.getDescriptionTextSize(getActivity()) > 0) {
            if(descriptionText != null){
                descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.getDescriptionTextSize(getActivity()));
            }
        }

        // With swipe enabled, the language icon shows the primary image for lang 0 and the
        // secondary image for lang 1. Any other value keeps the layout's own image.
        if (AppSettings.isSwipeEnabled(getActivity())) {
            languageButton.setVisibility(View.VISIBLE);
            if (currentItem != null) {
                if (currentItem.lang == 0) {
                    languageButton.setImageResource(DrawableIds.iconPrimary);
                } else if (currentItem.lang == 1) {
                    languageButton.setImageResource(DrawableIds.iconSecondary);
                }
            }
        }

        closeButton.setOnClickListener(this);
        expandButton.setOnClickListener(this);
        toolbarButton.setOnClickListener(this);

        // Horizontal, non-reversed strip of toolbar entries. The adapter reports taps back through
        // the OptionsAdapter.ItemActionListener methods of this class.
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        items = ItemRegistry.getItems(getActivity());
        adapter = new OptionsAdapter(getContext(), this, items);
        recyclerView.setAdapter(adapter);

        // Static references read later by the background formatter and by the selection action
        // callback. Each view build overwrites both with this instance's activity and text view.
        SharedViews.sharedActivity = getActivity();
        SharedViews.sharedTextView = descriptionText;

        // refreshViews may call adapter.notifyDataSetChanged and reads items, so it must come
        // after both are set.
        refreshViews();
        // Matches the arrow to a host that is already expanded. On a closeFragment rebuild the
        // rotation is instant, because instantAnimation is still true at this point.
        if (host.isExpanded()) {
            showExpandedIcon();
        }

        // Saves the TextView's own movement method before LinkMovementMethod replaces it.
        // LinkMovementMethod makes clickable spans in the text respond to taps.
        if (descriptionText != null) {
            defaultMovementMethod = descriptionText.getMovementMethod();
        }

        if(descriptionText != null){
            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (currentItem != null) {
            // The title HTML is set while invisible so the posted runnable can read the real line
            // count after layout, before capping the view at two lines.
            shortDescriptionView.setText(Html.fromHtml(currentItem.title, null, new HtmlListTagHandler()));
            shortDescriptionView.setVisibility(View.INVISIBLE);

            shortDescriptionView.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable can run after the fragment left its activity, hence the checks.
                    // A title that takes four lines, for example, is shown in full in
                    // fullDescriptionView when the multilineEnabled resource allows it, while the
                    // short view keeps two lines.
                    if (shortDescriptionView != null && fullDescriptionView != null && getActivity() != null) {
                        final int lines = shortDescriptionView.getLineCount();
                        shortDescriptionView.setVisibility(View.VISIBLE);
                        shortDescriptionView.setMaxLines(2);
                        if (lines > 2 && getActivity().getResources().getBoolean(ResBool.multilineEnabled)) {
                            fullDescriptionView.setVisibility(View.VISIBLE);
                            fullDescriptionView.setText(Html.fromHtml(currentItem.title, null, new HtmlListTagHandler()));
                        }
                    }
                }
            });

            // Builds the description off the main thread. It writes spannedText and
            // currentItem.shareText from the background and touches views only through
            // runOnUiThread.
            final AsyncTask<String, Integer, Void> asyncTask = new AsyncTask<String, Integer, Void>() {
                @Override
                protected Void doInBackground(final String... params) {

                    // If the fragment is already detached there is no activity to read resources
                    // from, so the task cancels itself.
                    if (getActivity() == null) {
                        cancel(true);
                        return null;
                    }
                    String encodedDescription;
                    // Packed bodies are decompressed only for items the user has neither edited
                    // nor added. A decompression failure is reported to Crashlytics and produces
                    // an empty description.
                    if (getActivity().getResources().getBoolean(ResBool.encodedContent) &&
                            !currentItem.edited && !currentItem.added) {
                        try {
                            encodedDescription = Helper.decompress(currentItem.body);
                        } catch (Exception e) {
                            e.printStackTrace();
                            crashlytics.recordException(e);
                            encodedDescription = "";
                        }
                    } else {
                        encodedDescription = new String(currentItem.body);
                    }

                    try {
                        TextFormatter textFormatter = new TextFormatter(SharedViews.sharedActivity);
                        // Blank text skips the formatter. A formatter exception is ignored, and
                        // the unformatted text is kept.
                        if (!encodedDescription.trim().isEmpty()) {
                            encodedDescription = textFormatter.format(currentItem.title, encodedDescription);
                        }
                    } catch (Exception error) {

                    }

                    if (getActivity() != null && getActivity().getApplicationContext() != null && getActivity().getApplicationContext().getPackageName().equals("com.ttdictionary.russiancities")) {
                        try {
                            // In the alternate layout the body is JSON: "description" holds HTML
                            // for the WebView and "share_description" the plain text used for
                            // sharing and copying. A missing key or malformed JSON throws
                            // JSONException, which is only printed, and the WebView stays
                            // unloaded.
                            final JSONObject reader = new JSONObject(encodedDescription);
                            final String description = reader.getString("description");
                            currentItem.shareText = reader.getString("share_description");
                            spannedText = new SpannableString(currentItem.shareText);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (webView != null) {
                                            // With a null base URL the page loads as about:blank,
                                            // so relative links in the HTML have no origin to
                                            // resolve against.
                                            webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
                                        }
                                    } catch (Exception e) {
                                        crashlytics.recordException(e);
                                        e.printStackTrace();
                                    }

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The raw HTML is kept on the item before it is turned into spans.
                        currentItem.htmlDescription = encodedDescription;
                        if (getActivity() == null) {
                            return null;
                        }
                        final Spanned spannedHtml = Html.fromHtml(encodedDescription, null, new HtmlListTagHandler());
                        // The link colour falls back to blue when looking up the accent colour
                        // throws.
                        int color = Color.BLUE;
                        try {
                            color = Helper.getColor(getActivity(), ColorIds.colorAccent);
                        } catch (Exception er) {

                        }
                        // Passes this fragment as the listener for the spans, the same object
                        // whose onLinkClick handles both web links and word links.
                        spannedText = Helper.applySpans(descriptionText, spannedHtml, color, DescriptionFragment.this);
                        // shareText is the plain form of the same spanned text. That keeps
                        // selection offsets from descriptionText aligned with it in shareSelection
                        // and in the share action.
                        currentItem.shareText = spannedText.toString();

                        if (getActivity() == null) {
                            return null;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The view may have been rebuilt or detached meanwhile, so a
                                    // failure is reported instead of crashing.
                                    descriptionText.setText(spannedText);
                                } catch (Exception e) {
                                    crashlytics.recordException(e);
                                    e.printStackTrace();
                                }

                            }
                        });
                    }

                    return null;
                }
            };

            // A non-null spannedText means this instance already built the text. The task is
            // skipped, and shareText is filled from it only when it is empty.
            if (spannedText == null) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (currentItem.shareText == null || currentItem.shareText.isEmpty()) {
                    currentItem.shareText = spannedText.toString();
                }
            }
        }

        // Slides in from 400 px to the left while fading in, over 200 ms. This runs only on
        // rebuilds that are neither the first creation nor a closeFragment refresh.
        if (!animateEntry && !instantAnimation) {
            final AnimatorSet set = new AnimatorSet();
            final ObjectAnimator trAnimX = ObjectAnimator.ofFloat(view, "translationX", -400, 0);
            final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
            set.play(trAnimX).with(alphaAnim);
            set.setDuration(200);
            set.start();
        }

        // These flags are reset only after every use above: showExpandedIcon read
        // instantAnimation, and refreshViews read animateEntry.
        instantAnimation = false;
        animateEntry = false;
        // A fresh callback per view build replaces the default selection toolbar with this page's
        // actions.
        selectionCallback = new SelectionActionCallback();
        if(descriptionText != null){
            descriptionText.setCustomSelectionActionModeCallback(selectionCallback);
        }
        if(descriptionText != null){
            // Records touch points for the search anchor. On release it asks the host to refresh
            // when it reports isClosed. Returning false lets the TextView still handle the touch
            // for links and selection.
            descriptionText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        final int upX = (int) event.getX();
                        final int upY = (int) event.getY();
                        upPoint = new Point(upX, upY);
                        closeSearch();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        final int downX = (int) event.getX();
                        final int downY = (int) event.getY();
                        downPoint = new Point(downX, downY);
                    }
                    return false;
                }
            });
        }

        // Points speech events at this instance again, which matters after the engine was
        // requested in init or refreshViews.
        if (speechController != null) {
            speechController.setListener(this);
        }
        return view;
    }


    /**
     * Rotates the arrow from 180 to 360 degrees, which looks like 0, so toggles alternate between
     * the two poses. Takes 500 ms, or 0 ms during a closeFragment rebuild.
     */
    private void showCollapsedIcon() {
        final ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(expandButton, "rotation", 180, 360);
        rotateAnim.setDuration(instantAnimation ? 0 : 500);
        rotateAnim.start();
    }


    @Override
    public void onItemReplaced(final ContentItem item) {
        closeFragment();
        if (host != null) {
            host.notifyItemReplaced(getCurrentOption(), item);
        }
    }


    /**
     * Clears the description and reattaches this fragment so that its view is rebuilt.
     */
    private void closeFragment() {

		descriptionText.setText("");
        // Clearing spannedText makes the rebuilt view run the background text task again.
        // instantAnimation suppresses the slide-in and makes the icon rotation immediate.
        spannedText = null;
        instantAnimation = true;
        // Detaching and attaching in one transaction destroys and recreates the view on the same
        // instance. onCreateView runs again, but onCreate does not, so no new history entry is
        // written.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.detach(this);
        transaction.attach(this);
        transaction.commit();
    }

    public void showExpandedIcon() {
        // Rotates the arrow from 0 to 180 degrees over 500 ms, or instantly during a closeFragment
        // rebuild. onCreateView calls it when the host is already expanded.
        final ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(expandButton, "rotation", 0, 180);
        rotateAnim.setDuration(instantAnimation ? 0 : 500);
        rotateAnim.start();
    }


    /**
     * Toggles the expanded state of the host and rotates the expand button accordingly.
     */
    private void toggleExpand() {
        // Does nothing while host is null, which is the case when the item failed to load.
        if (host == null) {
            return;
        }
        if (host.isExpanded()) {
            host.collapse();
            showCollapsedIcon();
        } else {
            host.expand();
            showExpandedIcon();
        }
    }

    @Override
    public void onNoteAdded(final DictEntry note) {
        // Links the note to the current item before keeping it, refreshing the views and
        // announcing it to other pages.
        currentNote = note;
        note.item = currentItem;
        updateNoteViews();
        if (host != null) {
            host.notifyNoteAdded(getCurrentOption(), currentNote);
        }
    }

    @Override
    public void onNoteDeleted(final DictEntry note) {
        // The host is told before currentNote is cleared, so the notification still carries the
        // deleted note.
        if (host != null) {
            host.notifyNoteDeleted(getCurrentOption(), currentNote);
        }
        currentNote = null;
        updateNoteViews();
    }

    /**
     * Toggles the favorite state of the current item and notifies the host.
     */
    private void toggleFavorite() {
        if (favoriteEntry == null) {
            // With no favorite entry in the toolbar, the repository toggles the flag directly. A
            // STATUS_ADDED result maps to 1 and anything else to 0, and the matching add or remove
            // notice goes out.
            if (currentItem != null) {
                currentItem.favorite = repository.toggleFavorite(currentItem.id, false) == DictionaryDbHelper.STATUS_ADDED ? 1 : 0;
                if (currentItem.favorite == 1) {
                    if (host != null) {
                        host.notifyFavoriteAdded(getCurrentOption(), currentItem);
                    }
                } else {
                    if (host != null) {
                        host.notifyFavoriteRemoved(getCurrentOption(), currentItem.id);
                    }
                }
            }
            return;
        }

        final boolean currentValue = currentItem.favorite == 1;
        // With a toolbar entry, the ConfirmItem shows a dialog seeded with the current state. It
        // reports the choice through onPositive or onNegative, which set the flag, refresh the
        // toolbar and notify other pages.
        favoriteEntry.showConfirmDialog(currentValue, currentItem.id, getContext(), new ConfirmItem.ConfirmCallback() {
            @Override
            public void onPositive() {
                if (currentItem != null) {
                    currentItem.favorite = 1;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (host != null) {
                    host.notifyFavoriteAdded(getCurrentOption(), currentItem);
                }
            }

            @Override
            public void onNegative() {
                if (currentItem != null) {
                    currentItem.favorite = 0;
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (host != null) {
                    host.notifyFavoriteRemoved(getCurrentOption(), currentItem.id);
                }
            }
        });
    }

    private void closeSearch() {
        // Called on every release of a touch on the description. The host refreshes only when it
        // reports isClosed.
        if (host != null && host.isClosed()) {
            host.onRefresh();
        }
    }


    /**
     * Resets search, with no query.
     */
    private void resetSearch() {
        if (host != null) {
            host.updateSearch(null);
        }
    }

    /**
     * Looks up the toolbar entries, syncs their states and shows the footer.
     */
    private void refreshViews() {
        // Gets the speech engine again, this time only when the item loaded, and resets the global
        // speech state to STOP.
        if (AppSettings.isCompactLayout(getActivity()) && currentItem != null) {
            speechController = SpeechEngine.getInstance(AppSettings.getFallbackLanguageTag(getActivity()),
                    AppSettings.getFallbackLanguageTag2(getActivity()), this);
            TtsStates.state = TtsStates.State.STOP;
        }
        // Ids 1, 2, 3, 5 and 7 are the favorite, bookmark, note, title-speech and
        // description-speech entries, matching the dispatch in onItemClick. An entry with the
        // right id but another class is treated as absent.
        favoriteEntry = (ConfirmItem) findMenuItem(1, ConfirmItem.class.getName());
        bookmarkEntry = (ToggleItem) findMenuItem(2, ToggleItem.class.getName());
        noteEntry = (ColorItem) findMenuItem(3, ColorItem.class.getName());
        titleSpeechEntry = (PlainItem) findMenuItem(5, PlainItem.class.getName());
        descriptionSpeechEntry = (PlainItem) findMenuItem(7, PlainItem.class.getName());
        if (favoriteEntry != null) {
            favoriteEntry.setToggled(currentItem.favorite == 1);
            adapter.notifyDataSetChanged();
        }

        // Highlights are cleared only when nothing is being spoken, so a rebuild during speech
        // keeps the active entry highlighted.
        if (speechController != null) {
            if (titleSpeechEntry != null) {
                if (!speechController.isSpeaking()) {
                    titleSpeechEntry.setHighlighted(false);
                }
            }

            if (descriptionSpeechEntry != null) {
                if (!speechController.isSpeaking()) {
                    descriptionSpeechEntry.setHighlighted(false);
                }
            }
        }

        updateNoteViews();
        updateBookmarkViews();
        // On the first build the footer slides up 200 px into place after a 100 ms delay, over 600
        // ms, becoming visible when the animation starts. Later builds show it at once.
        if(animateEntry){
            ObjectAnimator footerAnim = ObjectAnimator.ofFloat(footerLayout, "translationY", 200, 0);
            footerAnim.setStartDelay(100);
            footerAnim.setDuration(600);
            footerAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    footerLayout.setVisibility(View.VISIBLE);
                }
            });
    
            footerAnim.start();
        }else{
            footerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the index of an entry equal to a bare SettingItem with the given id, then checks by
     * class name that it is the expected kind. Returns null when items is not built yet, the id is
     * absent or the class differs. The names come from class literals, so Class.forName can load
     * them.
     */
    private SettingItem findMenuItem(final int id, final String className) {
        if (items == null) {
            return null;
        }
        final int index = items.indexOf(new SettingItem(id));

        if (index < 0) {
            return null;
        }
        try {
            if (Class.forName(className).isInstance(items.get(index))) {
                return items.get(index);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onItemCreated(final int option, final ContentItem item) {
        if (getCurrentOption() != option && item != null) {
            closeFragment();
        }
    }

    @Override
    public void onItemEdited(final int option, final ContentItem item) {
        if (getCurrentOption() != option && item != null) {
            closeFragment();
        }
    }

    @Override
    public void onItemReplaced(final int option, final ContentItem item) {
        if (getCurrentOption() != option && item != null) {
            closeFragment();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onNoteDeleted(final int option, final DictEntry note) {
        if (getCurrentOption() != option && note != null) {
            currentNote = null;
            updateNoteViews();
        }
    }

    /**
     * Sets the note toolbar entry active when a note exists, and shows the note in one of two
     * layouts by its position: 0 uses the first, any other value the second. With page 8 hidden in
     * settings, or with no note, both layouts are hidden and emptied.
     */
    public void updateNoteViews() {
        if (noteEntry != null) {
            noteEntry.setActive(currentNote != null, getContext());
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (AppSettings.isPageVisible(getContext(), 8)) {
            if (currentNote != null) {
                if (currentNote.getPosition() == 0) {
                    firstNoteLayout.setVisibility(View.VISIBLE);
                    secondNoteLayout.setVisibility(View.GONE);
                    firstNoteText.setText(currentNote.getNote());
                } else {
                    firstNoteLayout.setVisibility(View.GONE);
                    secondNoteLayout.setVisibility(View.VISIBLE);
                    secondNoteText.setText(currentNote.getNote());
                }
            } else {
                firstNoteLayout.setVisibility(View.GONE);
                secondNoteLayout.setVisibility(View.GONE);
                firstNoteText.setText("");
                secondNoteText.setText("");
            }
        } else {
            firstNoteLayout.setVisibility(View.GONE);
            secondNoteLayout.setVisibility(View.GONE);
            firstNoteText.setText("");
            secondNoteText.setText("");
        }
    }

    @Override
    public void onFavoriteAdded(final int option, final ContentItem item) {
        if (getCurrentOption() != option && currentItem != null && currentItem.id == item.id) {
            currentItem.favorite = 1;

            if (favoriteEntry != null) {
                favoriteEntry.setToggled(true);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemCreated(final ContentItem item) {
        closeFragment();
        if (host != null) {
            host.notifyItemCreated(getCurrentOption(), item);
        }
    }

    @Override
    public void onBookmarkDeleted(final int option, final int tagId) {
        if (getCurrentOption() == option) {
            return;
        }
        if (currentItem != null && currentItem.bookmarks != null) {
            if (currentItem.bookmarks.contains(new ItemTag(tagId))) {
                currentItem.bookmarks.remove(new ItemTag(tagId));
                updateBookmarkViews();
            }
        }
    }

    /**
     * Needs the entry, the item, its list and the adapter. An empty list deactivates the bookmark
     * entry; otherwise the entry shows the count and the first tag's colour. onBookmarkItemAdded
     * inserts at index 0, so that first tag is the newest.
     */
    public void updateBookmarkViews() {
        if (bookmarkEntry != null && currentItem != null && currentItem.bookmarks != null && adapter != null) {
            if (currentItem.bookmarks.size() == 0) {
                bookmarkEntry.setActive(false);
            } else {
                bookmarkEntry.applyColor(currentItem.bookmarks.size(), currentItem.bookmarks.get(0).color);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        if (speechController != null) {
            speechController.stop();
            updateHighlightState();
        }

        super.onDestroy();
    }

    /**
     * With a selection, shares that range of currentItem.shareText. Otherwise it shares the whole
     * text. With the interstitial setting on, ad-free users whose item has a category get title,
     * newline, category title, a blank line, then the text; everyone else gets title, a blank
     * line, then the text. With the setting off, only shareText is sent.
     */
    private void shareSelection() {
        if (descriptionText != null && descriptionText.getSelectionStart() != descriptionText.getSelectionEnd()) {
            Helper.shareText(currentItem.shareText, descriptionText.getSelectionStart(), descriptionText.getSelectionEnd(), getActivity());
            Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.SHARE_TEXT, getContext());
        } else {
            final String contentString;
            if (AppSettings.isAdFree(getActivity()) && currentItem.category != null) {
                if (AppSettings.isInterstitialEnabled(getActivity())) {
                    contentString = currentItem.title + "\n" + currentItem.category.title + "\n\n" + currentItem.shareText;
                } else {
                    contentString = currentItem.shareText;
                }
            } else {
                if (AppSettings.isInterstitialEnabled(getActivity())) {
                    contentString = currentItem.title + "\n\n" + currentItem.shareText;
                } else {
                    contentString = currentItem.shareText;
                }
            }
            Helper.shareText(contentString, -1, -1, getActivity());
            Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.SHARE_TEXT, getContext());
        }
    }

    /**
     * Shows the word generator for the next item.
     */
    private void showNextWordGenerator() {
        final DialogFragment dialog = WordGeneratorDialog.newInstance(currentItem.id, WordGeneratorDialog.ActionType.TYPE_NEXT);
        final FragmentActivity fragmentActivity = getActivity();
        // Dialogs open only while the activity exists and is not finishing. A failing show is
        // reported to Crashlytics rather than thrown; the other dialog methods below use the same
        // guard.
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Shows the word generator for the previous item.
     */
    private void showPreviousWordGenerator() {
        final DialogFragment dialog = WordGeneratorDialog.newInstance(currentItem.id, WordGeneratorDialog.ActionType.TYPE_PREVIOUS);
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Shows the word generator for a random item.
     */
    private void showRandomWordGenerator() {
        final DialogFragment dialog = WordGeneratorDialog.newInstance(currentItem.id, WordGeneratorDialog.ActionType.TYPE_RANDOM);
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "word_generator_manager");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Called when the related button is clicked. Opens the related item and clears the search.
     */
    public void openRelated() {
        if (currentItem != null
                && currentItem.category != null) {
            if (host != null) {
                host.showRelatedItem(currentItem.category);
                resetSearch();
            }
        }
    }

    /**
     * Searches the dictionary for the first word of a selected phrase and either opens an exact
     * match or lists suggestions in a popup at the touch point. Each pass with no suggestions
     * shortens the word by one more character.
     */
    public void searchSelection(final String query, MenuItem item) {
        // calculate anchor position
        int[] anchorWindowLocation = new int[2];
        int[] windowLocation = new int[2];
        // Converts the touch point to the fragment root's frame. For example, text view at window
        // (40, 300), root at (0, 100), release at (10, 20) moves the anchor by (50, 220).
        getView().getLocationInWindow(anchorWindowLocation);
        descriptionText.getLocationInWindow(windowLocation);

        Point touchPoint = new Point(0, 0);
        // The release position is preferred. Before any touch at all, the anchor goes to the text
        // view's top-left corner.
        if (upPoint != null) {
            touchPoint = upPoint;
        } else if (downPoint != null) {
            touchPoint = downPoint;
        }

        // move the anchor to the touch point
        anchorView.setTranslationX(touchPoint.x + (windowLocation[0] - anchorWindowLocation[0]));
        anchorView.setTranslationY(touchPoint.y + (windowLocation[1] - anchorWindowLocation[1]));

        // Hyphens become spaces so only the first part of a hyphenated phrase is searched. For
        // example, " well-known " gives "well known", then after Helper.cleanText and the cut
        // below just "well".
        String normalizedQuery = query.trim().replace("-", " ").trim();
        normalizedQuery = Helper.cleanText(normalizedQuery, getActivity()).trim();
        // A selection that cleans down to nothing, such as only hyphens and spaces, ends without a
        // message.
        if (normalizedQuery.isEmpty()) {
            return;
        }
        int spaceIndex = normalizedQuery.indexOf(" ");
        if (spaceIndex > 0) {
            normalizedQuery = normalizedQuery.substring(0, spaceIndex);
        }
        final String lastWord = normalizedQuery;
        searchCallback = new SearchCallback() {
            @Override
            public void onSearchResult(final List<ContentItem> results, final String query, final ContentItem item) {
                // An exact title match can only arrive on the first pass, where startPoint is 0.
                // It opens that item directly.
                if (item != null) {
                    if (host != null) {
                        spannedText = null;
                        host.openItem(item.id);
                    }
                } else {
                    // Suggestions are accepted while the prefix is longer than
                    // AppSettings.minSearchLength, or for the full word on the first pass. Once
                    // the prefix is shorter and at or below that limit, a "word not found" toast
                    // ends the search.
                    if (query.length() > AppSettings.minSearchLength || query.length() == lastWord.length()) {
                        if (results.size() > 0) {
                            final PopupMenu resultsMenu = new PopupMenu(getActivity(), anchorView);
                            for (int i = 0; i < results.size(); i++) {
                                ContentItem result = results.get(i);
                                resultsMenu.getMenu().add(1, result.id, i, result.title);
                            }
                            resultsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (host != null) {
                                        spannedText = null;
                                        host.openItem(item.getItemId());
                                    }
                                    return true;
                                }
                            });
                            resultsMenu.show();
                        } else {
                            // No suggestions means one more character is cut. For "walking" (7
                            // letters) the first retry uses startPoint 7-7+1=1 and prefix
                            // "walkin". After that 6-letter prefix the next uses 7-6+1=2 and
                            // "walki".
                            searchWord(lastWord, lastWord.length() - query.length() + 1, searchCallback);
                        }
                    } else {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), ResourceIds.wordNotFound, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
        searchWord(lastWord, 0, searchCallback);
    }

    /**
     * Looks up the query, shortened by the given number of characters, in the background and
     * passes the results to the callback.
     *
     * @param query      The query text
     * @param startPoint The number of characters cut from the end of the query
     * @param callback   The callback to notify on search completion
     */
    public void searchWord(final String query, final int startPoint, final SearchCallback callback) {
        final AsyncTask<String, String, String> searchTask = new AsyncTask<String, String, String>() {
            List<ContentItem> suggestions;
            String prefix;
            ContentItem match;

            @Override
            protected String doInBackground(final String... params) {
                // For example, query "walking" with startPoint 2 gives the prefix "walki". The
                // value is kept for the callback.
                prefix = query.substring(0, query.length() - startPoint);
                if (isCancelled()) {
                    return null;
                }
                // Exact title matching is tried only on the first pass. Shorter prefixes go
                // straight to the suggestion search.
                if (startPoint == 0) {
                    match = repository.findItemByTitle(query, false, false);
                }
                if (match == null) {
                    suggestions = repository.searchSuggestions(Helper.normalizeQuery(prefix, getActivity()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(final String s) {
                super.onPostExecute(s);
                // A cancelled task delivers nothing. Otherwise suggestions is null whenever an
                // exact match was found.
                if (isCancelled()) {
                    return;
                }
                callback.onSearchResult(suggestions, prefix, match);
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Copies the item text to the system clipboard, then notifies the user that text was copied.
     */
    private void copyText() {
        if (getContext() == null) {
            return;
        }

        if (currentItem == null) {
            return;
        }

        final String text;
        final int type = AppSettings.getCopyingType(getContext());

        // A copying type equal to AppSettings.currentTab copies the title alone. Other types copy
        // the body, preceded by the category title and a blank line for ad-free users whose item
        // has a category. Type 2 also puts the title and a newline in front.
        if (type == AppSettings.currentTab) {
            text = currentItem.title;
        } else {
            final String content = (AppSettings.isAdFree(getActivity()) && currentItem.category != null ?
                    currentItem.category.title + "\n\n" : "") + currentItem.shareText;
            text = type == 2 ? currentItem.title + "\n" + content : content;
        }

        final ClipboardManager manager;
        try {
            manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager == null) {
                return;
            }

            // The listener is added just before the clip is set, so the change it triggers shows a
            // single toast. It then removes itself until the next copy adds it again.
            if (clipListener == null) {
                clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        if (getContext() == null) {
                            return;
                        }
                        Toast.makeText(getContext(), ResourceIds.textCopied, Toast.LENGTH_SHORT).show();
                        manager.removePrimaryClipChangedListener(clipListener);
                    }
                };
            }

            final ClipData clipData = ClipData.newPlainText("text", text);
            manager.addPrimaryClipChangedListener(clipListener);
            manager.setPrimaryClip(clipData);
        } catch (Exception ignored) {
        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.COPY, getContext());
    }

    /**
     * Opens web links in the browser; any other link is looked up as a dictionary word.
     */
    @Override
    public void onLinkClick(final String word) {
        if (word.startsWith("http://") || word.startsWith("https://")) {
            Helper.openLink(getActivity(), word);
            Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.OPEN_LINK, getContext());
        } else {
            // Any other link is treated as an item title, and an unknown title does nothing.
            // spannedText is cleared before the host opens the found item.
            final ContentItem item = repository.findItemByTitle(word, false, false);
            if (item != null) {
                spannedText = null;
                if (host != null) {
                    host.openItem(item.id);
                }
            }
        }
    }

    /**
     * Displays a chooser for the copying type and saves the selected value.
     */
    private void showCopyingTypeChooser() {
        if (getContext() == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(ResourceIds.copyingTypeTitle);
        // The list is pre-checked at the saved type. A tap saves that index as the new type, which
        // copyText reads next time.
        builder.setSingleChoiceItems(ArrayIds.copyingTypes, AppSettings.getCopyingType(getContext()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AppSettings.saveCopyingType(which, getActivity());
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.COPYING_MANAGER, getContext());
    }

    /**
     * Increases text size.
     */
    private void increaseFontSize() {
        // Works in pixels: a 42 px size becomes 43 px. The value read back from the view is saved,
        // so onCreateView applies it to later pages.
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionText.getTextSize() + 1);
        AppSettings.setDescriptionTextSize(getActivity(), descriptionText.getTextSize());
    }


    /**
     * Decreases text size.
     */
    private void decreaseFontSize() {
        // Mirror of increaseFontSize, one pixel smaller, with the result saved the same way.
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionText.getTextSize() - 1);
        AppSettings.setDescriptionTextSize(getActivity(), descriptionText.getTextSize());
    }

    /**
     * Finds the next item in the background and opens it.
     */
    private void loadNextItem() {
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.NEXT, getContext());
        final StringAsyncTask searchTask = new StringAsyncTask() {
            int foundItemId;

            @Override
            protected String doInBackground(final String... params) {
                // HistoryFilters.loadItems runs off the main thread. An id below 1 means there is
                // no next item.
                foundItemId = HistoryFilters.loadItems(getContext(), currentItem.id, WordGeneratorDialog.ActionType.TYPE_NEXT);

                return null;
            }

            @Override
            protected void onPostExecute(final String s) {
                if (foundItemId < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), ResourceIds.noNextItem, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // A null spannedText means the description is not built yet, or another navigation
                // already cleared it. The found item is then dropped.
                if (spannedText == null) {
                    return;
                }
                spannedText = null;
                if (host != null) {
                    host.openItem(foundItemId);
                }
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    /**
     * Finds the previous item in the background and opens it.
     */
    private void loadPreviousItem() {
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.PREVIOUS, getContext());
        final StringAsyncTask searchTask = new StringAsyncTask() {
            int foundItemId;

            @Override
            protected String doInBackground(final String... params) {
                // Same lookup as loadNextItem, using TYPE_PREVIOUS.
                foundItemId = HistoryFilters.loadItems(getContext(), currentItem.id, WordGeneratorDialog.ActionType.TYPE_PREVIOUS);

                return null;
            }

            @Override
            protected void onPostExecute(final String s) {
                if (foundItemId < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), ResourceIds.noPreviousItem, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (spannedText == null) {
                    return;
                }
                spannedText = null;
                if (host != null) {
                    // The previous item opens with ENTER_FROM_LEFT, while next and random items
                    // use the host's plain openItem.
                    host.openItemWithDirection(foundItemId, MainActivity.EnterDirection.ENTER_FROM_LEFT);
                }
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    /**
     * Finds a random item in the background, using {@link WordGeneratorDialog.ActionType#TYPE_RANDOM},
     * and opens it.
     */
    public void loadRandomItem() {
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.RANDOM, getContext());
        final StringAsyncTask searchTask = new StringAsyncTask() {
            int foundItemId;

            @Override
            protected String doInBackground(final String... params) {
                // Same lookup as loadNextItem, using TYPE_RANDOM, with the same null-spannedText
                // guard before opening.
                foundItemId = HistoryFilters.loadItems(getContext(), currentItem.id, WordGeneratorDialog.ActionType.TYPE_RANDOM);

                return null;
            }

            @Override
            protected void onPostExecute(final String s) {
                if (foundItemId < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), ResourceIds.noRandomItem, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if (spannedText == null) {
                    return;
                }

                spannedText = null;

                if (host != null) {
                    host.openItem(foundItemId);
                }
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private void showEditDialog() {
        // Opens the editor in UPDATE mode for the current item. Its results come back through the
        // ItemEditDialog.ChangeListener methods, which rebuild this view.
        final ItemEditDialog dialog = ItemEditDialog.newInstance(currentItem.id, null, -1, ItemEditDialog.ItemAction.UPDATE);
        dialog.setChangeListener(this);
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "show_edit_manager");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Displays bookmark manager for the current item.
     */
    private void showBookmarkManager() {
        // The bookmark dialog gets a one-element id array in ADD_ITEM mode. Analytics is logged
        // even when the dialog could not be shown.
        final DialogFragment dialog = BookmarkDialogFragment.newInstance(new int[]{currentItem.id}, BookmarkDialogFragment.AddMode.ADD_ITEM);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
				dialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.BOOKMARK_MANAGER, getContext());
    }

    /**
     * Displays toolbar manager.
     */
    private void showToolbarManager() {
        final ToolbarEditorDialog dialog = ToolbarEditorDialog.newInstance();

        // Reset and save do the same work: reload the entries into the shared list, scroll back to
        // the first one, look the entries up again through refreshViews, and drop the cached
        // overflow menu so it is rebuilt. A null reload keeps the current toolbar untouched.
        dialog.setListener(new ToolbarEditorDialog.ToolbarChangeListener() {
            @Override
            public void onReset() {
                final List<SettingItem> refreshed = ItemRegistry.getItems(getActivity());
                if (refreshed == null) {
                    return;
                }
                items.clear();
                items.addAll(refreshed);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                refreshViews();
                overflowMenu = null;
            }

            @Override
            public void onSave() {
                final List<SettingItem> refreshed = ItemRegistry.getItems(getActivity());
                if (refreshed == null) {
                    return;
                }
                items.clear();
                items.addAll(refreshed);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                refreshViews();
                overflowMenu = null;
            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "description_toolbar_manager");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.TOOLBAR_MANAGER, getContext());
    }

    /**
     * Displays note manager for the current item.
     */
    private void showNoteManager() {
        // Reached from the toolbar and from a long press on either note layout. The dialog reports
        // back through NoteEditDialog.Listener: onNoteAdded, onNoteUpdated and onNoteDeleted.
        final NoteEditDialog dialog = NoteEditDialog.newInstance(currentItem.id);
        dialog.setListener(this);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
				dialog.show(getFragmentManager(), "note_manager");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }

        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.NOTE_MANAGER, getContext());
    }

    public void showHistoryManager() {
        // Opens the history dialog for the current item with the same guard as the other dialogs,
        // without logging analytics.
        final DialogFragment dialog = HistoryDialog.newInstance(currentItem.id);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "history_manager");
            } catch (Exception e) {
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Shows a hint above the anchor with an arrow and overlay, at most 500 px wide, in the app's
     * tooltip style. It returns early once the fragment has no activity.
     */
    private void showTooltip(final View anchor, final int hint) {
        if (getActivity() == null) {
            return;
        }
        final FragmentActivity activity = getActivity();
        final it.sephiroth.android.library.tooltip.Tooltip.Builder builder = new it.sephiroth.android.library.tooltip.Tooltip.Builder(101);
        builder.anchor(anchor, it.sephiroth.android.library.tooltip.Tooltip.Gravity.TOP);
        builder.closePolicy(it.sephiroth.android.library.tooltip.Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0L); // no timeout: a touch closes it
        builder.text(getResources(), hint);
        builder.maxWidth(500);
        builder.withArrow(true);
        builder.withOverlay(true);
        builder.withStyleId(Styles.tooltipStyle);
        builder.build();
        it.sephiroth.android.library.tooltip.Tooltip.make(activity, builder).show();
    }

    /**
     * Speaks the description text and highlights its toolbar button.
     */
    private void speakDescription() {
        View selectedView = null;
        if (adapter != null) {
            // Moves the highlight from the title entry to the description entry and keeps that
            // entry's view as the anchor for a language popup.
            if (titleSpeechEntry != null) {
                titleSpeechEntry.setHighlighted(false);
                int index = items.indexOf(titleSpeechEntry);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                }
            }
            if (descriptionSpeechEntry != null) {
                descriptionSpeechEntry.setHighlighted(true);
                int index = items.indexOf(descriptionSpeechEntry);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                    selectedView = recyclerView.findViewHolderForAdapterPosition(index).itemView;
                }
            }
        }
        // An item with lang 0 has its description spoken in SECOND_LANG, and any other value in
        // FIRST_LANG. speakCurrentItem maps the title the opposite way.
        SpeechEngine.Language lang = SpeechEngine.Language.FIRST_LANG;
        if (currentItem.lang == 0) {
            lang = SpeechEngine.Language.SECOND_LANG;
        }
        speakSelection(descriptionText.getText().toString(), lang, selectedView);
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.TTS, getContext());
    }

    /**
     * Highlights the title entry instead, and speaks currentItem.title: lang 0 uses FIRST_LANG,
     * other values SECOND_LANG.
     */
    private void speakCurrentItem() {
        View selectedView = null;
        if (adapter != null) {
            if (titleSpeechEntry != null) {
                titleSpeechEntry.setHighlighted(true);
                int index = items.indexOf(titleSpeechEntry);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                    selectedView = recyclerView.findViewHolderForAdapterPosition(index).itemView;
                }
            }
            if (descriptionSpeechEntry != null) {
                descriptionSpeechEntry.setHighlighted(false);
                int index = items.indexOf(descriptionSpeechEntry);
                if (index > -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }

        SpeechEngine.Language lang = SpeechEngine.Language.FIRST_LANG;
        if (currentItem.lang != 0) {
            lang = SpeechEngine.Language.SECOND_LANG;
        }
        speakSelection(currentItem.title, lang, selectedView);
        Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.TTS, getContext());
    }

    /**
     * Works as a toggle: a running utterance is stopped and highlights cleared. Otherwise, with no
     * selection the whole text is spoken. With a selection and same-locale names, the range is
     * spoken in FIRST_LANG. With no toolbar view to anchor to, the whole text is spoken in
     * FIRST_LANG. Else a popup lets the user pick the range's language.
     */
    private void speakSelection(final String wholeText, final SpeechEngine.Language language, final View focusedView) {


        if (speechController != null && speechController.isSpeaking()) {
            speechController.stop();
            updateHighlightState();
            return;
        }

        if (descriptionText.getSelectionStart() == descriptionText.getSelectionEnd()) {
            speak(null, language, wholeText);
        } else {

            if(AppSettings.isSameLocaleNames(getActivity())){
                final String text = descriptionText.getText().toString().substring(descriptionText.getSelectionStart(), descriptionText.getSelectionEnd());
                speak(null, SpeechEngine.Language.FIRST_LANG, text);
                return;
            }


            if (focusedView == null) {
                speak(null, SpeechEngine.Language.FIRST_LANG, wholeText);
                return;
            }

            // let the user pick the language for the selected text
            final PopupMenu menu = new PopupMenu(getActivity(), focusedView);
            menu.getMenuInflater().inflate(MenuIds.menuSelection, menu.getMenu());
            Helper.showMenuIcons(menu);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // The selection is read again when an entry is picked, so it reflects the
                    // range at that moment.
                    final String text = descriptionText.getText().toString().substring(descriptionText.getSelectionStart(), descriptionText.getSelectionEnd());
                    if (item.getItemId() == ViewIds.speakFirstLanguage) {
                        speak(null, SpeechEngine.Language.FIRST_LANG, text);
                        menu.dismiss();
                    } else {
                        speak(null, SpeechEngine.Language.SECOND_LANG, text);
                        menu.dismiss();
                    }
                    Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.TTS, getContext());
                    return false;
                }
            });
            menu.show();
        }
    }


    /**
     * Speaks the text in the given language, or stops speaking if speech is already running.
     * Shows a message when the language is not available.
     *
     * @param language The language to speak
     * @param text     The text to speak
     */
    private void speak(final View focusedView, final SpeechEngine.Language language, final String text) {

        if (getActivity() == null || getActivity().getResources() == null) {
            return;
        }

        // Each language needs both its layout setting (isWideLayout for the first, isTabletLayout
        // for the second) and an available voice. Otherwise a snackbar names the missing language
        // and the highlights are cleared.
        if (language == SpeechEngine.Language.FIRST_LANG &&
                (!AppSettings.isWideLayout(getActivity()) ||
                        !speechController.isFirstLanguageAvailable(getContext()))) {

            final String localeName = getActivity().getResources().getString(ResourceIds.firstLanguageName);
            final String message = getActivity().getResources().getString(ResourceIds.ttsLanguageMissing
                    , localeName);
            Helper.showSnackbar(messageLayout, message, null);
            updateHighlightState();
            return;
        } else if (language == SpeechEngine.Language.SECOND_LANG &&
                (!AppSettings.isTabletLayout(getActivity()) ||
                        !speechController.isSecondLanguageAvailable(getContext()))) {
            final String localeName = getActivity().getResources().getString(ResourceIds.secondLanguageName);
            final String message = getActivity().getResources().getString(ResourceIds.ttsLanguageMissing
                    , localeName);
            Helper.showSnackbar(messageLayout, message, null);
            updateHighlightState();
            return;
        }
        // Blank text is not spoken, and any highlight the caller set stays in place.
        if (!speechController.isSpeaking()) {
            if (text.trim().isEmpty()) {
                return;
            }
            Log.v("rowan", "rowan: speak: " + language + " : " + text);
            speechController.speakInLanguage(language, text, getActivity());
        } else {
            if (speechController != null) {
                speechController.stop();
            }
            updateHighlightState();
        }
    }

    /**
     * Clears both speech highlights and refreshes only their rows. It returns early until the
     * adapter exists.
     */
    private void updateHighlightState() {
        if (adapter == null) {
            return;
        }
        if (titleSpeechEntry != null) {
            titleSpeechEntry.setHighlighted(false);
            int index = items.indexOf(titleSpeechEntry);
            if (index > -1) {
                adapter.notifyItemChanged(index);
            }
        }
        if (descriptionSpeechEntry != null) {
            descriptionSpeechEntry.setHighlighted(false);
            int index = items.indexOf(descriptionSpeechEntry);
            if (index > -1) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onBookmarkItemsCleared(final int option) {
        if (option == getCurrentOption()) {
            return;
        }
        if (currentItem.bookmarks != null) {
            currentItem.bookmarks.clear();
            currentItem.bookmarks = null;
        }
        updateBookmarkViews();
    }

    @Override
    public void onBookmarksCleared(final int option) {
        if (option != getCurrentOption()) {
            if (currentItem != null) {
                if (currentItem.bookmarks != null) {
                    currentItem.bookmarks.clear();
                    currentItem.bookmarks = null;
                }
                updateBookmarkViews();
            }
        }
    }

    @Override
    public void onFavoritesCleared(final int option) {
        if (option == getCurrentOption()) {
            return;
        }
        if (currentItem != null) {
            currentItem.favorite = 0;
        }
        if (favoriteEntry != null) {
            favoriteEntry.setToggled(false);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNotesCleared(final int option) {
        if (option == getCurrentOption()) {
            return;
        }
        if (currentNote != null) {
            currentNote = null;
        }
        updateNoteViews();
    }

    @Override
    public boolean onLongClick(final View v) {
        if (v.getId() == firstNoteLayout.getId()) {
            showNoteManager();
        } else if (v.getId() == secondNoteLayout.getId()) {
            showNoteManager();
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        savedState = true;
        outState.putBoolean(ANIM_FINISHED_KEY, true);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onNoteUpdated(final DictEntry note) {
        currentNote = note;
        note.item = currentItem;
        updateNoteViews();
        if (host != null) {
            host.notifyNoteUpdated(getCurrentOption(), currentNote);
        }
    }


    @Override
    public void onBookmarkUpdated(final int option, final ItemTag tag) {
        if (getCurrentOption() != option) {
            if (currentItem != null && currentItem.bookmarks != null) {
                final int index = currentItem.bookmarks.indexOf(tag);

                if (index > -1) {
                    currentItem.bookmarks.get(index).color = tag.color;
                    currentItem.bookmarks.get(index).title = tag.title;
                    currentItem.bookmarks.get(index).createdDate = tag.createdDate;
                    updateBookmarkViews();
                }
            }
        }
    }


    @Override
    public void onItemDeleted(final int id) {
        if (host != null) {
            host.notifyItemDeleted(getCurrentOption(), id);
        }
    }


    @Override
    public void onItemEdited(final ContentItem item) {
        closeFragment();
        if (host != null) {
            host.notifyItemEdited(getCurrentOption(), item);
        }
    }


    @Override
    public void onLanguageStatus(final int status, final String language) {
        if (getActivity() != null && getActivity().getResources() != null) {
            if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateHighlightState();
                        }
                    });
                }
                if (getActivity() != null && getActivity().getResources() != null) {
                    final Resources resources = getActivity().getResources();
                    final int nameRes;
                    // The reported language is compared with the primary subtag of the second
                    // fallback tag; for example, "de-DE".split("-")[0] gives "de". A match names
                    // the second language in the message, anything else the first.
                    if (language.equals(AppSettings.getFallbackLanguageTag2(getActivity()).split("-")[0])) {
                        nameRes = ResourceIds.secondLanguageName;
                    } else {
                        nameRes = ResourceIds.firstLanguageName;
                    }
                    final String localeName = resources.getString(nameRes);
                    final String message = getActivity().getResources().getString(ResourceIds.ttsLanguageMissing, localeName);
                    Helper.showSnackbar(messageLayout, message, null);
                }
            } else if (status == TextToSpeech.LANG_MISSING_DATA) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateHighlightState();
                        }
                    });
                }
                // Missing voice data starts the platform's TTS data installer. A failure to start
                // it is ignored.
                try {
                    final Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            } else if (status == TextToSpeech.LANG_MISSING_DATA && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateHighlightState();
                    }
                });
            }
        }
    }

    @Override
    public void onLanguageUnavailable(final boolean success, final String language) {
    }

    @Override
    public void onUtteranceDone(final String hash) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateHighlightState();
                }
            });
        }
    }

    @Override
    public void onError(final String hash) {
        onUtteranceDone(hash);
    }


    @Override
    public void onErrorCode(final String languageTag, final int status) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateHighlightState();
                }
            });
        }
    }


    @Override
    public void onBookmarkItemAdded(final int option, ItemRef ref) {
        if (getCurrentOption() != option) {
            if (currentItem != null && ref.item.id == currentItem.id) {
                if (currentItem.bookmarks == null) {
                    currentItem.bookmarks = new ArrayList<>();
                }
                currentItem.bookmarks.add(0, ref.detail);
                updateBookmarkViews();
            }
        }
    }


    @Override
    public void onSharedDataChanged() {
        if (selectionCallback != null) {
            selectionCallback.finishActionMode();
        }
        if (currentItem != null && favoriteEntry != null && adapter != null) {
            favoriteEntry.setToggled(currentItem.favorite == 1);
            adapter.notifyDataSetChanged();
            updateBookmarkViews();
            updateNoteViews();
            if (descriptionText != null) {
                final ColorStateList textColors = descriptionText.getTextColors();
                if (AppSettings.getDescriptionTextSize(getActivity()) < 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        descriptionText.setTextAppearance(AppSettings.getTextSizeStyle(getActivity()));
                    } else {
                        descriptionText.setTextAppearance(getActivity(), AppSettings.getTextSizeStyle(getActivity()));
                    }
                }
                descriptionText.setTextColor(textColors);
            }
        }
    }

    @Override
    public void onBookmarkEmptied(final int option, final int tagId) {
        if (getCurrentOption() == option) {
            return;
        }
        if (currentItem != null && currentItem.bookmarks != null) {
            final int index = currentItem.bookmarks.indexOf(new ItemTag(tagId));
            if (index > -1) {
                currentItem.bookmarks.remove(index);
                updateBookmarkViews();
            }
        }
    }


    @Override
    public void onFavoriteRemoved(final int option, final int id) {
        if (getCurrentOption() != option) {
            if (currentItem != null && currentItem.id == id) {
                currentItem.favorite = 0;
                if (favoriteEntry != null) {
                    favoriteEntry.setToggled(false);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBookmarkItemRemoved(final int option, final int tagId, final int itemId) {
        if (getCurrentOption() != option) {
            if (currentItem != null && currentItem.id == itemId) {
                if (currentItem.bookmarks != null) {
                    if (currentItem.bookmarks.contains(new ItemTag(tagId))) {
                        currentItem.bookmarks.remove(new ItemTag(tagId));
                        updateBookmarkViews();
                    }
                }
            }
        }
    }

    @Override
    public void onItemLongClick(final SettingItem item) {
        if (getContext() == null) {
            return;
        }
        if (item.itemId == 9) {
            showPreviousWordGenerator();
        } else if (item.itemId == 8) {
            showNextWordGenerator();
        } else if (item.itemId == 6) {
            showRandomWordGenerator();
        } else if (item.itemId == 16) {
            showCopyingTypeChooser();
        }
    }

    @Override
    public void onUtteranceStart(final String hash) {

    }

    @Override
    public void onSpeakStart(final String hash) {

    }

    @Override
    public void onItemButtonClick(final SettingItem item) {
        if (item.itemId == 5) {
            speakCurrentItem();
        } else if (item.itemId == 7) {
            speakDescription();
        }
    }


    @Override
    public void onItemClick(final SettingItem item, final View anchor) {
        if (item.isCollapsible() && !item.isTooltipShown(getActivity()) && anchor != null) {
            showTooltip(anchor, item.getDescriptionRes());
            item.markTooltipShown(getActivity());
        }
        if (item.itemId == 1) {
            toggleFavorite();
        } else if (item.itemId == 2) {
            showBookmarkManager();
        } else if (item.itemId == 4) {
            shareSelection();
        } else if (item.itemId == 3) {
            showNoteManager();
        } else if (item.itemId == 6) {
            loadRandomItem();
        } else if (item.itemId == 8) {
            loadNextItem();
        } else if (item.itemId == 9) {
            loadPreviousItem();
        } else if (item.itemId == 12) {
            increaseFontSize();
        } else if (item.itemId == 13) {
            decreaseFontSize();
        } else if (item.itemId == 5) {
            speakCurrentItem();
        } else if (item.itemId == 7) {
            speakDescription();
        } else if (item.itemId == 10) {
            showEditDialog();
        } else if (item.itemId == 15) {
            showToolbarManager();
        } else if (item.itemId == 14) {
            showHistoryManager();
        } else if (item.itemId == 16) {
            copyText();
        }
    }

    @Override
    public int getCurrentOption() {
        return 4;
    }

    /**
     * Exit counterpart of the slide-in: fades out while moving 400 px right over 200 ms. The
     * caller's listener learns when it ends; getView() must still return the view.
     */
    public void animateOut(final Animator.AnimatorListener listener) {
        final AnimatorSet set = new AnimatorSet();
        final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(getView(), "alpha", 1, 0);
        set.setDuration(200);
        set.addListener(listener);
        final ObjectAnimator trAnimX = ObjectAnimator.ofFloat(getView(), "translationX", 0, 400);
        set.play(alphaAnim).with(trAnimX);
        set.start();
    }

    /**
     * Result of one searchWord pass: suggestions for the prefix (null when an exact match was
     * found), the prefix searched, and the exact match or null.
     */
    interface SearchCallback {
        void onSearchResult(final List<ContentItem> suggestions, final String query, final ContentItem match);
    }

    /**
     * Replaces the text selection toolbar with this page's actions. It swaps the movement method
     * while the mode is open and tells the host when selection mode starts and ends.
     */
    private class SelectionActionCallback implements ActionMode.Callback {

        /**
         * Current action mode, kept so onSharedDataChanged can close it through finishActionMode.
         */
        ActionMode mode;

        public void finishActionMode() {
            if (mode != null) {
                mode.finish();
            }
        }


        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            this.mode = mode;
            if (host != null) {
                host.setSelectionMode(true);
            }
            // keep only the system select-all and copy actions
            final List<Integer> selectedIds = new ArrayList<>();
            selectedIds.add(android.R.id.selectAll);
            selectedIds.add(android.R.id.copy);
            // The ids are collected first because removing items while indexing the menu would
            // shift the remaining positions and skip entries.
            final List<Integer> itemIds = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                itemIds.add(menu.getItem(i).getItemId());
            }

            for (int i = 0; i < itemIds.size(); i++) {
                if (!selectedIds.contains(itemIds.get(i))) {
                    menu.removeItem(itemIds.get(i));
                }
            }

            // The saved movement method replaces LinkMovementMethod while the mode is open;
            // onDestroyActionMode puts link handling back.
            if (descriptionText != null) {
                if (defaultMovementMethod != null) {
                    descriptionText.setMovementMethod(defaultMovementMethod);
                }
            }

            mode.getMenuInflater().inflate(MenuIds.menuActions, menu);
            // Without compact layout both speak actions go. With same-locale names only the single
            // actionSpeak stays; otherwise actionSpeakMenu stays and actionSpeak is removed.
            if (!AppSettings.isCompactLayout(getActivity())) {
                menu.removeItem(ViewIds.actionSpeak);
                menu.removeItem(ViewIds.actionSpeakMenu);
            } else if (AppSettings.isSameLocaleNames(getActivity())) {
                menu.removeItem(ViewIds.actionSpeakMenu);
            } else {
                menu.removeItem(ViewIds.actionSpeak);
            }

            if (!AppSettings.isSmartWordsEnabled(getContext())) {
                menu.removeItem(ViewIds.actionAdd);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false reports that the menu is left unchanged when the mode is refreshed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // The selection bounds are read once per click, and every action below uses these two
            // values.
            final int selStart = descriptionText.getSelectionStart();
            final int selEnd = descriptionText.getSelectionEnd();

            final int id = item.getItemId();

            if (id == ViewIds.actionAdd) {
                // The bounds are checked against the shared text view so substring stays inside
                // it. An empty or reversed selection does nothing but still consumes the click.
                if (SharedViews.sharedTextView != null
                        && SharedViews.sharedTextView.getText().length() > 0
                        && selEnd > selStart
                        && SharedViews.sharedTextView.getText().length() >= selEnd) {
                    final ItemEditDialog dialog = ItemEditDialog.newInstance(-1, SharedViews.sharedTextView.getText().toString().substring(selStart, selEnd), -1, ItemEditDialog.ItemAction.ADD);
                    dialog.setEditListener(new ItemEditDialog.EditListener() {
                        @Override
                        public void onItemAdded(final ContentItem item) {
                            if (host != null) {
                                host.openNewItem(item.id, getCurrentOption());
                            }
                        }

                        @Override
                        public void onItemUpdated(final ContentItem item) {
                            // Called when the selected word already exists as an item. With search
                            // enabled, the user may dismiss the add dialog by its tag and open the
                            // existing item in UPDATE mode; otherwise only an OK button is shown.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(ResourceIds.itemAlreadyExists);
                            if (AppSettings.isSearchEnabled(getContext())) {
                                builder.setPositiveButton(ResourceIds.editItem, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        final Fragment topFragment = getFragmentManager().findFragmentByTag("show_add_manager");
                                        if (topFragment != null) {
                                            ((DialogFragment)topFragment).dismiss();
                                        }

                                        final ItemEditDialog editDialog = ItemEditDialog.newInstance(item.id, null, -1, ItemEditDialog.ItemAction.UPDATE);
                                        editDialog.setChangeListener(DescriptionFragment.this);
                                        final FragmentActivity fragmentActivity = getActivity();
                                        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
                                            try {
                                                editDialog.show(getFragmentManager(), "edit_dialog");
                                            } catch (Exception e) {
                                                crashlytics.recordException(e);
                                            }
                                        }
                                    }
                                });
                                builder.setNegativeButton(android.R.string.no, null);
                            } else {
                                builder.setPositiveButton(android.R.string.ok, null);
                            }

                            final AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });

                    try {
                        dialog.show(getFragmentManager(), "show_add_manager");
                    } catch (Exception e) {
                    }

                    Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.ADD, getContext());
                }
                return true;
            } else if (id == ViewIds.actionShare) {
                // Shares the selected range of shareText, then closes the selection mode.
                Helper.shareText(currentItem.shareText, selStart, selEnd, getActivity());
                Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.SHARE_TEXT, getContext());
                mode.finish();
                return true;
            } else if (id == ViewIds.actionSearch) {
                if (SharedViews.sharedActivity != null
                        && SharedViews.sharedTextView != null
                        && SharedViews.sharedTextView.getText().length() > 0
                        && selEnd > selStart
                        && SharedViews.sharedTextView.getText().length() >= selEnd) {
                    // Runs searchSelection on the selected text, using the shared text view with
                    // the same bounds check as the add action.
                    searchSelection(SharedViews.sharedTextView.getText().toString().substring(selStart, selEnd), item);
                    Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.SEARCH, getContext());
                }
                return true;
            } else if (id == ViewIds.actionSpeak) {
                // The three speak actions all speak the selected range. actionSpeak and
                // actionSpeakFirst use FIRST_LANG, actionSpeakSecond uses SECOND_LANG, and the
                // mode stays open.
                Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.TTS_FROM_TLBR, getContext());
                String text = descriptionText.getText().toString().substring(selStart, selEnd);
                speak(null, SpeechEngine.Language.FIRST_LANG, text);
                return true;
            } else if (id == ViewIds.actionSpeakFirst) {
                Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.TTS_FROM_TLBR, getContext());
                String text = descriptionText.getText().toString().substring(selStart, selEnd);
                speak(null, SpeechEngine.Language.FIRST_LANG, text);
                return true;
            } else if (id == ViewIds.actionSpeakSecond) {
                Analytics.logSelectContent(Analytics.PageName.PAGE_DESCRIPTION, Analytics.Event.TTS_FROM_TLBR, getContext());
                String text = descriptionText.getText().toString().substring(selStart, selEnd);
                speak(null, SpeechEngine.Language.SECOND_LANG, text);
                return true;
            }


            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            if (host != null) {
                host.setSelectionMode(false);
                host.onRefresh();
            }
        }
    }

    /**
     * Static holder shared by every instance. onCreateView overwrites both fields on each view
     * build, so they point to the latest page's activity and description view.
     */
    private static class SharedViews {
        static Activity sharedActivity;
        static TextView sharedTextView;
    }
}
