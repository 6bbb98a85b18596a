/*
 * Listens for FCM token refreshes and stores each non-empty new token through
 * MyApplication.SetUserPushKey. It then posts a message to a Handler on the main looper, which
 * uploads the token with HttpService.sendFcmKey and ignores the reply.
 */
package com.valronix.day.cam;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Written by onTokenRefresh before it posts the message, and read by the handler when the
     * message is handled.
     */
    String refreshedToken;
    Handler fcmHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            HttpService service = new HttpService(MyFirebaseInstanceIDService.this);
            service.sendFcmKey(refreshedToken, new CustomCallback() {
                @Override
                public void onResponseResult(boolean isOK, String jsonString) {

                }
            });
        }
    };
    @Override
    public void onTokenRefresh() {
        String newToken = FirebaseInstanceId.getInstance().getToken();

        // An empty or null token is neither stored nor sent.
        if (!TextUtils.isEmpty(newToken)) {
            MyApplication.SetUserPushKey(newToken);
            refreshedToken = newToken;
            fcmHandler.sendEmptyMessage(0);
        }
    }
}
