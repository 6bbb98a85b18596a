/*
 * Checks how the app reacts to each push type and to a tap on the notification it posts. Pushes
 * reach the app by two routes. Endpoint calls on host.api queue them for the receiver's registered
 * key and deliver() hands them over. backOffice() calls MyFirebaseMessagingService directly with a
 * map it builds. start() opens the main screen, sets me and signs up a peer of the other sex with
 * a push key. Outcomes are read from started activities, screen singletons, toasts, notifications
 * and broadcasts. Several screens keep a static getInstance(), and Common.call_id holds the
 * current caller; all of these outlive a test, so closeScreens() destroys and clears them after
 * each one.
 */
package com.valronix.day.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valronix.day.AppTest;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.common.PreferenceMgr;
import com.valronix.day.app.home.ChatRoomDetailActivity;
import com.valronix.day.app.home.LoginActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.NoticeActivity;
import com.valronix.day.app.home.VideoCallDialog;
import com.valronix.day.app.home.VideoReceiveDialog;

import org.bradarex.apprtc.VideoChatActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: what the app does with each push (J76–J84) and a tap on its notification (J85). */
public class PushJobsTest extends AppTest {
    private static final String PEER = "newevecamPushPeer";
    private static final Instrumentation LIFE = new Instrumentation();
    /**
     * My user id, set by start() and used as the receiver of every push the tests send.
     */
    private String me;

    @After
    public void closeScreens() {
        // Destroys any screen still registered as its class's instance, so the next test does not
        // find one left over.
        for (Activity a : new Activity[]{VideoChatActivity.getInstance(), VideoReceiveDialog.getInstance(),
                VideoCallDialog.getInstance(), ChatRoomDetailActivity.getInstance(), MainActivity.getInstance()})
            if (a != null) LIFE.callActivityOnDestroy(a);
        // Cleared because while it holds a caller a new call request is dropped, as the first test
        // shows.
        Common.call_id = "";
    }

    /** Launches to the main screen as a user of this sex and signs up the peer (other sex) with a push key. */
    private MainActivity start(String sex) throws Exception {
        MainActivity main = mainScreen(sex);
        me = MyApplication.GetUserID(main);
        // The peer gets the other sex, so calls and chats between the two are allowed.
        peer(PEER, "민수", "m".equals(sex) ? "f" : "m");
        return main;
    }

    private void peer(String id, String nick, String sex) throws Exception {
        signUp(id, nick, sex);
        // Logging in with a push key gives the backend a key to push to; deriving it from the id
        // makes each peer's key distinct.
        host.api.call("login.php", "id", id, "pkey", "pk-" + id);
    }

    /** The peer's app relays a push to me through fcmProc, as sendFCM does. */
    private void relay(String from, String type, String kind, String point) throws Exception {
        // fcmProc forwards the given type to friendUserId; calluserid names the sender that the
        // app matches against the open call or room.
        host.api.call("fcmProc.php", "type", type, "callnickname", "민수", "calluserid", from, "callkind", kind,
                "point", point, "friendUserId", me);
    }

    /** Hands the queued pushes to the app and lets its broadcasts arrive. */
    private int deliver() {
        // The count includes pushes the app then ignores, so a dropped push still counts as
        // delivered.
        int n = host.deliverPushes();
        host.settle(200);
        return n;
    }

