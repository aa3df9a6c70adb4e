/*
 * Shows the cloud backup callback's progress dialog in the fragment's activity. getActivity() must
 * be non-null by the time the posted run happens.
 */
package com.bravolor.mainmodel.backup;

class ShowBackupProgressRunnable implements Runnable {
    final CloudBackupCallback callback;

    ShowBackupProgressRunnable(CloudBackupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.progressDialog.show(callback.fragment.getActivity()
                .getSupportFragmentManager(), "progress_dialog_fragment");
    }
}
