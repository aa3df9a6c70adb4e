package com.bravolor.mainmodel.dialog;

import android.content.DialogInterface;
import android.view.View;

import app.resources.AppResources;

import com.bravolor.mainmodel.helper.ItemEventListener;
import com.bravolor.mainmodel.helper.ItemTag;

class SaveClickListener implements View.OnClickListener {
    final EditShowListener owner;
    final DialogInterface dialog;

    SaveClickListener(EditShowListener owner,
                      DialogInterface dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        //check for errors before dismissing dialog
        if (owner.input.getText().toString().isEmpty()) {
            owner.input.setError(owner.activity.getString(AppResources.ResourceIds.emptyNameError));
            return;
        }

        if(owner.mode == 0) {
            final ItemTag tag = new ItemTag();
            tag.label = owner.input.getText().toString().trim();
            tag.color = ItemEditDialog2.selectedColor;
            tag.priority = 0;
            tag.size = (int) (System.currentTimeMillis() / 1000);
            tag.count = (int) (System.currentTimeMillis() / 1000);

            int key = (int) owner.dbHelper.addBookmark(tag);
            if (key < 0) {
                return;
            }
            tag.key = key;
            if (owner.rewardActivity != null) {
                ((ItemEventListener)owner.rewardActivity).onBookmarkEvent(6, tag);
            }
            dialog.dismiss();
        } else if(owner.mode == 1) {
            if(owner.input.getText().toString().equals(owner.tag.label) &&
                    owner.tag.color == ItemEditDialog2.selectedColor) {
                dialog.dismiss();
                return;
            }

            final ItemTag tag = new ItemTag();
            tag.key = owner.tag.key;
            tag.label = owner.input.getText().toString().trim();
            tag.color = ItemEditDialog2.selectedColor;
            tag.size = (int) (System.currentTimeMillis() / 1000);
            int rowsAffected = owner.dbHelper.updateBookmark(tag);
            if(rowsAffected > 0) {
                if(owner.rewardActivity != null) {
                    owner.rewardActivity.onBookmarkChanged(6, tag);
                }
                dialog.dismiss();
            }
        }
    }
}
