/*
 * Drives the star-balloon gift flows end to end under Robolectric: sending balloons from an open
 * chat room, being refused for lack of points, and receiving balloons while the video call screen
 * is up. The peer is played entirely through host.api backend calls. peerGives buys the peer
 * points, sends this user balloons, posts the matching chat bubble and queues the gift push. Rooms
 * are opened with MessagingJobsTest's shared helpers, which record each activity controller in a
 * static list, so every test ends by closing them through closeAll.
 */
package com.valronix.day.app.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valronix.day.AppTest;
import com.valronix.day.app.model.ChatContentListInfo;
import com.valronix.day.cam.R;

import org.bradarex.apprtc.VideoChatActivity;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.valronix.day.app.home.MessagingJobsTest.PEER;
import static com.valronix.day.app.home.MessagingJobsTest.addPeer;
import static com.valronix.day.app.home.MessagingJobsTest.count;
import static com.valronix.day.app.home.MessagingJobsTest.openRoom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: star-balloon gifts, J36 (from the chat room) and J37 (received during a call). */
public class GiftJobsTest extends AppTest {
    @After
    public void closeScreens() {
        // Shares MessagingJobsTest's static screen list, so rooms opened here through openRoom are
        // torn down too and cannot carry into the next test.
        MessagingJobsTest.closeAll();
    }

    @Test
    public void balloonsFromTheChatRoomArePaidPostedAndPushed() throws Exception { // J36
        host.returningUser("사용자m", "m");
        addPeer(host, PEER, "f");
        peerGives(30); // 300 + 30 x 50 = 1800 points
        host.launch(s -> { });
        // Waits for exactly one bubble, the balloon_send message that peerGives posted.
        ChatRoomDetailActivity room = openRoom(host, PEER, 1);
        View gift = openGiftDialog(room);
        assertEquals("상대(여25)", text(gift, R.id.tv_nickname_age));
        assertEquals("풍선 10개", text(gift, R.id.tv_balloon1));
        assertEquals("풍선 500개", text(gift, R.id.tv_balloon6));
        assertEquals("100P", text(gift, R.id.tv_point));
        // Selecting the second option and then the first shows that the selection moves; the send
        // that follows uses the 10-balloon option.
        gift.findViewById(R.id.tv_balloon2).performClick();
        assertTrue(gift.findViewById(R.id.tv_balloon2).isSelected());
        gift.findViewById(R.id.tv_balloon1).performClick();
        gift.findViewById(R.id.tv_send_gift).performClick();

        // Two bubbles are expected: the peer's gift message at index 0 and the one this send posts
        // at index 1. The dialog must also be gone.
        assertTrue(host.waitFor(() -> giftDialog(room) == null && count(room) == 2));
        assertEquals("풍선 10개를 선물했습니다.", ShadowToast.getTextOfLatestToast());
        ChatContentListInfo posted = (ChatContentListInfo) ((android.widget.ListView) room.findViewById(R.id.lv_chat)).getAdapter().getItem(1);
        assertEquals("balloon_send", posted.getType());
        assertEquals("별풍선 10개", posted.getChatContent());
        // 1800 before the send, less 1000 for ten balloons, leaves 800.
        assertEquals("800", pointOf(me()));
        assertEquals("10800", pointOf(PEER));
        // Keeps the last point_working push sent to the peer and skips every other push type.
        Map<String, String> push = null;
        for (Map<String, String> p : host.api.takePushesForUser(PEER))
            if ("point_working".equals(p.get("type"))) push = p;
        assertEquals("balloon_send", push.get("callkind"));
        assertEquals("10", push.get("point"));
    }

    @Test
    public void balloonsBeyondTheBalanceAreRefused() throws Exception { // J36: not enough points
        mainScreen("m");
        addPeer(host, PEER, "f");
        ChatRoomDetailActivity room = openRoom(host, PEER, 0);
        View gift = openGiftDialog(room);
        host.api.hold(); // closed while the gift is out: its late reply crashes nothing
        gift.findViewById(R.id.tv_send_gift).performClick();
        // Closes the dialog only once the send is held, so its reply arrives after the dialog is
        // gone.
        leaveBeforeReplies(() -> host.api.held() > 0, gift.findViewById(R.id.fl_close)::performClick);
        // Reopens the dialog; this time the send's reply is not held back.
        gift = openGiftDialog(room);
        gift.findViewById(R.id.tv_send_gift).performClick(); // 10 balloons cost 1000 points; this user has 300
        assertTrue(host.waitFor(() -> giftDialog(room) == null));
        assertEquals(host.app.getString(R.string.empty_my_point), ShadowToast.getTextOfLatestToast());
        // Nothing is posted and the balance stays at the starting 300.
        assertEquals(0, count(room));
        assertEquals("300", pointOf(me()));
        // Any push the peer received must be the read receipt from opening the room, so a gift or
        // chat push fails here; an empty list passes.
        for (Map<String, String> push : host.api.takePushesForUser(PEER))
            assertEquals("peer_read_chat", push.get("type"));
    }

