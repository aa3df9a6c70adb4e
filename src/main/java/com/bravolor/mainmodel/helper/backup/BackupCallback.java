/*
 * Base for backup progress callbacks: subclasses must implement onFinished, while the start,
 * cancel and message hooks default to doing nothing.
 */
package com.bravolor.mainmodel.helper.backup;

public abstract class BackupCallback {
    public abstract void onFinished(boolean success, int resultCode);
    public static int STATE_STARTED = 1;
    public static int STATE_FINISHED = 2;
    public static int STATE_CANCELLED = 3;
    public static int STATE_FAILED = 4;

    public void onMessage(boolean error, int resultCode, String msg) {}
    public void onCancelled() {}
    public void onStarted() {}
}
