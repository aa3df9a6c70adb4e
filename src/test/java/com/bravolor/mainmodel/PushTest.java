/*
 * Push tests: a payload with type and data keys is given to FirebaseMessagingService, and the
 * notification it posts is checked. The intent behind that notification's content PendingIntent is
 * what a tap would start. It targets SplashScreenActivity, which the splash helper runs to collect
 * what it launches. For type 1 the splash first views the data URL, for type 3 it opens a store
 * page ending in the data's id, and for type 0 it starts nothing before MainActivity.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bravolor.mainmodel.fb.FirebaseMessagingService;
import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Sends one message with a title and body and returns the intent a tap on the resulting
     * notification would start. It assumes this message's notification is the first one posted in
     * the test.
     */
    private Intent tapOnMessage(String type, String data) {
        Map<String, String> payload = new HashMap<>();
        payload.put("type", type);
        payload.put("data", data);
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(payload, new RemoteMessage.Notification("News", "Ten new words")));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten new words", notification.extras.getString(Notification.EXTRA_TEXT));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Runs the splash on the tapped message; returns what it started, MainActivity last. */
    private Intent[] splash(Intent tap) {
        // Clears the static database singleton and the ready flag before every run, because one
        // test runs the splash twice and the second run must not start with state left by the
        // first.
        DictionaryDbHelper.instance = null;
        DownloadProgressFragment.ready = false;
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tap).setup().get();
        // Read right after setup: the external view intent, or null when the message opens nothing
        // outside the app.
        Intent first = shadowOf(splash).getNextStartedActivity();
        Intent main = null;
        // Polls up to 200 rounds of TestApp.idle(50) for MainActivity; if it never starts, the
        // second slot stays null and the caller's assertion fails on it.
        for (int i = 0; i < 200 && main == null; i++) {
            TestApp.idle(50);
            main = shadowOf(splash).getNextStartedActivity();
        }
        return new Intent[]{first, main};
    }

    @Test public void messageNotificationOpensItsUrlThenTheMainScreen() {
        Intent tap = tapOnMessage("1", "https://example.org/new-words");
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1", tap.getStringExtra("type"));

        Intent[] started = splash(tap);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("https://example.org/new-words", started[0].getDataString());
        assertEquals(MainActivity.class.getName(), started[1].getComponent().getClassName());
        // The message body reaches MainActivity as the body extra.
        assertEquals("Ten new words", started[1].getStringExtra("body"));
    }

    @Test public void aDataOnlyMessageNotifiesWithItsData() {
        Map<String, String> payload = new HashMap<>();
        payload.put("type", "2");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // With no notification part, only the data payload, the service still posts a
        // notification, and its tap intent carries the type.
        service.onMessageReceived(new RemoteMessage(payload, null));
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("type"));
    }

    @Test public void appIdOfAMissingAppOpensItsStorePageAndTypeZeroOpensNothing() {
        Intent[] started = splash(tapOnMessage("3", "com.example.other"));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        // Only the end of the store URI is checked: it must name the app id sent in data.
        assertTrue(started[0].getDataString(), started[0].getDataString().endsWith("id=com.example.other"));

        started = splash(tapOnMessage("0", ""));
        // Type 0 with empty data starts no external activity, but MainActivity is still started
        // afterwards.
        assertNull(started[0]);
        assertEquals(MainActivity.class.getName(), started[1].getComponent().getClassName());
    }
}
