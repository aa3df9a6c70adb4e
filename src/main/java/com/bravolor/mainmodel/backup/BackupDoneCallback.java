/*
 * Reports a local backup export to the user. onStarted defers showing the progress dialog to a
 * Handler post. onFinished takes the dialog down and shows a Snackbar chosen from the fragment's
 * cancel flag and the reported state. CreateBackupListener supplies both the dialog and the owning
 * listener, and it also wires the dialog's cancel button to set that flag.
 */
package com.bravolor.mainmodel.backup;

import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;

import com.bravolor.mainmodel.helper.backup.BackupCallback;
import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import app.resources.ResourceIds;

class BackupDoneCallback extends BackupCallback {
    final CreateBackupListener createListener;
    final ProgressDialogFragment progressDialog;

    BackupDoneCallback(CreateBackupListener createListener, ProgressDialogFragment progressDialog) {
        this.createListener = createListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onStarted() {
        // The no-argument Handler binds to the calling thread's Looper, so onStarted must be
        // called on a thread that has one. ShowProgressRunnable shows the dialog later, not
        // inline.
        new Handler().post(new ShowProgressRunnable(this));
    }

    @Override
    public void onFinished(boolean success, int state) {
        try {
            // If dismiss throws, a transaction committed with commitAllowingStateLoss removes the
            // dialog instead, which tolerates an already saved state. Without an activity, nothing
            // is removed.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            if (createListener.fragment.getActivity() != null) {
                FragmentTransaction transaction = createListener.fragment.getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(progressDialog);
                transaction.commitAllowingStateLoss();
            }
        }
        if (createListener.fragment.getView() != null) {
            int resId = ResourceIds.backupDoneMessage;
            // A user cancel wins over any state. STATE_STARTED, and any state other than cancelled
            // or finished, keep the generic done message.
            if (createListener.fragment.backupCancelled) {
                resId = ResourceIds.operationCancelledMessage;
            } else if (state != BackupCallback.STATE_STARTED) {
                if (state == BackupCallback.STATE_CANCELLED)
                    resId = ResourceIds.backupCancelledMessage;
                else if (state == BackupCallback.STATE_FINISHED)
                    resId = ResourceIds.backupFinishedMessage;
            }
            Snackbar.make(createListener.fragment.getView(),
                    createListener.fragment.getString(resId), Snackbar.LENGTH_LONG)
                    .setAction(ResourceIds.snackbarActionText, null).show();
        }
    }
}
