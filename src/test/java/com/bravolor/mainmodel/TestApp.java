package com.bravolor.mainmodel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bravolor.mainmodel.helper.DictionaryDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the app as a user does: the launcher, its database copy, then MainActivity. */
public final class TestApp {

    /** The last splash screen {@link #splash} ran. */
    public static SplashScreenActivity lastSplash;

    /**
     * Static helpers only.
     */
    private TestApp() {}

    /** Runs the main looper, and the background tasks it waits on, for about the given time. */
    public static void idle(long millis) {
        // 50 ms steps from 0 to millis inclusive: idle(1000) runs 21 steps, about 1050 ms of
        // looper time.
        for (long t = 0; t <= millis; t += 50) {
            // Real sleep lets background threads progress, which idleFor alone does not; an
            // interrupt is passed on rather than lost.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // Advances the paused main looper's clock, running every task due within it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The splash with the given launch intent, followed until it starts the next screen; returns that intent. */
    public static Intent splash(Intent launch) {
        // Static fields outlive a single test, so each splash starts as on a fresh install.
        DictionaryDbHelper.instance = null;
        DownloadProgressFragment.ready = false;
        DictionaryDbHelper.copyInProgress = false;
        try { // FileProvider keeps the folders of the first test that used it; each test has its own
            // Reads the library's private "sCache" field; an AssertionError surfaces if the field
            // is renamed.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Kept in lastSplash so tests can inspect its views after it hands over.
        SplashScreenActivity splash = lastSplash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = null;
        // 200 rounds of idle(50), each two 50 ms steps, allow about 20 s of looper time before
        // giving up.
        for (int i = 0; i < 200 && next == null; i++) {
            idle(50);
            next = shadowOf(splash).getNextStartedActivity();
            // Other started intents, including ones with no component, are skipped until the one
            // for MainActivity.
            while (next != null && !MainActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()))
                next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash never started MainActivity", next);
        return next;
    }

    /** Starts the app from its launcher and returns the MainActivity it opens, its pages shown. */
    public static ActivityController<MainActivity> start() {
        // Started with the splash's own intent, so whatever it passed on reaches MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, splash(new Intent(Intent.ACTION_MAIN))).setup();
        // Gives the tabs and pager pages time to be created.
        idle(500);
        return main;
    }
}
