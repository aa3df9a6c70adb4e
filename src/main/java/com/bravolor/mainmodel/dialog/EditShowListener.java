/*
 * Holds what the save step needs from the edit dialog and, once the dialog is on screen, swaps the
 * positive button's click handler for a SaveClickListener. The swap has to happen in onShow,
 * because AlertDialog's buttons exist only after it is shown. Once swapped, the dialog closes only
 * when SaveClickListener calls dismiss.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.RewardAdFragment;

final class EditShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    final EditText input;
    final Activity activity;
    final int mode;
    final DictionaryDbHelper dbHelper;
    final RewardAdFragment rewardActivity;
    final ItemTag tag;

    EditShowListener(AlertDialog dialog,
                     EditText input,
                     Activity activity,
                     int mode,
                     DictionaryDbHelper dbHelper,
                     RewardAdFragment rewardActivity,
                     ItemTag tag) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.mode = mode;
        this.dbHelper = dbHelper;
        this.rewardActivity = rewardActivity;
        this.tag = tag;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new SaveClickListener(this, dialogInterface));
    }

}
