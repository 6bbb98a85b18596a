/*
 * Turns Firebase data messages into in-app broadcasts, system notifications or an incoming-call
 * screen. Each message needs a non-empty "type" and "calluserid", and is then routed by type. What
 * happens also depends on which screens are open (their static getInstance() values), whether the
 * process is in the foreground, the peer id matching Common.call_id or the open chat room's
 * mPeerUserID, and values kept in MyApplication and the "setting" preferences. Notifications built
 * in setNotification open PushControlActivity when tapped, and the foreground flag travels with
 * them as "istop".
 */
package com.valronix.day.cam;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.valronix.day.app.common.PoworWakeLock;
import com.valronix.day.app.home.ChatRoomDetailActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.VideoCallDialog;
import com.valronix.day.app.home.VideoReceiveDialog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.bradarex.apprtc.VideoChatActivity;

/**
 * Each message is handled in one pass of onMessageReceived with no fields of its own, so the only
 * state between messages is the static state of MyApplication, Common and the screen classes.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data;
        String type;
        String callUserId;
        // Any exception while reading the payload drops the message silently instead of letting
        // the service crash.
        try {
            data = remoteMessage.getData();
            type = data.get("type");
            callUserId = data.get("calluserid");
        } catch (Exception e) {
            return;
        }

        // Both fields are required for every type, admin messages included, so a payload without
        // "calluserid" is ignored whatever its type.
        if (data == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(callUserId))
            return;

        // Admin messages are filtered here, before any dispatch, so a filtered message produces
        // neither a broadcast nor a notification.
        if( type.equals("admin_msg") || type.equals("admin_push")) {

            if( type.equals("admin_msg")) {
                // Only "admin_msg" marks the notice as unread; "admin_push" leaves that flag
                // unchanged.
                MyApplication.setReadNotice(false);
            }

            String buf_level = "";
            try {
                buf_level = data.get("level");
            }catch (Exception e) {
                buf_level = "";
            }

            // A level "2" admin message is dropped for users whose numeric level is 5 or more. For
            // example, level "2" with user level "7" returns here, while user level "3" goes on to
            // the notification.
            if( !TextUtils.isEmpty(buf_level) && buf_level.equals("2") ) {
                if( Integer.parseInt(MyApplication.getUserLevel()) >= 5) {
                    return;
                }
            }
        }

        // Taken once per message, before the type dispatch, so every branch below uses the same
        // foreground answer.
        boolean isForeground = checkRunningTop(this);

        // Handled before the video-call check below, so a block still closes the open chat room
        // and reaches listeners during a call.
        if( "user_block".equals(type) ) {
            if (ChatRoomDetailActivity.getInstance() != null) {
                ChatRoomDetailActivity.getInstance().finish();
            }
            Intent intent = new Intent(Common.USER_BLOCK);
            // Restricts delivery to receivers registered at runtime, so only live screens of the
            // running app get it and manifest receivers are skipped.
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);
            return;
        }

        // While a video call screen exists, every type except "point_working" is dropped here.
        // That means the later branches for calls, chats and notifications never run during a
        // call.
        if( VideoChatActivity.getInstance() != null && !"point_working".equals(type) )
            return;

        // The deposit types only flip MyApplication's payable value ("1" on, "0" off) and tell any
        // listening screen to refresh.
        if( "deposit_on".equals(type) ) {
            MyApplication.setPayable("1");
            Intent intent = new Intent(Common.ACT_REFRESH_DEPOSIT);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);
        } else if( "deposit_off".equals(type) ) {
            MyApplication.setPayable("0");
            Intent intent = new Intent(Common.ACT_REFRESH_DEPOSIT);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(intent);
        } else if( "chat_room_out".equals(type) ) {
            // Sent only when the open chat room is with the sender; a room with anyone else is
            // left alone.
            if (ChatRoomDetailActivity.getInstance() != null && ChatRoomDetailActivity.getInstance().mPeerUserID.equals(callUserId)) {
                Intent intent = new Intent(Common.ACT_DELETED_CHAT_ROOM);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                sendBroadcast(intent);
            }
        } else if( "block_add".equals(type) ) {
            if (ChatRoomDetailActivity.getInstance() != null && ChatRoomDetailActivity.getInstance().mPeerUserID.equals(callUserId)) {
                Intent intent = new Intent(Common.ACT_ADDED_BLOCK);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                sendBroadcast(intent);
            }
        } else if( type.equals("admin_msg") || type.equals("admin_push" )|| type.equals("chat_msg")) {
            if( isForeground ) {
                refreshChatRoomList();
            }
            setNotification(type, data);
        } else if( "send_chat_contents".equals(type) ) {
            // 내 채팅방 리스크 숫자 업데이트 브로드캐스트
            // 내 포인트 업데이트 브로드캐스트
            if (ChatRoomDetailActivity.getInstance() != null && callUserId.equals(ChatRoomDetailActivity.getInstance().mPeerUserID)) {
                Intent intent = new Intent(Common.CHAT_REFRESH);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                // Put as-is, so the extra is null when the payload has no "point".
                intent.putExtra("point", data.get("point"));

                sendBroadcast(intent);

                if( !isForeground ) {
                    setNotification(type, data);
                }
            } else {
                setNotification(type, data);
            }

            if( isForeground ) {
                refreshChatRoomList();
            }
        } else if( "point_working".equals(type) ) {
            if (VideoChatActivity.getInstance() != null && callUserId.equals(VideoChatActivity.getInstance().mPeerUserID)) {
                Intent intent = new Intent(Common.ACT_UPDATE_POINT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                // "target" is always "chat" here. The call kind is passed through from the
                // payload's "callkind".
                intent.putExtra("kind", data.get("callkind"));
                intent.putExtra("target", "chat");
                intent.putExtra("point", data.get("point"));

                sendBroadcast(intent);

                if( !isForeground ) {
                    setNotification(type, data);
                }
            } else if (ChatRoomDetailActivity.getInstance() != null && callUserId.equals(ChatRoomDetailActivity.getInstance().mPeerUserID)) {
                Intent intent = new Intent(Common.CHAT_REFRESH);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("point", data.get("point"));

                sendBroadcast(intent);

                if( !isForeground ) {
                    setNotification(type, data);
                }
            } else {
                setNotification(type, data);
            }
        } else if( "refuse_video_audio_chat_notenough".equals(type) ) {
            // Only acts when the refusal comes from the user this device last called
            // (Common.call_id) and the main screen is alive to show it.
            if (Common.call_id != null && Common.call_id.equals(callUserId) && MainActivity.getInstance() != null ) {
                Intent intent = new Intent(Common.REFUSE_VIDEO_AUDIO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", "notenough");
                sendBroadcast(intent);
            }
        } else if( "busy_video_audio_chat".equals(type)) {
            if (Common.call_id != null && Common.call_id.equals(callUserId) && MainActivity.getInstance() != null ) {
                Intent intent = new Intent(Common.REFUSE_VIDEO_AUDIO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                intent.putExtra("kind", "busy");
                sendBroadcast(intent);
            }
        } else if( "refuse_video_audio_chat".equals(type) ) {
            // Unlike the two types above, a plain refusal is still handled without the main
            // screen. Any incoming-call dialog is closed and a toast is shown instead.
            if (Common.call_id != null && Common.call_id.equals(callUserId) ) {

                if( MainActivity.getInstance() != null ) {
                    Intent intent = new Intent(Common.REFUSE_VIDEO_AUDIO_CHAT);
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    intent.putExtra("kind", "refuse");
                    sendBroadcast(intent);
                } else {
                    if( VideoReceiveDialog.getInstance() != null ) {
                        VideoReceiveDialog.getInstance().close();
                    }

                    // A Toast needs a thread with a Looper, so it is posted to the main looper
                    // whatever thread delivers the message.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.videocall_cancel), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else if( "peer_read_chat".equals(type)) {
            if (ChatRoomDetailActivity.getInstance() != null && callUserId.equals(ChatRoomDetailActivity.getInstance().mPeerUserID)) {
                Intent intent = new Intent(Common.PEER_READ_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                sendBroadcast(intent);
            }
        } else if( isForeground ) {
            // A request is ignored during a call, when the user's video permission is not "y", or
            // when an incoming or outgoing call dialog is already showing.
            if( type.equals("request_video_chat") ) {
                if( VideoChatActivity.getInstance() != null ) {
                    return;
                }

                if( !MyApplication.getUserVideoAllow().equals("y")) {
                    return;
                }

                if( VideoReceiveDialog.getInstance() != null ) {
                    return;
                }

                if( VideoCallDialog.getInstance() != null ) {
                    return;
                }

                Intent intent = new Intent(Common.REQUEST_VIDEO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("peer_id", data.get("calluserid"));
                intent.putExtra("id", data.get("id"));
                intent.putExtra("nicname", data.get("callnickname"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("profile_img_url", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));
                // false marks a request that came through a broadcast; the background path below
                // sends true.
                intent.putExtra("push", false);

                sendBroadcast(intent);
            } else if(type.equals("response_video_chat")) {
                if( VideoChatActivity.getInstance() != null ) {
                    return;
                }

                // A response is only taken while this device's outgoing call dialog is open and
                // the sender is the user it called.
                if( VideoCallDialog.getInstance() == null ) {
                    return;
                }

                if( !Common.call_id.equals(callUserId)) {
                    return;
                }

                Intent intent = new Intent(Common.RESPONSE_VIDEO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("videosockid", data.get("videosockid"));
                intent.putExtra("calluserid", data.get("calluserid"));
                intent.putExtra("callnickname", data.get("callnickname"));
                intent.putExtra("callkind", data.get("callkind"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("profile_img_url", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));

                sendBroadcast(intent);
            } else if( "request_audio_chat".equals(type)) {
                if( VideoChatActivity.getInstance() != null ) {
                    return;
                }

                if( !MyApplication.getUserVideoAllow().equals("y")) {
                    return;
                }

                if( VideoReceiveDialog.getInstance() != null ) {
                    return;
                }

                if( VideoCallDialog.getInstance() != null ) {
                    return;
                }

                Intent intent = new Intent(Common.REQUEST_AUDIO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("peer_id", data.get("calluserid"));
                intent.putExtra("id", data.get("id"));
                intent.putExtra("nicname", data.get("callnickname"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("profile_img_url", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));
                intent.putExtra("push", false);

                sendBroadcast(intent);
            } else if( "response_audio_chat".equals(type) ) {
                if( VideoChatActivity.getInstance() != null ) {
                    return;
                }

                if( VideoCallDialog.getInstance() == null ) {
                    return;
                }

                if( !Common.call_id.equals(callUserId)) {
                    return;
                }

                Intent intent = new Intent(Common.RESPONSE_AUDIO_CHAT);
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

                intent.putExtra("videosockid", data.get("videosockid"));
                intent.putExtra("callkind", data.get("callkind"));
                intent.putExtra("calluserid", data.get("calluserid"));
                intent.putExtra("callnickname", data.get("callnickname"));
                intent.putExtra("age", data.get("age"));
                intent.putExtra("sex", data.get("sex"));
                intent.putExtra("profile_img_url", data.get("profile_img_url"));
                intent.putExtra("img_confirm", data.get("img_confirm"));

                sendBroadcast(intent);
            }
        } else {
            // The background path does not check VideoCallDialog. Instead it honours the
            // "background_call" preference.
            if( type.equals("request_video_chat") ) {
                if( VideoChatActivity.getInstance() != null ) {
                    return;
                }

                if( !MyApplication.getUserVideoAllow().equals("y") ) {
                    return;
                }

                if( VideoReceiveDialog.getInstance() != null ) {
                    return;
                }

                SharedPreferences setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
                // Background calls default to on ("1"); only an explicit "0" suppresses them.
                String bg_call = setting.getString("background_call", "1");

                if( bg_call.equals("0")) {
                    return;
                }

                Intent newintent = new Intent(this, VideoReceiveDialog.class);
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK. The incoming-call screen is also kept out of recents.
                newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                newintent.putExtra("peer_id", data.get("calluserid"));
                newintent.putExtra("id", data.get("id"));
                newintent.putExtra("nicname", data.get("callnickname"));
                newintent.putExtra("age", data.get("age"));
                newintent.putExtra("sex", data.get("sex"));
                // The dialog reads the image under "imgurl", not the "profile_img_url" key the
                // broadcasts use.
                newintent.putExtra("imgurl", data.get("profile_img_url"));
                newintent.putExtra("img_confirm", data.get("img_confirm"));
                newintent.putExtra("push", true);
                // The video and audio background paths differ only in this flag.
                newintent.putExtra("is_video", true);
                startActivity(newintent);
            } else if( type.equals("request_audio_chat")) {
                if( VideoChatActivity.getInstance() != null ) {
                    return;
                }

                if( !MyApplication.getUserVideoAllow().equals("y")) {
                    return;
                }

                if( VideoReceiveDialog.getInstance() != null ) {
                    return;
                }

                SharedPreferences setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
                String bg_call = setting.getString("background_call", "1");

                if( bg_call.equals("0")) {
                    return;
                }

                Intent newintent = new Intent(this, VideoReceiveDialog.class);
                newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newintent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                newintent.putExtra("peer_id", data.get("calluserid"));
                newintent.putExtra("id", data.get("id"));
                newintent.putExtra("nicname", data.get("callnickname"));
                newintent.putExtra("age", data.get("age"));
                newintent.putExtra("sex", data.get("sex"));
                newintent.putExtra("imgurl", data.get("profile_img_url"));
                newintent.putExtra("img_confirm", data.get("img_confirm"));
                newintent.putExtra("push", true);
                newintent.putExtra("is_video", false);
                startActivity(newintent);
            }
        }
    }

    /**
     * Shared by the chat and admin branches, and only called when the process is in the
     * foreground.
     */
    private void refreshChatRoomList() {
        Intent intent = new Intent(Common.UPDATE_CHAT_ROOM_LIST);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);
    }

    /**
     * True only while this package's process is in the foreground, i.e. one of its screens is on
     * top. The task list can't tell: from Android 5.0 it lists only the app's own tasks, shown or
     * not.
     */
    private boolean checkRunningTop(Context context) {
        // The process whose name equals the package name is the app's default process, and that is
        // the only one matched below.
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return false;

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // A null process list, like a null ActivityManager, counts as not in the foreground.
        if (appProcesses != null)
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
                if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
        return false;
    }

    /**
     * Posts one notification per message. Sound, vibration and alert come from the "setting"
     * preferences, and each is on ("1") unless set to something other than "1".
     */
    private void setNotification(String type, Map<String, String> data) {
        // "calluserid" is read before the decode, so it survives a decode failure.
        String tickerText = "";
        String nickName = "";
        String callUserId = "";
        try {
            nickName = data.get("callnickname");
            callUserId = data.get("calluserid");
            // Nicknames arrive URL-encoded, so "a+b" becomes "a b". A missing nickname makes
            // decode throw; the exception is caught, nickName stays null, and the next check turns
            // it into "".
            nickName = URLDecoder.decode(nickName, "UTF-8");
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (nickName == null)
            nickName = "";

        // Request and chat types use a template with the nickname, and admin types show the raw
        // "adminmsg" text. Any other type gets a generic string.
        if( "request_audio_chat".equals(type) ) {
            tickerText = getResources().getString(R.string.send_request_audio_chat_nick, nickName);
        } else if( "request_video_chat".equals(type) ) {
            tickerText = getResources().getString(R.string.send_request_video_chat_nick, nickName);
        } else if( "send_chat_contents".equals(type)) {
            tickerText = getResources().getString(R.string.send_request_msg_chat_nick, nickName);
        } else if( "admin_msg".equals(type) || "admin_push".equals(type) ) {
            tickerText = data.get("adminmsg");
        } else {
            tickerText = getResources().getString(R.string.recv_message);
        }

        Intent intent = new Intent(getApplicationContext(), PushControlActivity.class);
        intent.putExtra("pushtype", type);
        intent.putExtra("isnoti",true);
        intent.putExtra("calluserid", callUserId);
        // Foreground state is taken again at posting time and sent with the tap.
        // PushControlActivity uses it to choose between a direct route and going through login.
        intent.putExtra("istop", checkRunningTop(this));

        // The request code and the notification id below both come from the nickname hash. A new
        // notification from the same nickname therefore replaces the earlier one instead of
        // stacking.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), nickName.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

        // Keeps the CPU awake while the notification is built and posted; it is released at the
        // end of the method.
        PoworWakeLock.acquireCpuWakeLock(getApplicationContext());

        String app_name = getResources().getString(R.string.app_name);
        // "admin_msg" gets a fixed notice title instead of the app name.
        if( type.equals("admin_msg"))
            app_name = "공지사항";

        // BigTextStyle lets long message text show in full when the notification is expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getResources().getString(R.string.app_name))
                .setContentTitle(app_name)
                .setContentText(tickerText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText));

        builder.setContentIntent(pIntent);

        SharedPreferences setting = getSharedPreferences("setting", Context.MODE_PRIVATE);

        if (setting.getString("sound", "1").equals("1")) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSound(null);
        }

        if (setting.getString("vib", "1").equals("1")) {
            // Android reads the pattern as off then on times in milliseconds, so this is a 10 ms
            // delay and then 1000 ms of vibration. {0,0} gives no vibration.
            long[] pattern = {10, 1000};
            builder.setVibrate(pattern);
        } else {
            long[] pattern = {0,0};
            builder.setVibrate(pattern);
        }

        NotificationManager notifManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // With "alert" off nothing is posted at all, even though sound and vibration were set
        // above.
        if (setting.getString("alert", "1").equals("1")) {
            // From Android 8.0 a notification needs an existing channel. The channel id is the
            // sender's user id, so each sender gets a channel, all sharing one visible name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifManager != null) {
                String CHANNEL_ID = callUserId;
                CharSequence name = "EVECAM"; // The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                builder.setChannelId(CHANNEL_ID);

                // Creating a channel whose id already exists does not reset it, so repeat messages
                // from one sender are safe to send here.
                notifManager.createNotificationChannel(mChannel);
                notifManager.notify(nickName.hashCode(), builder.build());
            } else
                notifManager.notify(nickName.hashCode(), builder.build());
        }

        PoworWakeLock.releaseCpuLock();
    }
}
