/*
 * Runs on the UI thread and replaces the restore progress dialog's message with the bookmark item
 * label, the count as current/total and a whole percentage.
 */
package com.bravolor.mainmodel.backup;

import app.resources.ResourceIds;

class BookmarkItemProgressRunnable implements Runnable {
    final RestoreProgressListener progressListener;
    final int current;
    final int total;

    BookmarkItemProgressRunnable(RestoreProgressListener progressListener, int current, int total) {
        this.progressListener = progressListener;
        this.current = current;
        this.total = total;
    }

    @Override
    public void run() {
        // The percentage is truncated: 3 of 8 gives 300/8 = 37.5, shown as 37%. A total of 0 gives
        // Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        progressListener.restoreListener.progressDialog.setMessage(
                progressListener.restoreListener.fragment.getString(ResourceIds.bookmarkItemProgressLabel)
                        + "\n" + current + "/" + total
                        + "\n" + ((int) ((current * 100d) / total)) + "%");
    }
}
