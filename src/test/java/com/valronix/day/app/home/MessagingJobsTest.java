/*
 * Covers the messaging jobs: opening MsgSendDialog from the talk board, sending and charging a
 * first message, the chat room's paging, read marks and live updates, text and photo charges,
 * point-charge gates, the room's call, block, report and profile buttons, admin rooms and the
 * chat-room list tab. The peer never runs on this device; each of its actions is a host.api call
 * to the backend. Pushes wait in a queue until host.deliverPushes hands them to the app. Every
 * ActivityController built here joins the static screens list, which closeAll empties after each
 * test, and GiftJobsTest reuses PEER and the static helpers.
 */
package com.valronix.day.app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valronix.day.AppTest;
import com.valronix.day.app.model.ChatContentListInfo;
import com.valronix.day.app.more.PhotoViewPagerActivity;
import com.valronix.day.app.more.PointChargeActivity;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: messaging, J24–J35. The peer is played through the backend; this device is a returning user. */
public class MessagingJobsTest extends AppTest {
    /**
     * addPeer gives exactly this id the nickname 상대; other ids get 상대 followed by the id's length.
     */
    static final String PEER = "newevecampeer";
    /**
     * Static, so it is shared by every test class that opens rooms through openRoom; only closeAll
     * empties it.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        closeAll();
    }

    static void closeAll() {
        // Skips controllers a test already destroyed, such as a room left through rl_back, so none
        // is destroyed twice.
        for (ActivityController<?> c : screens)
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        // Emptied so that the next test starts with no controllers.
        screens.clear();
    }

    // ---- J24, J25: from the talk board to the first message ----

    @Test
    public void talkBoardMessageButtonOpensMessageDialogOrExistingRoom() throws Exception { // J24
        MainActivity main = mainScreen("m");
        addPeer(host, PEER, "f");
        View dlg = messageFromTalkBoard(main);
        assertEquals("상대", text(dlg.findViewById(R.id.tv_nickname)));
        // The first message costs 90 points, and this returning user holds 300.
        assertEquals("90P", text(dlg.findViewById(R.id.tv_NeedPoint)));
        assertEquals("300P", text(dlg.findViewById(R.id.tv_MyPoint)));

        // Back closes MsgSendDialog without sending anything.
        main.onBackPressed();
        assertTrue(host.waitFor(() -> dialog(main) == null));
        // Once the peer has written to this user, the same tap opens the existing room instead of
        // the dialog.
        say(host, PEER, "text", "먼저 인사해요");
        tapTalkRow(main);
        // startedIs pops one started intent per poll until it finds the room for PEER.
        assertTrue(host.waitFor(() -> startedIs(ChatRoomDetailActivity.class, PEER)));
        assertNull(dialog(main));
    }

    @Test
    public void firstMessageIsCheckedSentAndCharged() throws Exception { // J25
        MainActivity main = mainScreen("m");
        addPeer(host, PEER, "f");
        View dlg = messageFromTalkBoard(main);
        // Whitespace alone counts as empty.
        sendFirst(dlg, "   \n");
        assertEquals(host.app.getString(R.string.input_content), ShadowToast.getTextOfLatestToast());
        // A message containing a blocked word is refused with its own toast.
        sendFirst(dlg, "조건만남 어때요");
        assertEquals(host.app.getString(R.string.include_block_word), ShadowToast.getTextOfLatestToast());

        sendFirst(dlg, "반가워요");
        assertTrue(host.waitFor(() -> dialog(main) == null));
        assertEquals(host.app.getString(R.string.send_msg_connect_chatroom), ShadowToast.getTextOfLatestToast());
        // 300 - 90 = 210 once the first message is charged.
        assertEquals("210", MyApplication.getUserPoint());
        // In the peer's view of the room, the message is the first entry.
        assertEquals("반가워요", chatOf(PEER).getJSONObject(0).getString("content"));
        assertEquals("send_chat_contents", host.api.takePushesForUser(PEER).get(0).get("type"));
        main.findViewById(R.id.tv_tab_chat).performClick(); // the chat tab, made beside the talk tab, reloads as it shows
        ListView rooms = main.findViewById(R.id.lv_chat_room);
        assertTrue(host.waitFor(() -> rooms.getCount() == 1));
    }

    /** S15: a user holding exactly the message price may send it. */
    @Test
    public void exactlyThePriceOpensTheMessageDialog() throws Exception { // J24 gate
        // The balance is built on the backend before the app launches, so the app reads 90 on
        // start.
        host.returningUser("사용자m", "m");
        addPeer(host, PEER, "f");
        host.api.call("purchaseProcClone.php", "type", "purchase", "id", PEER,
                "purchase_info", "{\"productId\":\"point_5000\",\"purchaseToken\":\"t-1\"}");
        // Three balloons from the peer add 150 points.
        host.api.call("balloonProc.php", "type", "send", "sendId", PEER, "receiveId", me(), "balloon_count", "3");
        // The four paid messages go to a second peer, so PEER has no room yet and its board post
        // still leads to the dialog.
        addPeer(host, PEER + "2", "f");
        for (int i = 0; i < 4; i++) // 300 + 3 x 50 - 4 x 90 = 90 points, the message price
            host.api.call("newMessage.php", "type", "send", "id", me(), "peer_id", PEER + "2", "kind", "text", "content", "쪽지 " + i);
        MainActivity main = (MainActivity) host.launch(s -> { });
        assertEquals("90", MyApplication.getUserPoint());
        // The test passes once MsgSendDialog appears, showing that holding exactly the price is
        // enough.
        messageFromTalkBoard(main);
    }

