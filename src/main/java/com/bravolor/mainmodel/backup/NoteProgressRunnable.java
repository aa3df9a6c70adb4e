/*
 * Refreshes the restore progress dialog with note progress. It reaches the dialog and fragment
 * through the chain RestoreProgressListener to RestoreFileListener.
 */
package com.bravolor.mainmodel.backup;

import app.resources.ResourceIds;

class NoteProgressRunnable implements Runnable {
    final RestoreProgressListener progressListener;
    final int current;
    final int total;

    NoteProgressRunnable(RestoreProgressListener progressListener, int current, int total) {
        this.progressListener = progressListener;
        this.current = current;
        this.total = total;
    }

    @Override
    public void run() {
        // Example: 10 of 10 gives 100%. 1 of 3 gives 33.33, shown as 33% because the int cast
        // drops the fraction.
        progressListener.restoreListener.progressDialog.setMessage(
                progressListener.restoreListener.fragment.getString(ResourceIds.noteProgressLabel)
                        + "\n" + current + "/" + total
                        + "\n" + ((int) ((current * 100d) / total)) + "%");
    }
}
