/*
 * Handles the directory picked in the file lister. It builds a timestamped backup file name there,
 * creates a cancellable progress dialog and starts the export through the fragment's static
 * exportBackupFile. The dialog goes to BackupDoneCallback, which shows and dismisses it, and its
 * cancel button goes to CancelClickListener.
 */
package com.bravolor.mainmodel.backup;

import app.resources.ResourceIds;
import com.bravolor.mainmodel.backup.BackupDialogFragment.BackupSettingsFragment;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.ProgressDialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import yogesh.firzen.filelister.OnFileSelectedListener;

class CreateBackupListener implements OnFileSelectedListener {
    final BackupSettingsFragment fragment;

    CreateBackupListener(BackupSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFileSelected(File dir, String type) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The pattern follows the app's 24-hour setting. The 12-hour form adds an AM/PM marker,
        // which lowercasing and the space replacement below turn from e.g. '02.07 PM' into
        // '02.07-pm'.
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings
                .is24HourFormat(BackupDialogFragment.appContext)
                ? "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a");
        String dateString = dateFormat.format(cal.getTime()).toLowerCase();
        // Name layout: package name, underscore, timestamp, underscore, version tag, then the
        // .backup extension that RestoreFileListener requires when restoring.
        String fn = BackupDialogFragment.hostActivity.getPackageName() + "_" + dateString + "_"
                + Helper.getVersionTag() + ".backup";
        fn = fn.replace(" ", "-");
        File actualFile = new File(dir, fn);
        ProgressDialogFragment progressDialog = ProgressDialogFragment
                .newInstance(ResourceIds.backupProgressTitle, ResourceIds.backupProgressMessage);
        progressDialog.setCancelListener(new CancelClickListener(this));
        BackupSettingsFragment.exportBackupFile(
                actualFile,
                fragment.getActivity(),
                new BackupDoneCallback(CreateBackupListener.this, progressDialog),
                new DictionaryDbHelper.ExportOptions() {
                });
    }
}
