/*
 * Creates or edits an alarm: its title, time, weekdays and the source its sentences come from
 * (random, favorites, bookmarks or history). onCreate reads the item id and mode from the
 * arguments built by newInstance. In edit mode it loads the alarm, and in both modes it caches
 * counts, bookmarks and categories from the database. onCreateDialog runs after that and builds
 * the lists and spinners from those cached values. The source spinner decides which option rows
 * are shown, and saveAlarm turns the widgets into a SourceSet, validates it and hands the result
 * to AlarmController before notifying the listener.
 */
package com.bravolor.mainmodel.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.R;
import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.CategoryIcons;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.training.TrainingSetupDialog.TitleResourceAdapter;
import com.dpro.widgets.WeekdaysPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Listens for its own buttons, both spinners and selection changes in the two BookmarkAdapter
 * lists, so each callback first checks which view or adapter fired.
 */
public class AlarmEditDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, BookmarkAdapter.SelectionListener {
    /**
     * Argument keys and mode values filled by newInstance and read back in onCreate; mode decides
     * whether alarmItem is loaded and whether the delete button shows.
     */
    public static String ARG_ACTION_TYPE = "action_type";
    public static String ARG_ITEM_ID = "item_key_id";
    public static int MODE_CREATE = 2;
    public static int MODE_EDIT = 1;
    int alarmId;
    AlarmController alarmController;
    /**
     * Stays null when creating; the delete button is hidden then, and the other uses check mode
     * first.
     */
    AlarmItem alarmItem;
    RecyclerView bookmarkRecycler;
    AppCompatSpinner sourceSpinner;
    ImageView closeButton;
    RecyclerView categoryRecycler;
    BookmarkAdapter categoryAdapter;
    View categoryRow;
    View bookmarkRow;
    View languageRow;
    View favoriteRow;
    View historyRow;
    AppCompatSpinner languageSpinner;
    int mode;
    EditText titleInput;
    TimePicker timePicker;
    WeekdaysPicker weekdaysPicker;
    private AlarmEditListener listener;
    /**
     * Cached in onCreate and used by saveAlarm as the sentence count for the favorites and history
     * sources.
     */
    int favoriteCount = 0;
    int historyCount = 0;
    /**
     * Bookmarks plus a synthetic "all" entry with id 0 at index 0, built by loadBookmarks.
     */
    List<ItemTag> bookmarkItems;
    com.bravolor.mainmodel.helper.DictionaryDbHelper dataSource;
    /**
     * Subcategories plus an "all" entry; filled only for ad-free users, and read only behind the
     * same ad-free check.
     */
    List<ContentItem> categoryItems;
    BookmarkAdapter bookmarkAdapter;