    /** A back-office push (no endpoint sends it), handed to the app as Firebase would. */
    private void backOffice(String... kv) {
        // Arguments alternate key and value; an odd count reads past the end of the array and
        // throws.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // Skips the backend, so no push key is needed and the service gets the map exactly as
        // built.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        host.settle(200);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification posted for this sender nickname (its hash is the notification id). */
    private Notification notification(String nick) {
        // The id is the nickname's hashCode, so a missing nickname looks up id 0, the hash of the
        // empty string.
        return shadowOf(notifications()).getNotification(nick.hashCode());
    }

    private static String text(Notification n, String key) {
        // A missing key makes this throw, which fails the test at that point.
        return n.extras.getCharSequence(key).toString();
    }

    /** The outgoing-call screen as MainActivity.requestVideoAudioChat opens it after the request went out. */
    private VideoCallDialog calling(String peerSex) {
        // The extras mirror those MainActivity passes; is_video true makes it a video call, and
        // the peer's sex is the caller's choice.
        Intent i = new Intent(host.app, VideoCallDialog.class).putExtra("mPeerUserID", PEER).putExtra("peerprofileimgurl", "")
                .putExtra("peersex", peerSex).putExtra("peerage", "25").putExtra("peernic", "민수").putExtra("hit", "0")
                .putExtra("confirm", "1").putExtra("is_video", true);
        return host.start(VideoCallDialog.class, i);
    }

    private ChatRoomDetailActivity openRoom() {
        ChatRoomDetailActivity room = host.start(ChatRoomDetailActivity.class,
                new Intent(host.app, ChatRoomDetailActivity.class).putExtra("calluserid", PEER));
        // The list gets its adapter once the room has set itself up; the settle that follows lets
        // the delayed first load finish.
        assertTrue(host.waitFor(() -> ((ListView) room.findViewById(R.id.lv_chat)).getAdapter() != null));
        host.settle(500); // its first load is posted 100 ms later
        return room;
    }

    @Test
    public void callRequestWhileAppIsOpenShowsReceivePrompt() throws Exception {
        start("f");
        host.api.call("videoProc.php", "type", "send", "id", PEER, "peer_id", me, "kind", "video");
        // The prompt opened by the push shows the caller's nickname and records the caller in
        // Common.call_id.
        assertEquals(1, deliver());
        Activity prompt = host.follow();
        assertTrue(prompt instanceof VideoReceiveDialog);
        assertTrue(Host.texts(prompt).contains("민수"));
        assertEquals(PEER, Common.call_id);

        // A second caller while the prompt is open is dropped.
        peer("newevecamPushOther", "영호", "m");
        host.api.call("videoProc.php", "type", "send", "id", "newevecamPushOther", "peer_id", me, "kind", "audio");
        assertEquals(1, deliver());
        // The second push was delivered, yet no screen was started for it.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void callRequestInBackgroundOpensPromptAndCallerCancelClosesIt() throws Exception {
        MainActivity main = start("f");
        LIFE.callActivityOnDestroy(main); // the user left the app with back
        host.api.call("videoProc.php", "type", "send", "id", PEER, "peer_id", me, "kind", "audio");
        deliver();
        VideoReceiveDialog prompt = (VideoReceiveDialog) host.follow();
        // A prompt opened from the background is marked as started by a push; reading is_video
        // with a default of true shows the extra is present and false for an audio call.
        assertTrue(prompt.getIntent().getBooleanExtra("push", false));
        assertFalse(prompt.getIntent().getBooleanExtra("is_video", true));
        assertTrue(Host.texts(prompt).contains("민수"));

        // The caller cancels (VideoCallDialog's cancel relays refuse_video_audio_chat): with no main screen the
        // prompt closes itself and says so.
        relay(PEER, "refuse_video_audio_chat", "", "");
        deliver();
        host.settle(200);
        // The prompt clears its own instance and finishes, which a later call request relies on.
        assertNull(VideoReceiveDialog.getInstance());
        assertTrue(prompt.isFinishing());
        assertEquals(host.app.getString(R.string.videocall_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundCallRequestIsDroppedWhenBackgroundCallsOrVideoRequestsAreOff() throws Exception {
        start("f");
        host.pressHome();
        // With the app in the background and background_call set to "0" in the setting
        // preferences, the push arrives but no prompt opens.
        host.app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("background_call", "0").commit();
        host.api.call("videoProc.php", "type", "send", "id", PEER, "peer_id", me, "kind", "video");
        assertEquals(1, deliver());
        assertNull(shadowOf(host.app).getNextStartedActivity());

        host.app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("background_call", "1").commit();
        MyApplication.setUserVideoAllow("n"); // as the settings switch leaves it
        // Back in the foreground, video requests switched off still drop the call request.
        host.returnToApp();
        host.api.call("videoProc.php", "type", "send", "id", PEER, "peer_id", me, "kind", "video");
        assertEquals(1, deliver());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNull(VideoReceiveDialog.getInstance());
    }

    @Test
    public void calleeAnswerOpensTheCallInTheirRoom() throws Exception {
        start("m");
        calling("f");
        peer("newevecamPushOther", "영희", "f");

        // Dropped: an answer while the app is in the background, and one from someone I did not call.
        host.pressHome();
        host.api.call("videoProc.php", "type", "receive", "id", PEER, "peerid", me, "videosockid", "room-1", "callkind", "send", "kind", "video");
        assertEquals(1, deliver());
        host.returnToApp();
        host.api.call("videoProc.php", "type", "receive", "id", "newevecamPushOther", "peerid", me, "videosockid", "room-2", "callkind", "send", "kind", "video");
        assertEquals(1, deliver());
        // Neither answer started the call, and the outgoing-call screen stays open.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNotNull(VideoCallDialog.getInstance());

        // Only an answer from the called peer while in the foreground starts VideoChatActivity
        // with the room id, the peer, the call kind and the mode, and closes the calling screen.
        host.api.call("videoProc.php", "type", "receive", "id", PEER, "peerid", me, "videosockid", "room-3", "callkind", "send", "kind", "video");
        deliver();
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("room-3", call.getStringExtra("peer_video_sock_id"));
        assertEquals(PEER, call.getStringExtra("peerid"));
        assertEquals("send", call.getStringExtra("kind"));
        assertEquals("video", call.getStringExtra("mode"));
        assertNull(VideoCallDialog.getInstance());
    }

    @Test
    public void refusalBusyAndShortOfPointsEndTheOutgoingCall() throws Exception {
        start("m");
        calling("f");
        peer("newevecamPushOther", "영희", "f");
        relay("newevecamPushOther", "refuse_video_audio_chat", "", ""); // not the one I am calling
        deliver();
        assertNotNull(VideoCallDialog.getInstance());
        // Closed by hand so that each case below starts from a fresh calling screen.
        VideoCallDialog.getInstance().close();

        // Each case pairs a relayed push type with the toast it must leave.
        String[][] cases = {{"refuse_video_audio_chat", host.app.getString(R.string.videocall_cancel)},
                {"busy_video_audio_chat", host.app.getString(R.string.videocall_busy)},
                {"refuse_video_audio_chat_notenough", host.app.getString(R.string.man_point_empty)}};
        for (String[] c : cases) {
            calling("f");
            relay(PEER, c[0], "", "");
            assertEquals(1, deliver());
            host.settle(100);
            // The push type is the failure message, so a failing case names itself.
            assertNull(c[0], VideoCallDialog.getInstance());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void chatMessageNotifiesRefreshesTheChatTabOrTheOpenRoom() throws Exception {
        MainActivity main = start("f");
        main.findViewById(R.id.tv_tab_chat).performClick();
        ListView rooms = main.findViewById(R.id.lv_chat_room);
        // The chat tab's list shows only once its page is visible; a new user has no rooms yet.
        assertTrue(host.waitFor(() -> ((View) rooms.getParent()).isShown()));
        assertEquals(0, rooms.getCount());

        host.api.call("newMessage.php", "type", "send", "id", PEER, "peer_id", me, "content", "처음 인사");
        assertEquals(1, deliver());
        assertTrue(host.waitFor(() -> rooms.getCount() == 1)); // the chat tab reloads itself
        Notification n = notification("민수");
        // The title is the app name, the text is built from the sender's nickname, and the channel
        // id is the sender's user id.
        assertEquals(host.app.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.send_request_msg_chat_nick, "민수"), text(n, Notification.EXTRA_TEXT));
        assertEquals(PEER, n.getChannelId());

        // With the room open on top, the message is drawn there and no notification is posted.
        ChatRoomDetailActivity room = openRoom();
        // Clears the first notification so the checks below see only ones posted after the room
        // opened.
        notifications().cancelAll();
        ListView lines = room.findViewById(R.id.lv_chat);
        assertTrue(host.waitFor(() -> lines.getAdapter().getCount() > 0)); // the earlier message has loaded
        // Taken before the new messages so that each push must add exactly one row.
        int before = lines.getAdapter().getCount();
        peerChat("두번째");
        assertTrue(host.waitFor(() -> lines.getAdapter().getCount() == before + 1));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        host.pressHome(); // with the app in the background the room still reloads, and a notification is posted too
        peerChat("세번째");
        assertTrue(host.waitFor(() -> lines.getAdapter().getCount() == before + 2));
        assertNotNull(notification("민수"));

        // A back-office chat_msg always notifies with the plain text.
        backOffice("type", "chat_msg", "calluserid", "adminchat", "callnickname", "%EA%B4%80%EB%A6%AC%EC%9E%90");
        assertEquals(host.app.getString(R.string.recv_message), text(notification("관리자"), Notification.EXTRA_TEXT));
    }

    /** The peer's open chat room: the text goes to the server, then a send_chat_contents push is relayed. */
    private void peerChat(String text) throws Exception {
        // The line is stored on the server before the push, so the room finds it when it reloads.
        host.api.call("chatProc.php", "type", "send", "id", PEER, "peer_id", me, "kind", "text", "pay_type", "no", "content", text, "peerNick", "");
        relay(PEER, "send_chat_contents", "", "0");
        deliver();
    }

    /** The peer's SendBalloonDialog: pay the balloons, post the gift line, relay point_working. */
    private void balloonGift(int count) throws Exception {
        // Same order as the gift dialog: balloons paid first, then the gift line, then the relayed
        // point_working push with the count as its point value.
        host.api.call("balloonProc.php", "type", "send", "kind", "balloon", "sendId", PEER, "receiveId", me, "balloon_count", "" + count);
        host.api.call("chatProc.php", "type", "send", "id", PEER, "peer_id", me, "kind", "balloon_send", "pay_type", "no",
                "content", "별풍선 " + count + "개", "peerNick", "");
        relay(PEER, "point_working", "balloon_send", "" + count);
    }

    @Test
    public void balloonGiftNotifiesOrRefreshesTheOpenRoomAndPoints() throws Exception {
        MainActivity main = start("f");
        // The peer buys points first so it can pay for both gifts.
        host.api.call("purchaseProcClone.php", "type", "purchase", "id", PEER,
                "purchase_info", "{\"productId\":\"point_5000\",\"purchaseToken\":\"t-1\"}");
        balloonGift(10);
        assertEquals(1, deliver());
        // With no room open, a gift posts the generic received-message text.
        assertEquals(host.app.getString(R.string.recv_message), text(notification("민수"), Notification.EXTRA_TEXT));

        ChatRoomDetailActivity room = openRoom();
        notifications().cancelAll();
        ListView lines = room.findViewById(R.id.lv_chat);
        assertTrue(host.waitFor(() -> lines.getAdapter().getCount() > 0)); // the earlier message has loaded
        int before = lines.getAdapter().getCount();
        balloonGift(30);
        deliver();
        assertTrue(host.waitFor(() -> lines.getAdapter().getCount() == before + 1));
        // My balance is read back from the server: 300 at sign-up + (10 + 30) balloons x 50.
        TextView points = main.findViewById(R.id.tv_my_point);
        // Its result is ignored; the assertEquals after it reports the text actually shown if the
        // wait timed out.
        host.waitFor(() -> "2,300".equals(points.getText().toString()));
        assertEquals("2,300", points.getText().toString());
        // With the room open the gift posts no notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void peerReadLeaveAndBlockNoticesReachTheOpenRoomOnly() throws Exception {
        start("f");
        // My own message gives the room a read mark to show until the peer reads it.
        host.api.call("chatProc.php", "type", "send", "id", me, "peer_id", PEER, "kind", "text", "pay_type", "no", "content", "안녕", "peerNick", "");
        ChatRoomDetailActivity room = openRoom();
        assertTrue(host.waitFor(() -> room.findViewById(R.id.read_show) != null));
        View mark = room.findViewById(R.id.read_show);
        assertEquals(View.VISIBLE, mark.getVisibility());
        relay(PEER, "peer_read_chat", "", "");
        deliver();
        // INVISIBLE, not GONE: the mark is hidden but keeps its space.
        assertTrue(host.waitFor(() -> mark.getVisibility() == View.INVISIBLE));

        // A leave notice from someone else's room is ignored; the peer's closes the room with a toast.
        peer("newevecamPushOther", "영호", "m");
        // A leave notice from a different peer, delivered while this room is open.
        host.api.call("chatProc.php", "type", "chat_room_out", "id", "newevecamPushOther", "peer_id", me);
        deliver();
        assertFalse(room.isFinishing());
        host.api.call("chatProc.php", "type", "chat_room_out", "id", PEER, "peer_id", me);
        deliver();
        assertTrue(room.isFinishing());
        assertEquals(host.app.getString(R.string.chatting_room_delete), ShadowToast.getTextOfLatestToast());
        // Destroyed so the room's instance is cleared before it is opened again.
        LIFE.callActivityOnDestroy(room);

        ChatRoomDetailActivity again = openRoom();
        // A block by the peer closes the reopened room with its own toast.
        host.api.call("friendProc.php", "type", "block", "id", PEER, "peer_id", me);
        deliver();
        assertTrue(again.isFinishing());
        assertEquals(host.app.getString(R.string.chatting_room_block), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suspensionClosesTheRoomAndStopsTheApp() throws Exception {
        MainActivity main = start("m");
        ChatRoomDetailActivity room = openRoom();
        // The suspension comes from the back office, so no endpoint or push key is involved.
        backOffice("type", "user_block", "calluserid", "admin");
        assertTrue(room.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.stop_by_policy_violation), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed, so its button, which finishes the main screen, is the
        // only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void depositSwitchStoresPayableAndTellsTheScreens() throws Exception {
        start("f");
        PreferenceMgr pref = new PreferenceMgr(host.app);
        backOffice("type", "deposit_on", "calluserid", "admin");
        // PREF_PAYABLE holds the flag encrypted, so it is compared with the encrypted form of "1"
        // and then "0".
        assertEquals(EncryptMgr.encrypt("1"), pref.getValue("PREF_PAYABLE", ""));
        backOffice("type", "deposit_off", "calluserid", "admin");
        assertEquals(EncryptMgr.encrypt("0"), pref.getValue("PREF_PAYABLE", ""));
        // Counts refresh broadcasts: one per switch gives 2.
        long told = 0;
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if (Common.ACT_REFRESH_DEPOSIT.equals(i.getAction())) told++;
        assertEquals(2, told);
    }

    @Test
    public void adminMessagesNotifyUnlessFilteredByLevel() throws Exception {
        MainActivity main = start("m");
        // Marked read first so the test can see admin_msg turn the notice unread.
        MyApplication.setReadNotice(true);
        backOffice("type", "admin_msg", "calluserid", "admin", "callnickname", "admin", "adminmsg", "점검+안내");
        Notification n = notification("admin");
        assertEquals("공지사항", text(n, Notification.EXTRA_TITLE));
        assertEquals("점검+안내", text(n, Notification.EXTRA_TEXT)); // shown as sent
        // Resuming the main screen redraws the unread badge.
        LIFE.callActivityOnResume(main); // back on the main screen
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice_unread).getVisibility());

        backOffice("type", "admin_push", "calluserid", "admin", "callnickname", "event", "adminmsg", "이벤트");
        // admin_push is titled with the app name rather than the notice heading.
        assertEquals(host.app.getString(R.string.app_name), text(notification("event"), Notification.EXTRA_TITLE));
        backOffice("type", "admin_push", "calluserid", "admin", "adminmsg", "이름 없음"); // no nickname: still shown
        assertEquals("이름 없음", text(notification(""), Notification.EXTRA_TEXT));

        // Level "2" messages skip users at level 5 and up (the notice still turns unread);
        // a push without calluserid is dropped.
        notifications().cancelAll();
        // At level 5 the level-2 admin_msg posts nothing but still clears the read flag, and the
        // admin_push without calluserid is dropped, so no notification remains.
        MyApplication.setUserLevel("5");
        MyApplication.setReadNotice(true);
        backOffice("type", "admin_msg", "calluserid", "admin", "callnickname", "admin", "adminmsg", "등급", "level", "2");
        backOffice("type", "admin_push", "callnickname", "admin", "adminmsg", "아이디 없음");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(MyApplication.getReadNotice());
    }

    /** Taps the notification: fires its content intent and starts the trampoline it opens. */
    private Activity tap(Notification n) throws Exception {
        // Firing the PendingIntent must start PushControlActivity, which finishes at once; the
        // activity it forwards to is what this returns.
        n.contentIntent.send();
        Activity trampoline = host.follow();
        assertTrue(trampoline instanceof PushControlActivity);
        assertTrue(trampoline.isFinishing());
        return host.follow();
    }

    @Test
    public void tapWhileOnTopOpensTheRoomTheNoticesOrRestarts() throws Exception {
        start("f");
        host.api.call("newMessage.php", "type", "send", "id", PEER, "peer_id", me, "content", "보세요");
        deliver();
        Activity room = tap(notification("민수"));
        assertTrue(room instanceof ChatRoomDetailActivity);
        // The room opens for the push's sender.
        assertEquals(PEER, ((ChatRoomDetailActivity) room).mPeerUserID);
        LIFE.callActivityOnDestroy(room);

        backOffice("type", "admin_msg", "calluserid", "admin", "callnickname", "admin", "adminmsg", "공지");
        Activity notices = tap(notification("admin"));
        assertTrue(notices instanceof NoticeActivity);
        // The notices screen loads its list from the backend, so the wait is for a notice's text
        // to appear.
        assertTrue(host.waitFor(() -> Host.texts(notices).contains("서비스 이용 안내: 건전한 대화를 부탁드립니다.")));

        backOffice("type", "admin_push", "calluserid", "admin", "callnickname", "event", "adminmsg", "이벤트");
        // A tap on an admin_push while on top restarts at IntroActivity.
        assertTrue(tap(notification("event")) instanceof IntroActivity);
    }

    @Test
    public void tapFromBackgroundGoesThroughLoginToTheRoom() throws Exception {
        MainActivity main = start("m");
        host.pressHome();
        host.api.call("newMessage.php", "type", "send", "id", PEER, "peer_id", me, "content", "어디야");
        deliver();
        Activity login = tap(notification("민수"));
        // A tap from the background finishes the old main screen and sends the user to
        // LoginActivity.
        assertTrue(main.isFinishing());
        assertTrue(login instanceof LoginActivity);
        host.settle(1500); // auto-login
        // After auto-login the main screen opens first, then the room for the sender.
        assertTrue(host.follow() instanceof MainActivity);
        Activity room = host.follow();
        assertTrue(room instanceof ChatRoomDetailActivity);
        assertEquals(PEER, ((ChatRoomDetailActivity) room).mPeerUserID);
        assertTrue(host.waitFor(() -> Host.texts(room).contains("민수")));
    }
}
