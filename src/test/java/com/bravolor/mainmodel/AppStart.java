/*
 * Launches the app the way a launcher would under Robolectric and follows it through up to three
 * screens. For each activity it polls the main looper and prints the visible texts whenever they
 * change. It moves on when the activity starts another activity, or stops after about five seconds
 * of real time plus looper time. The launch intent resolves to the manifest's launcher activity,
 * open builds and sets up each activity, and show and texts walk the view tree to print what is on
 * screen.
 */
package com.bravolor.mainmodel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The README's start command: opens the launcher activity named by the manifest and follows it to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first resolved activity; if the manifest declares no launcher activity
        // for this package the list is empty and this throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity activity = open(Class.forName(info.activityInfo.name), launch);
        for (int screen = 0; screen < 3 && activity != null; screen++) {
            Intent next = null;
            String shown = show(activity, null);
            // Up to 100 rounds, each a real 50 ms sleep and then 100 ms of main-looper time, so
            // background threads get wall-clock time while posted and delayed main-thread work
            // runs; the loop ends at the first started activity.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                shown = show(activity, shown);
                next = shadowOf(activity).getNextStartedActivity();
            }
            // A null activity ends the outer loop early when the screen started nothing within the
            // polling rounds.
            activity = next == null ? null : open(Class.forName(next.getComponent().getClassName()), next);
        }
    }

    private Activity open(Class<?> type, Intent intent) {
        System.out.println("== " + type.getSimpleName());
        return (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    /** Prints the texts the screen shows when they differ from what was printed last. */
    private String show(Activity activity, String last) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        // The finishing marker changes the string, so a screen that finishes without any text
        // changing still prints once more.
        String shown = (activity.isFinishing() ? "(finishing) " : "") + out;
        if (!shown.equals(last)) System.out.println("-- " + activity.getClass().getSimpleName() + ": " + shown);
        return shown;
    }

    private void texts(View view, StringBuilder out) {
        // A view that isn't visible is skipped together with its whole subtree, so hidden texts
        // never print; only non-empty TextView texts are bracketed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
