/*
 * Runs the app's settings screen: an activity that hosts a preference fragment and carries out
 * what its entries trigger, such as clearing stored data, backing up and restoring the dictionary
 * database, and showing about, credits and app info dialogs. A backup exports the database as
 * JSON, gzips it into a timestamped .backup file in a folder the user picks, and can pass that
 * file to a share chooser. A restore reads such a file, picked by hand or downloaded through
 * DropboxBackupManager, and imports it after checking its package name. A choice that needs
 * storage permission is kept in a field and picked up again in onRequestPermissionsResult by
 * request code. Static instance and appContext fields, set in onCreate, are read by the nested
 * fragment and by background tasks.
 */
package com.bravolor.mainmodel;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.bravolor.mainmodel.dialog.TabOrderDialog;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.DropboxBackupManager;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.LocaleHelper;
import com.bravolor.mainmodel.helper.LocaleWrapper;
import com.bravolor.mainmodel.others.ProgressDialogFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.resources.ArrayIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleResourceIds;
import app.resources.ViewIds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity implements DropboxBackupManager.DownloadListener {

    /**
     * Static so the nested fragment and the anonymous tasks can reach a context. It is reassigned
     * by onCreate, by the fragment's onCreate (to the activity's base context) and on old API
     * levels, so it holds whichever value was set last.
     */
    public static Context appContext;

    /**
     * Most recent activity instance, overwritten on every onCreate; inner classes use it for the
     * fragment manager, the package name and permission requests.
     */
    public static SettingActivity instance;
    /**
     * Created in onCreate; revokeConsent, showTabVisibilityDialog and the backup task reach the
     * fragment's preferences through this field.
     */
    SettingsFragment settingsFragment;
    private Toolbar toolbar;
    /**
     * Root layout that every Snackbar in this activity is anchored to; it is looked up right after
     * setContentView.
     */
    View rootView;

    /**
     * Built once per onCreate; used to connect for a Dropbox restore, to resume a pending
     * authorization in onResume and to log out in revokeConsent.
     */
    DropboxBackupManager backupHelper;


    /**
     * Where a backup goes or a restore comes from. The backup chooser turns a list position
     * straight into an ordinal, so FILE must stay first and SHARE second.
     */
    private enum BackupTarget {FILE, SHARE, DROPBOX, GDRIVE}

    /**
     * Restore source chosen in showRestoreDialog, kept so that restoreFromTarget can still run
     * after a permission request returns.
     */
    BackupTarget restoreTarget;
    /**
     * Backup target chosen in showBackupDialog, read again when the storage permission is granted
     * under request code 1990.
     */
    BackupTarget pendingBackupTarget;

    /**
     * Seeds the primary color preference when it reads as 0, which is also what getInt returns for
     * a missing key, so a stored 0 is replaced too. The default comes from the defaultColors array
     * at the index held in the defaultColorIndex string, and an index outside the array leaves
     * dark gray. Example: index "2" with three colors stores the third color, parsed to an ARGB
     * int.
     */
    private void initDefaultColor() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preference.edit();
        String key = getResources().getString(ResourceIds.keyPrimaryColor);
        int color = preference.getInt(key, 0);
        if (color == 0) {
            int index = Integer.parseInt(getResources().getString(ResourceIds.defaultColorIndex));
            String[] colors = getResources().getStringArray(ArrayIds.defaultColors);
            int parsedColor = Color.DKGRAY;
            try {
                parsedColor = Color.parseColor(colors[index]);
            } catch (ArrayIndexOutOfBoundsException ex) {

            }
            editor.putInt(key, parsedColor);
            editor.apply();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView inflates the layout, or the views would be
        // built with the previous theme. The flag passed is simply the result of
        // AppSettings.isAutoSaveEnabled.
        if (AppSettings.isAutoSaveEnabled(getApplicationContext())) {
            AppSettings.applyTheme(true, this);
        } else {
            AppSettings.applyTheme(false, this);
        }

        setContentView(LayoutIds.activitySettings);
        rootView = findViewById(ViewIds.rootLayout);


        DateFormat.is24HourFormat(this);
        // The statics are set before the fragment is created below, so the fragment's onCreate and
        // its preference handlers find them already filled.
        instance = this;
        appContext = this;
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These flags are cleared every time the screen opens. Each clear action sets its own flag
        // back to true after a successful delete, so when the user leaves, only the data cleared
        // during this visit is marked.
        setBooleanPref("key_up_book", false);
        setBooleanPref("key_up_book_itm", false);
        setBooleanPref("key_up_fav", false);
        setBooleanPref("key_up_note", false);
        setBooleanPref("key_up_his", false);

        // The toolbar gets the primary color now. Later changes to key_primary_color repaint it
        // from onSharedPreferenceChanged without a restart.
        int colorPrimary = AppSettings.getPrimaryColor(this);

        toolbar.setBackgroundColor(colorPrimary);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(AppSettings.getSecondaryColor(this));
        }


        // Writes the default color only after the toolbar has been painted, so only later reads of
        // the preference see the seeded value.
        initDefaultColor();

        // The activity reference is handed over through a field rather than through arguments. A
        // fragment built any other way has it null, which is why most fragment handlers check
        // activity before using it.
        settingsFragment = SettingsFragment.newInstance();
        settingsFragment.activity = this;
        getFragmentManager().beginTransaction()
                .replace(ViewIds.settingsContainer, settingsFragment)
                .commit();

        // These static hooks point DropboxBackupManager at this activity; a finished Dropbox
        // download comes back through onDownloaded, which restores it.
        DropboxBackupManager.activity = this;
        DropboxBackupManager.downloadListener = this;
        backupHelper = new DropboxBackupManager();
    }

    /**
     * Acts on the saved restore choice: DROPBOX connects in restore mode and FILE opens the file
     * picker. Any other target does nothing.
     */
    private void restoreFromTarget() {
        if (restoreTarget == BackupTarget.DROPBOX) {
            backupHelper.connect(DropboxBackupManager.BackupMode.RESTORE);
        } else if (restoreTarget == BackupTarget.FILE) {
            chooseRestoreFile();
        }
    }

    /**
     * Shown when a permission was refused and Android no longer offers a rationale. OK opens this
     * app's system details page, addressed by a package: URI, where the user can grant the
     * permission by hand.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(ResourceIds.permissionDeniedTitle).setMessage(ResourceIds.permissionDeniedMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + instance.getPackageName())));
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exports the database to a gzip file in folder on a background AsyncTask and reports the
     * result in a Snackbar. Without external storage it logs BACKUP_FAIL and stops before the task
     * starts. The task's result is a string resource id: backupSuccess, backupWriteFailed, or
     * invalidBackupData when updating the summary after a success throws JSONException.
     */
    private void backupToFile(final BackupTarget backupTarget, final File folder) {

        if (!Helper.isExternalStorageAvailable()) {
            Snackbar.make(rootView, "NO EXTERNAL STORAGE FOUND", Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }).show();

            Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.BACKUP_FAIL, appContext);
            return;
        }

        new AsyncTask<String, String, Integer>() {
            // Shared between doInBackground and onPostExecute, so the exported JSON and the
            // written file can still be shown and shared once the task ends.
            JSONObject backup;
            File destination;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Posting the show moves it to a later turn of the main thread instead of running
                // it inside onPreExecute. The tag lets onPostExecute find the dialog again.
                final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(ResourceIds.pleaseWait, ResourceIds.backupInProgress);

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(instance.getSupportFragmentManager(), "progress_dialog_fragment");
                    }
                });

            }

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(getApplicationContext(), null);
                // The whole database is exported into memory as one JSONObject before anything is
                // written to disk.
                backup = dbHelper.exportData(true, null);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());

                // The file name follows the user's clock setting. A 12-hour time such as 02.07 PM
                // is lowercased to 02.07 pm, and the space later becomes a dash, giving a name
                // ending in _02.07-pm_ plus the version tag and .backup.
                String date = AppSettings.is24HourFormat(appContext) ? "dd.MM.yyyy-HH.mm" : "dd.MM.yyyy-hh.mm a";

                // SimpleDateFormat uses the device's default locale here, so the AM/PM marker text
                // depends on that locale.
                SimpleDateFormat formatter = new SimpleDateFormat(date);
                String calendarTime = formatter.format(calendar.getTime()).toLowerCase();
                String name = instance.getPackageName() + "_" + calendarTime + "_" + Helper.getVersionTag() + ".backup";
                // The 12-hour pattern puts a space before its marker; replacing spaces keeps
                // blanks out of the file name.
                name = name.replace(" ", "-");
                destination = new File(folder, name);

                // The JSON text is written as UTF-8 and gzip-compressed. restoreFromFile reverses
                // this and reads only one line back, which works because JSONObject.toString()
                // emits no raw line breaks.
                try (FileOutputStream file = new FileOutputStream(destination)) {
                    GZIPOutputStream gos = new GZIPOutputStream(file);
                    gos.write(backup.toString().getBytes(Charset.forName("UTF-8")));
                    // Closing the gzip stream writes its trailer and closes the file stream under
                    // it. Without this call the compressed data would be cut short and could not
                    // be read back.
                    gos.close();
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.BACKUP_SUCCESS, appContext);
                    return ResourceIds.backupSuccess;
                } catch (IOException e) {
                    e.printStackTrace();
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.BACKUP_FAIL, appContext);

                    // Preference views may only be touched on the main thread, so this background
                    // method sets the failure title through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            settingsFragment.backupInfoPref
                                    .setTitle(Html.fromHtml(getResources().getString(ResourceIds.backupFailedSummary)));
                        }
                    });


                    return ResourceIds.backupWriteFailed;
                }
            }

            @Override
            protected void onPostExecute(Integer messageId) {
                super.onPostExecute(messageId);

                // The progress dialog is found again by its tag because the instance created in
                // onPreExecute is not kept. It is left alone when the activity is finishing.
                final Fragment prev = instance.getSupportFragmentManager().findFragmentByTag("progress_dialog_fragment");
                if (prev != null && !instance.isFinishing()) {
                    final DialogFragment df = (DialogFragment) prev;
                    // If dismiss throws, the fragment is removed with a transaction that tolerates
                    // an already saved state, so the spinner still goes away.
                    try {
                        df.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.remove(df);
                        transaction.commitAllowingStateLoss();
                    }

                }

                if (messageId == ResourceIds.backupSuccess) {

                    try {
                        // The stored path is what the fragment's onCreate shows first in the
                        // backup summary the next time the screen opens.
                        AppSettings.savePreference(instance, "last_backup_file_path", destination.getAbsolutePath());
                        settingsFragment.showBackupInfo(backup, destination.getAbsolutePath(), true);
                    } catch (JSONException e) {
                        messageId = ResourceIds.invalidBackupData;
                        e.printStackTrace();
                    }

                    // Sharing passes a content URI from the FileProvider registered under the
                    // package name plus .provider, and grants the receiving app read access. A
                    // failure to start the chooser is only logged.
                    if (backupTarget == BackupTarget.SHARE) {

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("application/gzip");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(instance.getApplicationContext(), instance.getPackageName() + ".provider", destination));
                        try {
                            startActivity(Intent.createChooser(shareIntent, instance.getString(ResourceIds.shareBackupTitle)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Shows whichever message id the task settled on. The dismiss action has an empty
                // handler because tapping a Snackbar action already closes it.
                Snackbar.make(instance.rootView, messageId, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();


            }
        }.execute("");

    }

    /**
     * Reads a gzip-compressed JSON backup off the main thread, checks that its name field equals
     * this app's package name, and imports it into the database. Result ids: restoreSuccess,
     * restoreFailed when importData returns false, wrongBackupFile for a missing or foreign name,
     * unableToReadFile for I/O errors (including input that is not gzip data) and
     * invalidBackupData for JSON that does not parse. Called from the file picker and from
     * onDownloaded.
     */
    private void restoreFromFile(final File backup) {
        new AsyncTask<String, String, Integer>() {
            ProgressDialog progressDialog;

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try (FileInputStream file = new FileInputStream(backup)) {
                    BufferedReader inputStream = new BufferedReader(
                            new InputStreamReader(
                                    new GZIPInputStream(
                                            new BufferedInputStream(
                                                    file))));
                    // Only the first line is read; a file written by backupToFile holds all of its
                    // JSON on that line.
                    String line = inputStream.readLine();
                    inputStream.close();

                    JSONObject json_parse = new JSONObject(line);
                    // A backup from another package, or one without a name field, is refused
                    // before any data is imported.
                    if (json_parse.has("name") && json_parse.getString("name").equals(getPackageName())) {
                        DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(getApplicationContext(), null);
                        if (dbHelper.importData(json_parse, null)) {
                            // The app is marked as restored in AppSettings only after importData
                            // reports success.
                            AppSettings.saveAppRestored(SettingActivity.this, true);
                            Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RESTORE_SUCCESS, appContext);
                            return ResourceIds.restoreSuccess;
                        } else {
                            Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RESTORE_ERROR_1, appContext);
                            return ResourceIds.restoreFailed;
                        }
                    }
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RESTORE_FAIL, appContext);
                    return ResourceIds.wrongBackupFile;
                } catch (IOException e) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RESTORE_FAIL, appContext);
                    return ResourceIds.unableToReadFile;
                } catch (JSONException e1) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RESTORE_ERROR_2, appContext);

                    return ResourceIds.invalidBackupData;
                }
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A non-cancelable spinner, so back does not close it during the import. It is
                // dismissed in onPostExecute after the Snackbar is queued.
                progressDialog = new ProgressDialog(SettingActivity.this);
                progressDialog.setMessage(getResources().getString(ResourceIds.pleaseWait));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Integer messageId) {
                super.onPostExecute(messageId);
                SettingActivity activity = SettingActivity.this;
                if (activity != null) {
                    Snackbar.make(activity.rootView, messageId, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute("");
    }

    /**
     * Preference screen shown inside SettingActivity. It loads its entries from XML in onCreate,
     * removes entries for hidden pages and features, fills in summaries, and passes taps on action
     * entries to the activity through the activity field. While resumed it listens for shared
     * preference changes to refresh summaries, recolor the bars and flag that the app should be
     * recreated.
     */
    public static class SettingsFragment extends androidx.preference.PreferenceFragment // framework-fragment variant: added through getFragmentManager() in onCreate
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Set by the activity right after newInstance, or from getActivity() on API levels up to
         * Jelly Bean; otherwise it stays null.
         */
        SettingActivity activity;
        /**
         * The backup entry. Its summary shows where the last backup went, and backupToFile
         * replaces its title when a write fails.
         */
        Preference backupInfoPref;
        /**
         * Revoke entry, kept even after it is removed from the screen so that updateConsentSummary
         * and revokeConsent can still update it.
         */
        Preference revokePref;

        public static SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        private void openTranslateSite() {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.example"));
            startActivity(browserIntent);
        }

        /**
         * Sets a leaf preference's summary from its current value. List entries show the chosen
         * label, text entries show their text (or six asterisks when the title contains
         * "assword"), and multi-select entries list the chosen labels. Other types and null are
         * left unchanged, since instanceof is false for null.
         */
        private void updatePreferenceSummary(Preference p) {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                p.setSummary(listPref.getEntry());
            }
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                if (p.getTitle().toString().contains("assword")) {
                    p.setSummary("******");
                } else {
                    p.setSummary(editTextPref.getText());
                }
            }
            if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiPreference = (MultiSelectListPreference) p;

                // Labels are gathered in the order of the entry values, not the order of
                // selection, and joined by a semicolon and a line break. Example: entry values a,
                // b, c with labels A, B, C and chosen {c, a} give A and C separated that way.
                // Nothing chosen gives the noneSelected text.
                Set<String> set = multiPreference.getValues();
                List<String> lst = new ArrayList<>();
                for (String s : set) {
                    lst.add(s);
                }
                String summary = "";

                for (int i = 0; i < multiPreference.getEntryValues().length; i++) {

                    if (lst.contains(multiPreference.getEntryValues()[i])) {
                        summary = summary + "" + (summary.equals("") ? "" : ";\n") + multiPreference.getEntries()[i];
                    }
                }
                summary = summary.isEmpty() ? getActivity().getResources().getString(ResourceIds.noneSelected) : summary;
                p.setSummary(summary);
            }
        }


        /**
         * Rebuilds the start page choices from the pages that are visible now, in a fixed order:
         * 9, 1, 3, 5, 8, 2, 10, 12, 11, 7, where 1 and 7 are always listed. Each value is the page
         * number as text, paired by position with its tab title. Example: with only page 3
         * visible, the choices are the titles for 1, 3 and 7 with values "1", "3" and "7". It is
         * also called again after the tab visibility dialog is confirmed.
         */
        private void setupStartPagePreference() {
            ListPreference listPreference = findPreference(getString(ResourceIds.keyStartPage));


            final List<String> entries = new ArrayList<>();
            final List<String> values = new ArrayList<>();


            if (AppSettings.isPageVisible(appContext, 9)) {
                entries.add(getString(ResourceIds.tabTitle9));
                values.add("9");
            }


            entries.add(getString(ResourceIds.tabTitle1));
            values.add("1");


            if (AppSettings.isPageVisible(appContext, 3)) {
                entries.add(getString(ResourceIds.tabTitle3));
                values.add("3");
            }


            if (AppSettings.isPageVisible(appContext, 5)) {
                entries.add(getString(ResourceIds.tabTitle5));
                values.add("5");
            }


            if (AppSettings.isPageVisible(appContext, 8)) {
                entries.add(getString(ResourceIds.tabTitle8));
                values.add("8");
            }


            if (AppSettings.isPageVisible(appContext, 2)) {
                entries.add(getString(ResourceIds.tabTitle2));
                values.add("2");
            }


            if (AppSettings.isPageVisible(appContext, 10)) {
                entries.add(getString(ResourceIds.tabTitle10));
                values.add("10");
            }


            if (AppSettings.isPageVisible(appContext, 12)) {
                entries.add(getString(ResourceIds.tabTitle12));
                values.add("12");
            }

            if (AppSettings.isPageVisible(appContext, 11)) {
                entries.add(getString(ResourceIds.tabTitle11));
                values.add("11");
            }

            entries.add(getString(ResourceIds.tabTitle7));
            values.add("7");

            String[] entryList = new String[entries.size()];
            String[] valueList = new String[values.size()];

            for (int i = 0; i < entries.size(); i++) {
                entryList[i] = entries.get(i);
            }

            for (int i = 0; i < values.size(); i++) {
                valueList[i] = values.get(i);
            }

            // The current start page becomes the value. If it is not among the values, getEntry
            // returns null and the summary is cleared.
            if (entryList.length == valueList.length) {
                listPreference.setEntries(entryList);
                listPreference.setEntryValues(valueList);
                listPreference.setDefaultValue(AppSettings.getDefaultStartPage(appContext) + "");
                listPreference.setValue(AppSettings.getDefaultStartPage(appContext) + "");
                listPreference.setSummary(listPreference.getEntry());
            }

            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A value that cannot be parsed falls back to page 9. Returning true also lets
                    // the list store the new value itself.
                    int newStartPage = 9;
                    try {
                        newStartPage = Integer.valueOf((String) newValue);
                    } catch (Exception e) {

                    }

                    AppSettings.saveDefaultStartPage(appContext, newStartPage);

                    return true;
                }
            });

        }


        /**
         * Fills the language list from LocaleHelper and appends one extra choice whose value "-1"
         * opens the translation site. With no languages, the entry is removed from category_1 and
         * nothing else is set. Example: two languages give three entries: indices 0 and 1 for the
         * languages and 2 for the extra choice.
         */
        private void setupLanguagePreference() {
            ListPreference listPreference = findPreference(getString(ResourceIds.keyLanguage));
            if (LocaleHelper.getLanguages().size() == 0) {
                PreferenceCategory generalCategory = findPreference("category_1");
                generalCategory.removePreference(listPreference);
                return;
            }

            String[] entryList = new String[LocaleHelper.getLanguages().size() + 1];
            String[] valueList = new String[LocaleHelper.getLanguages().size() + 1];

            for (int i = 0; i < LocaleHelper.getLanguages().size(); i++) {
                entryList[i] = LocaleHelper.getLanguages().get(i).title;
                valueList[i] = LocaleHelper.getLanguages().get(i).key;
            }

            // last entry links to the translation site
            entryList[entryList.length - 1] = getString(ResourceIds.helpTranslate);
            valueList[valueList.length - 1] = "-1";

            listPreference.setEntries(entryList);
            listPreference.setEntryValues(valueList);
            String currentLanguage = LocaleHelper.resolveLanguage(appContext);

            // The current language is matched using a LanguageEntry built from its key. When it is
            // not in the list, the value and summary stay as they were.
            if (LocaleHelper.getLanguages().contains(new LocaleHelper.LanguageEntry(currentLanguage))) {
                listPreference.setValue(currentLanguage);
                int index = LocaleHelper.getLanguages().indexOf(new LocaleHelper.LanguageEntry(currentLanguage));
                listPreference.setSummary(LocaleHelper.getLanguages().get(index).title);
            }

            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = String.valueOf(newValue);
                    // Returning false keeps the stored language unchanged when the extra choice is
                    // used only to open the site.
                    if (value.equals("-1")) {
                        openTranslateSite();
                        return false;
                    }
                    // Stores the language, flags that a recreate was requested, and recreates this
                    // activity so that attachBaseContext wraps it with the new locale.
                    LocaleHelper.setLanguage(appContext, value);
                    AppSettings.saveRecreateRequested(instance, true);
                    activity.recreate();
                    return true;
                }
            });

        }

        /**
         * Walks the tree depth-first. Groups and categories get no summary themselves; only their
         * leaves do.
         */
        private void updateSummariesRecursively(Preference preference) {
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                    updateSummariesRecursively(preferenceGroup.getPreference(i));
                }
            } else {
                updatePreferenceSummary(preference);
            }
        }

        /**
         * Shows the version name followed by the version code in parentheses, for example Version
         * 2.1(21). If the package lookup fails, the summary is left unchanged.
         */
        private void showVersionSummary() {
            PreferenceScreen aboutScreen = findPreference(
                    this.getString(ResourceIds.keyVersionInfo));

            if (aboutScreen != null) {
                try {
                    PackageInfo pInfo =
                            getActivity().getPackageManager().getPackageInfo(
                                    getActivity().getPackageName(), 0);
                    aboutScreen.setSummary("Version " +
                            pInfo.versionName + "(" + pInfo.versionCode + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Points the backup summary at location, rendered as HTML with the path in bold after the
         * backupSummaryPrefix text.
         */
        public void showBackupInfo(JSONObject backup, String location, boolean isFile) throws JSONException {
            String pref = appContext.getResources().getString(
                    ResourceIds.backupSummaryPrefix);
            backupInfoPref.setSummary(
                    Html.fromHtml(pref + "<b>" + location + "</b>"));
        }

        /**
         * Routes taps on action entries to the matching activity method by comparing the key with
         * string resources. Each branch checks activity first, so a fragment without it ignores
         * the tap. Super is called for every key, so default handling still applies.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            Resources res = appContext.getResources();
            String key = preference.getKey();

            if (key.contentEquals(res.getString(ResourceIds.keyClearHistory))) {

                if (activity != null) {
                    activity.clearHistory();
                }

            } else if (preference.getKey().contentEquals(res.getString(ResourceIds.keyClearFavorites))) {
                if (activity != null) {
                    activity.clearFavorites();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyClearNotes))) {
                if (activity != null) {
                    activity.clearNotes();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyClearBookmarkItems))) {
                if (activity != null) {
                    activity.clearBookmarkItems();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyClearBookmarks))) {
                if (activity != null) {
                    activity.clearBookmarks();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keySupport))) {
                if (activity != null) {
                    Helper.openSupportPage(activity, "Settings");
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyAbout))) {
                if (activity != null) {
                    activity.showAboutDialog();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyAppInfo))) {
                if (activity != null) {
                    activity.showAppInfo();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyCredits))) {
                if (activity != null) {
                    activity.showCredits();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyRate))) {
                if (activity != null) {
                    Helper.openRatePage(activity);
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RATE, appContext);
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyBackup))) {
                if (activity != null) {
                    activity.showBackupDialog();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyRestore))) {
                if (activity != null) {
                    activity.showRestoreDialog();
                }

            } else if (key.contentEquals(res.getString(ResourceIds.keyRevoke))) {
                if (activity != null) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.REVOKE, appContext);
                    activity.revokeConsent();
                }
            } else if (key.contentEquals(res.getString(ResourceIds.keyTabVisibility))) {
                if (activity != null) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.TAB_VISIBILITY, appContext);
                    activity.showTabVisibilityDialog();
                }
            }

            if (key.contentEquals(res.getString(ResourceIds.keyNightMode))) {
            }

            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Preferences are loaded here from the XML resource, which is why onCreatePreferences is
         * empty. setDefaultValues with readAgain false writes defaults only the first time.
         * Summaries are filled before any entries are removed. The steps below rely on the keys
         * and on the category_1, category_2, category_backup and main_preference_screen keys
         * defined in that XML.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // On API levels up to Jelly Bean, the statics and the Dropbox hooks are also bound to
            // the hosting activity here.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                instance = (SettingActivity) getActivity();
                appContext = getActivity();

                activity = (SettingActivity) getActivity();
                DropboxBackupManager.activity = (AppCompatActivity) getActivity();
                DropboxBackupManager.downloadListener = (SettingActivity) getActivity();
            }

            int style = StyleResourceIds.settingsPreferences;

            addPreferencesFromResource(style);

            PreferenceManager.setDefaultValues(getActivity(), style, false);

            updateSummariesRecursively(getPreferenceScreen());

            // From this point appContext is the activity's base context, and the resources below
            // are read through it.
            appContext = getActivity().getBaseContext();

            Resources res = appContext.getResources();
            backupInfoPref = findPreference(res.getString(ResourceIds.keyBackup));
            findPreference(res.getString(ResourceIds.keyRestore));
            revokePref = findPreference(res.getString(ResourceIds.keyRevoke));

            ListPreference textSizePreference = findPreference(
                    res.getString(ResourceIds.keyThemeList));

            // A theme list change only flags that a recreate is wanted; returning true lets the
            // value be saved.
            if (textSizePreference != null) {
                textSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        AppSettings.saveRecreateRequested(instance, true);
                        return true;
                    }
                });
            }


            setupStartPagePreference();
            setupLanguagePreference();
            showVersionSummary();

            updateConsentSummary();

            // Entries for features that are off are removed from their categories; each category
            // is looked up by key again every time.
            if (!AppSettings.shouldShowLegacyUi(appContext)) {
                Preference legacyPref = getPreferenceManager().findPreference(res.getString(ResourceIds.keyLegacyUi));
                PreferenceCategory generalCategory = findPreference("category_1");
                generalCategory.removePreference(legacyPref);
            }

            // The data clear entries follow page visibility: page 5 controls both bookmark
            // entries, page 3 favorites, page 8 notes and page 2 history. When no tab is visible,
            // all of category_2 is removed.
            if (!AppSettings.isPageVisible(appContext, 5)) {
                Preference bookmarksPref = getPreferenceManager().findPreference(res.getString(ResourceIds.keyClearBookmarks));
                Preference bookmarkItemsPref = getPreferenceManager().findPreference(res.getString(ResourceIds.keyClearBookmarkItems));
                PreferenceCategory myDataCategory = findPreference("category_2");
                myDataCategory.removePreference(bookmarksPref);
                myDataCategory.removePreference(bookmarkItemsPref);
            }


            if (!AppSettings.isPageVisible(appContext, 3)) {
                Preference favoritesPref = getPreferenceManager().findPreference(res.getString(ResourceIds.keyClearFavorites));
                PreferenceCategory myDataCategory = findPreference("category_2");
                myDataCategory.removePreference(favoritesPref);
            }

            if (!AppSettings.isPageVisible(appContext, 8)) {
                Preference notesPref = getPreferenceManager().findPreference(res.getString(ResourceIds.keyClearNotes));
                PreferenceCategory myDataCategory = findPreference("category_2");
                myDataCategory.removePreference(notesPref);
            }

            if (!AppSettings.isPageVisible(appContext, 2)) {
                Preference historyPref = getPreferenceManager().findPreference(res.getString(ResourceIds.keyClearHistory));
                PreferenceCategory myDataCategory = findPreference("category_2");
                myDataCategory.removePreference(historyPref);
            }

            if (!AppSettings.isAnyTabVisible(appContext)) {
                PreferenceCategory myDataCategory = findPreference("category_2");
                PreferenceScreen mainScreen = findPreference("main_preference_screen");
                mainScreen.removePreference(myDataCategory);
            }

            // The revoke entry stays only when AppSettings.isDoubleTap is true, the same test that
            // adds the Dropbox choice in showRestoreDialog.
            if (!AppSettings.isDoubleTap(appContext)) {
                Preference revokeItemPref = getPreferenceManager().findPreference(res.getString(ResourceIds.keyRevoke));
                PreferenceCategory catBackup = findPreference("category_backup");
                catBackup.removePreference(revokeItemPref);
            }

            // The backup category is shown only when AppSettings.isStatusBarHidden is true. Its
            // summary then uses the stored last_backup_file_path first, then a file named after
            // the package with .backup in BACKUP_DIR on external storage if that file exists, and
            // otherwise stays empty.
            if (!AppSettings.isStatusBarHidden(appContext)) {
                PreferenceCategory catBackup = findPreference("category_backup");
                PreferenceScreen mainScreen = findPreference("main_preference_screen");
                mainScreen.removePreference(catBackup);
            } else {


                File current = new File(Environment.getExternalStorageDirectory(),
                        AppSettings.BACKUP_DIR + File.separator + appContext.getPackageName() + ".backup");

                String lastFilePath = AppSettings.getPreference(appContext, "last_backup_file_path", "");
                if (!lastFilePath.trim().isEmpty()) {
                    backupInfoPref.setSummary(Html.fromHtml(appContext.getResources().getString(ResourceIds.backupSummaryPrefix)
                            + "<b>" + lastFilePath + "</b>"));
                } else if (current.exists()) {
                    backupInfoPref.setSummary(Html.fromHtml(appContext.getResources().getString(ResourceIds.backupSummaryPrefix)
                            + "<b>" + current.getAbsoluteFile() + "</b>"));
                } else {
                    backupInfoPref.setSummary("");
                }
            }
        }

        @Override
        public void onPause() {
            // The listener is registered only between onResume and onPause, so preference writes
            // made while the screen is paused trigger nothing here.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        /**
         * Reacts to changes in the shared preferences while the fragment is resumed. Night mode
         * recreates the activity at once, several keys only flag a pending recreate, and a primary
         * color change repaints the toolbar and status bar in place. Every change ends by setting
         * the shared date changed flag and refreshing the changed key's summary. Keys with no
         * entry on this screen give null, which updatePreferenceSummary ignores.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {


            if (key.contentEquals(activity.getResources().getString(ResourceIds.keyNightMode))) {
                AppSettings.saveNightModeChanged(true, activity);
                // The logged event follows AppSettings.isAutoSaveEnabled, the same call onCreate
                // uses to pick the theme.
                if (AppSettings.isAutoSaveEnabled(activity)) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.NIGHT_MODE_ENABLED, appContext);
                } else {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.NIGHT_MODE_DISABLED, appContext);
                }
                activity.recreate();
            }

            if (key.contentEquals(activity.getResources().getString(ResourceIds.keyLegacyUi))) {
                AppSettings.resetPremiumPromoted();
                AppSettings.saveRecreateRequested(instance, true);
            }

            if (key.contentEquals(activity.getResources().getString(ResourceIds.keyRecreateSecond))) {
                AppSettings.saveRecreateRequested(instance, true);
            }

            if (key.contentEquals(activity.getResources().getString(ResourceIds.keyRecreateFirst))) {
                AppSettings.saveRecreateRequested(instance, true);
            }

            if (key.contentEquals(activity.getResources().getString(ResourceIds.keyRecreateThird))) {
                AppSettings.saveRecreateRequested(instance, true);
            }

            if (key.contentEquals("key_primary_color")) {
                if (activity != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        activity.toolbar.setBackgroundDrawable(
                                new ColorDrawable(sharedPreferences.getInt(key, Color.BLACK)));
                    } else {
                        activity.toolbar.setBackground(
                                new ColorDrawable(sharedPreferences.getInt(key, Color.BLACK)));
                    }
                }

                AppSettings.lastVersion = -1;
                AppSettings.pendingCount = -1;

                // The status bar color can only be set from Lollipop on; it uses the secondary
                // color, as in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (activity != null) {
                        activity.getWindow().setStatusBarColor(AppSettings.getSecondaryColor(activity));
                    }
                }
                AppSettings.saveRecreateRequested(instance, true);
            }
            AppSettings.saveSharedDateChanged(instance, true);
            updatePreferenceSummary(findPreference(key));
        }

        /**
         * Preferences are loaded in onCreate with addPreferencesFromResource, so nothing is done
         * here.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        /**
         * When AppSettings.isEspressoTest is true, the list's scrollbars are turned off. A missing
         * android.R.id.list view is skipped.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ListView listView = view.findViewById(android.R.id.list);
            if (listView != null && AppSettings.isEspressoTest()) {
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalScrollBarEnabled(false);
            }
        }


        /**
         * The revoke entry is enabled only while DropboxBackupManager reports a link. This runs
         * when the fragment is created and on every activity resume.
         */
        public void updateConsentSummary() {
            if (DropboxBackupManager.isLinked()) {
                revokePref.setSummary(ResourceIds.revokeAccess);
                revokePref.setEnabled(true);
            } else {
                revokePref.setSummary(ResourceIds.revokeNone);
                revokePref.setEnabled(false);
            }
        }
    }

    /**
     * Runs before onCreate. Languages are loaded first so that resolveLanguage can pick one, then
     * the base context is wrapped with that locale so every resource this activity reads uses it.
     */
    @Override
    protected void attachBaseContext(Context base) {

        LocaleHelper.loadLanguages(base);


        super.attachBaseContext(LocaleWrapper.wrap(base,
                LocaleHelper.resolveLanguage(base)));
    }

    /**
     * Opens a picker that lists only directories. The chosen folder, together with the target
     * passed in, goes straight to backupToFile.
     */
    public void chooseBackupFolder(final BackupTarget backupTarget) {

        final yogesh.firzen.filelister.FileListerDialog fileListerDialog = yogesh.firzen.filelister.FileListerDialog.createFileListerDialog(this);

        fileListerDialog.setFileFilter(yogesh.firzen.filelister.FileListerDialog.FILE_FILTER.DIRECTORY_ONLY);
        fileListerDialog.setOnFileSelectedListener(new yogesh.firzen.filelister.OnFileSelectedListener() {
            @Override
            public void onFileSelected(File file, String name) {
                backupToFile(backupTarget, file);
            }
        });
        fileListerDialog.show();

    }

    /**
     * Offers files with the backup extension. A pick is restored only if it is a regular file
     * whose last dot comes after the first character and which passes the extension test; the
     * picker is then dismissed before restoring. Other picks leave it open.
     */
    public void chooseRestoreFile() {

        final yogesh.firzen.filelister.FileListerDialog fileListerDialog = yogesh.firzen.filelister.FileListerDialog.createFileListerDialog(this);
        fileListerDialog.setCustomFileExtension("backup");
        fileListerDialog.setFileFilter(yogesh.firzen.filelister.FileListerDialog.FILE_FILTER.CUSTOM_EXTENSION);

        fileListerDialog.setOnFileSelectedListener(new yogesh.firzen.filelister.OnFileSelectedListener() {
            @Override
            public void onFileSelected(File file, String name) {
                if (file.isFile() && name.lastIndexOf(".") > 0
                        && "backup".contains(name.subSequence(name.lastIndexOf(".") + 1, name.length()))) {
                    fileListerDialog.dismiss();
                    restoreFromFile(file);
                }
            }
        });
        fileListerDialog.show();
    }

    @Override
    protected void onResume() {
        // Gives the Dropbox manager a chance to finish a pending authorization when the user
        // returns, then refreshes the revoke entry to match the link state.
        backupHelper.resumeAuthIfPending();
        settingsFragment.updateConsentSummary();
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first result is checked, matching the single permission asked for each time. A
        // refusal shows a rationale with a retry button while Android still allows asking again,
        // and otherwise the dialog that leads to app settings. A grant resumes the waiting action
        // by request code: 1989 restores from the chosen source, 1990 backs up to
        // pendingBackupTarget and 1991 opens the restore file picker. An empty result, as when the
        // request is interrupted, does nothing.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(permissions[0])) {
                showPermissionRationale(permissions[0], requestCode);
            } else {
                showPermissionDeniedDialog();
            }
        } else if (grantResults.length > 0) {
            switch (requestCode) {

                case 1989:
                    restoreFromTarget();
                    break;

                case 1990:
                    chooseBackupFolder(pendingBackupTarget);
                    break;

                case 1991:
                    chooseRestoreFile();
                    break;
            }
        }
    }

    /**
     * Builds HTML with the app name in bold and a version line, appends the about text, and shows
     * it in a dialog with clickable links. If the package lookup fails, the %s placeholder stays
     * in the text.
     */
    public void showAboutDialog() {
        String releaseVersion = "<b>" + appContext.getString(ResourceIds.appName) + "</b>" +
                "<br/>" + "Version %s" + "<br/><br/>";
        try {
            PackageInfo pInfo;
            pInfo =
                    appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            releaseVersion = String.format(releaseVersion, (pInfo.versionName + "(" + pInfo.versionCode + ")"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String aboutPageContent = getApplicationContext().getResources().getString(
                ResourceIds.aboutContent);

        SpannableString s = new SpannableString(releaseVersion + aboutPageContent);
        Linkify.addLinks(s, Linkify.ALL);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(releaseVersion + aboutPageContent)).create();
        dialog.show();
        // The message view exists only once the dialog is shown, so the link handler is attached
        // after show. Without LinkMovementMethod, links in the HTML do not respond to taps.
        if (dialog.findViewById(android.R.id.message) != null) {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.ABOUT, appContext);
    }


    /**
     * Lists two choices whose positions double as BackupTarget ordinals: 0 is FILE and 1 is SHARE.
     * The choice is stored in pendingBackupTarget. On Android 6 and later, the folder picker opens
     * only once write storage permission is held; if it is missing, it is requested with code 1990
     * and the flow resumes in onRequestPermissionsResult.
     */
    public void showBackupDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(
                ResourceIds.backupDialogTitle);

        List<String> items = new ArrayList<>();
        items.add(getString(ResourceIds.backupToFile));
        items.add(getString(ResourceIds.shareBackup));

        builder.setItems(items.toArray(new String[]{}), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                pendingBackupTarget = BackupTarget.values()[which];

                if (pendingBackupTarget == BackupTarget.DROPBOX) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.BACKUP_DROPBOX, appContext);
                } else if (pendingBackupTarget == BackupTarget.FILE) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.BACKUP_FILE, appContext);
                } else if (pendingBackupTarget == BackupTarget.SHARE) {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.SHARE_FILE, appContext);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(instance,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1990);
                    } else {
                        chooseBackupFolder(pendingBackupTarget);

                    }
                } else {
                    chooseBackupFolder(pendingBackupTarget);
                }


            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Asks for confirmation, then deletes all bookmark items in the background. A count above -1
     * means success: key_up_book_itm is set and the event is logged; otherwise clearFailed is
     * shown. The clear methods below follow the same flow.
     */
    public void clearBookmarkItems() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both buttons and switches on which; the negative button does
                // nothing.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        final DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            // Written on the background thread and read in onPostExecute, which
                            // AsyncTask runs on the main thread after doInBackground returns.
                            long items;

                            @Override
                            protected String doInBackground(String... params) {
                                items = dbHelper.deleteAllBookmarkItems();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId;
                                if (items > -1) {
                                    resId = ResourceIds.bookmarkItemsCleared;
                                    setBooleanPref("key_up_book_itm", true);
                                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.CLEAR_BOOKMARK_ITEM, appContext);
                                } else {
                                    resId = ResourceIds.clearFailed;
                                }


                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();


                            }
                        }.execute("");


                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ResourceIds.confirmClearBookmarkItems).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Same confirm-then-delete flow for bookmarks. Success logs CLEAR_BOOKMARK and sets
     * key_up_book; a result of -1 or lower shows clearFailed.
     */
    public void clearBookmarks() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        final DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long items;

                            @Override
                            protected String doInBackground(String... params) {
                                items = dbHelper.deleteAllBookmarks();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId;
                                if (items > -1) {
                                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.CLEAR_BOOKMARK, appContext);
                                    resId = ResourceIds.bookmarksCleared;
                                    setBooleanPref("key_up_book", true);
                                } else {
                                    resId = ResourceIds.clearFailed;
                                }


                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();


                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ResourceIds.confirmClearBookmarks).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Deletes all favorites and, in the same background step, clears the saved favorite scroll
     * position whatever the delete returned. Success sets key_up_fav.
     */
    public void clearFavorites() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked

                        final DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long items;

                            @Override
                            protected String doInBackground(String... params) {

                                items = dbHelper.deleteAllFavorites();
                                AppSettings.clearFavoriteScroll(appContext);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId;
                                if (items > -1) {
                                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.CLEAR_FAVORITE, appContext);

                                    resId = ResourceIds.favoritesCleared;
                                    setBooleanPref("key_up_fav", true);
                                } else {
                                    resId = ResourceIds.clearFailed;
                                }

                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();


                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked

                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ResourceIds.confirmClearFavorites).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Deletes all history after confirmation. Success logs CLEAR_HISTORY and sets key_up_his; a
     * result of -1 or lower shows clearFailed.
     */
    public void clearHistory() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        final DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long items;

                            @Override
                            protected String doInBackground(String... params) {

                                items = dbHelper.deleteAllHistory();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);

                                int resId;
                                if (items > -1) {
                                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.CLEAR_HISTORY, appContext);
                                    resId = ResourceIds.historyCleared;
                                    setBooleanPref("key_up_his", true);
                                } else {
                                    resId = ResourceIds.clearFailed;
                                }


                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();


                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked

                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ResourceIds.confirmClearHistory).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Deletes all notes after confirmation. Success logs CLEAR_NOTE and sets key_up_note; a result
     * of -1 or lower shows clearFailed.
     */
    public void clearNotes() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked

                        final DictionaryDbHelper dbHelper = DictionaryDbHelper.getInstance(getApplicationContext(), null);
                        new AsyncTask<String, Integer, String>() {
                            long items;

                            @Override
                            protected String doInBackground(String... params) {

                                items = dbHelper.deleteAllNotes();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                                int resId;
                                if (items > -1) {
                                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.CLEAR_NOTE, appContext);
                                    resId = ResourceIds.notesCleared;
                                    setBooleanPref("key_up_note", true);
                                } else {
                                    resId = ResourceIds.clearFailed;
                                }


                                Snackbar.make(rootView, resId, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackbarDismiss, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();


                            }
                        }.execute("");

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked

                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(ResourceIds.confirmClearNotes).setPositiveButton(android.R.string.yes, dialogClickListener)
                .setNegativeButton(android.R.string.no, dialogClickListener).show();
    }

    /**
     * Shows the credits text as HTML with tappable links; the event is logged before the dialog is
     * built.
     */
    public void showCredits() {
        Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.CREDITS, appContext);


        String credits = getApplicationContext().getResources().getString(
                ResourceIds.creditsContent);

        SpannableString s = new SpannableString(credits);
        Linkify.addLinks(s, Linkify.ALL);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(credits)).create();
        dialog.show();
        if (dialog.findViewById(android.R.id.message) != null) {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }


    }

    /**
     * Offers a file restore, plus a Dropbox choice at position 1 only when AppSettings.isDoubleTap
     * is true; any other position means FILE. On Android 6 and later the action waits for write
     * storage permission, requested with code 1989 and resumed through restoreFromTarget.
     */
    public void showRestoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(
                ResourceIds.restoreDialogTitle);


        List<String> items = new ArrayList<>();
        items.add(getString(ResourceIds.restoreFromFile));
        if (AppSettings.isDoubleTap(this)) {
            items.add(getString(ResourceIds.restoreFromDropbox));
        }

        builder.setItems(items.toArray(new String[]{}), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                restoreTarget = BackupTarget.FILE;

                if (which == 1) {
                    restoreTarget = BackupTarget.DROPBOX;
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RESTORE_DROPBOX, appContext);
                } else {
                    Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.RESTORE_FILE, appContext);
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(instance,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1989);
                    } else {
                        restoreFromTarget();
                    }
                } else {
                    restoreFromTarget();
                }


            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Logs out of Dropbox and disables the revoke entry right away, rather than waiting for
     * updateConsentSummary on the next resume.
     */
    public void revokeConsent() {
        backupHelper.logout();
        settingsFragment.revokePref.setSummary(ResourceIds.revokeNone);
        settingsFragment.revokePref.setEnabled(false);
    }

    /**
     * Writes one boolean to the default shared preferences. apply() saves asynchronously, so the
     * call returns before the write reaches disk.
     */
    public void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * The retry button asks again for the same permission with the same request code, so the
     * answer returns to the same branch of onRequestPermissionsResult. The dismiss button only
     * closes the dialog.
     */
    public void showPermissionRationale(final String permission, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(
                ResourceIds.rationaleTitle
        ).setMessage(ResourceIds.rationaleMessage)
                .setPositiveButton(
                        ResourceIds.rationaleDismiss,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                .setNegativeButton(
                        ResourceIds.rationaleRetry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(instance, new String[]{permission},
                                        requestCode);
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Once the visibility dialog is confirmed, the start page list is rebuilt so that it offers
     * only the pages now visible. The dialog is not shown while the activity is finishing, and a
     * failure to show it is recorded with Crashlytics instead of crashing.
     */
    public void showTabVisibilityDialog() {
        TabOrderDialog dialog = new TabOrderDialog();
        dialog.setListener(new TabOrderDialog.TabOrderListener() {
            @Override
            public void onConfirmed() {
                settingsFragment.setupStartPagePreference();
            }
        });

        if (!isFinishing()) {
            try {
                dialog.show(getSupportFragmentManager(), "tab_visibility_manager" );
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    /**
     * The app info template takes four arguments in order: link, app name, link, app name. The
     * result is rendered as HTML with tappable links and logged under the same ABOUT event as the
     * about dialog.
     */
    public void showAppInfo() {
        String appLink = appContext.getString(ResourceIds.appLink);
        String brand = appContext.getString(ResourceIds.appName);

        String summary = appContext.getString(ResourceIds.appInfoTemplate);
        summary = String.format(summary, appLink, brand, appLink, brand);

        SpannableString s = new SpannableString(summary);
        Linkify.addLinks(s, Linkify.ALL);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(summary)).create();
        dialog.show();
        if (dialog.findViewById(android.R.id.message) != null) {
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }

        Analytics.logSelectContent(Analytics.PageName.SETTINGS, Analytics.Event.ABOUT, appContext);
    }

    /**
     * A Dropbox download ends here and goes through the same restore path as a picked file,
     * including the package name check.
     */
    @Override
    public void onDownloaded(File destination) {
        restoreFromFile(destination);
    }
}
