/*
 * Offers actions for an app update as a DialogFragment. Type 2 shows the new-package layout and
 * type 1 the update layout. The message is an update text plus optional localised release notes,
 * rendered as HTML. In onClick, each button first runs its action and then logs an analytics event
 * under the LIVE_CONTROLLER page. Store links use the app record's url when present, otherwise a
 * Play Store details link built from a package id.
 */
package com.bravolor.mainmodel.helper.update;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.SettingActivity;
import com.bravolor.mainmodel.appads.AppAdsManager;
import com.bravolor.mainmodel.fb.Analytics;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.admanagment.AppData;
import com.bravolor.mainmodel.helper.admanagment.AppObject;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import java.util.Locale;

public class UpdateDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Any value other than 1 or 2 hides both layouts, and the message falls back to the update
     * text.
     */
    private int updateType;
    /**
     * When true, the skip button is hidden and outside touches do not cancel the dialog.
     */
    private boolean forceUpdating;

    // opens settings
    private void openSettings() {
        Intent intent = new Intent(getContext(), SettingActivity.class);
        startActivity(intent);
    }

    // open new package store
    private void openNewPackageStore() {
        AppAdsManager appAdsManager = AppAdsManager.getInstance(getContext());
        AppObject app = appAdsManager.getCurrentApp();
        if (app == null) return;

        String url = app.url;
        if(url == null) url = "https://play.google.com/store/apps/details?id=" + app.newPackageId;

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException ignored) {}
    }

    public static UpdateDialog newInstance(int updateType, boolean forceUpdating) {
        UpdateDialog updateDialog = new UpdateDialog();
        Bundle args = new Bundle();
        args.putInt("update_type", updateType);
        args.putBoolean("force_updating", forceUpdating);
        updateDialog.setArguments(args);
        return updateDialog;
    }

    // this method uninstalls the app
    private void uninstallApp() {
        try {
            Uri packageUri = Uri.parse("package:" + getContext().getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            startActivity(uninstallIntent);
        } catch(Exception e) { e.printStackTrace(); }
    }

    // open current store listing
    private void openCurrentStoreListing() {

        AppAdsManager appAdsManager = AppAdsManager.getInstance(getContext());
        AppObject app = appAdsManager.getCurrentApp();
        if (app == null) return;

        String url = app.url;
        if(url == null) url = "https://play.google.com/store/apps/details?id=" + app.packageId;

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException ignored) {}
    }

    @Override
    public void onClick(View v) {
        // Only the skip button dismisses the dialog; the other actions leave it showing.
        if(v.getId() == ViewIds.backupButton) {
            openSettings();
            Analytics.logSelectContent(Analytics.PageName.LIVE_CONTROLLER, Analytics.Event.BACKUP, getContext());
        }
        else if(v.getId() == ViewIds.installButton) {
            openNewPackageStore();
            Analytics.logSelectContent(Analytics.PageName.LIVE_CONTROLLER, Analytics.Event.INSTALL, getContext());
        }
        else if(v.getId() == ViewIds.uninstallButton) {
            uninstallApp();
            Analytics.logSelectContent(Analytics.PageName.LIVE_CONTROLLER, Analytics.Event.UNINSTALL, getContext());
        }
        else if(v.getId() == ViewIds.updateButton) {
            openCurrentStoreListing();
            Analytics.logSelectContent(Analytics.PageName.LIVE_CONTROLLER, Analytics.Event.UPDATE, getContext());
        }
        else if(v.getId() == ViewIds.skipButton) {
            dismiss();
            Analytics.logSelectContent(Analytics.PageName.LIVE_CONTROLLER, Analytics.Event.SKIP, getContext());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // Arguments are read before super.onCreate. Without arguments, updateType is 0 and
        // forceUpdating is false.
        if (getArguments() != null) {
            updateType = getArguments().getInt("update_type");
            forceUpdating = getArguments().getBoolean("force_updating");
        }

        super.onCreate(savedInstanceState);
        Analytics.logSelectContent(Analytics.PageName.LIVE_CONTROLLER, Analytics.Event.OPEN, getContext());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Inflated without a parent; sizing comes from the window layout set at the end.
        View view = getActivity().getLayoutInflater().inflate(LayoutIds.layoutUpdateDialog, null);

        // assign buttons
        view.findViewById(ViewIds.backupButton).setOnClickListener(this);
        view.findViewById(ViewIds.installButton).setOnClickListener(this);
        view.findViewById(ViewIds.uninstallButton).setOnClickListener(this);
        view.findViewById(ViewIds.updateButton).setOnClickListener(this);
        view.findViewById(ViewIds.skipButton).setOnClickListener(this);

        // alert message
        String message = getString(updateType == 2 ? ResourceIds.newPackageMessage : ResourceIds.updateMessage);

        // show release notes
        AppAdsManager appAdsManager = AppAdsManager.getInstance(getContext());
        // When notes exist, the notes text chosen by the device language code (for example "en")
        // is appended. Every newline is then turned into <br>, because Html.fromHtml treats raw
        // newlines as spaces. This replacement happens only in this branch.
        AppData appData = appAdsManager.getAppData();
        if (appData != null && appData.releaseNotes != null) {
            message += "\n\n" + getString(ResourceIds.releaseNotesTitle) + "\n";
            message += appData.releaseNotes.getText(Locale.getDefault().getLanguage());

            // replace new lines
            message = message.replace("\n", "<br>");
        }

        ((TextView) view.findViewById(ViewIds.messageText)).setText(Html.fromHtml(message));

        // Exactly one layout shows for type 1 or type 2.
        view.findViewById(ViewIds.newPackageLayout).setVisibility(updateType == 2 ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.updateLayout).setVisibility(updateType == 1 ? View.VISIBLE : View.GONE);

        // disable backup controls
        if (!AppSettings.isStatusBarHidden(getContext())) {
            // When the status-bar-hidden setting is off, the backup button and label remain
            // visible but disabled, so clicks on them do not reach onClick.
            view.findViewById(ViewIds.backupButton).setEnabled(false);
            view.findViewById(ViewIds.backupLabel).setEnabled(false);
        }

        // skip button is shown only when updating is not forced
        view.findViewById(ViewIds.skipButton).setVisibility(forceUpdating ? View.GONE : View.VISIBLE);

        Dialog dialog = new Dialog(getActivity());
        // The title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Works together with the setCancelable call in UpdateChecker, so a forced dialog can be
        // closed neither by the back key nor by touching outside.
        dialog.setCanceledOnTouchOutside(!forceUpdating);
        // setLayout runs after setContentView so the full-width, content-height size applies to
        // the dialog window.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

}