    /** The send's reply, coming after the dialog was closed, crashes nothing. */
    @Test
    public void replyAfterTheMessageDialogClosedIsDropped() throws Exception { // J25
        MainActivity main = mainScreen("m");
        addPeer(host, PEER, "f");
        View dlg = messageFromTalkBoard(main);
        // Holds the backend's replies so that the send stays pending.
        host.api.hold();
        sendFirst(dlg, "반가워요");
        // Dismisses the dialog only after the send is held, so its reply lands after the dialog is
        // gone; the test passes if nothing throws.
        leaveBeforeReplies(() -> host.api.held() > 0, ((DialogFragment) dialog(main))::dismiss);
    }

    // ---- J26: the room ----

    @Test
    public void roomShowsConversationMarksItReadAndPagesBack() throws Exception { // J26
        mainScreen("m");
        addPeer(host, PEER, "f");
        // 25 messages are more than the room's first page shows.
        for (int i = 1; i <= 25; i++) say(host, PEER, "text", "메시지 " + i);
        // Opening the room waits for 20 bubbles, the newest page.
        ChatRoomDetailActivity room = room(PEER, 20);
        assertEquals("상대", text(room.findViewById(R.id.tv_peer_nickname)));
        assertTrue(text(room.findViewById(R.id.tv_age_distance)).startsWith("25"));
        assertTrue(Host.texts(room).contains("메시지 25"));
        // After the room is opened, this user's room list shows no unread messages.
        assertEquals("0", roomsOf(me()).getJSONObject(0).getString("read_count"));
        // Opening the room also tells the peer it was read.
        assertTrue(host.waitFor(() -> pushTypes(PEER).contains("peer_read_chat")));

        ListView chat = room.findViewById(R.id.lv_chat);
        // Scrolling to the top requests the older page, which brings the total to 25 with the
        // oldest message first.
        chat.setSelection(0);
        assertTrue(host.waitFor(() -> chat.getAdapter().getCount() == 25));
        assertEquals("메시지 1", ((ChatContentListInfo) chat.getAdapter().getItem(0)).getChatContent());
    }

