/*
 * A dialog for attaching one or more content items to bookmarks, with new bookmarks created along
 * the way. onCreate reads the item ids and AddMode from the arguments and loads all bookmarks in
 * the background, building the BookmarkAdapter when loading finishes. onCreateDialog builds the
 * views, and whichever of the two runs last attaches the adapter to the list. Selection changes
 * from the adapter refresh the add button's count. The add button writes the selection to the
 * DictionaryDbHelper repository off the main thread, posts each change to the host activity's
 * RewardAdFragment callbacks on the UI thread, then calls the DismissListener and closes.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.R;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ItemRef;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.bravolor.mainmodel.others.StringAsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarkDialogFragment extends DialogFragment implements
        BookmarkAdapter.SelectionListener, View.OnClickListener, ColorPickerDialogListener {

    /**
     * Argument keys shared by newInstance and onCreate; the action type is stored as the enum
     * constant's name.
     */
    public static String KEY_ITEM_ID = "item_key_id";
    public static String KEY_ACTION_TYPE= "action_type";

    RecyclerView recyclerView;
    ImageView colorIndicator;
    EditText titleInput;
    Button addButton;


    /**
     * The same list instance the adapter displays, so inserting here and then calling notify
     * updates the visible list.
     */
    List<ItemTag> bookmarks;
    /**
     * Bookmarks that already hold the single item. Loaded only in ADD_ITEM mode with exactly one
     * id; otherwise it stays null.
     */
    List<ItemTag> existingBookmarks;
    BookmarkAdapter adapter;
    /**
     * Color for the next new bookmark, seeded randomly in onCreateDialog and replaced by the
     * picker.
     */
    int selectedColor;
    DictionaryDbHelper repository;
    int[] itemIds;
    RewardAdFragment listener;
    AddMode mode;
    private DismissListener dismissListener;

    public BookmarkDialogFragment() {
    }

    /**
     * Text left in the title box becomes a bookmark first; addBookmark also preselects it, so it
     * is included in the save below.
     */
    private void saveBookmarks() {
        if(!titleInput.getText().toString().trim().isEmpty()) {
            addBookmark();
        }
        // ADD_ITEMS links every selected bookmark to every item id and never removes links: two
        // items with three selected bookmarks make six addItemToBookmark calls.
        if(mode == AddMode.ADD_ITEMS && adapter != null) {
            new StringAsyncTask(){

                @Override
                protected String doInBackground(String... strings) {
                    boolean added = false;
                    for(int item_id : itemIds) {
                        // Collected per item so the UI callbacks report only links the repository
                        // accepted.
                        final List<ItemRef> toAdd = new ArrayList<>();
                        for(int i = 0; i < adapter.getSelectedItems().size(); i++) {
                            int key = adapter.getSelectedItems().keyAt(i);
                            // Looks the bookmark up with a probe ItemTag carrying only the
                            // selected id; ids with no matching tag are skipped.
                            int idx = bookmarks.indexOf(new ItemTag(key));
                            if(idx >= 0) {
                                ItemTag tag = bookmarks.get(idx);
                                ItemRef ref = new ItemRef();
                                ref.detail = tag;
                                ref.item = new ContentItem(item_id);
                                boolean res = repository.addItemToBookmark(ref);
                                if(res) {
                                    toAdd.add(ref);
                                    added = true;
                                }
                            }
                        }
                        for(final ItemRef ref : toAdd) {
                            if(getActivity() != null) {
                                // doInBackground runs off the main thread, so each listener
                                // callback is posted to the UI thread, and it is skipped once the
                                // fragment has no activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(listener != null) {
                                            if(ref != null) {
                                                listener.onBookmarkItemAdded(6, ref);
                                            }
                                        }
                                    }
                                });
                            }

                        }
                    }
                    // A non-null string tells onPostExecute that something was written; null means
                    // nothing changed, so no toast or analytics event follows.
                    return added ? " " : null;
                }

                @Override
                protected void onPostExecute(String msg) {
                    if(msg != null && getContext() != null) {
                        Toast.makeText(getContext(), R.string.bookmark_items_added, Toast.LENGTH_SHORT).show();
                        Analytics.logSelectContent(Analytics.PageName.BOOKMARK, Analytics.Event.ADD_ITEMS, getContext());
                    }
                    // The dismiss listener runs whether or not anything was added.
                    if(dismissListener != null) {
                        dismissListener.onDismissed();
                    }
                    // Any exception from dismiss is dropped, so a failure to close does not
                    // propagate out of the task.
                    try {
                        dismiss();
                    } catch (Exception ignored) {
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else if(mode == AddMode.ADD_ITEM && existingBookmarks != null && adapter != null && itemIds != null && itemIds.length == 1) {

            // ADD_ITEM syncs one item with the selection. It adds the item only to selected
            // bookmarks that did not hold it, and removes it from held bookmarks the user
            // unchecked. For example, held {A, B} with selection {B, C} adds to C and removes from
            // A.
            new StringAsyncTask(){

                @Override
                protected String doInBackground(String... strings) {
                    final int item_id = itemIds[0];
                    boolean added = false;
                    final List<ItemRef> toAdd = new ArrayList<>();
                    boolean res;
                    for(int i = 0; i < adapter.getSelectedItems().size(); i++) {
                        int key = adapter.getSelectedItems().keyAt(i);
                        // Bookmarks already holding the item are skipped so the link is not
                        // written twice.
                        boolean include = !existingBookmarks.contains(new ItemTag(key));
                        if(!include) continue;
                        int idx = bookmarks.indexOf(new ItemTag(key));
                        if(idx >= 0) {
                            ItemTag tag = bookmarks.get(idx);
                            ItemRef ref = new ItemRef();
                            ref.detail = tag;
                            ref.item = new ContentItem(item_id);
                            res = repository.addItemToBookmark(ref);
                            if(res) {
                                toAdd.add(ref);
                                added = true;
                            }
                        }
                    }
                    for(final ItemRef ref : toAdd) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(listener != null) {
                                        if(ref != null) {
                                            listener.onBookmarkItemAdded(6, ref);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // A second pass removes the item from each held bookmark that is no longer
                    // selected. A successful removal also sets added, so the saved toast appears
                    // for removal-only changes.
                    for(final ItemTag tag : existingBookmarks) {
                        boolean exclude = adapter.getSelectedItems().get(tag.id);
                        if(!exclude) {
                            // Only a positive removed count fires the removal callback.
                            if(repository.removeItemFromBookmark(tag.id, item_id) > 0) {
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(listener != null) {
                                                listener.onBookmarkItemRemoved(6, tag.id, item_id);
                                            }
                                        }
                                    });
                                }
                                added = true;
                            }
                        }
                    }
                    return added ? " " : null;
                }

                @Override
                protected void onPostExecute(String msg) {
                    if(msg != null && getContext() != null) {
                        Toast.makeText(getContext(), R.string.bookmark_item_saved, Toast.LENGTH_SHORT).show();
                        Analytics.logSelectContent(Analytics.PageName.BOOKMARK, Analytics.Event.ADD_ITEM, getContext());
                    }
                    if(dismissListener != null) {
                        dismissListener.onDismissed();
                    }
                    try {
                        dismiss();
                    } catch (Exception ignored) {
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * Opens the picker without an alpha slider, starting at the current color; the choice comes
     * back through onColorSelected.
     */
    private void showColorPicker() {
        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        builder.setShowAlphaSlider(false);
        builder.setColor(selectedColor);
        ColorPickerDialog picker = builder.create();
        picker.setColorPickerDialogListener(this);
        // Showing on a finishing activity is skipped, and a failed show is recorded in Crashlytics
        // instead of thrown.
        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                picker.show(getActivity().getSupportFragmentManager(), "color-picker-dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Creates a bookmark from the typed title, puts it at the top of the list already selected,
     * then clears the input and picks a fresh random color.
     */
    private void addBookmark() {
        if(titleInput.getText().toString().trim().isEmpty()){
            titleInput.setError(getString(R.string.empty_title_error));
            return;
        }
        if(adapter == null) return;
        ItemTag tag = new ItemTag();
        tag.title = titleInput.getText().toString().trim();
        tag.color = selectedColor;
        // Starts at 1 to count the item being bookmarked, because the new row is selected directly
        // rather than through the click handler that would add the +1.
        tag.itemsCount = 1;
        // Creation time in whole seconds since the epoch.
        tag.createdDate = (int)(System.currentTimeMillis() / 1000);
        int key = (int)repository.addBookmark(tag);
        // A negative key means the repository did not store the bookmark, so nothing is added to
        // the list.
        if(key < 0) return;
        tag.id = key;
        // Inserted at index 0 before notifyItemInserted(0), so the adapter, which shares this
        // list, finds the new row when it rebinds.
        bookmarks.add(0, tag);
        recyclerView.scrollToPosition(0);
        adapter.getSelectedItems().put(tag.id, true);
        updateButtonText();
        adapter.notifyItemInserted(0);
        if(listener != null) listener.onBookmarkAdded(6, tag);
        titleInput.setText("");
        selectedColor = randomColor();
        colorIndicator.setColorFilter(selectedColor);
        Analytics.logSelectContent(Analytics.PageName.BOOKMARK, Analytics.Event.NEW, getContext());
    }

    /**
     * Math.random() * 100 lies in [0, 100), and taking it modulo the palette length picks an
     * index: 57.3 with a ten-color palette gives 7.3, which is index 7.
     */
    public static int randomColor() {
        int[] colors = ColorPickerDialog.MATERIAL_COLORS;
        int i = (int) (Math.random() * 100 % colors.length);
        return colors[i];
    }

    /**
     * The mode travels as its enum name and is read back with AddMode.valueOf in onCreate.
     */
    public static BookmarkDialogFragment newInstance(int[] item_ids, AddMode actionType) {
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray(KEY_ITEM_ID, item_ids);
        args.putString(KEY_ACTION_TYPE, actionType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no selection the label is plain; with three selected bookmarks it becomes the label
     * followed by " (3)".
     */
    private void updateButtonText() {
        if(adapter == null || addButton == null) return;
        String text = adapter.getSelectedItems().size() == 0 ?
                getString(R.string.add_to_bookmark) :
                getString(R.string.add_to_bookmark) + " (" + adapter.getSelectedItems().size() + ")";
        addButton.setText(text);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        selectedColor = color;
        colorIndicator.setColorFilter(color);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Every toggle in the adapter only refreshes the button count; the position is not used.
     */
    @Override
    public void onSelectionChanged(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        updateButtonText();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }

    /**
     * Routes the four buttons by view id. The new-bookmark button only creates a bookmark, while
     * the add button also saves the selection and closes.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.color_button) {
            showColorPicker();
        } else if(v.getId() == R.id.new_bookmark_button) {
            addBookmark();
        } else if(v.getId() == R.id.close_button) {
            dismiss();
        } else if(v.getId() == R.id.add_button) {
            saveBookmarks();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        repository = DictionaryDbHelper.getInstance(getActivity(), null);
        if(getArguments() != null) {
            itemIds = getArguments().getIntArray(KEY_ITEM_ID);
            // valueOf throws if the stored name is null or not an AddMode constant, so the
            // arguments must come from newInstance.
            mode = AddMode.valueOf(getArguments().getString(KEY_ACTION_TYPE));
        }
        // Loads the bookmarks off the main thread. The adapter is built in onPostExecute, which
        // may run before or after onCreateDialog.
        new StringAsyncTask(){
            @Override
            protected String doInBackground(String... strings) {
                bookmarks = repository.getAllBookmarks();
                if(mode == AddMode.ADD_ITEM && itemIds != null && itemIds.length == 1) {
                    existingBookmarks = repository.getItemBookmarks(itemIds[0]);
                    if(existingBookmarks.size() > 0) {
                        // bookmarks already holding the item come first
                        Collections.sort(bookmarks, new Comparator<ItemTag>() {
                            @Override
                            public int compare(ItemTag tag, ItemTag tag2) {
                                boolean is_exist = existingBookmarks.contains(tag);
                                boolean is_exist_2 = existingBookmarks.contains(tag2);
                                if(is_exist && is_exist_2) {
                                    return 0;
                                }
                                if(!is_exist && !is_exist_2) {
                                    return 0;
                                }
                                if(is_exist_2) {
                                    return 1;
                                }
                                if(is_exist) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                // If the fragment has detached or loading gave null, no adapter is built, and both
                // save paths, which check adapter, do nothing.
                if(getActivity() == null || bookmarks == null) return;
                adapter = new BookmarkAdapter(getContext(), BookmarkDialogFragment.this, bookmarks);
                // Selection mode is on, so taps in this dialog adjust the shown counts.
                adapter.setSelectionMode(true);
                // The list view exists only if onCreateDialog has already run; otherwise
                // onCreateDialog attaches the adapter itself.
                if(recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
                // Bookmarks that already hold the item start checked, and the full rebind draws
                // their checkboxes.
                if(existingBookmarks != null && existingBookmarks.size() > 0) {
                    for(ItemTag tag : existingBookmarks) {
                        adapter.getSelectedItems().put(tag.id, true);
                    }
                    adapter.notifyDataSetChanged();
                }
                updateButtonText();
            }
        }.execute("");
        Analytics.logSelectContent(Analytics.PageName.BOOKMARK_MANAGER, Analytics.Event.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_bookmark,
                null);
        // The host activity must implement RewardAdFragment, or this cast throws.
        listener = (RewardAdFragment)getActivity();

        recyclerView = v.findViewById(R.id.bookmark_list);
        colorIndicator = v.findViewById(R.id.color_indicator);
        titleInput = v.findViewById(R.id.title_input);
        addButton = v.findViewById(R.id.add_button);
        v.findViewById(R.id.close_button).setOnClickListener(this);
        v.findViewById(R.id.new_bookmark_button).setOnClickListener(this);
        v.findViewById(R.id.color_button).setOnClickListener(this);
        addButton.setOnClickListener(this);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        // Set here only when background loading has already finished.
        if(adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        // Each dialog creation starts with a new random color for the next bookmark.
        selectedColor = randomColor();
        colorIndicator.setColorFilter(selectedColor);
        updateButtonText();
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        // Stretches the dialog window to fill the screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * ADD_ITEM edits the bookmarks of one item, adding and removing; ADD_ITEMS only adds several
     * items to the selected bookmarks.
     */
    public enum AddMode {
        ADD_ITEM,
        ADD_ITEMS
    }

    /**
     * Called when a save task finishes, just before the dialog closes; the close button and
     * outside taps dismiss without calling it.
     */
    public interface DismissListener {
        public void onDismissed();
    }
}
