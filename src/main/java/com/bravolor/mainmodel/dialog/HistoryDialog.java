/*
 * Shows one word's history entries in an alert dialog: newInstance stores the item id in the
 * fragment arguments, and onCreateDialog reads it back, asks the shared DictionaryDbHelper for
 * that id's entries and lists them in a RecyclerView through a NoteAdapter.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.bravolor.mainmodel.helper.DictionaryDbHelper;

// Lists the times the word was viewed, from the history table
public class HistoryDialog extends DialogFragment {

    /**
     * Argument key written by newInstance and read in onCreateDialog, so the dialog has to be made
     * through newInstance for the key to be present.
     */
    public static String ARG_ITEM_ID = "item_key_id";

    public static HistoryDialog newInstance(int itemId) {
        HistoryDialog fragment = new HistoryDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new NoteAdapter(getActivity(), DictionaryDbHelper.getInstance(getActivity(), null)
                .getHistoryEntries(getArguments().getInt(ARG_ITEM_ID))));
        // The OK button has no listener; a tap on it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(ResourceIds.history)
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
