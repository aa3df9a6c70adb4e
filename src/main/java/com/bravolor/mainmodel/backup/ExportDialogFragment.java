/*
 * Shows a dialog that exports the items whose ids arrive in the fragment arguments. It can export
 * them as a shared text file or as shared plain text. Both paths read the two checkboxes on the UI
 * thread and build the text from the database helper in a background task. The exporting flag
 * makes a second tap do nothing until the first task finishes. The file path first asks for
 * storage permission on API 23 and up, then has writeExportFile store the text in fields that the
 * share intent reads next.
 */
package com.bravolor.mainmodel.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.ContentItem;
import com.bravolor.mainmodel.others.StringAsyncTask;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.Styles;
import app.resources.ViewIds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportDialogFragment extends DialogFragment implements View.OnClickListener {
    DictionaryDbHelper dataRepository;
    TextView countText;
    CheckBox includeDetailsBox, includeExtraBox;

    ImageView closeButton;
    ProgressBar progressBar;
    /**
     * Ids of the items to export, read from the arguments in onCreate; their count is shown in the
     * count text.
     */
    int[] itemIds;
    public static String ITEM_KEY_ID = "item_key_id";
    /**
     * Set by writeExportFile and read right after by the share intent, so the file must be written
     * before the URI is built.
     */
    String fileName, directoryPath;
    /**
     * True while an export task runs; both export methods return at once when it is set, and
     * onPostExecute clears it.
     */
    boolean exporting = false;

    private void dismissDialog() {
        getDialog().dismiss();
    }

    /**
     * Passes the ids through the arguments bundle rather than a constructor, so they survive when
     * the framework recreates the fragment.
     */
    public static ExportDialogFragment newInstance(int[] itemIds) {
        ExportDialogFragment frag = new ExportDialogFragment();
        Bundle args = new Bundle();
        args.putIntArray(ITEM_KEY_ID, itemIds);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Runtime permission checks apply only from API 23; below that the export starts at once, and
     * after a request it resumes from onRequestPermissionsResult.
     */
    private void checkPermissionThenShare() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1990);
            } else
                shareAsFile();
        } else
            shareAsFile();
    }

    private void shareAsFile() {
        if (!exporting) {
            exporting = true;
            final boolean includeDetails = this.includeDetailsBox.isChecked();
            // Extra data is only requested together with details, so details off and extra checked
            // gives includeExtra false.
            final boolean includeExtra = includeDetails && this.includeExtraBox.isChecked();
            new StringAsyncTask() {
                protected String doInBackground(String... params) {
                    String txt = "";
                    // Without details each item adds only its title and a newline; with details it
                    // adds the title, a dashed rule, its plain text and three newlines.
                    for (final ContentItem e : dataRepository.getItemsByIds(itemIds, includeDetails, includeExtra))
                        if (!includeDetails) txt += (e.title + "\n");
                        else txt += (e.title + "\n----------\n" + e.plainText + "\n\n\n");

                    // When no item text was built, nothing is written or shared and null is
                    // returned, so no toast appears.
                    if (!txt.isEmpty()) {
                        // Appends a footer string and a store link built from the app's package
                        // name after two blank lines.
                        txt = txt + "\n\n" + getResources().getString(ResourceIds.export_footer) + "\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
                        // An empty message means the file was written; any other value is an error
                        // text handed to onPostExecute for a toast.
                        String message = writeExportFile(txt);
                        if (message.isEmpty()) {
                            final Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            // FileProvider turns the written file into a content URI under the
                            // authority package name plus .provider, and the read-grant flag lets
                            // the receiving app open it.
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(directoryPath + fileName)));
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                startActivity(Intent.createChooser(share, ""));
                            } catch (Exception ignored) {
                            }
                        } else
                            return message;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // The context check skips the toast when the fragment is no longer attached.
                    if (result != null && getContext() != null)
                        Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    exporting = false;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }
            }.execute("");
            Analytics.logSelectContent(Analytics.PageName.EXPORT_DIALOG, Analytics.Event.SHARE_FILE, getContext());
        }
    }

    private void copyAsText() {
        if (!exporting) {
            exporting = true;
            final boolean includeDetails = this.includeDetailsBox.isChecked();
            final boolean includeExtra = includeDetails && this.includeExtraBox.isChecked();
            new StringAsyncTask() {
                protected String doInBackground(String... params) {
                    String txt = "";
                    for (final ContentItem e : dataRepository.getItemsByIds(itemIds, includeDetails, includeExtra))
                        if (!includeDetails) txt += (e.title + "\n");
                        else txt += (e.title + "\n----------\n" + e.plainText + "\n\n\n");
                    if (!txt.isEmpty()) {
                        Helper.shareText(txt, getActivity());
                        Analytics.logSelectContent(Analytics.PageName.EXPORT_DIALOG, Analytics.Event.SHARE, getContext());
                    }
                    // This path always returns null, so its onPostExecute never shows a toast.
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    exporting = false;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }
            }.execute("");
            Analytics.logSelectContent(Analytics.PageName.EXPORT_DIALOG, Analytics.Event.SHARE_TEXT, getContext());
        }
    }

    /**
     * Names the file after the current time, creates the directory under external storage if
     * needed, and writes the text in the platform default encoding. Returns an empty string on
     * success and the exception message on failure. The pattern is dd-MM-yyyy HH-mm-ss in 24-hour
     * mode, or dd-MM-yyyy hh-mm-ss followed by an AM/PM marker otherwise, so the name changes each
     * second.
     */
    public String writeExportFile(String text) {
        boolean twentyFourHour = DateFormat.is24HourFormat(getActivity());
        String ft = twentyFourHour ? "dd-MM-yyyy HH-mm-ss" : "dd-MM-yyyy hh-mm-ss";
        if (!twentyFourHour) ft += " a";
        SimpleDateFormat sdf = new SimpleDateFormat(ft);
        String currentDateandTime = sdf.format(new Date());
        fileName = "export_data_" + currentDateandTime + ".txt";
        directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getActivity().getPackageName() + "/temp/";
        try {
            File dir = new File(directoryPath);
            dir.mkdirs();
            File file = new File(directoryPath + fileName);
            if (!file.exists()) file.createNewFile();

            // The stream opens in append mode, and try-with-resources closes it even if the write
            // fails.
            try (FileOutputStream fOut = new FileOutputStream(file, true)) {
                fOut.write(text.getBytes());
            }
            return "";
        } catch (FileNotFoundException e) {
            return e.getMessage();
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == ViewIds.close_button)
            dismissDialog();
        else if (view.getId() == ViewIds.share_as_file)
            checkPermissionThenShare();
        else if (view.getId() == ViewIds.copy_as_text)
            copyAsText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dataRepository = DictionaryDbHelper.getInstance(getActivity(), null);
        if (this.getArguments() != null)
            itemIds = this.getArguments().getIntArray(ITEM_KEY_ID);

        Analytics.logSelectContent(Analytics.PageName.EXPORT_DIALOG, Analytics.Event.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scales the close button from nothing to full size around its centre, starting 400 ms
        // after resume and lasting 200 ms, with an overshoot so it pops slightly past full size.
        ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(200);
        anim.setStartOffset(400);
        anim.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if (closeButton != null)
            closeButton.startAnimation(anim);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(LayoutIds.export_dialog, null);
        view.findViewById(ViewIds.share_as_file).setOnClickListener(this);
        view.findViewById(ViewIds.copy_as_text).setOnClickListener(this);
        // When this setting check fails, the share-as-file button is hidden, leaving only copy as
        // text.
        if (!AppSettings.isSearchEnabled(getContext()))
            view.findViewById(ViewIds.share_as_file).setVisibility(View.GONE);

        closeButton = view.findViewById(ViewIds.close_button);
        countText = view.findViewById(ViewIds.export_item_count);
        includeDetailsBox = view.findViewById(ViewIds.include_details);
        includeExtraBox = view.findViewById(ViewIds.include_extra);
        progressBar = view.findViewById(ViewIds.progress_bar);
        countText.setText(String.format(getString(ResourceIds.items_selected_text), String.valueOf(itemIds.length)));

        // Ties the extra box to the details box: unchecking details also clears and disables
        // extra, matching the rule applied when an export reads them.
        includeDetailsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    includeExtraBox.setEnabled(true);
                else {
                    includeExtraBox.setChecked(false);
                    includeExtraBox.setEnabled(false);
                }
            }
        });
        closeButton.setOnClickListener(this);
        final Dialog dialog = new Dialog(getActivity());
        // No title bar and a transparent window background let the inflated layout draw its own
        // frame; touching outside the dialog cancels it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = Styles.dialog_animation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes the file export only when request 1990, the code used in
        // checkPermissionThenShare, returns with its first result granted; a denial or an empty
        // result does nothing.
        if ((requestCode == 1990) && (grantResults.length > 0))
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                shareAsFile();
    }
}
