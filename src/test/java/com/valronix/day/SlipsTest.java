/*
 * Robolectric tests that seed the backend through host.api, launch the app as a returning user,
 * and drive one screen or list adapter. They then check views, started intents, toasts, microphone
 * state or the balance stored on the backend. The helpers below register peers, follow the
 * start-up chain to MainActivity, open a main-screen tab and wait for its rows, and read which
 * resource an ImageView drew. Lists are often driven through getView with a convertView so that
 * the recycled-row path runs.
 */
package com.valronix.day;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valronix.day.app.dlg.MsgSendDialog;
import com.valronix.day.app.home.ChatRoomDetailActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.ProfileActivity;
import com.valronix.day.app.home.adapter.RankingListAdapter;
import com.valronix.day.app.model.TalkListItem;
import com.valronix.day.app.more.FriendListActivity;
import com.valronix.day.app.more.PointChargeActivity;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import org.bradarex.apprtc.VideoChatActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: each mended slip (S1, S2, S4–S11) seen through the screen or adapter that had it. */
public class SlipsTest extends AppTest {

    /** Registers another user through the backend as that user's app would. */
    private String peer(String key, String sex) throws Exception {
        // The id is a fixed prefix plus key, and the nickname is the key behind a fixed prefix;
        // tests refer to both, as with "닉Mic".
        signUp("newevecam" + key, "닉" + key, sex);
        return "newevecam" + key;
    }