    @Test
    public void roomFollowsPeerReadNewMessageAndRoomDeletion() throws Exception { // J26 live updates
        mainScreen("m");
        addPeer(host, PEER, "f");
        say(host, PEER, "text", "안녕하세요");
        ChatRoomDetailActivity room = room(PEER, 1);
        write(room, "반가워요");
        assertTrue(host.waitFor(() -> count(room) == 2));
        // This user's reply is bubble 1; its read mark stays visible until the peer reads it.
        View mark = row(room, 1).findViewById(R.id.read_show);
        assertEquals(View.VISIBLE, mark.getVisibility());

        // The peer loads the conversation, as its app does, before the read push is sent.
        chatOf(PEER);
        host.api.call("fcmProc.php", "type", "peer_read_chat", "calluserid", PEER, "callnickname", "상대", "friendUserId", me(), "point", "0");
        host.deliverPushes();
        // After the peer_read_chat push, the mark becomes INVISIBLE.
        assertTrue(host.waitFor(() -> row(room, 1).findViewById(R.id.read_show).getVisibility() == View.INVISIBLE));

        say(host, PEER, "text", "잘 지냈어요?");
        // The push makes the open room add the new message as its third bubble.
        host.api.call("fcmProc.php", "type", "send_chat_contents", "calluserid", PEER, "callnickname", "상대", "friendUserId", me(), "point", "0");
        host.deliverPushes();
        assertTrue(host.waitFor(() -> count(room) == 3 && Host.texts(room).contains("잘 지냈어요?")));

        // The peer leaving the room closes it on this device with the chatting_room_delete toast.
        host.api.call("chatProc.php", "type", "chat_room_out", "id", PEER, "peer_id", me());
        host.deliverPushes();
        assertTrue(host.waitFor(room::isFinishing));
        assertEquals(host.app.getString(R.string.chatting_room_delete), ShadowToast.getTextOfLatestToast());
    }

    // ---- J27: text ----

    @Test
    public void textFromManToWomanIsChargedAndPushed() throws Exception { // J27
        mainScreen("m");
        addPeer(host, PEER, "f");
        ChatRoomDetailActivity room = room(PEER, 0);
        // The blank write and the blocked-word write post nothing, which the count of one bubble
        // below confirms.
        write(room, "   ");
        write(room, "카톡아이디 알려줘요");
        assertEquals(host.app.getString(R.string.include_block_word), ShadowToast.getTextOfLatestToast());
        write(room, "오늘 뭐 해요?");
        assertTrue(host.waitFor(() -> count(room) == 1));
        // The input box is cleared after a successful send.
        assertEquals("", text(room.findViewById(R.id.et_input_content)));
        assertEquals("오늘 뭐 해요?", chatOf(PEER).getJSONObject(0).getString("content"));
        // 300 less the text charge leaves 200.
        assertEquals("200", pointOf(me()));
        assertTrue(host.waitFor(() -> pushTypes(PEER).contains("send_chat_contents")));
    }

    @Test
    public void womansReplyEarnsTheWaitingChatRewards() throws Exception { // J27, woman to man
        mainScreen("f");
        addPeer(host, PEER, "m");
        // Both messages are sent with pay_type wait, whereas say uses no.
        for (String text : new String[]{"안녕하세요", "답장 주세요"})
            host.api.call("chatProc.php", "type", "send", "id", PEER, "peer_id", me(), "kind", "text", "pay_type", "wait", "content", text);
        ChatRoomDetailActivity room = room(PEER, 2);
        write(room, "네 안녕하세요");
        // The reply lifts her balance from 300 to 320. The app's cached value is polled because it
        // changes only after the reply comes back.
        assertTrue(host.waitFor(() -> "320".equals(MyApplication.getUserPoint())));
        assertEquals("320", pointOf(me()));
        assertEquals("100", pointOf(PEER));
        assertTrue(host.waitFor(() -> count(room) == 3));
    }

