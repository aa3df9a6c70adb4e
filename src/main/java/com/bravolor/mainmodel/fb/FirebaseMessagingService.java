/*
 * Receives Firebase Cloud Messaging messages and turns each one into a system notification that
 * opens SplashScreenActivity. onMessageReceived copies the data fields and the notification title
 * and body into a Bundle. showNotification puts that Bundle on the launch intent and posts the
 * notification under a fixed channel and id. onNewToken only logs the new registration token.
 */
package com.bravolor.mainmodel.fb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bravolor.mainmodel.SplashScreenActivity;
import com.bravolor.mainmodel.helper.AppSettings;
import com.google.firebase.messaging.RemoteMessage;

import app.resources.DrawableIds;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle extras = new Bundle();
        // The type and data fields are copied only when the data map has a "type" key, and data
        // may then be null. A notification is shown even when neither part is present, with a null
        // title and body.
        if (remoteMessage.getData() != null
                && remoteMessage.getData().containsKey("type")) {
            extras.putString("type", remoteMessage.getData().get("type"));
            extras.putString("data", remoteMessage.getData().get("data"));
        }
        if (remoteMessage.getNotification() != null) {
            extras.putString("title", remoteMessage.getNotification().getTitle());
            extras.putString("body", remoteMessage.getNotification().getBody());
        }

        showNotification(extras);
    }

    /**
     * Called if token is updated.
     *
     * @param token The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("fb_message", "fb_message: Refreshed token: " + token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message body received.
     */
    private void showNotification(Bundle message) {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(message);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new message replace the extras of the
        // earlier pending intent. FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "channel id")
                        .setSmallIcon(DrawableIds.NOTIFICATION_ICON)
                        .setContentTitle(message.getString("title"))
                        .setContentText(message.getString("body"))
                        .setAutoCancel(true).setColor(AppSettings.getPrimaryColor(this))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getString("body")))
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one given to the builder. Creating a channel that already
            // exists does not add a second one.
            NotificationChannel channel = new NotificationChannel("channel id",
                    "default channel id",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // With a fixed id of 0, each new notification replaces the one still showing.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
