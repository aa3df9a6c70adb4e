/*
 * Handles two kinds of broadcast: after boot it re-registers the backup alarms from preferences;
 * otherwise it reads the integer "id" extra set by BackupScheduler.scheduleRepeating and passes it
 * to onAlarmFired.
 */
package com.bravolor.mainmodel.helper.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("milo", "milo: BackupReceiver: onReceive");
        Log.d("milo", "milo: BackupReceiver: onReceive");

        // Register backup

        if (intent != null && intent.getAction() != null && context != null) {

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                Log.v("milo", "milo: register backup receivers");
                // A boot broadcast returns here, so it never reaches the alarm path below.
                BackupScheduler.registerBackups(context);
                return;
            }
        }

        // On alarm

        if (!intent.hasExtra("id")) return;

        int currentId = intent.getExtras().getInt("id");

        Log.v("milo", "milo: backup alarm id: " + currentId);
        BackupScheduler.onAlarmFired(currentId, context);
    }
}
