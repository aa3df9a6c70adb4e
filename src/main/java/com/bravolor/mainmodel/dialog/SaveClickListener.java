/*
 * Validates the bookmark name and writes the bookmark, dismissing the dialog only when the write
 * succeeds. Mode 0 inserts a new ItemTag with an item count of zero and both timestamps set to the
 * current time in seconds. Mode 1 updates the existing tag and keeps its id and created time. On
 * success the host, if present, is told about the saved tag.
 */
package com.bravolor.mainmodel.dialog;

import android.content.DialogInterface;
import android.view.View;

import app.resources.ResourceIds;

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
        if (owner.input.getText().toString().trim().isEmpty()) {
            owner.input.setError(owner.activity.getString(ResourceIds.emptyNameError));
            return;
        }

        if(owner.mode == 0) {
            final ItemTag tag = new ItemTag();
            tag.title = owner.input.getText().toString().trim();
            tag.color = BookmarkEditDialog.selectedColor;
            tag.itemsCount = 0;
            tag.createdDate = (int) (System.currentTimeMillis() / 1000);
            tag.updatedDate = (int) (System.currentTimeMillis() / 1000);

            int key = (int) owner.dbHelper.addBookmark(tag);
            // A negative key means the insert did not happen, so the dialog stays open and the
            // host is not told.
            if (key < 0) {
                return;
            }
            tag.id = key;
            if (owner.rewardActivity != null) {
                owner.rewardActivity.onBookmarkAdded(6, tag);
            }
            dialog.dismiss();
        } else if(owner.mode == 1) {
            // Neither name nor color changed, so the dialog closes without touching the database
            // or the updated time.
            if(owner.input.getText().toString().equals(owner.tag.title) &&
                    owner.tag.color == BookmarkEditDialog.selectedColor) {
                dialog.dismiss();
                return;
            }

            final ItemTag tag = new ItemTag();
            tag.id = owner.tag.id;
            tag.title = owner.input.getText().toString().trim();
            tag.color = BookmarkEditDialog.selectedColor;
            tag.createdDate = owner.tag.createdDate;
            tag.updatedDate = (int) (System.currentTimeMillis() / 1000);
            int rowsAffected = owner.dbHelper.updateBookmark(tag);
            // When no row was updated, the dialog stays open and the host is not told.
            if(rowsAffected > 0) {
                if(owner.rewardActivity != null) {
                    owner.rewardActivity.onBookmarkUpdated(6, tag);
                }
                dialog.dismiss();
            }
        }
    }
}
