/*
 * Drives the progress and result UI for a cloud backup run. It creates its own progress dialog and
 * shows it through a posted ShowBackupProgressRunnable when the run starts. On finish it dismisses
 * the dialog and shows a Snackbar chosen from the reported state. Error messages go through the
 * same finish path, and a cancel reloads the fragment's cloud backup metadata.
 */
package com.bravolor.mainmodel.backup;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.bravolor.mainmodel.backup.BackupDialogFragment.BackupSettingsFragment;
import com.bravolor.mainmodel.helper.backup.BackupCallback;
import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import app.resources.ResourceIds;

class CloudBackupCallback extends BackupCallback {
    final ProgressDialogFragment progressDialog;
    final BackupSettingsFragment fragment;

    CloudBackupCallback(BackupSettingsFragment fragment) {
        this.progressDialog = ProgressDialogFragment.newInstance(ResourceIds
                .backupProgressTitle, ResourceIds.backupProgressMessage);
        this.fragment = fragment;
    }

    @Override
    public void onStarted() {
        // Posting through a Handler made on the calling thread requires that thread to have a
        // Looper.
        new Handler().post(new ShowBackupProgressRunnable(this));
    }

    @Override
    public void onFinished(boolean success, int state) {
        try {
            // If dismiss throws, the dialog is removed with a commit that tolerates state loss
            // instead, provided the fragment still has an activity.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            if (fragment.getActivity() != null) {
                FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(progressDialog);
                transaction.commitAllowingStateLoss();
            }
        }
        if (fragment.getView() != null) {
            int resId = ResourceIds.backupDoneMessage;
            // There is no user-cancel flag on this path. STATE_STARTED, or any state not matched
            // below, keeps the generic done message.
            if (state != BackupCallback.STATE_STARTED) {
                if (state == BackupCallback.STATE_CANCELLED) {
                    resId = ResourceIds.backupCancelledMessage;
                } else if (state == BackupCallback.STATE_FINISHED) {
                    resId = ResourceIds.backupFinishedMessage;
                } else if (state == BackupCallback.STATE_FAILED) {
                    resId = ResourceIds.backupFailedMessage;
                }
            }
            Snackbar.make(fragment.getView(), fragment.getString(resId), Snackbar.LENGTH_LONG)
                    .setAction(ResourceIds.snackbarActionText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    }).show();
        }
    }

    @Override
    public void onMessage(boolean error, int state, String message) {
        // Reuses onFinished, so the dialog is dismissed and the state picks the Snackbar text. The
        // message string itself is not displayed.
        onFinished(false, state);
    }

    @Override
    public void onCancelled() {
        // Only refreshes the cloud backup metadata; this method does not touch the progress
        // dialog.
        fragment.loadCloudBackupMetadata();
    }
}
