/*
 * Shows the local backup progress dialog once the Handler post runs. It uses the same tag as the
 * cloud dialog, and the fragment must still have an activity.
 */
package com.bravolor.mainmodel.backup;

class ShowProgressRunnable implements Runnable {
    final BackupDoneCallback callback;

    ShowProgressRunnable(BackupDoneCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.progressDialog.show(callback.createListener.fragment.getActivity()
                .getSupportFragmentManager(), "progress_dialog_fragment");
    }
}
