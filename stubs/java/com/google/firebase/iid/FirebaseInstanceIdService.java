// A plain stand-in for Firebase's FirebaseInstanceIdService, which can't be had here (the served
// versions no longer have it). Nothing calls onTokenRefresh on its own; a host may.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
