// Stand-in for Firebase Cloud Messaging's service base class. No push server is reachable here: a test or try
// hands a RemoteMessage to onMessageReceived (or a token to onNewToken) of the app's subclass itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
