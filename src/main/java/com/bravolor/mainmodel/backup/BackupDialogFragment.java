/*
 * Hosts the backup screen as a full-screen dialog whose body is a preference list that drives
 * local and cloud backups of the dictionary database. The outer fragment stores the attaching
 * activity and its context in static fields. The nested preference fragment relies on those fields
 * for dialogs, permission checks, UI-thread posting and database access, so the outer fragment
 * must be created first. Local backup writes the database export as gzip-compressed UTF-8 JSON to
 * a file, and restore decompresses such a file and imports it on a background task. Cloud backup
 * uploads the compressed export to a per-user Firebase Storage path and attaches item counts as
 * custom metadata, which the screen later reads back into a summary. Preference changes schedule
 * or cancel automatic offline and online backups through BackupScheduler.
 */
package com.bravolor.mainmodel.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.backup.BackupCallback;
import com.bravolor.mainmodel.helper.backup.BackupScheduler;
import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleResourceIds;
import app.resources.Styles;
import app.resources.ViewIds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog shell: it inflates the backup layout, wires the close button and embeds
 * BackupSettingsFragment into the settings container, where the backup logic lives.
 */
public class BackupDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreate and read by the nested fragment and the static helpers; onCreate runs before
     * onCreateView adds the child fragment, so it is assigned by the time the child needs it.
     */
    static Context appContext;
    /**
     * Assigned on attach and shared statically with BackupSettingsFragment, which uses it for
     * permission checks, AlertDialogs and runOnUiThread calls from background callbacks.
     */
    public static AppCompatActivity hostActivity;
    private FirebaseStorage storage;

    /**
     * Dismisses through the Dialog held by DialogFragment; the close button is the trigger in this
     * class.
     */
    private void dismissDialog() {
        getDialog().dismiss();
    }

    /**
     * Factory that attaches an empty argument bundle, so the framework can recreate the fragment
     * through its no-argument constructor.
     */
    public static BackupDialogFragment newInstance() {
        BackupDialogFragment fragment = new BackupDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The cast makes AppCompatActivity a precondition for the host; any other Activity fails
        // here with ClassCastException.
        hostActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onClick(View view) {
        // Only the close button is registered with this listener in onCreateView, so clicks from
        // other views are ignored.
        if(view.getId() == ViewIds.closeButton) {
            dismissDialog();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // Captured here so the static backup helpers and the nested fragment can reach a Context
        // of their own.
        appContext = getContext();
        // Calls getInstance once up front with this context, before the settings fragment and its
        // background tasks ask for the helper with other contexts.
        DictionaryDbHelper.getInstance(appContext, null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") final View view = inflater.inflate(LayoutIds.backupDialog, null);
        // A bare Dialog with no content of its own; DialogFragment puts the view returned by
        // onCreateView into it.
        final Dialog dialog = new Dialog(getActivity());
        // Besides the close button, a touch outside the window also closes the dialog.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Applies the enter and exit animation style to the window; the transparent background set
        // next lets the inflated layout draw its own edges.
        lp.windowAnimations = Styles.dialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    // Inflate the layout to use as dialog or embedded fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        View view = inflater.inflate(LayoutIds.backupDialog, container, false);
        view.findViewById(ViewIds.closeButton).setOnClickListener(this);
        // The child fragment manager ties the preference fragment's lifetime to this dialog.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(ViewIds.settingsContainer, new BackupSettingsFragment());
        // The commit is asynchronous, so the settings list is added after this view has been
        // returned and attached.
        transaction.commit();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Dialog windows otherwise wrap their content; this stretches the window to fill the
        // screen each time the fragment resumes.
        getDialog().getWindow().setLayout(width, height);
        ScaleAnimation anim = new ScaleAnimation(
                0.0f,
                1.0f,
                0.0f,
                1.0f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);

        anim.setDuration(200);
        anim.setStartOffset(400);
        anim.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
    }

    /**
     * Preference screen that maps each clickable key to a backup action and listens to
     * shared-preference changes to reschedule automatic backups; its Firebase fields are set in
     * onCreatePreferences before any other method reads them.
     */
    public static class BackupSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private FirebaseAuth auth;
        private FirebaseStorage storage;
        private StorageReference storageRef;
        /**
         * backupCancelled is reset when a backup directory is chosen; restoreCancelled is set by a
         * progress dialog's cancel button and reset at the start of each restore, and the
         * background import reads it through ImportProgressListener.isCancelled.
         */
        boolean backupCancelled = false;
        boolean restoreCancelled = false;

        /**
         * Returns true when writing to storage can proceed at once: below API 23 there are no
         * runtime permissions, and above that the permission may already be granted. Otherwise it
         * starts a request and returns false, and the caller must stop; the answer arrives in
         * onRequestPermissionsResult tagged with requestCode, which re-runs the matching action.
         */
        private boolean requestStoragePermission(int requestCode) {
            int currentApiVersion = Build.VERSION.SDK_INT;
            if (currentApiVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    return false;
                }
            }

            return true;
        }

        final void loadCloudBackupMetadata() {
            // Skipped without a signed-in user, because the storage path is keyed by the user id.
            if(getActivity() == null || auth == null || auth.getCurrentUser() == null) return;

            final PreferenceCategory category = findPreference("online_backup_category");

            // The category may be absent from the preference XML; then there is nothing to update.
            if(category == null) return;

            // When offline, the summary cached by the last successful fetch is shown instead, so
            // the user still sees the previous state; before any fetch it is the empty default.
            if(!Helper.isNetworkAvailable(getActivity())) {
                category.setSummary(Html.fromHtml(AppSettings.getPreference(getActivity(), "online_backup_metadata_summary", "")));
                return;
            }

            // Must match the path built in restoreFromCloud and uploadBackupToCloud: user id, the
            // word apps, the app id, then the fixed name data.backup, giving
            // userId/apps/appId/data.backup.
            String path = auth.getCurrentUser().getUid() + "/apps/" + Helper.getAppId(appContext) + "/data.backup";
            StorageReference backupRef = storageRef.child(path);
            backupRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata metadata) {
                    // The fetch completes asynchronously, and the fragment may have been detached
                    // by then.
                    if(getActivity() == null) return;
                    Log.v("quill", "quill: loadCloudBackupMetadata: " + metadata.toString());

                    // Keys are the custom metadata written after an upload in uploadBackupToCloud;
                    // any may be null for a file stored without them, and each null value is left
                    // out of the summary.
                    String time = metadata.getCustomMetadata("time");
                    String device = metadata.getCustomMetadata("device");
                    String favority = metadata.getCustomMetadata("favorite");
                    String bookmark = metadata.getCustomMetadata("bookmark");
                    String bookmarkitem = metadata.getCustomMetadata("bookmarkitem");
                    String history = metadata.getCustomMetadata("history");
                    String note = metadata.getCustomMetadata("note");
                    String added = metadata.getCustomMetadata("added");
                    String edited = metadata.getCustomMetadata("edited");
                    String summary = "";
                    if(getActivity() != null) {
                        // A failed upload stores its message in this preference and a successful
                        // one clears it, so a non-empty value means the latest upload failed; it
                        // is shown in red at the top.
                        String exception = AppSettings.getPreference(getActivity(), "backup_online_last_exception", "");
                        if (exception.isEmpty()) summary += "";
                        else summary += "<font color='red'>" + exception + "</font><br>";
                    }

                    // time is the epoch-milliseconds string written from System.currentTimeMillis,
                    // so it parses to a long; the device name follows after a slash when present,
                    // as in the formatted date / device.
                    if(time != null) summary = summary + getString(ResourceIds.lastBackup) + " " + Helper.formatDate(Long.parseLong(time), getActivity()) + ((device != null) ? " / " + device : "") + "<br>";
                    // Each count is added only when its AppSettings check passes, so hidden
                    // features stay out of the summary; bookmarks and bookmark items share one
                    // check.
                    if(AppSettings.isPageVisible(getActivity(), 3)) summary = summary + ((favority != null) ? (getString(ResourceIds.favorites) + ": " + favority + "<br>") : "");
                    if(AppSettings.isPageVisible(getActivity(), 5)) summary = summary + ((bookmark != null) ? (getString(ResourceIds.bookmarks) + ": " + bookmark + "<br>") : "");
                    if(AppSettings.isPageVisible(getActivity(), 5)) summary = summary + ((bookmarkitem != null) ? (getString(ResourceIds.bookmarkItems) + ": " + bookmarkitem + "<br>") : "");
                    if(AppSettings.isPageVisible(getActivity(), 2)) summary = summary + ((history != null) ? (getString(ResourceIds.history) + ": " + history + "<br>") : "");
                    if(AppSettings.isPageVisible(getActivity(), 8)) summary = summary + ((note != null) ? (getString(ResourceIds.notes) + ": " + note + "<br>") : "");
                    if(AppSettings.isSmartWordsEnabled(getActivity())) summary = summary + ((added != null) ? (getString(ResourceIds.added) + ": " + added + "<br>") : "");
                    // The last entry has no trailing line break.
                    if(AppSettings.isAutoPlayEnabled(getActivity())) summary = summary + ((edited != null) ? (getString(ResourceIds.edited) + ": " + edited) : "");

                    // Cached so the offline branch above can show it without network.
                    AppSettings.savePreference(getActivity(), "online_backup_metadata_summary", summary);

                    // The summary is built from HTML font and line-break tags, so it is rendered
                    // through Html.fromHtml.
                    category.setSummary(Html.fromHtml(summary));

                    Log.v("quill", "quill: loadCloudBackupMetadata 4 : " + summary);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A missing backup or a network error is only logged; the category keeps its
                    // previous summary.
                    Log.v("quill", "quill: " + e.getMessage());
                }
            });
        }

        private void chooseBackupDirectory() {
            // Reset before the permission check so a new backup attempt does not start with an old
            // cancel flag.
            backupCancelled = false;
            if(getActivity() == null) return;

            // When permission still has to be requested, the action is re-run from
            // onRequestPermissionsResult under code 1990.
            if(!requestStoragePermission(1990)) return;

            // Directory-only picker; the chosen folder is passed to CreateBackupListener, which is
            // built with this fragment.
            yogesh.firzen.filelister.FileListerDialog fileListDialog = yogesh.firzen.filelister.FileListerDialog.createFileListerDialog(getActivity());
            fileListDialog.setFileFilter(yogesh.firzen.filelister.FileListerDialog.FILE_FILTER.DIRECTORY_ONLY);
            fileListDialog.setOnFileSelectedListener(new CreateBackupListener(this));
            fileListDialog.show();
        }

        private void restoreLocalBackup() {
            // Cleared for the new restore before the progress dialog whose cancel button sets it
            // is created.
            restoreCancelled = false;

            if(getActivity() == null) return;

            // Re-run under code 1991 once permission is granted.
            if(!requestStoragePermission(1991)) return;

            // Created but not shown here; it is handed to RestoreFileListener together with the
            // picker.
            final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(ResourceIds.restoring, -1);
            progressDialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    restoreCancelled = true;
                }
            });

            yogesh.firzen.filelister.FileListerDialog fileListDialog = yogesh.firzen.filelister.FileListerDialog.createFileListerDialog(getActivity());
            // Lists only files with the backup extension, the same suffix chooseBackupPath gives
            // to the auto-backup file.
            fileListDialog.setCustomFileExtension("backup");
            fileListDialog.setFileFilter(yogesh.firzen.filelister.FileListerDialog.FILE_FILTER.CUSTOM_EXTENSION);
            fileListDialog.setOnFileSelectedListener(new RestoreFileListener(this, fileListDialog, progressDialog));
            fileListDialog.show();
        }

        private void backupToCloud() {
            if(getActivity() == null) return;

            // Checked before starting so an offline user gets a snackbar instead of a failing
            // upload.
            if(!Helper.isNetworkAvailable(hostActivity)) {
                // The dismiss action has an empty handler; tapping it only closes the snackbar.
                if(getView() != null) Snackbar.make(getView(), getString(ResourceIds.noInternetConnection), Snackbar.LENGTH_LONG)
                        .setAction(ResourceIds.dismiss, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).show();

                return;
            }

            // Starts the static upload with a CloudBackupCallback built with this fragment.
            uploadBackupToCloud(getActivity(), new CloudBackupCallback(this));
        }

        private void restoreFromCloud() {
            restoreCancelled = false;
            // Restore needs the signed-in user's id for the cloud path.
            if(getActivity() == null || auth == null || auth.getCurrentUser() == null) return;

            if(!Helper.isNetworkAvailable(hostActivity)) {
                if(getView() != null) Snackbar.make(getView(), ResourceIds.noInternetConnection, Snackbar.LENGTH_LONG)
                        .setAction(ResourceIds.dismiss, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).show();

                return;
            }

            File localFile = null;
            try {
                // Download target in the platform temp directory, named with the temp prefix,
                // generated digits and the backup suffix.
                localFile = File.createTempFile("temp", ".backup");
            } catch (IOException e) {
                e.printStackTrace();
                if(hostActivity != null && getView() != null) Snackbar.make(getView(), hostActivity.getString(ResourceIds.error) + ": " + e.getLocalizedMessage(), Snackbar.LENGTH_LONG)
                        .setAction(ResourceIds.dismiss, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }).show();
            }

            // Stops when the temp file could not be created; the error snackbar has already been
            // shown.
            if(localFile == null) return;

            // Final copy so the anonymous listeners below can read the file.
            final File downloaded = localFile;
            final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(ResourceIds.restoring, -1);
            // Shown before the download starts so progress messages have a dialog to update.
            progressDialog.show(getActivity().getSupportFragmentManager(), "restore_progress_dialog_fragment");
            progressDialog.setCancelListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    restoreCancelled = true;
                }
            });

            // Same path as in loadCloudBackupMetadata and uploadBackupToCloud.
            String path = auth.getCurrentUser().getUid() + "/apps/" + Helper.getAppId(appContext) + "/data.backup";
            StorageReference backupRef = storageRef.child(path);
            backupRef.getFile(downloaded).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // If the user cancelled during the download, the file is not imported and only
                    // a cancelled snackbar appears.
                    if(restoreCancelled) {
                        if(getView() == null) return;
                        String message = getString(ResourceIds.cancelled);

                        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG)
                                .setAction(ResourceIds.dismiss, null).show();
                        return;
                    }

                    // The import runs on a background task; onFinished arrives on the UI thread
                    // with the state returned by importBackupFile.
                    importBackupFile(downloaded, new BackupCallback() {
                        @Override
                        public void onFinished(boolean isSuccessful, int state) {
                            // dismiss can throw once the activity state has been saved; the
                            // fallback removes the dialog with a commit that allows state loss.
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                if(hostActivity != null) {
                                    FragmentTransaction transaction = hostActivity.getSupportFragmentManager().beginTransaction();
                                    transaction.remove(progressDialog);
                                    transaction.commitAllowingStateLoss();
                                }
                            }

                            if(getView() != null) {
                                int title = ResourceIds.restoreSuccessful;

                                // Outcome mapping: the cancel flag comes first; STATE_STARTED
                                // means importData succeeded and adds a restart dialog next to the
                                // success snackbar; STATE_FINISHED turns the snackbar into the
                                // failure message.
                                if(restoreCancelled) {
                                    title = ResourceIds.cancelled;
                                } else if(state == STATE_STARTED) {
                                    new AlertDialog.Builder(hostActivity)
                                            .setTitle(title)
                                            .setMessage(ResourceIds.restartRequired)
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Restarts MainActivity in a new task and clears the
                                                    // existing back stack, so the app starts again over
                                                    // the restored data.
                                                    Intent intent = new Intent(getContext(), MainActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            })
                                            .create().show();
                                } else if(state == STATE_FINISHED) {
                                    title = ResourceIds.restoreFailed;
                                }

                                // One snackbar is shown in every case, with the title chosen
                                // above.
                                Snackbar.make(getView(), getString(title), Snackbar.LENGTH_LONG)
                                        .setAction(ResourceIds.dismiss, null).show();

                            }
                        }
                    }, new DictionaryDbHelper.ImportProgressListener() {
                        @Override
                        public void onBookmarkProgress(final int progress, final int max) {
                            // Progress callbacks come from the background import, so each update
                            // is posted to the UI thread through the host activity.
                            if(hostActivity != null)
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Message is the label, the count and a whole percent; for
                                        // example, progress 3 of max 12 shows 3/12 and (int)(300.0
                                        // / 12) = 25%.
                                        progressDialog.setMessage(getString(ResourceIds.importingBookmarks) + "\n" + progress + "/" + max + "\n" + (int) ((progress * 100.0) / max) + "%");
                                    }
                                });
                        }
                        @Override
                        public boolean isCancelled() {
                            // Lets the database import poll the flag that the progress dialog's
                            // cancel button sets.
                            return restoreCancelled;
                        }

                        @Override
                        public void onHistoryProgress(final int progress, final int max) {
                            if(hostActivity != null)
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getString(ResourceIds.importingHistory) + "\n" + progress + "/" + max + "\n" + (int) ((progress * 100.0) / max) + "%");
                                    }
                                });
                        }

                        @Override
                        public void onFavoriteProgress(final int progress, final int max) {
                            if(hostActivity != null)
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getString(ResourceIds.importingFavorites) + "\n" + progress + "/" + max + "\n" + (int)((progress * 100.0) / max) + "%");
                                    }
                                });
                        }

                        @Override
                        public void onNoteProgress(final int progress, final int max) {
                            if(hostActivity != null)
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getString(ResourceIds.importingNotes) + "\n" + progress + "/" + max + "\n" + (int) ((progress * 100.0) / max) + "%");
                                    }
                                });
                        }

                        @Override
                        public void onEditProgress(final int progress, final int max) {
                            if(hostActivity != null)
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getString(ResourceIds.importingEdits) + "\n" + progress + "/" + max + "\n" + (int) ((progress * 100.0) / max) + "%");
                                    }
                                });
                        }

                        @Override
                        public void onBookmarkItemProgress(final int progress, final int max) {
                            if(hostActivity != null)
                                hostActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same message format as the other progress callbacks,
                                        // here for bookmark items.
                                        progressDialog.setMessage(getString(ResourceIds.importingBookmarkItems) + "\n" + progress + "/" + max + "\n" + (int)((progress * 100.0) / max) + "%");
                                    }
                                });
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        // Same dismiss fallback as in the success path.
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if(getActivity() != null) {
                            FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                            trans.remove(progressDialog);
                            trans.commitAllowingStateLoss();
                        }
                    }

                    // The storage error code separates the not-found case, shown as the
                    // no-cloud-backup message, from other failures, shown with their localized
                    // text.
                    int code = ((StorageException) e).getErrorCode();
                    String message = (code == StorageException.ERROR_OBJECT_NOT_FOUND) ? hostActivity.getString(ResourceIds.noCloudBackup) : hostActivity.getString(ResourceIds.error) + ": " + e.getLocalizedMessage();
                    if(getView() != null) Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).setAction(ResourceIds.dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }).show();
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                    // Get the total bytes of the file
                    long total = snapshot.getTotalByteCount();
                    // Sizes below 1000 KB are shown in KB with two decimals truncated, larger ones
                    // in MB with one decimal; for example, 2,048,000 bytes is 2000 KB, and 2000 /
                    // 1023 * 10 = 19.55 truncates to 19, giving 1.9 mb.
                    float t = total / 1024.0f;
                    String totalText = t < 1000 ? (int) (t * 100) / 100.0f + " kb" : ((int) (t / 1023 * 10) / 10.0f + " mb");
                    // Get the bytes that have been transferred so far
                    long transferred = snapshot.getBytesTransferred();
                    float c = transferred / 1024.0f;
                    // Same conversion for the transferred bytes; 512 bytes gives 0.5, printed as
                    // 0.5 kb.
                    final String transferredText = c < 1000 ? (int) (c * 100) / 100.0f + " kb" : ((int) (c / 1023 * 10) / 10.0f + " mb");

                    if(hostActivity != null)
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Percent is the whole-number share of bytes received; 512 of 2048
                                // gives 25%.
                                progressDialog.setMessage(hostActivity.getString(ResourceIds.downloading) + "...\n" + transferredText + "/" + totalText + "\n" + (int)((transferred * 100.0) / total) +  "%");
                            }
                        });
                }
            });
        }

        private void chooseBackupPath() {
            if(getActivity() == null) return;

            // Re-run under code 1992 once permission is granted.
            if(!requestStoragePermission(1992)) return;

            yogesh.firzen.filelister.FileListerDialog fileListDialog = yogesh.firzen.filelister.FileListerDialog.createFileListerDialog(getActivity());
            fileListDialog.setFileFilter(yogesh.firzen.filelister.FileListerDialog.FILE_FILTER.DIRECTORY_ONLY);
            fileListDialog.setOnFileSelectedListener(new yogesh.firzen.filelister.OnFileSelectedListener() {
                @Override
                public void onFileSelected(File file, String newFileName) {
                    // Clears the previous auto-backup result so the summary does not show an error
                    // from the old path.
                    AppSettings.removeFilterPref(appContext, "last_offline_backup_result");
                    // The stored value names a file, not the folder: the chosen directory, a
                    // slash, the package name and a .backup suffix.
                    AppSettings.savePreference(getContext(), "backup_path", file.getAbsolutePath() + "/" +  getActivity().getPackageName() + ".backup");
                    // Refreshes the path summary, then schedules or cancels the automatic backup
                    // for the new path.
                    refreshBackupPathPreference();
                    updateOfflineAutoBackup();
                }
            });

            fileListDialog.show();
        }

        /**
         * Shown when Android still allows an explanation after a denial; the retry button repeats
         * the request with the same code, so a later grant still re-runs the original action.
         */
        private void showPermissionRationale(final String permission, final int code) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(hostActivity);
            alertBuilder.setTitle(ResourceIds.permissionRationaleTitle)
                    .setMessage(ResourceIds.permissionRationaleMessage)
                    .setPositiveButton(ResourceIds.permissionRationaleCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setNegativeButton(ResourceIds.permissionRationaleRetry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestPermissions(new String[]{permission}, code);
                }
            });

            // Create the AlertDialog
            AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }

        /**
         * Shown when the user has chosen not to be asked again; OK opens this app's system
         * settings page, where the permission can be granted by hand.
         */
        private void showPermissionDeniedDialog() {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(hostActivity);
            alertBuilder.setTitle(ResourceIds.permissionDeniedTitle)
                    .setMessage(ResourceIds.permissionDeniedMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + hostActivity.getPackageName()));
                            startActivity(intent);
                        }
                    });

            // Create the AlertDialog
            AlertDialog dialog = alertBuilder.create();
            dialog.show();
        }

        /**
         * Static so it runs without this fragment. onPreExecute reports onStarted on the UI
         * thread, the export runs in the background, and onPostExecute marks success only for
         * STATE_STARTED while passing the raw state along.
         */
        public static void exportBackupFile(final File file, final Context context, final BackupCallback listener, final DictionaryDbHelper.ExportOptions options) {
            new AsyncTask<String, String, Integer>() {
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);

                    if(listener != null) listener.onFinished((result == BackupCallback.STATE_STARTED), result);
                }

                @Override
                protected Integer doInBackground(String... strings) {
                    try {
                        // Half-second pause before exporting; an interruption is printed and
                        // ignored.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(context, null);
                    // The export object is turned into compact JSON text, encoded as UTF-8 and
                    // gzip-compressed straight into the target file.
                    JSONObject data = dbHelper.exportData(true, options);
                    try {
                        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(file));
                        byte[] bytes = data.toString().getBytes(Charset.forName("UTF-8"));
                        gzipOutputStream.write(bytes);
                        // Closing writes the gzip trailer; without it the file could not be fully
                        // decompressed on restore.
                        gzipOutputStream.close();

                        Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.BACKUP_SUCCESS, appContext);

                        return BackupCallback.STATE_STARTED;
                    } catch (FileNotFoundException e) {
                        // A target file that cannot be opened returns STATE_CANCELLED, the state
                        // updateLastBackupSummary labels as file not found; other IO errors fall
                        // through to STATE_FINISHED.
                        return BackupCallback.STATE_CANCELLED;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.BACKUP_FAIL, appContext);

                    return BackupCallback.STATE_FINISHED;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if(listener != null) listener.onStarted();
                }
            }.execute("");
        }

        /**
         * Reverse of exportBackupFile: decompress, parse, import. It returns STATE_STARTED only
         * when importData reports success, and STATE_FINISHED for read or parse errors or a false
         * import result.
         */
        final void importBackupFile(final File file, final BackupCallback listener, final DictionaryDbHelper.ImportProgressListener progress) {
            new AsyncTask<String, String, Integer>() {
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);

                    if(listener != null) listener.onFinished((result == BackupCallback.STATE_STARTED), result);
                }

                @Override
                protected Integer doInBackground(String... strings) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }

                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)))));
                        // One readLine is enough because JSONObject.toString writes no line
                        // breaks, so the whole export is a single line.
                        String data = reader.readLine();
                        reader.close();

                        JSONObject jsonObject = new JSONObject(data);
                        // progress is passed through so the import can report counts and poll for
                        // cancellation.
                        boolean isInsered = DictionaryDbHelper.getInstance(hostActivity, null).importData(jsonObject, progress);

                        if(isInsered) {
                            // Records that a restore took place before the caller offers a
                            // restart.
                            AppSettings.saveAppRestored(hostActivity, true);
                            return BackupCallback.STATE_STARTED;
                        }
                    } catch (IOException | JSONException e) {
                        return BackupCallback.STATE_FINISHED;
                    }

                    return BackupCallback.STATE_FINISHED;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if(listener != null) listener.onStarted();
                }
            }.execute("");
        }

        /**
         * Returns without any callback when no user is signed in, so the listener hears nothing in
         * that case.
         */
        public static void uploadBackupToCloud(final Context context, final BackupCallback listener) {
            final FirebaseAuth auth = FirebaseAuth.getInstance();
            final FirebaseStorage storage = FirebaseStorage.getInstance();
            final StorageReference storageRef = storage.getReference();

            if(auth == null || auth.getCurrentUser() == null) return;

            // Runs on the thread pool rather than the serial AsyncTask queue, so it does not wait
            // behind other AsyncTasks.
            new AsyncTask<String, String, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if(listener != null) listener.onStarted();
                }

                @Override
                protected String doInBackground(String... strings) {
                    final String path = auth.getCurrentUser().getUid() + "/apps/" + Helper.getAppId(context) + "/data.backup";

                    try {
                        DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(context, null);
                        // Full export with no options.
                        JSONObject data = dbHelper.exportData(true, null);

                        // Counts are read from the export before compression and later stored as
                        // upload metadata; added comes from the top-level items array and edited
                        // from the edit array.
                        int favority = data.getJSONArray("favority").length();
                        int bookmark = data.getJSONArray("bookmark").length();
                        int note = data.getJSONArray("note").length();
                        int history = data.getJSONArray("history").length();
                        int edited = data.getJSONArray("edit").length();
                        int edititem = data.getJSONArray("items").length();
                        JSONArray bookmarkItem = data.getJSONArray("bookmark");
                        int countItem = 0;

                        // Bookmark items are summed over the items array of each bookmark; two
                        // bookmarks with 3 and 4 items give 7.
                        for(int i = 0 ; i < bookmarkItem.length() ; i++) {
                            countItem += ((JSONObject)bookmarkItem.get(i)).getJSONArray("items").length();
                        }

                        // Compressed into memory and sent with putBytes, so the upload writes no
                        // temporary file.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                        byte[] bytes = data.toString().getBytes("UTF-8");

                        gzipOutputStream.write(bytes);
                        gzipOutputStream.close();

                        StorageReference fileReference = storageRef.child(path);
                        // Final copy so the success listener can read the loop total.
                        final int finalCountItem = countItem;
                        UploadTask uploadTask = fileReference.putBytes(byteArrayOutputStream.toByteArray());

                        // Listen for state changes, errors, and completion of the upload.
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                // Saved so loadCloudBackupMetadata can show the failure in red.
                                if(context != null) AppSettings.savePreference(context, "backup_online_last_exception", exception.getMessage());

                                if(listener != null) listener.onMessage(false, BackupCallback.STATE_FINISHED, context.getString(ResourceIds.error) + ": " + exception.getMessage());
                            }
                        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot snapshot) {
                                // Only logged; 512 of 2048 bytes logs 25.0% done.
                                double progress = (100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
                                Log.v("quill", "quill: upload: Upload is " + progress + "% done");
                            }
                        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // A successful upload clears the stored error message.
                                if(context != null) AppSettings.savePreference(context, "backup_online_last_exception", "");
                                if(listener != null) listener.onFinished(true, BackupCallback.STATE_STARTED);

                                // Metadata is written in a second request after the upload
                                // succeeds; the keys match those read by loadCloudBackupMetadata,
                                // and time is in epoch milliseconds.
                                StorageMetadata metadata = new StorageMetadata.Builder()
                                        .setCustomMetadata("device", Helper.getDeviceName())
                                        .setCustomMetadata("time", System.currentTimeMillis() + "")
                                        .setCustomMetadata("favorite", favority + "")
                                        .setCustomMetadata("bookmark", bookmark + "")
                                        .setCustomMetadata("bookmarkitem", finalCountItem + "")
                                        .setCustomMetadata("note", note + "")
                                        .setCustomMetadata("history", history + "")
                                        .setCustomMetadata("edited", edited + "")
                                        .setCustomMetadata("added", edititem + "")
                                        .build();

                                fileReference.updateMetadata(metadata).addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                                    @Override
                                    public void onSuccess(StorageMetadata storageMetadata) {
                                        // Fires only after the metadata update has succeeded.
                                        if(listener != null) listener.onCancelled();
                                    }
                                });
                            }
                        });

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        // Export or compression errors report failure with STATE_FINISHED and end
                        // the task.
                        if(listener != null) listener.onFinished(false, BackupCallback.STATE_FINISHED);
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(listener != null) listener.onFinished(false, BackupCallback.STATE_FINISHED);
                        return null;
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        private void refreshBackupPathPreference() {
            // The path preference is enabled only while offline auto backup is switched on.
            boolean isOfflineAutoBackupEnabled = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("offline_auto_backup", false);
            Preference backupPreference = findPreference("backup_path");

            String backupPath = AppSettings.getPreference(getContext(), "backup_path", "");

            if(backupPreference != null) {
                backupPreference.setEnabled(isOfflineAutoBackupEnabled);
                // The summary shows the full file path, or the not-set text when the stored path
                // is empty.
                backupPreference.setSummary((backupPath.isEmpty()) ? getString(ResourceIds.backupPathNotSet) : (getString(ResourceIds.backupPath) + ": " + backupPath));
            }

            // The last-backup summary is only refreshed once a non-blank path exists.
            if(backupPath != null && !backupPath.trim().isEmpty()) {
                updateLastBackupSummary();
            }
        }

        private void openOnlineBackupManager() {

        }

        /**
         * A stored result other than STATE_STARTED replaces the time with a red error line; a
         * missing result defaults to STATE_STARTED, so a fresh install shows the plain title or
         * the last backup time.
         */
        private void updateLastBackupSummary() {
            Preference preference = findPreference("offline_auto_backup");

            if(preference == null) return;

            long lastBackupTime = AppSettings.getPreference(getContext(), "last_offline_backup_time", 0L);
            int backupResult = AppSettings.getPreference(getContext(), "last_offline_backup_result", BackupCallback.STATE_STARTED);
            
            if(backupResult != BackupCallback.STATE_STARTED) {
                String text = "";
                if(backupResult == BackupCallback.STATE_CANCELLED) text = "<br><i><font color=\"red\">" + getString(ResourceIds.backupFileNotFound) + "</font></i>";
                else if(backupResult == BackupCallback.STATE_FINISHED) text = "<br><i><font color=\"red\">" + getString(ResourceIds.backupFailed) + "</font></i>";

                preference.setSummary(Html.fromHtml(getString(ResourceIds.offlineAutoBackup) + text));
                return;
            }

            // A time of 0, the default, means no backup has been recorded.
            if(lastBackupTime > 0) {
                String date = Helper.formatDate(lastBackupTime, getActivity());
                // Success line in teal with the formatted date.
                preference.setSummary(Html.fromHtml(getString(ResourceIds.offlineAutoBackup) + "<br><i><font color=\"#009688\">" + getString(ResourceIds.lastBackup) + " " + date + "</font></i>"));
            } else {
                preference.setSummary(ResourceIds.offlineAutoBackup);
            }
        }

        private void updateOfflineAutoBackup() {
            // The switch is read from the default shared preferences, while the path comes through
            // AppSettings.
            boolean isOfflineAutoBackupEnabled = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("offline_auto_backup", false);
            String backupPath = AppSettings.getPreference(getContext(), "backup_path", "");

            // Turning the switch on without a path only shows a prompt; the return below then
            // skips scheduling.
            if(isOfflineAutoBackupEnabled && backupPath.isEmpty() && getView() != null)
                Snackbar.make(getView(), "Please, set backup path, to continue.", Snackbar.LENGTH_SHORT).setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                }).show();

            // With no path set, neither scheduling nor cancelling happens.
            if(backupPath.isEmpty() || getActivity() == null) return;

            if(isOfflineAutoBackupEnabled) BackupScheduler.scheduleOfflineBackup(getActivity());
            else BackupScheduler.cancelOfflineBackup(getActivity());
        }

        private void updateOnlineAutoBackup() {
            if(getActivity() == null) return;

            // Online backups need no path; the switch alone decides between scheduling and
            // cancelling.
            boolean isOnlineAutoBackupEnabled = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("online_auto_backup", false);

            if(isOnlineAutoBackupEnabled) BackupScheduler.scheduleOnlineBackup(getActivity());
            else BackupScheduler.cancelOnlineBackup(getActivity());
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Keys come from the preference XML; keys not listed get only the default handling.
            switch (preference.getKey()) {
                case "online_backup_manager":
                    openOnlineBackupManager();
                    break;
                case "backup":
                    chooseBackupDirectory();
                    break;
                case "restore":
                    restoreLocalBackup();
                    break;
                case "backup_path":
                    chooseBackupPath();
                    break;
                case "restore_from_cloud":
                    restoreFromCloud();
                    break;
                case "backup_to_cloud":
                    backupToCloud();
                    break;
            }

            // Default handling still runs after each action.
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onPause() {
            // The listener is registered in onResume and removed here, so setting changes are
            // acted on only while this screen is resumed.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // A denial of the first permission shows either the rationale dialog or the settings
            // dialog and stops; a grant, or an empty result array, reaches the switch below, which
            // re-runs the action that asked.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permissions[0])) {
                    showPermissionRationale(permissions[0], requestCode);
                } else {
                    showPermissionDeniedDialog();
                }
                return;
            }

            switch (requestCode) {
                case 1990:
                    chooseBackupDirectory();
                    break;
                case 1991:
                    restoreLocalBackup();
                    break;
                case 1992:
                    chooseBackupPath();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The offline switch also refreshes the path preference's enabled state and summary.
            if(key.equals("online_auto_backup")) updateOnlineAutoBackup();
            else if(key.equals("offline_auto_backup")) {
                updateOfflineAutoBackup();
                refreshBackupPathPreference();
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(StyleResourceIds.backupPreferences);
            // The Firebase fields must be set before the refresh and metadata calls below, which
            // read auth and storageRef.
            auth = FirebaseAuth.getInstance();
            storage = FirebaseStorage.getInstance();
            storageRef = storage.getReference();
            refreshBackupPathPreference();
            updateLastBackupSummary();
            loadCloudBackupMetadata();

           final Preference backupToCloud = findPreference("backup_to_cloud");
           final Preference restoreFromCloud = findPreference("restore_from_cloud");

           // Joins the upload and backup title strings with a slash; the download and restore
           // titles are joined the same way next.
           if(backupToCloud != null) backupToCloud.setTitle(getString(ResourceIds.uploadTitle) + "/" + getString(ResourceIds.backupTitle));
            if(restoreFromCloud != null) restoreFromCloud.setTitle(getString(ResourceIds.downloadTitle) + "/" + getString(ResourceIds.restoreTitle));
            final Preference accountInfo = findPreference("account_info");

            // The account row is filled only for a signed-in user, with the display name as title
            // and the email as summary.
            if(accountInfo != null && auth != null && auth.getCurrentUser() != null) {
                accountInfo.setTitle(auth.getCurrentUser().getDisplayName());
                accountInfo.setSummary(auth.getCurrentUser().getEmail());
            }
        }
    }
}
