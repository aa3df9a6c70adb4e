/*
 * Shows the restore progress dialog from RestoreFileListener under its own tag, separate from the
 * backup dialogs' tag. getActivity() must be non-null when the post runs.
 */
package com.bravolor.mainmodel.backup;

class ShowRestoreProgressRunnable implements Runnable {
    final RestoreDoneCallback callback;

    ShowRestoreProgressRunnable(RestoreDoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.restoreListener.progressDialog.show(
                callback.restoreListener.fragment.getActivity().getSupportFragmentManager(),
                "restore_progress_dialog_fragment");
    }
}
