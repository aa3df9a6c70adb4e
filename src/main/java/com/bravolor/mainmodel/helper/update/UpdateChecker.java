/*
 * Decides whether to show UpdateDialog, based on the current app record from AppAdsManager, and
 * only when that record enables checkingAppLife. A moved package takes precedence over a newer
 * version code. Once a check finds no update, the "application_is_up_to_date" preference is saved
 * and later calls return at once. clearUpdateFlag resets that preference.
 */
package com.bravolor.mainmodel.helper.update;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.bravolor.mainmodel.appads.AppAdsManager;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class UpdateChecker {

    /**
     * Returns -1 when the package info is not found, so any non-null remote versionCode of 0 or
     * more then counts as newer.
     */
    private static int getVersionCode(Context context) {
        int versionCode = -1;
        android.content.pm.PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static void showUpdateDialog(Context context, FragmentManager fm) {

        // A stored true short-circuits every later check until clearUpdateFlag is called.
        Boolean updated = AppSettings.getPreference(context, "application_is_up_to_date", false);
        // app is already known to be up to date
        if (updated) return;

        AppAdsManager appAdsManager = AppAdsManager.getInstance(context);

        AppObject app = appAdsManager.getCurrentApp();
        if (app == null) return;

        // checking for application life
        if (app.checkingAppLife != null && app.checkingAppLife) {

            boolean hasUpdate = false;
            int updateType = 1;         // newer version of this package

            // checking package
            if (app.newPackageId != null && !app.newPackageId.equals(context.getPackageName())) {
                hasUpdate = true;
                updateType = 2;         // app moved to a new package
            } else if (app.versionCode != null && app.versionCode > getVersionCode(context)) {
                hasUpdate = true;
            }

            if (hasUpdate) {

                boolean forceUpdating = false;
                // A null forceUpdating counts as false. A forced dialog is made non-cancelable, so
                // back presses do not close it.
                if (app.forceUpdating != null && app.forceUpdating) forceUpdating = true;

                UpdateDialog updateDialog = UpdateDialog.newInstance(updateType, forceUpdating);
                updateDialog.setCancelable(forceUpdating ? false : true);
                try {
                    // Failures to show the dialog, such as a state-loss exception, are only
                    // recorded.
                    updateDialog.show(fm, "page_live_controller");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Returns without saving the flag, so the dialog appears again on the next call.
                return;
            }

            // there is no update.
            // Remember that the app is the latest version,
            // so the next checks are skipped
            AppSettings.savePreference(context, "application_is_up_to_date", true);
        }
    }

    /**
     * After this call, the next showUpdateDialog runs the full check again.
     */
    public static void clearUpdateFlag(Context context) {
        // resets the up-to-date flag
        AppSettings.savePreference(context, "application_is_up_to_date", false);
    }

}