    @Test
    public void blockedSenderIsToldAndTheRoomClosesOnTheBlock() throws Exception { // J25, J27, J26: userblock
        MainActivity main = mainScreen("m");
        addPeer(host, PEER, "f");
        View dlg = messageFromTalkBoard(main);
        // The peer blocks this user while the dialog is open.
        host.api.call("friendProc.php", "type", "block", "id", PEER, "peer_id", me());
        sendFirst(dlg, "안녕하세요");
        // The send is refused, the dialog closes and the block toast shows.
        assertTrue(host.waitFor(() -> dialog(main) == null));
        assertEquals(host.app.getString(R.string.stop_message_by_block), ShadowToast.getTextOfLatestToast());

        ChatRoomDetailActivity room = room(PEER, 0);
        // Clears earlier toasts so the wait below sees only the toast from this write.
        ShadowToast.reset();
        write(room, "왜 차단했어요?");
        assertTrue(host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(host.app.getString(R.string.stop_message_by_block), ShadowToast.getTextOfLatestToast());
        // Delivers the pushes queued since the block, after which the open room closes with
        // chatting_room_block.
        host.deliverPushes();
        assertTrue(host.waitFor(room::isFinishing));
        assertEquals(host.app.getString(R.string.chatting_room_block), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooFewPointsLeadToTheChargePrompt() throws Exception { // J24, J27, J28, J30 gates
        host.returningUser("사용자m", "m");
        addPeer(host, PEER, "f");
        for (int i = 0; i < 3; i++) // this user's earlier first messages: 300 - 3 x 90 = 30 points left
            host.api.call("newMessage.php", "type", "send", "id", me(), "peer_id", PEER, "kind", "text", "content", "예전 쪽지 " + i);
        MainActivity main = (MainActivity) host.launch(s -> { });
        // The app reads the reduced balance at launch.
        assertEquals("30", MyApplication.getUserPoint());
        // A board post gives the talk tab one row to tap.
        host.api.call("communityBoardProc.php", "type", "write", "id", PEER, "content", "같이 얘기해요");
        tapTalkRow(main);
        // The message button leads to the charge prompt instead of MsgSendDialog.
        assertChargePrompt();

        // The room holds the three earlier messages.
        ChatRoomDetailActivity room = room(PEER, 3);
        write(room, "안녕하세요");
        assertChargePrompt();
        // Storage permissions are granted so that the photo button reaches the point check.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        room.findViewById(R.id.fl_write_extra).performClick();
        assertChargePrompt();
        // The audio-call button is gated as well; the positive button of its prompt opens
        // PointChargeActivity.
        room.findViewById(R.id.ll_audio_call).performClick();
        assertTrue(host.waitFor(() -> chargePromptShown()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> startedIs(PointChargeActivity.class, null)));
        // None of the gated actions sent anything or spent any points.
        assertEquals(3, count(room));
        assertEquals("30", pointOf(me()));
    }

    // ---- J28, J29: photos ----

    @Test
    public void cameraPhotoIsUploadedChargedAndRewarded() throws Exception { // J28
        mainScreen("m");
        addPeer(host, PEER, "f");
        ChatRoomDetailActivity room = room(PEER, 0);
        sendCameraPhoto(room);
        assertTrue(host.waitFor(() -> count(room) == 1));
        assertEquals(View.VISIBLE, row(room, 0).findViewById(R.id.my_chat_photo).getVisibility());
        // 300 - 200 = 100 after the photo; the app's cached value and the backend agree.
        assertEquals("100", MyApplication.getUserPoint());
        assertEquals("100", pointOf(me()));
        assertEquals("400", pointOf(PEER));
        // The photo was uploaded to the local test server, so its URL points at 127.0.0.1.
        assertTrue(chatOf(PEER).getJSONObject(0).getString("photo_url").startsWith("http://127.0.0.1:"));
        assertTrue(host.waitFor(() -> pushTypes(PEER).contains("send_chat_contents")));
    }

    @Test
    public void chatPhotoOpensTheFullScreenPagerAtThatPhoto() throws Exception { // J29
        mainScreen("f");
        addPeer(host, PEER, "m");
        ChatRoomDetailActivity room = room(PEER, 0);
        sendCameraPhoto(room);
        assertTrue(host.waitFor(() -> count(room) == 1));
        sendCameraPhoto(room);
        assertTrue(host.waitFor(() -> count(room) == 2));
        // Taps the second photo.
        row(room, 1).findViewById(R.id.my_chat_photo).performClick();
        Intent shown = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PhotoViewPagerActivity.class.getName(), shown.getComponent().getClassName());
        // The pager receives both of the room's photos.
        assertEquals(2, ((ArrayList<?>) shown.getSerializableExtra("photo_url")).size());

        ActivityController<PhotoViewPagerActivity> c = Robolectric.buildActivity(PhotoViewPagerActivity.class, shown).setup();
        screens.add(c);
        TextView counter = c.get().findViewById(R.id.txt_image_count);
        // The counter starts at the tapped photo, 2 of 2.
        assertEquals("2/2", text(counter));
        ((android.support.v4.view.ViewPager) c.get().findViewById(R.id.view_pager)).setCurrentItem(0);
        // Paging to index 0 updates the counter to 1/2.
        assertEquals("1/2", text(counter));
        c.get().findViewById(R.id.btn_close).performClick();
        // btn_close finishes the viewer.
        assertTrue(c.get().isFinishing());
    }

    // ---- J30–J33: the room's buttons ----

    @Test
    public void callButtonInRoomRequestsTheCall() throws Exception { // J30
        mainScreen("f");
        addPeer(host, PEER, "m");
        ChatRoomDetailActivity room = room(PEER, 0);
        // mLastVchatTime is static on MyApplication and can carry over between tests, so it is
        // zeroed before the tap.
        MyApplication.mLastVchatTime = 0;
        room.findViewById(R.id.ll_video_call).performClick();
        // The call is requested: VideoCallDialog starts, and the peer gets a request_video_chat
        // push.
        assertTrue(host.waitFor(() -> startedIs(VideoCallDialog.class, null)));
        assertTrue(pushTypes(PEER).contains("request_video_chat"));
    }

    @Test
    public void blockButtonBlocksThePartnerAfterConfirming() throws Exception { // J31
        mainScreen("m");
        addPeer(host, PEER, "f");
        ChatRoomDetailActivity room = room(PEER, 0);
        room.findViewById(R.id.fl_block_user).performClick();
        // Confirms the block in the AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.app.getString(R.string.added_to_block).equals(ShadowToast.getTextOfLatestToast())));
        // The backend's block list for this user now starts with PEER.
        JSONArray blocked = host.api.call("friendProc.php", "type", "get_list", "id", me(), "stype", "block", "page", "0").getJSONArray("friendList");
        assertEquals(PEER, blocked.getJSONObject(0).getString("id"));
        assertTrue(pushTypes(PEER).contains("block_add"));
    }

    @Test
    public void reportButtonNeedsTextThenReports() throws Exception { // J32
        mainScreen("m");
        addPeer(host, PEER, "f");
        ChatRoomDetailActivity room = room(PEER, 0);
        room.findViewById(R.id.fl_report_user).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // Reporting with nothing filled in is refused with report_dialog_msg.
        report.findViewById(R.id.btn_report).performClick();
        assertEquals(host.app.getString(R.string.report_dialog_msg), ShadowToast.getTextOfLatestToast());
        // Tapping the row selects its radio button.
        report.findViewById(R.id.lly_radio2).performClick();
        assertTrue(report.findViewById(R.id.btn_report_radio2).isSelected());
        ((EditText) report.findViewById(R.id.ID_ET_REPORT)).setText("욕설을 했어요");
        report.findViewById(R.id.btn_report).performClick();
        // A completed report closes the dialog at once, before the success toast arrives.
        assertFalse(report.isShowing());
        assertTrue(host.waitFor(() -> host.app.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void peerAvatarOpensProfileButNotForTheSameSex() throws Exception { // J33
        mainScreen("m");
        addPeer(host, PEER, "f");
        addPeer(host, PEER + "2", "m");
        say(host, PEER, "text", "프로필 보세요");
        say(host, PEER + "2", "text", "안녕하세요");
        ChatRoomDetailActivity room = room(PEER, 1);
        // Row 0 is the peer's bubble.
        row(room, 0).findViewById(R.id.peer_profile_image).performClick();
        Intent profile = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(PEER, profile.getStringExtra("peer_id"));
        // The profile screen receives the peer's id, sex and nickname.
        assertEquals("f", profile.getStringExtra("sex"));
        assertEquals("상대", profile.getStringExtra("nickname"));

        // A same-sex peer's avatar starts nothing and shows not_show_gender instead.
        ChatRoomDetailActivity sameSex = room(PEER + "2", 1);
        row(sameSex, 0).findViewById(R.id.peer_profile_image).performClick();
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(host.app.getString(R.string.not_show_gender), ShadowToast.getTextOfLatestToast());
    }

    // ---- J34: admin rooms ----

    @Test
    public void adminBubbleLinkOpensTheBrowser() throws Exception { // J34 (and the admin rooms of J26)
        mainScreen("m");
        // The admin notice carries a link in square brackets.
        say(host, "admin", "text", "이벤트 안내 [http://127.0.0.1/event/1]");
        say(host, "adminchat", "text", "문의 답변입니다");
        ChatRoomDetailActivity notices = room("admin", 1);
        // The notice room shows =알림= as its name and hides the input bar and centre menu; the
        // report button is INVISIBLE, not GONE.
        assertEquals("=알림=", text(notices.findViewById(R.id.tv_peer_nickname)));
        assertEquals(View.GONE, notices.findViewById(R.id.ll_send_chat).getVisibility());
        assertEquals(View.GONE, notices.findViewById(R.id.ll_center_menu).getVisibility());
        assertEquals(View.INVISIBLE, notices.findViewById(R.id.fl_report_user).getVisibility());
        // Admin avatars open no profile.
        row(notices, 0).findViewById(R.id.peer_profile_image).performClick();
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Tapping the notice bubble opens its bracketed link in a browser through ACTION_VIEW.
        row(notices, 0).findViewById(R.id.peer_chat_layout).performClick();
        Intent browse = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/event/1"), browse.getData());

        // adminchat, the 1:1 help room, lets the user type but hides the extra button. Its bubble
        // has no link, so tapping it starts nothing.
        ChatRoomDetailActivity help = room("adminchat", 1);
        assertEquals("관리자(1:1)", text(help.findViewById(R.id.tv_peer_nickname)));
        assertEquals(View.VISIBLE, help.findViewById(R.id.ll_send_chat).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.fl_write_extra).getVisibility());
        row(help, 0).findViewById(R.id.peer_chat_layout).performClick();
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    // ---- J35: the chat-room list tab ----

    @Test
    public void chatTabListsRoomsAndRefreshesOnMessagesAndOnLeavingARoom() throws Exception { // J35
        MainActivity main = mainScreen("m");
        addPeer(host, PEER, "f");
        say(host, PEER, "text", "첫 번째");
        say(host, PEER, "text", "두 번째");
        main.findViewById(R.id.tv_tab_chat).performClick();
        ListView rooms = main.findViewById(R.id.lv_chat_room);
        // getChildCount counts on-screen rows, one per room.
        assertTrue(host.waitFor(() -> rooms.getChildCount() == 1));
        View row = rooms.getChildAt(0);
        assertEquals("상대", text(row.findViewById(R.id.tv_nickname)));
        assertEquals("두 번째", text(row.findViewById(R.id.tv_msg)));
        // Both messages are still unread.
        assertEquals("2", text(row.findViewById(R.id.tv_unread_count)));

        addPeer(host, PEER + "2", "f");
        // newMessage.php sends a first message; its push is the only one delivered.
        host.api.call("newMessage.php", "type", "send", "id", PEER + "2", "peer_id", me(), "kind", "text", "content", "처음 인사드려요");
        assertEquals(1, host.deliverPushes());
        assertTrue(host.waitFor(() -> rooms.getChildCount() == 2));
        // The room with the newest message moves to the top.
        assertEquals("처음 인사드려요", text(rooms.getChildAt(0).findViewById(R.id.tv_msg)));

        // PEER's room is now at position 1.
        shadowOf(rooms).performItemClick(1);
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PEER, open.getStringExtra("calluserid"));
        ActivityController<ChatRoomDetailActivity> c = Robolectric.buildActivity(ChatRoomDetailActivity.class, open).setup();
        screens.add(c);
        // Both of PEER's messages show.
        assertTrue(host.waitFor(() -> count(c.get()) == 2));
        c.get().findViewById(R.id.rl_back).performClick();
        // Destroyed here, so closeAll skips this controller later.
        c.pause().stop().destroy();
        // After leaving the room, PEER's row is still second and its unread badge is no longer
        // visible.
        assertTrue(host.waitFor(() -> rooms.getChildCount() == 2
                && rooms.getChildAt(1).findViewById(R.id.tv_unread_count).getVisibility() != View.VISIBLE));
    }

    // ---- helpers ----

    static String text(View v) {
        // Throws ClassCastException if v is not a TextView.
        return ((TextView) v).getText().toString();
    }

    /** Types the text into MsgSendDialog and taps 보내기. */
    private static void sendFirst(View dlg, String text) {
        ((EditText) dlg.findViewById(R.id.et_talk)).setText(text);
        // tv_write is the send button of MsgSendDialog.
        dlg.findViewById(R.id.tv_write).performClick();
    }

    /** The peer writes on the talk board; this user taps its message button there (J24) and gets MsgSendDialog. */
    private View messageFromTalkBoard(MainActivity main) throws Exception {
        // The talk list then has exactly one row, which tapTalkRow waits for.
        host.api.call("communityBoardProc.php", "type", "write", "id", PEER, "content", "같이 얘기해요");
        tapTalkRow(main);
        // The dialog fragment and its view appear asynchronously after the tap.
        assertTrue(host.waitFor(() -> dialog(main) != null && dialog(main).getView() != null));
        return dialog(main).getView();
    }

    private void tapTalkRow(MainActivity main) throws Exception {
        main.findViewById(R.id.tv_tab_talk).performClick();
        // Waits until the list shows one row; that row's rl_write_delete is the message button
        // that gets tapped.
        ListView talk = main.findViewById(R.id.community_list);
        assertTrue(host.waitFor(() -> talk.getChildCount() == 1));
        talk.getChildAt(0).findViewById(R.id.rl_write_delete).performClick();
    }

    private static Fragment dialog(MainActivity main) {
        // Looks MsgSendDialog up by its fragment tag; returns null when it is not shown.
        return main.getSupportFragmentManager().findFragmentByTag("MsgSendDialog");
    }

    /** Opens the chat room with the peer, as J24, a row of the list or a notification does, and waits for n bubbles. */
    private ChatRoomDetailActivity room(String peer, int n) throws Exception {
        return openRoom(host, peer, n);
    }

    static ChatRoomDetailActivity openRoom(Host host, String peer, int n) throws Exception {
        // setup() creates, starts and resumes the room, which loads the conversation with the peer
        // named in the calluserid extra.
        ActivityController<ChatRoomDetailActivity> c = Robolectric.buildActivity(ChatRoomDetailActivity.class,
                new Intent(host.app, ChatRoomDetailActivity.class).putExtra("calluserid", peer)).setup();
        // Recorded so that closeAll tears the room down after the test.
        screens.add(c);
        // Waits until the adapter exists and holds exactly n bubbles; an n that never matches
        // fails the assertion.
        assertTrue(host.waitFor(() -> ((ListView) c.get().findViewById(R.id.lv_chat)).getAdapter() != null && count(c.get()) == n));
        // Lets the work that follows the load, such as scrolling to the last bubble, run before
        // the room is returned.
        host.settle(600);
        return c.get();
    }

    static int count(Activity room) {
        ListView chat = room.findViewById(R.id.lv_chat);
        // Returns 0 until the first load sets the adapter.
        return chat.getAdapter() == null ? 0 : chat.getAdapter().getCount();
    }

    /** The on-screen row view of bubble i (the list scrolls to the last bubble). */
    static View row(Activity room, int i) {
        ListView chat = room.findViewById(R.id.lv_chat);
        // Only on-screen rows are children, so i is offset by the first visible position. With 25
        // bubbles and position 20 first, row(room, 22) is child 2; an off-screen bubble gives
        // null.
        return chat.getChildAt(i - chat.getFirstVisiblePosition());
    }

    static void write(Activity room, String text) {
        ((EditText) room.findViewById(R.id.et_input_content)).setText(text);
        // fl_write_complete is the room's send button.
        room.findViewById(R.id.fl_write_complete).performClick();
    }

    /** fl_write_extra, camera: the phone's camera app takes the photo. */
    private void sendCameraPhoto(ChatRoomDetailActivity room) throws Exception {
        // Storage permissions are granted first so that the tap opens the chooser.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        room.findViewById(R.id.fl_write_extra).performClick();
        // Item 1 of the chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // peek leaves the capture intent in place for host.photoApp to answer.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(room).peekNextStartedActivityForResult().intent.getAction());
        host.photoApp(room);
    }

    private void assertChargePrompt() throws Exception {
        assertTrue(host.waitFor(this::chargePromptShown));
        // Dismissed so the next check sees a new prompt and not this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private boolean chargePromptShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Matches only a dialog that is showing and whose message is ask_point_charge.
        return d != null && d.isShowing() && host.app.getString(R.string.ask_point_charge).equals(shadowOf(d).getMessage().toString());
    }

    private boolean startedIs(Class<?> screen, String calluserid) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // start, and a start that does not match is lost.
        Intent i = shadowOf(host.app).getNextStartedActivity();
        return i != null && i.getComponent().getClassName().equals(screen.getName())
                && (calluserid == null || calluserid.equals(i.getStringExtra("calluserid")));
    }

    private List<String> pushTypes(String user) {
        List<String> types = new ArrayList<>();
        // Keeps only the type field of each push, in order.
        for (Map<String, String> p : host.api.takePushesForUser(user)) types.add(p.get("type"));
        return types;
    }

    /** The room as the peer's app loads it (newest first). */
    private JSONArray chatOf(String peer) throws Exception {
        // Reads the room as the peer, with kind after and both indices at 0.
        return host.api.call("chatProc.php", "type", "get_chat", "id", peer, "peer_id", me(), "kind", "after",
                "first_ind", "0", "last_ind", "0").getJSONArray("chatList");
    }

    private JSONArray roomsOf(String user) throws Exception {
        // The first page of the user's room list.
        return host.api.call("chatProc.php", "type", "get_chat_room_v2", "id", user, "page", "0").getJSONArray("roomList");
    }

    /** Registers another user, signed in on their phone with a push key. */
    static void addPeer(Host host, String id, String sex) throws Exception {
        // PEER gets 상대; any other id gets 상대 plus the id's length, so newevecampeer2 becomes 상대14.
        host.api.call("accountProc.php", "type", "regist", "id", id, "nickname", id.equals(PEER) ? "상대" : "상대" + id.length(),
                "age", "25", "gender", sex, "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
        // Logging in with a push key lets the backend address pushes to this id.
        host.api.call("login.php", "id", id, "pkey", "push-" + id);
    }

    /** The user `from` sends this device's user a chat message as their app does. */
    static JSONObject say(Host host, String from, String kind, String text) throws Exception {
        // Sent with pay_type no to whichever user is signed in on this device.
        return host.api.call("chatProc.php", "type", "send", "id", from, "peer_id", MyApplication.GetUserID(host.app),
                "kind", kind, "pay_type", "no", "content", text, "peerNick", "");
    }
}
