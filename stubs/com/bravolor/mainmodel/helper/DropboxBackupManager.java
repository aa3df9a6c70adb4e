// Stand-in for the app's Dropbox backup helper (Dropbox's service can't be reached here). The "Dropbox account"
// is a local folder named by the system property "dropbox.dir"; connecting links it (no sign-in page), and
// RESTORE "downloads" the newest .backup file there into the cache and hands the copy to the download listener.
// The link is kept in the shared preferences "dropbox_backup" until logout.
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxBackupManager {
    public static AppCompatActivity activity;
    public static DownloadListener downloadListener;
    private BackupMode pendingMode;

    public interface DownloadListener {
        void onDownloaded(File file);
    }

    public enum BackupMode {RESTORE}

    private static File accountFolder() {
        String dir = System.getProperty("dropbox.dir");
        return dir == null ? null : new File(dir);
    }

    public static boolean isLinked() {
        return activity != null && activity.getSharedPreferences("dropbox_backup", Context.MODE_PRIVATE)
                .getBoolean("linked", false);
    }

    public void connect(BackupMode mode) {
        pendingMode = mode;
        resumeAuthIfPending();
    }

    /** Carries out a connect that could not run yet (no screen at the time). */
    public void resumeAuthIfPending() {
        if (pendingMode == null || activity == null) return;
        BackupMode mode = pendingMode;
        pendingMode = null;
        File folder = accountFolder();
        if (folder == null || !folder.isDirectory()) {
            Toast.makeText(activity, "Dropbox can't be reached", Toast.LENGTH_LONG).show();
            return;
        }
        activity.getSharedPreferences("dropbox_backup", Context.MODE_PRIVATE).edit().putBoolean("linked", true).apply();
        if (mode == BackupMode.RESTORE) download(folder);
    }

    private void download(File folder) {
        File newest = null;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".backup")
                        && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
            }
        }
        if (newest == null) {
            Toast.makeText(activity, "No backup file in Dropbox", Toast.LENGTH_LONG).show();
            return;
        }
        File target = new File(activity.getCacheDir(), "dropbox/" + newest.getName());
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(newest); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (IOException e) {
            Toast.makeText(activity, "Dropbox download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        if (downloadListener != null) downloadListener.onDownloaded(target);
    }

    public void logout() {
        if (activity != null) {
            activity.getSharedPreferences("dropbox_backup", Context.MODE_PRIVATE).edit().putBoolean("linked", false).apply();
        }
    }
}
