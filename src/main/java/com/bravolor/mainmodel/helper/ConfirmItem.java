/*
 * Setting entry with id 1 that shows and changes whether an entry is a favourite.
 * showConfirmDialog opens a confirmation dialog through Helper. Its click handler toggles the
 * favourite for the given id in the shared DictionaryDbHelper, updates the icon and tint through
 * setToggled, and reports the outcome to the ConfirmCallback.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.DialogInterface;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class ConfirmItem extends SettingItem {
    public ConfirmItem() {
        this.itemId = 1;
        this.iconRes = DrawableIds.confirmIcon;
        this.titleRes = ResourceIds.confirmTitle;
        this.subtitleRes = ResourceIds.confirmSubtitle;
    }

    /**
     * -2 makes the adapter clear the tint so the active icon keeps its own colours; -1 gives the
     * default grey.
     */
    public void setToggled(boolean isFavorite) {
        this.iconRes = isFavorite ? DrawableIds.confirmActiveIcon : DrawableIds.confirmIcon;
        this.colorFilter = isFavorite ? -2 : -1;
    }

    public void showConfirmDialog(final boolean isFavorite, final int id, Context context, final ConfirmCallback callback) {
        // Without a context or a callback, no dialog is shown and the database is not touched.
        if (context == null || callback == null)
            return;
        final DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(context, null);
        Helper.showConfirmDialog(ResourceIds.confirmDialogMessage, 0, context, false, !isFavorite, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int result = dbHelper.toggleFavorite(id, false);
                // The icon follows the status the database returns, not the isFavorite argument.
                // An unchanged or unrecognised status leaves both the item and the callback
                // untouched.
                if (result == DictionaryDbHelper.STATUS_REMOVED) {
                    setToggled(false);
                    callback.onNegative();
                } else if (result == DictionaryDbHelper.STATUS_ADDED) {
                    setToggled(true);
                    callback.onPositive();
                } else if (result == DictionaryDbHelper.STATUS_UNCHANGED)
                    return;
            }
        });
    }

    /**
     * onPositive fires after the entry became a favourite, and onNegative fires after it was
     * removed.
     */
    public interface ConfirmCallback {
        void onPositive();
        void onNegative();
    }
}
