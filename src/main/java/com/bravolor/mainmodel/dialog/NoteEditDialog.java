/*
 * Shows a dialog to add, edit or delete the note stored for one item id. onCreate reads the id
 * from the arguments, looks up an existing note and picks ADD or UPDATE mode; onCreateDialog must
 * run after that, because it builds the views and pre-fills them from the note only in UPDATE
 * mode. Save validates the text, writes through DictionaryDbHelper, tells the listener, logs an
 * analytics event and closes; delete first asks for confirmation. The listener must be set before
 * the user can save or delete, since the success paths call it directly.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.resources.ArrayIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.DictEntry;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.RewardAdFragment;

public class NoteEditDialog extends DialogFragment implements View.OnClickListener {

    Button saveButton;
    Button deleteButton;

    EditText textInput;
    RadioGroup priorityGroup;
    RadioButton priorityZeroButton;
    RadioButton priorityOneButton;

    DictionaryDbHelper noteDatabase;

    public enum Mode {
        ADD, UPDATE;
    }

    public interface Listener {
        void onNoteUpdated(DictEntry item);

        void onNoteDeleted(DictEntry item);

        void onNoteAdded(DictEntry item);
    }

    private Listener listener;
    DictEntry existingNote;
    Mode mode;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    int itemId;

    // 0 when the first priority button is checked, 1 otherwise
    private int selectedPriority() {
        return priorityZeroButton.getId() == priorityGroup.getCheckedRadioButtonId() ? 0 : 1;
    }

    /**
     * newInstance stores the id under this key; when a fragment has no arguments, itemId stays 0
     * and that id is looked up.
     */
    public static String ARG_ITEM_ID = "item_key_id";

    public static NoteEditDialog newInstance(int itemId) {
        NoteEditDialog fragment = new NoteEditDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    private void confirmDelete() {

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On success the dialog shows a message, notifies the listener, logs and closes;
                // on failure only the error message shows and the dialog stays open.
                if (noteDatabase.deleteNote(existingNote.getId())) {

                    Toast.makeText(getContext(), ResourceIds.noteRemoved, Toast.LENGTH_SHORT).show();
                    listener.onNoteDeleted(existingNote);

                    Analytics.logSelectContent(Analytics.PageName.NOTE_MANAGER, Analytics.Event.REMOVE, getContext());
                    NoteEditDialog.this.dismiss();

                    return;
                }
                Toast.makeText(getContext(), ResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
            }
        };
        // The delete happens only inside yesListener, after the user confirms.
        Helper.showConfirmDialog(ResourceIds.deleteNoteQuestion, 0, getContext(), true, false, yesListener);
    }

    private void save() {

        if (textInput.getText().toString().trim().isEmpty()) {
            textInput.setError(getString(ResourceIds.fieldRequired));
            return;
        }

        // mode is UPDATE only when onCreate found a note, so existingNote is set in this branch.
        if ((mode == Mode.UPDATE) && existingNote != null) {

            // Trimmed text and priority are compared with the stored note; if nothing changed, the
            // dialog closes without a database write.
            if (existingNote.getNote().equals(textInput.getText().toString().trim())
                    && existingNote.getPosition() == selectedPriority()) {
                dismiss();
                return;
            }

            DictEntry note = new DictEntry();
            note.setId(existingNote.getId());
            note.setItemId(existingNote.getItemId());
            note.setNote(textInput.getText().toString().trim());
            note.setPosition(selectedPriority());
            // Milliseconds are divided down to seconds so the value fits an int, e.g.
            // 1,700,000,000,000 ms becomes 1,700,000,000.
            note.setUpdatedDate((int) (System.currentTimeMillis() / 1000L));
            note.setCreatedDate(existingNote.getCreatedDate());

            if (noteDatabase.updateNote(note)) {

                Toast.makeText(getContext(), ResourceIds.noteSaved, Toast.LENGTH_SHORT).show();
                listener.onNoteUpdated(note);

                Analytics.logSelectContent(Analytics.PageName.NOTE_MANAGER, Analytics.Event.UPDATE, getContext());
                NoteEditDialog.this.dismiss();
                return;
            }
            // After an update failure the method falls through to the ADD check, which is false in
            // UPDATE mode, so it ends with the dialog still open.
            Toast.makeText(getContext(), ResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
        }

        if (mode == Mode.ADD) {

            DictEntry note = new DictEntry();
            note.setItemId(itemId);
            note.setNote(textInput.getText().toString().trim());
            note.setPosition(selectedPriority());
            note.setUpdatedDate((int) (System.currentTimeMillis() / 1000L));
            // A new note gets the same created and updated time.
            note.setCreatedDate(note.getUpdatedDate());

            if (noteDatabase.addNote(note)) {

                Toast.makeText(getContext(), ResourceIds.noteSaved, Toast.LENGTH_SHORT).show();
                listener.onNoteAdded(note);

                Analytics.logSelectContent(Analytics.PageName.NOTE_MANAGER, Analytics.Event.ADD, getContext());
                NoteEditDialog.this.dismiss();
                return;
            }
            Toast.makeText(getContext(), ResourceIds.operationFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the soft keyboard first, using textInput's window token, so textInput must already
     * exist from onCreateDialog.
     */
    @Override
    public void dismiss() {
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        super.onCancel(dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {

        // Cancel is matched against its resource id; save and delete are matched against the ids
        // of the stored button views.
        if (v.getId() == ViewIds.cancelButton) {
            Analytics.logSelectContent(Analytics.PageName.NOTE_MANAGER, Analytics.Event.CANCEL, getContext());
            dismiss();
            return;
        }

        if (v.getId() == saveButton.getId()) {
            save();
            return;
        }

        if (v.getId() == deleteButton.getId()) {
            confirmDelete();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        noteDatabase = DictionaryDbHelper.getInstance(getActivity(), null);

        if (getArguments() != null)
            itemId = getArguments().getInt(ARG_ITEM_ID);

        // A null result means the item has no note yet, which selects ADD mode.
        existingNote = noteDatabase.getNote(itemId);
        mode = existingNote == null ? Mode.ADD : Mode.UPDATE;

        Analytics.logSelectContent(Analytics.PageName.NOTE_MANAGER, Analytics.Event.LAUNCH, getContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = getActivity().getLayoutInflater().inflate(LayoutIds.noteEditDialog, null);

        RewardAdFragment rewardAdFragment = (RewardAdFragment) getActivity();

        textInput = view.findViewById(ViewIds.noteInput);
        saveButton = view.findViewById(ViewIds.saveButton);
        deleteButton = view.findViewById(ViewIds.deleteButton);
        priorityGroup = view.findViewById(ViewIds.priorityGroup);
        priorityZeroButton = view.findViewById(ViewIds.priorityZero);
        priorityOneButton = view.findViewById(ViewIds.priorityOne);

        (view.findViewById(ViewIds.cancelButton)).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        String[] customNames = getResources().getStringArray(ArrayIds.priorityNames);
        // Custom labels are applied only when exactly two names are defined; otherwise the buttons
        // keep the text from the layout.
        if (customNames.length == 2) {
            priorityZeroButton.setText(customNames[0]);
            priorityOneButton.setText(customNames[1]);
        }

        // INVISIBLE hides the delete button but keeps its space in the layout. In ADD mode no
        // radio button is checked here, so selectedPriority returns 1 unless the first button gets
        // checked.
        if (mode == Mode.ADD)
            deleteButton.setVisibility(View.INVISIBLE);
        else if (mode == Mode.UPDATE && existingNote != null) {

            // Priority 0 or 1 checks the matching button; any other stored value leaves both
            // unchecked, which selectedPriority reads as 1.
            priorityZeroButton.setChecked(existingNote.getPosition() == 0);
            priorityOneButton.setChecked(existingNote.getPosition() == 1);

            textInput.setText(existingNote.getNote());
            Editable text = textInput.getText();
            // Puts the cursor after the pre-filled text.
            textInput.setSelection(text.length());
        }
        textInput.setVisibility(View.VISIBLE);
        textInput.requestFocus();

        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog window fills the whole screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
