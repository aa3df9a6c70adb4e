/*
 * Shows an AlertDialog for naming a bookmark and choosing its color: blank for a new bookmark in
 * mode 0, or filled from the given tag in mode 1. The chosen color lives in the static
 * selectedColor, which the color picker callback updates and SaveClickListener reads when saving.
 * EditShowListener wires the save button once the dialog is showing.
 */
package com.bravolor.mainmodel.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.ItemTag;
import com.bravolor.mainmodel.helper.RewardAdFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class BookmarkEditDialog {
    /**
     * Static so SaveClickListener can read it without a reference to the dialog; it is overwritten
     * at the start of each showEditDialog call.
     */
    static int selectedColor;

    // mode 0 adds a new bookmark, mode 1 edits the given one
    public static void showEditDialog(
            final Activity activity,
            final int mode,
            final ItemTag tag) {
        // The activity must be a RewardAdFragment or this cast throws. It supplies the fragment
        // manager for the color picker and receives the save callbacks.
        final RewardAdFragment host = (RewardAdFragment) activity;
        final DictionaryDbHelper database = DictionaryDbHelper.getInstance(activity, null);

        selectedColor = BookmarkDialogFragment.randomColor();

        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        //set layout
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(LayoutIds.bookmarkEditDialog, null);
        builder.setView(view);

        final ImageView colorPreview = view.findViewById(ViewIds.colorPreview);
        final EditText input = view.findViewById(ViewIds.nameInput);

        // With mode 1 but a null tag, the fields keep their blank name and random color.
        if(mode == 1 && tag != null) {
            input.setText(tag.title);
            selectedColor = tag.color;
        }
        colorPreview.setColorFilter(selectedColor);

        colorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ColorPickerDialog.Builder colorPickerBuilder = ColorPickerDialog.newBuilder();
                    colorPickerBuilder.setShowAlphaSlider(false);
                    colorPickerBuilder.setColor(selectedColor);
                    final ColorPickerDialog colorPicker = colorPickerBuilder.create();
                    colorPicker.setColorPickerDialogListener(new ColorPickerDialogListener() {
                        @Override
                        public void onColorSelected(int type, int newColor) {
                            selectedColor = newColor;
                            colorPreview.setColorFilter(selectedColor);
                        }

                        @Override
                        public void onDialogDismissed(int type) {

                        }
                    });
                    // Any failure building or showing the picker goes to Crashlytics, and the
                    // preview keeps its current color.
                    colorPicker.show(host.getSupportFragmentManager(), "color-picker-dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setTitle(ResourceIds.bookmarkDialogTitle);

        // The button is added with no listener here. EditShowListener replaces its click handler
        // after show, so a failed validation can keep the dialog open.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                activity.getString(mode == 0 ?
                        ResourceIds.addLabel : ResourceIds.saveLabel), (DialogInterface.OnClickListener) null);

        dialog.setOnShowListener(new EditShowListener(dialog, input, activity, mode, database, host, tag));

        dialog.show();

    }
}