    @Test
    public void giftDuringACallPlaysTheBalloonAndToasts() throws Exception { // J37
        MainActivity main = mainScreen("f");
        addPeer(host, PEER, "m");
        // Tells MainActivity that a call with the peer was accepted; it starts VideoChatActivity,
        // whose intent is taken next.
        main.onVideoAudioChat(true, "", "receive", PEER, "상대", "25", "m", "", "1"); // the call she accepted
        Intent call = shadowOf(host.app).getNextStartedActivity();
        // setup() runs the call screen through create, start and resume so that its views exist.
        ActivityController<VideoChatActivity> c = Robolectric.buildActivity(VideoChatActivity.class, call).setup();
        try {
            VideoChatActivity screen = c.get();
            // The gift animation starts hidden.
            assertEquals(View.GONE, screen.findViewById(R.id.gift_animation_layout).getVisibility());
            peerGives(10);
            MessagingJobsTest.say(host, PEER, "text", "선물 받았어요?");
            host.api.call("fcmProc.php", "type", "send_chat_contents", "calluserid", PEER, "callnickname", "상대",
                    "friendUserId", me(), "point", "0");
            // Exactly two pushes reach this device: the point_working push from peerGives and the
            // send_chat_contents push queued just above.
            assertEquals(2, host.deliverPushes());
            assertTrue(host.waitFor(() -> screen.findViewById(R.id.gift_animation_layout).getVisibility() == View.VISIBLE));
            assertEquals("풍선 10개를 선물로 받았습니다.", ShadowToast.getTextOfLatestToast());
            NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty()); // the chat push is held back during a call
            // For this female user, 300 + 10 x 50 = 800 after receiving ten balloons.
            assertEquals("800", pointOf(me()));
        } finally {
            // Runs even when an assertion fails, so the call screen is torn down in every case.
            c.pause().stop().destroy();
        }
    }

    /** The peer buys points and sends this device's user n balloons, as the peer's SendBalloonDialog does. */
    private void peerGives(int n) throws Exception {
        String me = me();
        // Buys point_10000 for the peer; the token carries n, so calls with different n send
        // different tokens.
        host.api.call("purchaseProcClone.php", "type", "purchase", "id", PEER,
                "purchase_info", "{\"purchaseToken\":\"t-" + n + "\",\"productId\":\"point_10000\"}");
        // Fails the test at once if the backend does not answer success.
        assertEquals("success", host.api.call("balloonProc.php", "type", "send", "kind", "balloon", "sendId", PEER,
                "receiveId", me, "balloon_count", "" + n).getString("result"));
        // Posts the balloon_send bubble that the sender's app adds to the room.
        MessagingJobsTest.say(host, PEER, "balloon_send", "별풍선 " + n + "개");
        // Queues the gift push to this device; it is delivered only when host.deliverPushes runs.
        host.api.call("fcmProc.php", "type", "point_working", "calluserid", PEER, "callnickname", "상대",
                "callkind", "balloon_send", "point", "" + n, "friendUserId", me);
    }

    private View openGiftDialog(Activity room) throws Exception {
        // The dialog fragment appears asynchronously, so its view is polled for instead of being
        // read right after the tap.
        room.findViewById(R.id.ll_send_gift).performClick();
        assertTrue(host.waitFor(() -> giftDialog(room) != null && giftDialog(room).getView() != null));
        return giftDialog(room).getView();
    }

    private static Fragment giftDialog(Activity room) {
        // The cast means only ChatRoomDetailActivity rooms are accepted; any other Activity throws
        // ClassCastException.
        return ((ChatRoomDetailActivity) room).getSupportFragmentManager().findFragmentByTag("SendBalloonDialog");
    }
}
