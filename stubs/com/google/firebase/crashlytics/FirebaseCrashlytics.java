// Stand-in for Firebase Crashlytics: non-fatal exceptions and log lines go to the Android log (tag "Crashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal exception", throwable);
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }
}
