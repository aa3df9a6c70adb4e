/*
 * Adds a user's word or changes an existing one; newInstance packs the mode and inputs into the
 * arguments and isUpdate reads the mode back. onCreateDialog fills the form for that mode, puts
 * restore or delete on the neutral button when updating, and once shown routes the save button to
 * addItem or saveEdit. Results go to the EditListener when adding and the ChangeListener when
 * updating; both live only in fields, so the caller sets them after newInstance.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.resources.LayoutIds;
import app.resources.ResBool;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;

import java.nio.charset.StandardCharsets;

// adds a word of the user's (ADD) or edits, restores or deletes a word (UPDATE)
public class ItemEditDialog extends DialogFragment {

    public enum ItemAction {
        ADD, UPDATE
    }

    // ADD: onItemAdded with the new word, or onItemUpdated with the word of that title that already exists
    public interface EditListener {
        void onItemAdded(ContentItem item);

        void onItemUpdated(ContentItem item);
    }

    // UPDATE: a first edit, a changed edit, the edit removed (original back), the word deleted
    public interface ChangeListener {
        void onItemCreated(ContentItem item);

        void onItemEdited(ContentItem item);

        void onItemReplaced(ContentItem item);

        void onItemDeleted(int id);
    }

    private EditListener editListener;
    private ChangeListener changeListener;
    private DictionaryDbHelper repository;
    /**
     * The word being changed; set only in update mode, and null when adding or when no item has
     * the id.
     */
    private ContentItem item;
    private EditText titleInput;
    private EditText bodyInput;
    private RadioGroup languageGroup;

    /**
     * itemId is read only for UPDATE; word prefills the title and langMode 1 preselects the second
     * language, both only for ADD.
     */
    public static ItemEditDialog newInstance(int itemId, String word, int langMode, ItemAction action) {
        ItemEditDialog dialog = new ItemEditDialog();
        Bundle args = new Bundle();
        args.putInt("item_id", itemId);
        args.putString("word", word);
        args.putInt("lang_mode", langMode);
        args.putString("action", action.name());
        dialog.setArguments(args);
        return dialog;
    }

    public void setEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Needs the arguments that newInstance sets; a missing action counts as ADD.
     */
    private boolean isUpdate() {
        return ItemAction.UPDATE.name().equals(getArguments().getString("action"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        repository = DictionaryDbHelper.getInstance(getActivity(), null);
        View view = getActivity().getLayoutInflater().inflate(LayoutIds.itemEditDialog, null);
        titleInput = view.findViewById(ViewIds.editWordTitle);
        bodyInput = view.findViewById(ViewIds.editWordBody);
        languageGroup = view.findViewById(ViewIds.editWordLanguage);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(ResourceIds.saveLabel, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        if (isUpdate()) {
            item = repository.getItem(getArguments().getInt("item_id"), false, true);
            builder.setTitle(ResourceIds.editWord);
            if (item != null) {
                titleInput.setText(Helper.toDisplayText(item.title));
                // In update mode the title is fixed, so only the body can change.
                titleInput.setEnabled(false);
                // Filled only on first creation, so text the user typed and the restored view
                // state is not replaced.
                if (savedInstanceState == null)
                    bodyInput.setText(bodyText(item));
                // An edited word offers restoring the original; an added word without an edit
                // offers deletion; any other word gets no neutral button.
                if (item.edited)
                    builder.setNeutralButton(ResourceIds.restoreOriginal, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is cleared and the listener told only when the repository
                            // reports success.
                            if (repository.deleteEdit(item.id)) {
                                item.edited = false;
                                if (changeListener != null)
                                    changeListener.onItemReplaced(item);
                            }
                        }
                    });
                else if (item.added)
                    builder.setNeutralButton(ResourceIds.deleteWordLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (repository.deleteItem(item.id) && changeListener != null)
                                changeListener.onItemDeleted(item.id);
                        }
                    });
            }
        } else {
            builder.setTitle(ResourceIds.addWordTitle);
            if (savedInstanceState == null && getArguments().getString("word") != null)
                titleInput.setText(getArguments().getString("word"));
            // The language choice appears only with swiping enabled, and addItem reads it only
            // while the group is visible.
            if (AppSettings.isSwipeEnabled(getActivity())) {
                languageGroup.setVisibility(View.VISIBLE);
                if (getArguments().getInt("lang_mode") == 1)
                    languageGroup.check(ViewIds.editWordSecondLanguage);
            }
        }
        final AlertDialog dialog = builder.create();
        // saving keeps the dialog open when the input is refused or the word exists
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button exists only once the dialog is shown; replacing its click
                // listener here stops the automatic dismiss.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isUpdate() ? saveEdit() : addItem())
                            dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * When the encodedContent flag is set, bodies of words neither edited nor added are
     * decompressed, while edits and user words are stored as plain UTF-8 (see saveEdit); a body
     * that fails to decompress shows as empty.
     */
    private String bodyText(ContentItem item) {
        if (item.body == null)
            return "";
        if (getResources().getBoolean(ResBool.encodedContent) && !item.edited && !item.added) {
            try {
                return Helper.decompress(item.body);
            } catch (Exception e) {
                return "";
            }
        }
        return new String(item.body, StandardCharsets.UTF_8);
    }

    private boolean addItem() {
        String title = titleInput.getText().toString().trim();
        // A title with nothing searchable is refused: "?!" becomes spaces in cleanText and ""
        // after trimming, and so does "-'", since normalizeQuery turns those marks into spaces.
        if (Helper.normalizeQuery(title, getActivity()).isEmpty()) {
            titleInput.setError(getString(ResourceIds.emptyNameError));
            return false;
        }
        // A word with the same title goes to onItemUpdated instead of being added twice, and false
        // keeps the dialog open.
        ContentItem existing = repository.findItemByTitle(title, false, false);
        if (existing != null) {
            if (editListener != null)
                editListener.onItemUpdated(existing);
            return false;
        }
        ContentItem newItem = new ContentItem();
        newItem.title = title;
        newItem.bodyText = bodyInput.getText().toString();
        // Language 1 only when the group is shown and the second button is checked; otherwise 0.
        newItem.lang = languageGroup.getVisibility() == View.VISIBLE && languageGroup.getCheckedRadioButtonId() == ViewIds.editWordSecondLanguage ? 1 : 0;
        newItem.rank = ContentItem.KIND_TEXT;
        newItem.added = true;
        if (!repository.addUserItem(newItem))
            return false;
        if (editListener != null)
            editListener.onItemAdded(newItem);
        return true;
    }

    private boolean saveEdit() {
        if (item == null)
            return true;
        String text = bodyInput.getText().toString();
        boolean wasEdited = item.edited;
        // A word already edited has its edit row updated; a first edit is inserted with the
        // current Unix time in seconds, narrowed to int.
        boolean saved = wasEdited ? repository.updateEdit(item, text)
                : repository.addEdit(item, text, (int) (System.currentTimeMillis() / 1000));
        if (!saved)
            return false;
        // Keeps the in-memory item in step with the store: with edited set, bodyText reads these
        // bytes as plain UTF-8 instead of decompressing them.
        item.edited = true;
        item.body = text.getBytes(StandardCharsets.UTF_8);
        if (changeListener != null) {
            // wasEdited picks the callback: a first save reports onItemCreated, a later one
            // onItemEdited.
            if (wasEdited)
                changeListener.onItemEdited(item);
            else
                changeListener.onItemCreated(item);
        }
        return true;
    }
}
