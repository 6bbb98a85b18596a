// A plain stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which can't be had
// here (the served versions lack the APIs the app uses). Nothing delivers pushes on its own: a
// host (e.g. a test) calls onMessageReceived with a RemoteMessage it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
