/*
 * Accepts a file picked in the file lister only when it is a real .backup file. It then closes the
 * lister and starts the import with a done callback and a progress listener, both of which reach
 * the fragment and progress dialog through this object.
 */
package com.bravolor.mainmodel.backup;

import java.io.File;

import com.bravolor.mainmodel.backup.BackupDialogFragment.BackupSettingsFragment;
import com.bravolor.mainmodel.others.ProgressDialogFragment;

import yogesh.firzen.filelister.FileListerDialog;
import yogesh.firzen.filelister.OnFileSelectedListener;

class RestoreFileListener implements OnFileSelectedListener {
    final BackupSettingsFragment fragment;
    final FileListerDialog lister;
    final ProgressDialogFragment progressDialog;

    RestoreFileListener(BackupSettingsFragment fragment, FileListerDialog lister,
                        ProgressDialogFragment progressDialog) {
        this.fragment = fragment;
        this.lister = lister;
        this.progressDialog = progressDialog;
    }

    /**
     * The second argument needs a dot after its first character, and the text after its last dot
     * must be exactly 'backup', case-sensitive. 'x.backup' passes, while '.backup' (dot at index
     * 0) and 'x.Backup' do not. A rejected pick does nothing and leaves the lister open.
     */
    @Override
    public void onFileSelected(File file, String extension) {
        // check if it is a file instead of directory
        if (file.isFile() && extension.lastIndexOf(".") > 0)
            if ("backup".contentEquals(extension.subSequence(extension.lastIndexOf(".") + 1,
                    extension.length()))) {
                lister.dismiss();
                fragment.importBackupFile(file, new RestoreDoneCallback(this),
                        new RestoreProgressListener(this));
            }
    }
}
