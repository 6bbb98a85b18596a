/*
 * Notification taps land here, and this screen only forwards to the right destination and then
 * finishes itself. It reads the extras set in MyFirebaseMessagingService.setNotification. The
 * "istop" flag decides whether the user goes straight to the notice or chat screen, or is sent
 * through LoginActivity with the same extras.
 */
package com.valronix.day.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.valronix.day.app.home.ChatRoomDetailActivity;
import com.valronix.day.app.home.LoginActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.NoticeActivity;

import org.bradarex.apprtc.VideoChatActivity;

public class PushControlActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Boolean isnoti = getIntent().getBooleanExtra("isnoti",false);
        String calluserid = getIntent().getStringExtra("calluserid");
        String pushtype = getIntent().getStringExtra("pushtype");
        // A missing "istop" is treated as foreground, which skips the login route.
        boolean istop = getIntent().getBooleanExtra("istop",true);

        // During an active video call the tap is ignored so the call screen stays on top.
        if( VideoChatActivity.getInstance() != null ) {
            finish();
            return;
        }

        // Admin pushes restart the app's entry flow from IntroActivity.
        if( pushtype.equals("admin_push") ) {
            Intent intent = new Intent(this, IntroActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        boolean msgalarm = pushtype.equals("admin_msg");

        // The app was in the background when the notification was posted. The old main screen is
        // closed, and login receives the extras so it can forward to the notice or chat
        // afterwards.
        if( !istop ) {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().finish();
            }

            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Common.PARAM_IS_EDIT, false);
            intent.putExtra("isnoti",isnoti);
            intent.putExtra("alarm",msgalarm);
            intent.putExtra("calluserid", calluserid);
            startActivity(intent);
            finish();
        } else {
            if( msgalarm ) {
                Intent intent = new Intent(this, NoticeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                // An open chat room is reused and reloaded for the sender, so no second room is
                // stacked.
                if (ChatRoomDetailActivity.getInstance() != null) {
                    finish();
                    ChatRoomDetailActivity.getInstance().reloadData(calluserid);
                } else {
                    Intent intent = new Intent(this, ChatRoomDetailActivity.class);
                    intent.putExtra("calluserid", calluserid);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
