package com.bravolor.mainmodel.backup;

import java.io.File;

import com.bravolor.mainmodel.backup.BackupDialogFragment.BackupSettingsFragment;
import com.bravolor.mainmodel.others.ProgressDialogFragment;

import yogesh.firzen.filelister.b;
import yogesh.firzen.filelister.d_2;

class RestoreFileListener implements d_2 {
    final BackupSettingsFragment fragment;
    final b lister;
    final ProgressDialogFragment progressDialog;

    RestoreFileListener(BackupSettingsFragment fragment, b lister,
                        ProgressDialogFragment progressDialog) {
        this.fragment = fragment;
        this.lister = lister;
        this.progressDialog = progressDialog;
    }

    @Override
    public void a(File file, String extension) {
        // check if it is a file instead of directory
        if (file.isFile() && extension.lastIndexOf(".") > 0)
            if ("backup".contentEquals(extension.subSequence(extension.lastIndexOf(".") + 1,
                    extension.length()))) {
                lister.c();
                fragment.importBackupFile(file, new RestoreDoneCallback(this),
                        new RestoreProgressListener(this));
            }
    }
}