    @TargetApi(Build.VERSION_CODES.M)
    private void setPickerHour(int hour) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
        } else timePicker.setCurrentHour(hour);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setPickerMinute(int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setMinute(minute);
        } else timePicker.setCurrentMinute(minute);
    }

    /**
     * Hides all three option rows, then shows the ones for the selected source. Random shows the
     * language row only when swiping is enabled and the category row only for ad-free users.
     * Bookmarks shows the bookmark list, and favorites or history show no extra row.
     */
    private void updateSourceRows() {
        // spinner positions shift with the visible pages, so match on the selected title
        int selectedTitle = (int) sourceSpinner.getSelectedItem();
        bookmarkRow.setVisibility(View.GONE);
        languageRow.setVisibility(View.GONE);
        categoryRow.setVisibility(View.GONE);
        if (selectedTitle==R.string.source_random) {
            languageRow.setVisibility(AppSettings.isSwipeEnabled(getContext())?View.VISIBLE:View.GONE);
            categoryRow.setVisibility(AppSettings.isAdFree(getContext())?View.VISIBLE:View.GONE);
        } else if (selectedTitle==R.string.source_bookmarks) {
            bookmarkRow.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private int getPickerHour() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getHour();
        } else return timePicker.getCurrentHour();
    }

    /**
     * Example: bookmarks holding 3 and 5 items give an "all" entry with itemsCount 8. It is
     * inserted at index 0, so its position and its id are both 0, which onSelectionChanged and the
     * save loop rely on.
     */
    private void loadBookmarks() {
        bookmarkItems = dataSource.getAllBookmarks();
        ItemTag noBookmarkItem = new ItemTag();
        noBookmarkItem.title = getString(R.string.all);
        noBookmarkItem.id = 0;
        int sum = 0;
        for (ItemTag item:bookmarkItems) {
            sum += item.itemsCount;
        }
        noBookmarkItem.itemsCount = sum;
        bookmarkItems.add(0, noBookmarkItem);
    }

    /**
     * Selection lives in the adapter's map keyed by bookmark id. In edit mode with a bookmark
     * source, the stored ids are preselected; an empty stored list falls back to selecting "all"
     * (id 0), as does every other case.
     */
    private void setupBookmarkList() {
        bookmarkRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager rvLayoutManager;

        rvLayoutManager = new LinearLayoutManager(getActivity());

        bookmarkRecycler.setLayoutManager(rvLayoutManager);
        bookmarkAdapter = new BookmarkAdapter(getContext(), this, bookmarkItems);
        bookmarkAdapter.setSelectionMode(false);
        if (mode==MODE_EDIT && alarmItem.sourceSet.source()== AlarmSource.SourceType.Bookmark
                && alarmItem.sourceSet.getBookmarkSet().bookmarks!=null) {
            for (int parentId:alarmItem.sourceSet.getBookmarkSet().bookmarks) {
                bookmarkAdapter.getSelectedItems().put(parentId, true);
            }
            if (bookmarkAdapter.getSelectedItems().size()==0) bookmarkAdapter.getSelectedItems().put(0, true);
        } else {
            bookmarkAdapter.getSelectedItems().put(0, true);
        }
        bookmarkRecycler.setAdapter(bookmarkAdapter);
    }

    /**
     * Runs only for ad-free users. Each returned item is cast to CategoryIcons and its itemCount
     * summed into a new "all" entry with categoryId 0, placed first, mirroring loadBookmarks.
     */
    private void loadCategories() {
        if (!AppSettings.isAdFree(getContext())) return;
        categoryItems = dataSource.getSubcategories(CategoryIcons.getInstance());
        CategoryIcons emptyCategory = new CategoryIcons();
        emptyCategory.title = getString(R.string.all);
        emptyCategory.categoryId = 0;
        int sum = 0;
        for (ContentItem item:categoryItems) {
            sum += ((CategoryIcons)item).itemCount;
        }
        emptyCategory.itemCount = sum;
        categoryItems.add(0, emptyCategory);
    }

    /**
     * Reuses BookmarkAdapter by copying each category into an ItemTag (id, title, count, color
     * -1), so selection keys are category ids and "all" is key 0. The stored categories of a
     * random alarm are preselected; a null or empty list, or any other source, selects only "all".
     */
    private void setupCategoryList() {
        if (!AppSettings.isAdFree(getContext())) return;
        categoryRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager rvLayoutManager;

        rvLayoutManager = new LinearLayoutManager(getActivity());

        categoryRecycler.setLayoutManager(rvLayoutManager);
        List<ItemTag> tagItems = new ArrayList<ItemTag>();
        for (ContentItem subcategory:categoryItems) {
            CategoryIcons category = (CategoryIcons)subcategory;
            ItemTag tagItem = new ItemTag();
            tagItem.id = category.categoryId;
            tagItem.title = category.title;
            tagItem.itemsCount = category.itemCount;
            tagItem.color = -1;
            tagItems.add(tagItem);
        }
        categoryAdapter = new BookmarkAdapter(getContext(), this, tagItems);
        categoryAdapter.setSelectionMode(false);
        if (mode==MODE_EDIT && alarmItem.sourceSet.source()== AlarmSource.SourceType.Random) {
            AlarmSource.AlarmRandomSource alarmSet = alarmItem.sourceSet.getRandomSet();
            if (alarmSet.categories!=null && alarmSet.categories.size()!=0) {
                for (int categoryId : alarmSet.categories) {
                    categoryAdapter.getSelectedItems().put(categoryId, true);
                }
            } else categoryAdapter.getSelectedItems().put(0, true);
        } else {
            categoryAdapter.getSelectedItems().put(0, true);
        }
        categoryRecycler.setAdapter(categoryAdapter);
    }

    private int getPickerMinute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getMinute();
        } else return timePicker.getCurrentMinute();
    }

    private void loadFavoriteCount() {
        favoriteCount = dataSource.countFavorites();
    }
    private void loadHistoryCount() {
        historyCount = dataSource.countHistory(0);
    }

    /**
     * Positions 0, 1 and 2 stand for all, first and second language. A stored language 0 selects
     * position 1 and 1 selects position 2; any other value shows "all". saveAlarm applies the
     * inverse mapping, writing 2 for "all".
     */
    private void setupLanguageSpinner() {
        if (!AppSettings.isSwipeEnabled(getContext())) return;
        List<Integer> titleResourceIds = new ArrayList<>();
        titleResourceIds.add(R.string.all);
        titleResourceIds.add(R.string.language_first);
        titleResourceIds.add(R.string.language_second);
        languageSpinner.setAdapter(new TitleResourceAdapter(getContext(), titleResourceIds));
        if (mode==MODE_EDIT && alarmItem.sourceSet.source()== AlarmSource.SourceType.Random) {
            if (alarmItem.sourceSet.getRandomSet().language==0)
                languageSpinner.setSelection(1);
            else if (alarmItem.sourceSet.getRandomSet().language==1)
                languageSpinner.setSelection(2);
            else languageSpinner.setSelection(0);
        }
        languageSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Random is always offered. Favorites, bookmarks and history are added when their page is
     * visible or when the edited alarm already uses that source, so an existing alarm's source
     * stays selectable. Because the list varies, positions are found with indexOf on the title id
     * rather than fixed indexes.
     */
    private void setupSourceSpinner() {
        List<Integer> titleResourceIds = new ArrayList<>();
        titleResourceIds.add(R.string.source_random);
        if (AppSettings.isPageVisible(getContext(), 3) || mode==MODE_EDIT && alarmItem.sourceSet.source()== AlarmSource.SourceType.Favorite) {
            titleResourceIds.add(R.string.source_favorites);
        }
        if (AppSettings.isPageVisible(getContext(), 5) || mode==MODE_EDIT && alarmItem.sourceSet.source()== AlarmSource.SourceType.Bookmark) {
            titleResourceIds.add(R.string.source_bookmarks);
        }
        if (AppSettings.isPageVisible(getContext(), 2) || mode==MODE_EDIT && alarmItem.sourceSet.source()== AlarmSource.SourceType.History) {
            titleResourceIds.add(R.string.source_history);
        }
        TitleResourceAdapter titleAdapter = new TitleResourceAdapter(getContext(), titleResourceIds);
        sourceSpinner.setAdapter(titleAdapter);
        if (mode==MODE_EDIT) {
            if (alarmItem.sourceSet.source()== AlarmSource.SourceType.Random)
                sourceSpinner.setSelection(titleResourceIds.indexOf(R.string.source_random));
            else if (alarmItem.sourceSet.source()== AlarmSource.SourceType.Favorite)
                sourceSpinner.setSelection(titleResourceIds.indexOf(R.string.source_favorites));
            else if (alarmItem.sourceSet.source()== AlarmSource.SourceType.History)
                sourceSpinner.setSelection(titleResourceIds.indexOf(R.string.source_history));
            else if (alarmItem.sourceSet.source()== AlarmSource.SourceType.Bookmark)
                sourceSpinner.setSelection(titleResourceIds.indexOf(R.string.source_bookmarks));
        }
        // Attached after the initial selection; the spinner's selection callback then drives
        // updateSourceRows through onItemSelected.
        sourceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Packs the alarm id and mode into the fragment arguments, which onCreate reads back, so they
     * also survive fragment recreation.
     */
    public static AlarmEditDialog newInstance(int itemId, int mode) {
        AlarmEditDialog fragment = new AlarmEditDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putInt(ARG_ACTION_TYPE, mode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The supplied click handler removes the alarm by id, closes the dialog and only then tells
     * the listener.
     */
    private void confirmDelete() {
        Helper.showConfirmDialog(R.string.delete_alarm_confirm, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alarmController.removeAlarmItem(alarmItem.id);
                dismiss();
                if (listener!=null) listener.onAlarmDeleted();
            }
        });
    }

    /**
     * Builds a SourceSet from the selected source title, together with the number of sentences
     * that source would yield. It then validates in order: non-empty title, non-zero sentence
     * count, at least one weekday. The first failing check shows a message and leaves the dialog
     * open. Otherwise the alarm is updated in edit mode or added as new, the listener is notified
     * and the dialog dismissed.
     */
    private void saveAlarm() {
        AlarmItem.SourceSet sourceSet = null;
        int sentenceCount = 0;
        if (((int)sourceSpinner.getSelectedItem())==R.string.source_random) {
            // Language 2 means "all" and is kept unless the spinner sits on position 1 or 2.
            int language = 2;
            if (languageSpinner.getSelectedItemPosition()==1) language = 0;
            else if (languageSpinner.getSelectedItemPosition()==2) language = 1;
            List<Integer> categories = new ArrayList<Integer>();
            // Only ids above 0 are stored, so choosing "all" saves an empty category list, which
            // setupCategoryList reads back as "all".
            if (AppSettings.isAdFree(getContext())) {
                for (ContentItem item : categoryItems) {
                    CategoryIcons category = (CategoryIcons) item;
                    if (categoryAdapter.getSelectedItems().get(category.categoryId)) if (category.categoryId > 0)
                        categories.add((category.categoryId));
                }
            }
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(language, categories));
            // A random source is never reported as empty; its count is fixed at 1 without querying
            // the database.
            sentenceCount = 1;
        } else if (((int)sourceSpinner.getSelectedItem())==R.string.source_favorites) {
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmFavoriteSet());
            sentenceCount = favoriteCount;
        } else if (((int)sourceSpinner.getSelectedItem())==R.string.source_history) {
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmHistorySet());
            sentenceCount = historyCount;
        } else if (((int)sourceSpinner.getSelectedItem())==R.string.source_bookmarks){
            // As with categories, the "all" entry (id 0) is skipped, so selecting it yields an
            // empty list; the sentence count comes from getItemIdsInBookmarks on that list.
            List<Integer> bookmarks = new ArrayList<Integer>();
            for (ItemTag item:bookmarkItems) {
                if (bookmarkAdapter.getSelectedItems().get(item.id))
                    if (item.id>0) bookmarks.add(item.id);
            }
            sentenceCount = dataSource.getItemIdsInBookmarks(bookmarks, 0, 2).size();
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmBookmarkSource(bookmarks));
        }
        // The title is checked first, so an empty title is reported even when the source or days
        // are also invalid.
        if (titleInput.getText().toString().isEmpty()) {
            titleInput.requestFocus();
            titleInput.setError(getString(R.string.title_required));
            Toast.makeText(getContext(), getString(R.string.title_required), Toast.LENGTH_SHORT).show();
        } else {
            if (sentenceCount==0) {
                Toast.makeText(getContext(), getString(R.string.alarm_source_empty), Toast.LENGTH_SHORT).show();
            } else if (weekdaysPicker.getSelectedDays().size()==0) {
                Toast.makeText(getContext(), getString(R.string.no_days_selected), Toast.LENGTH_SHORT).show();
            } else if (mode==MODE_EDIT) {
                alarmItem.title = titleInput.getText().toString();
                alarmItem.sourceSet = sourceSet;
                alarmItem.hour = getPickerHour();
                alarmItem.minute = getPickerMinute();
                alarmItem.is24hours = timePicker.is24HourView();
                alarmItem.selectedDays = weekdaysPicker.getSelectedDays();
                alarmController.updateAlarmItem(alarmItem);
                if (listener!=null) listener.onAlarmUpdated();
                dismiss();
            } else {
                // New alarms take the controller's next id and start enabled.
                int id = alarmController.getNextId();
                AlarmItem item = new AlarmItem(id, titleInput.getText().toString());
                item.enabled = true;
                item.sourceSet = sourceSet;

                // Under Espresso tests the picker is ignored and a random time is stored instead:
                // hour 1 to 23, minute 5 to 55.
                if (AppSettings.isEspressoTest()) {
                    Random r = new Random();
                    r.nextInt();
                    r.nextInt();
                    int hour = (new Random()).nextInt(23)+1;
                    int minute = (new Random()).nextInt(51)+5;

                    item.hour = hour;
                    item.minute = minute;
                } else {
                    item.hour = getPickerHour();
                    item.minute = getPickerMinute();
                }
                item.is24hours = timePicker.is24HourView();
                item.selectedDays = weekdaysPicker.getSelectedDays();
                alarmController.addAlarmItem(item);
                if (listener!=null) listener.onAlarmAdded();
                dismiss();
            }
        }
    }

    public void setListener(AlarmEditListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps "all" (position 0, id 0) exclusive. Tapping it clears every other selection and
     * reselects only "all"; tapping any other row deselects "all" if it was set. The bookmark list
     * then redraws every row, while the category list redraws only row 0.
     */
    @Override
    public void onSelectionChanged(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        if (adapter==bookmarkAdapter) {
            if (position==0) {
                bookmarkAdapter.getSelectedItems().clear();
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedItems().put(0, true);
            } else {
                // get(0) looks up key 0, which matches position 0 only because the "all" entry is
                // first.
                if (bookmarkAdapter.getSelectedItems().get(0)) {
                    bookmarkAdapter.getSelectedItems().put(0, false);
                    bookmarkAdapter.notifyDataSetChanged();
                }
            }
        } else if (adapter==categoryAdapter) {
            if (position==0) {
                categoryAdapter.getSelectedItems().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedItems().put(0, true);
            } else {
                if (categoryAdapter.getSelectedItems().get(0)) {
                    categoryAdapter.getSelectedItems().put(0, false);
                    categoryAdapter.notifyItemChanged(0);
                }
            }
        }
    }

    public interface AlarmEditListener {
        void onAlarmDeleted();
        void onAlarmAdded();
        void onAlarmUpdated();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Close and cancel both just dismiss; delete goes through the confirmation and save through
     * validation, either of which may leave the dialog open.
     */
    @Override
    public void onClick(View view) {
        if (view.getId()==closeButton.getId()) closeDialog();
        else if (view.getId()==R.id.cancel_button) closeDialog();
        else if (view.getId()==R.id.delete_button) confirmDelete();
        else if (view.getId()==R.id.save_button) saveAlarm();
    }

    private void closeDialog() {
        getDialog().dismiss();
    }

    /**
     * Data is loaded here, before super.onCreate and before onCreateDialog, so the lists, counts
     * and, in edit mode, alarmItem exist when the views are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        dataSource = DictionaryDbHelper.getInstance(getActivity(), null);
        alarmController = new AlarmController(getActivity());
        if (getArguments()!=null) {
            alarmId = getArguments().getInt(ARG_ITEM_ID);
            mode = getArguments().getInt(ARG_ACTION_TYPE);
        }
        if (mode==MODE_EDIT) alarmItem = alarmController.getAlarmItem(alarmId);

        loadFavoriteCount();
        loadBookmarks();
        loadHistoryCount();
        loadCategories();

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, hides every option row, wires the four buttons and fills the widgets
     * from the data loaded in onCreate, then wraps the view in a title-less dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_alarm_edit, null);
        closeButton = rootView.findViewById(R.id.close_button);
        timePicker = rootView.findViewById(R.id.time_picker);
        sourceSpinner = rootView.findViewById(R.id.source_spinner);
        titleInput = rootView.findViewById(R.id.title_input);
        weekdaysPicker = rootView.findViewById(R.id.weekdays_picker);
        bookmarkRow = rootView.findViewById(R.id.bookmark_row);
        favoriteRow = rootView.findViewById(R.id.favorite_row);
        historyRow = rootView.findViewById(R.id.history_row);
        languageSpinner = rootView.findViewById(R.id.source_language_spinner);
        bookmarkRecycler = rootView.findViewById(R.id.bookmark_list);
        languageRow = rootView.findViewById(R.id.language_row);
        languageSpinner = rootView.findViewById(R.id.language_spinner);
        categoryRow = rootView.findViewById(R.id.category_row);
        categoryRecycler = rootView.findViewById(R.id.category_list);
        bookmarkRow.setVisibility(View.GONE);
        favoriteRow.setVisibility(View.GONE);
        historyRow.setVisibility(View.GONE);
        languageRow.setVisibility(View.GONE);
        categoryRow.setVisibility(View.GONE);

        closeButton.setOnClickListener(AlarmEditDialog.this);
        (rootView.findViewById(R.id.delete_button)).setOnClickListener(AlarmEditDialog.this);
        (rootView.findViewById(R.id.cancel_button)).setOnClickListener(AlarmEditDialog.this);
        (rootView.findViewById(R.id.save_button)).setOnClickListener(AlarmEditDialog.this);
        (rootView.findViewById(R.id.delete_button)).setVisibility(mode==MODE_CREATE?View.GONE:View.VISIBLE);
        // New alarms get the default title string, a space and getNextId(); a next id of 4 gives
        // the default title followed by " 4".
        titleInput.setText(mode==MODE_CREATE?getString(R.string.alarm_default_title) +" "+alarmController.getNextId():alarmItem.title);
        setupBookmarkList();
        setupLanguageSpinner();
        setupCategoryList();
        // Edit mode restores time and days and shows the rows for the stored source, the same rows
        // updateSourceRows would show for it.
        if (mode==MODE_EDIT) {
            setPickerHour(alarmItem.hour);
            setPickerMinute(alarmItem.minute);
            weekdaysPicker.setSelectedDays((alarmItem.selectedDays));
            languageRow.setVisibility(View.GONE);
            bookmarkRow.setVisibility(View.GONE);
            categoryRow.setVisibility(View.GONE);
            if (alarmItem.sourceSet.source()== AlarmSource.SourceType.Random) {
                languageRow.setVisibility(AppSettings.isSwipeEnabled(getContext())?View.VISIBLE:View.GONE);
                categoryRow.setVisibility(AppSettings.isAdFree(getContext())?View.VISIBLE:View.GONE);
            } else if (alarmItem.sourceSet.source()== AlarmSource.SourceType.Bookmark) {
                bookmarkRow.setVisibility(View.VISIBLE);
            }
        }
        else {
            // New alarms default to every day of the week.
            weekdaysPicker.setSelectedDays(Arrays.asList(new Integer[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY} )); //daily
            // Moves the picker one minute past its current value, wrapping the hour: 10:15 becomes
            // 10:16, 10:59 becomes 11:00 and 23:59 becomes 00:00.
            int min = getPickerMinute();
            int hour = getPickerHour();
            if (min==59) {
                if (hour==23) hour = 0;
                else hour += 1;
                min = 0;
            } else min += 1;
            setPickerMinute(min);
            setPickerHour(hour);
        }
        setupSourceSpinner();
        // The 24-hour mode comes from app settings; saveAlarm stores this flag with the alarm.
        timePicker.setIs24HourView(AppSettings.is24HourFormat(getContext()));
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only source changes alter the layout; the language choice is read directly in saveAlarm.
        if (parent.getId()==sourceSpinner.getId()) {
            updateSourceRows();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pops the close button in from zero to full size around its centre, 400 ms after resume,
        // over 200 ms, with an overshoot.
        ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setStartOffset(400);
        animation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if (closeButton!=null) closeButton.startAnimation(animation);
    }
}