    /** Taps the launcher icon; on a busy machine the start-up chain may still be running when launch returns. */
    private MainActivity launch() {
        Activity screen = host.launch(shown -> { });
        // While the shown screen is not MainActivity and another start is pending, follow that
        // start. If the chain ends elsewhere, the cast below throws.
        while (!(screen instanceof MainActivity) && host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null))
            screen = host.follow();
        return (MainActivity) screen;
    }

    private MainActivity mainScreen() throws Exception {
        host.returningUser("사용자m", "m");
        return launch();
    }

    private ListView tab(MainActivity main, int tab, int list) {
        main.findViewById(tab).performClick();
        ListView view = main.findViewById(list);
        // Rows arrive asynchronously from the backend, so the test waits for at least one before
        // using the list.
        assertTrue(host.waitFor(() -> view.getAdapter().getCount() > 0));
        return view;
    }

    private void scrollToEnd(ListView list) {
        // Selecting the last row scrolls the list to its end. In the tests below that is what
        // loads the next page, such as 20 → 22 rows in the post test.
        list.setSelection(list.getCount() - 1);
        host.settle(300);
    }

    private static int resOf(ImageView view) {
        Drawable d = view.getDrawable();
        // Yields 0 when no drawable is set; otherwise the resource id the drawable was created
        // from.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** S5 rank drop and an unchanged rank without arrow, S1 and S9 photo under review in the message dialog and the profile opened from the ranking. */
    @Test
    public void rankingRowShowsDropAndReviewPhotoStaysHidden() throws Exception {
        String peer = peer("Rank", "f");
        MainActivity main = mainScreen();
        main.findViewById(R.id.tv_tab_ranking).performClick();
        // A non-empty duration text means the ranking tab has loaded, so its adapter exists before
        // rows are added.
        assertTrue(host.waitFor(() -> main.findViewById(R.id.tv_duration) != null
                && ((TextView) main.findViewById(R.id.tv_duration)).length() > 0));
        ListView list = main.findViewById(R.id.lv_ranking);
        // Four hand-made rows. R0 has prev_rank "1", the peer at position 3 has prev_rank "3", and
        // the others have "0". Only the peer's photo has img_confirm "0".
        JSONArray rows = new JSONArray();
        for (String id : new String[]{"newevecamR0", "newevecamR1", "newevecamR2", peer})
            rows.put(new JSONObject().put("ind", "1").put("id", id).put("nickname", id).put("sex", "f").put("age", "25")
                    .put("location", "").put("profile_msg", "").put("profile_img_url", host.api.url() + "/files/default.png")
                    .put("ulike", "0").put("img_confirm", id.equals(peer) ? "0" : "1").put("statevideo", "0")
                    .put("allow_video", "y").put("point", "100").put("prev_rank", id.equals(peer) ? "3" : id.endsWith("R0") ? "1" : "0")
                    .put("latitude", "0").put("longitude", "0"));
        ((RankingListAdapter) list.getAdapter()).addListItem(rows.toString());

        // Row 0 is expected to show a change of "0" with the arrow hidden.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_chage_rank)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.iv_change).getVisibility());
        // Reuses row 0's view, so stale state from the unchanged row would show here. The peer at
        // position 3 is expected to show "1" with the arrow visible.
        row = list.getAdapter().getView(3, row, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_chage_rank)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_change).getVisibility());

        row.findViewById(R.id.ll_bg).performClick();
        Intent profile = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The peer's img_confirm "0" must reach the profile screen unchanged.
        assertEquals("0", profile.getStringExtra("confirm"));

        row.findViewById(R.id.rl_msg_write).performClick();
        assertTrue(host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null));
        MsgSendDialog dialog = (MsgSendDialog) main.getSupportFragmentManager().findFragmentByTag("MsgSendDialog");
        assertEquals(peer, dialog.targetId);
        // The message dialog shows the review icon instead of the peer's unconfirmed photo.
        assertEquals(R.mipmap.ic_review, resOf(dialog.getView().findViewById(R.id.iv_image)));
    }

    /** S2: the first mic tap mutes the microphone, the second turns it back on. */
    @Test
    public void micTapMutesThenUnmutes() throws Exception {
        String peer = peer("Mic", "f");
        MainActivity main = mainScreen();
        // Starts a call from the main screen, then builds VideoChatActivity by hand from the
        // intent it started.
        main.onVideoAudioChat(true, "", "call", peer, "닉Mic", "25", "f", "", "1");
        ActivityController<VideoChatActivity> call = Robolectric.buildActivity(VideoChatActivity.class,
                shadowOf(host.app).getNextStartedActivity()).setup();
        try {
            AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
            View mic = call.get().findViewById(R.id.iv_bottom_mic);
            assertFalse(audio.isMicrophoneMute());
            mic.performClick();
            assertTrue(audio.isMicrophoneMute());
            mic.performClick();
            assertFalse(audio.isMicrophoneMute());
        } finally {
            // The call screen is torn down even if an assertion fails, so audio state does not
            // leak into later tests.
            call.pause().stop().destroy();
        }
    }

    /** S4: with the store's billing the items are listed; without it the screen says so and closes. */
    @Test
    public void pointChargeListsItemsOrClosesWithoutBilling() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.ll_point).performClick();
        PointChargeActivity charge = (PointChargeActivity) host.follow();
        ListView items = charge.findViewById(R.id.lv_points);
        // The store's billing answers with four items.
        assertTrue(host.waitFor(() -> items.getAdapter().getCount() == 4));

        // From here binding to the billing service fails, so the second open of the charge screen
        // has no billing.
        shadowOf(host.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        main.findViewById(R.id.ll_point).performClick();
        Activity failed = host.follow();
        assertTrue(host.waitFor(failed::isFinishing));
        assertEquals(failed.getString(R.string.purchase_fail), ShadowToast.getTextOfLatestToast());
    }

    /** S6: a peer's row drawn into the view an admin row used still shows the gender icon, and the peer's photo still loading is not drawn on the admin row. */
    @Test
    public void chatRoomRowRecycledFromAdminRowShowsGender() throws Exception {
        String peer = "newevecamRoom", photo = host.api.url() + "/files/default.png";
        host.api.call("accountProc.php", "type", "regist", "id", peer, "nickname", "닉Room", "age", "25", "gender", "f",
                "profile_img_url", photo, "profile_msg", "", "location", "", "pid", "");
        host.returningUser("사용자m", "m");
        host.api.call("chatProc.php", "type", "send", "id", peer, "peer_id", me(), "kind", "text", "pay_type", "no",
                "content", "안녕", "peerNick", "");
        host.api.call("chatProc.php", "type", "send", "id", me(), "peer_id", "adminchat", "kind", "text", "pay_type", "no",
                "content", "문의", "peerNick", "");
        ListView rooms = tab(launch(), R.id.tv_tab_chat, R.id.lv_chat_room);
        assertTrue(host.waitFor(() -> rooms.getAdapter().getCount() == 2));

        // Row 0 is the admin room, expected with the gender icon hidden; row 1 is drawn into that
        // same view.
        View row = rooms.getAdapter().getView(0, null, rooms);
        assertEquals(View.GONE, row.findViewById(R.id.iv_gender).getVisibility());
        row = rooms.getAdapter().getView(1, row, rooms);
        assertEquals("닉Room", ((TextView) row.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_gender).getVisibility());

        View shown = rooms.getChildAt(1);
        // Evicting the cached photo makes the next load asynchronous. The peer row's load is then
        // still pending when the same view is redrawn as the admin row, and the admin row must
        // keep its launcher icon.
        Picasso.get().invalidate(photo);
        rooms.getAdapter().getView(1, shown, rooms);
        rooms.getAdapter().getView(0, shown, rooms);
        host.settle(800);
        assertEquals(R.mipmap.ic_launcher, resOf(shown.findViewById(R.id.iv_profile)));
    }

    /** S7 a busy friend's recycled row messages that friend, not the last one drawn; S11 an empty later page keeps the list. */
    @Test
    public void friendListBusyRowAndEmptyLaterPage() throws Exception {
        host.returningUser("사용자m", "m");
        String caller = peer("Caller", "m");
        // Registers 21 friends, F0 to F20, while the first page is expected to hold 20.
        for (int i = 0; i <= 20; i++)
            host.api.call("friendProc.php", "type", "add", "id", me(), "peer_id", peer("F" + i, "f"));
        // A call from caller to F20 marks F20 as busy.
        host.api.call("videoProc.php", "type", "videostate_v2", "kind", "start", "id", caller, "peerid", "newevecamF20",
                "room_id", "room1", "req_res", "send");
        MainActivity main = launch();
        main.findViewById(R.id.tv_tab_more).performClick();
        host.settle(300);
        main.findViewById(R.id.ll_set_friend_list).performClick();
        FriendListActivity friends = (FriendListActivity) host.follow();
        ListView list = friends.findViewById(R.id.list);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 20));

        // Draws row 1 and then reuses its view for row 0, the busy friend. performClick returning
        // false shows the video button has no listener there.
        View row = list.getAdapter().getView(1, null, list);
        row = list.getAdapter().getView(0, row, list);
        assertFalse(row.findViewById(R.id.rl_video_req).performClick());
        row.findViewById(R.id.rl_msg_write).performClick();
        assertTrue(host.waitFor(() -> friends.getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null));
        assertEquals("newevecamF20",
                ((MsgSendDialog) friends.getSupportFragmentManager().findFragmentByTag("MsgSendDialog")).targetId);

        row.findViewById(R.id.iv_delete).performClick();
        // After the delete, scrolling to the end fetches a page with no rows. The 19 rows must
        // remain and the empty placeholder must stay hidden.
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 19));
        scrollToEnd(list);
        host.settle(1000);
        assertEquals(19, list.getAdapter().getCount());
        assertFalse(friends.findViewById(R.id.lly_friend_list_empty).getVisibility() == View.VISIBLE);
    }

    /** S8: a balloon gift whose chat step answers "block" (the peer blocked us meanwhile) still closes the dialog. */
    @Test
    public void balloonDialogClosesWhenPeerBlockedMeanwhile() throws Exception {
        String peer = peer("Gift", "f");
        host.returningUser("사용자m", "m");
        // Credits point_1000 through the backend before the app starts.
        host.api.call("purchaseProcClone.php", "type", "purchase", "id", me(),
                "purchase_info", "{\"purchaseToken\":\"t1\",\"productId\":\"point_1000\"}");
        MainActivity main = launch();
        main.startActivity(new Intent(main, ChatRoomDetailActivity.class).putExtra("calluserid", peer));
        ChatRoomDetailActivity room = (ChatRoomDetailActivity) host.follow();
        host.settle(500);
        room.findViewById(R.id.ll_send_gift).performClick();
        assertTrue(host.waitFor(() -> room.getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") != null));
        Fragment gift = room.getSupportFragmentManager().findFragmentByTag("SendBalloonDialog");

        gift.getView().findViewById(R.id.tv_send_gift).performClick();
        long end = System.currentTimeMillis() + 10000;
        // The gift is paid on the backend, so the balance there is polled for up to 10 seconds
        // until it leaves 1300; the expected 300 means the gift costs 1000.
        while (point() == 1300 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(300, point());
        // The peer blocks me after the payment, so the dialog's later chat step gets the block
        // answer.
        host.api.call("friendProc.php", "type", "block", "id", peer, "peer_id", me());
        assertTrue(host.waitFor(() -> room.getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") == null));
    }

    private long point() throws Exception {
        return Long.parseLong(pointOf(me()));
    }

    /** S10: deleting one's own post with two pages loaded reloads the list from its first page. */
    @Test
    public void deletingOwnPostReloadsFromFirstPage() throws Exception {
        String peer = peer("Talk", "f");
        host.returningUser("사용자m", "m");
        // 21 posts from the peer plus one of mine makes 22: 20 on the first page and all 22 after
        // scrolling.
        for (int i = 0; i <= 20; i++)
            host.api.call("communityBoardProc.php", "type", "write", "id", peer, "content", "글" + i);
        host.api.call("communityBoardProc.php", "type", "write", "id", me(), "content", "내 글");
        ListView talk = tab(launch(), R.id.tv_tab_talk, R.id.community_list);
        assertTrue(host.waitFor(() -> talk.getAdapter().getCount() == 20));
        scrollToEnd(talk);
        assertTrue(host.waitFor(() -> talk.getAdapter().getCount() == 22));

        // Row 0 is my own post. Deleting it and confirming should leave only a fresh first page,
        // whose top row is the peer's newest post.
        talk.getAdapter().getView(0, null, talk).findViewById(R.id.rl_write_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> talk.getAdapter().getCount() == 20));
        assertEquals("글20", ((TalkListItem) talk.getAdapter().getItem(0)).getContent());
    }
}
