/*
 * Restarts the app from MainActivity once the user confirms the dialog shown after a restore.
 */
package com.bravolor.mainmodel.backup;

import android.content.DialogInterface;
import android.content.Intent;

import com.bravolor.mainmodel.MainActivity;

class RestartAppClickListener implements DialogInterface.OnClickListener {
    final RestoreDoneCallback callback;

    RestartAppClickListener(RestoreDoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(callback.restoreListener.fragment.getContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the existing task, so no screen
        // built on the pre-restore data stays on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        callback.restoreListener.fragment.startActivity(intent);
    }
}
