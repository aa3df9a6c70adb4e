/*
 * Click handler for the backup progress dialog's cancel button. It only raises the fragment's
 * backupCancelled flag, which BackupDoneCallback.onFinished checks to show the operation-cancelled
 * message.
 */
package com.bravolor.mainmodel.backup;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final CreateBackupListener createListener;

    CancelClickListener(CreateBackupListener createListener) {
        this.createListener = createListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        createListener.fragment.backupCancelled = true;
    }
}
