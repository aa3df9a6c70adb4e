/*
 * Reports a restore run. onStarted posts ShowRestoreProgressRunnable to show the progress dialog
 * owned by RestoreFileListener. onFinished takes that dialog down, then picks the result message
 * from the fragment's restoreCancelled flag and the state. When the state is STATE_STARTED, it
 * also opens a non-cancellable dialog whose OK button restarts the app through
 * RestartAppClickListener.
 */
package com.bravolor.mainmodel.backup;

import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.bravolor.mainmodel.helper.backup.BackupCallback;
import com.google.android.material.snackbar.Snackbar;

import app.resources.ResourceIds;

class RestoreDoneCallback extends BackupCallback {
    final RestoreFileListener restoreListener;

    RestoreDoneCallback(RestoreFileListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    @Override
    public void onStarted() {
        new Handler().post(new ShowRestoreProgressRunnable(this));
    }

    @Override
    public void onFinished(boolean success, int state) {
        try {
            restoreListener.progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback goes through the static hostActivity rather than the fragment's
            // activity. If dismiss throws and hostActivity is null, the dialog is left in place.
            if (BackupDialogFragment.hostActivity != null) {
                FragmentTransaction transaction = BackupDialogFragment.hostActivity.
                        getSupportFragmentManager().beginTransaction();
                transaction.remove(restoreListener.progressDialog);
                transaction.commitAllowingStateLoss();
            }
        }

        if (restoreListener.fragment.getView() != null) {
            int resId = ResourceIds.restoreDoneMessage;
            // A user cancel takes priority. STATE_STARTED raises the restart dialog, titled with
            // the done message. STATE_FINISHED switches to the finished message, and other states
            // keep the done message.
            if (restoreListener.fragment.restoreCancelled) {
                resId = ResourceIds.operationCancelledMessage;
            } else if (state == BackupCallback.STATE_STARTED) {
                // sends app to the main activity.
                AlertDialog.Builder dialog = new AlertDialog.Builder(BackupDialogFragment.hostActivity);
                dialog.setTitle(resId).setMessage(ResourceIds.restartAppMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new RestartAppClickListener(this))
                        .create().show();
            } else if (state == BackupCallback.STATE_FINISHED)
                resId = ResourceIds.restoreFinishedMessage;

            // The Snackbar is shown in every branch while the view exists, including alongside the
            // restart dialog.
            Snackbar.make(restoreListener.fragment.getView(),
                    restoreListener.fragment.getString(resId), Snackbar.LENGTH_LONG)
                    .setAction(ResourceIds.snackbarActionText, null)
                    .show();
        }
    }
}
