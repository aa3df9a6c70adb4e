/*
 * Bridges the database import's progress callbacks to the restore progress dialog. Each
 * per-section callback wraps its counts in a matching Runnable and hands it to the host activity's
 * UI thread. isCancelled lets the import poll the fragment's restoreCancelled flag. All six
 * progress methods follow the same pattern and skip the update when no host activity is set.
 */
package com.bravolor.mainmodel.backup;

import com.bravolor.mainmodel.helper.DictionaryDbHelper;

class RestoreProgressListener implements DictionaryDbHelper.ImportProgressListener {
    final RestoreFileListener restoreListener;

    RestoreProgressListener(RestoreFileListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    @Override
    public boolean isCancelled() {
        // Reads the flag afresh on each call, so a cancel set on the fragment is seen at the next
        // poll.
        return restoreListener.fragment.restoreCancelled;
    }

    @Override
    public void onBookmarkProgress(int current, int total) {
        if (BackupDialogFragment.hostActivity != null) {
            // runOnUiThread runs the update at once when already on the UI thread and otherwise
            // posts it. Each Runnable captures its own current and total, so queued updates show
            // the values from when they were reported.
            BackupDialogFragment.hostActivity.runOnUiThread(new BookmarkProgressRunnable(this,
                    current, total));
        }
    }

    @Override
    public void onHistoryProgress(int current, int total) {
        if (BackupDialogFragment.hostActivity != null) {
            BackupDialogFragment.hostActivity.runOnUiThread(new HistoryProgressRunnable(this,
                    current, total));
        }
    }

    @Override
    public void onFavoriteProgress(int current, int total) {
        if (BackupDialogFragment.hostActivity != null) {
            BackupDialogFragment.hostActivity.runOnUiThread(new FavoriteProgressRunnable(this,
                    current, total));
        }
    }

    @Override
    public void onNoteProgress(int current, int total) {
        if (BackupDialogFragment.hostActivity != null) {
            BackupDialogFragment.hostActivity.runOnUiThread(new NoteProgressRunnable(this,
                    current, total));
        }
    }

    @Override
    public void onEditProgress(int current, int total) {
        if (BackupDialogFragment.hostActivity != null) {
            BackupDialogFragment.hostActivity.runOnUiThread(new EditProgressRunnable(this,
                    current, total));
        }
    }

    @Override
    public void onBookmarkItemProgress(int current, int total) {
        if (BackupDialogFragment.hostActivity != null) {
            BackupDialogFragment.hostActivity.runOnUiThread(new BookmarkItemProgressRunnable(this,
                    current, total));
        }
    }
}
