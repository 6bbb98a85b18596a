/*
 * Drives the app under Robolectric against the host's backend stub to check the full profile
 * screen, its message, call and more-menu actions, and the drawer's favourites and missed-call
 * lists. Each test seeds users and records with signUp and host.api.call, then reaches the screen
 * through profileFromCard (live grid, then card, then photo) or through drawerList (menu button,
 * then drawer tab). It then checks views, toasts, started intents and the backend's lists. The
 * field main is set by profileFromCard or mainScreen and read by drawerList, so one of them must
 * run first.
 */
package com.valronix.day.app.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.valronix.day.AppTest;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full profile and its actions, and the drawer's favourites and missed calls (J46–J51, J73–J75). */
public class ProfileJobsTest extends AppTest {
    /**
     * Set by profileFromCard or by a test's own mainScreen call; drawerList reads it, so it must
     * be assigned before any drawer step.
     */
    private MainActivity main;

    /** Launches as a user of the sex, taps the first live row, then the card's photo: the full profile. */
    private ProfileActivity profileFromCard(String mySex) throws Exception {
        main = mainScreen(mySex);
        AbsListView grid = main.findViewById(R.id.gv_live);
        // The grid fills asynchronously, so the first row is clicked only once a row exists.
        assertTrue(host.waitFor(() -> grid.getCount() > 0));
        host.settle(300);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        host.settle(300);
        // The row tap opens the card with a loading state, and the card's view is read only once
        // loading has ended.
        assertTrue(host.waitFor(() -> !Host.loading()));
        // The card is a fragment tagged PopupProfileDialog on the main screen's fragment manager;
        // tapping its photo is the way into the full profile.
        main.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog").getView().findViewById(R.id.iv_profile).performClick();
        ProfileActivity profile = (ProfileActivity) host.follow();
        assertTrue(host.waitFor(() -> !text(profile, R.id.tv_video_call_point).equals("0"))); // reviews are in
        return profile;
    }

    /** Opens the profile's more menu and returns the item. */
    private View menu(ProfileActivity profile, int item) {
        profile.findViewById(R.id.fl_more).performClick();
        // The popup is the latest one Robolectric recorded for the application, and asserting that
        // it shows catches a menu that never opened.
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(item);
    }

    /** The toast the tap leads to once the backend has answered. */
    private String toastAfter(View button) {
        // The count is taken before the tap so that only a new toast ends the wait. The wait's
        // result is not asserted, so on a timeout the latest earlier toast is returned.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        host.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void fullProfileOfWomanShowsReviewsAndScore() throws Exception {
        signUp("newevecamw1", "f");
        signUp("newevecamm9", "m");
        // Two reviews of w1 by m9: 4 stars over 125 seconds with text, then 5 stars over 30
        // seconds with empty text.
        host.api.call("insertChatReview.php", "w_id", "newevecamm9", "r_id", "newevecamw1", "stars", "4", "review", "친절해요", "v_seconds", "125");
        host.api.call("insertChatReview.php", "w_id", "newevecamm9", "r_id", "newevecamw1", "stars", "5", "review", "", "v_seconds", "30");
        ProfileActivity profile = profileFromCard("m");
        assertEquals("w1, 25", text(profile, R.id.tv_nickname_age));
        assertEquals("안녕하세요", text(profile, R.id.tv_state_message));
        assertEquals("방금 전", text(profile, R.id.tv_act_time));
        assertEquals("알 수 없음", text(profile, R.id.tv_distance));
        // 4.5 is the mean of the stars, (4 + 5) / 2.
        assertEquals("4.5", text(profile, R.id.tv_video_call_point));
        // The score is asserted as 9.0, twice the 4.5 mean.
        assertEquals("9.0", text(profile, R.id.tv_video_call_score));
        ViewGroup reviews = profile.findViewById(R.id.ll_recent_review_area);
        assertEquals(2, reviews.getChildCount());
        // The later review (30 seconds, shown as 00:30) comes first, and its empty text hides the
        // content view.
        assertEquals("00:30", text(reviews.getChildAt(0), R.id.tv_time));
        assertEquals(View.GONE, reviews.getChildAt(0).findViewById(R.id.tv_content).getVisibility());
        // 125 seconds is 2 minutes 5 seconds, shown as 02:05.
        assertEquals("02:05", text(reviews.getChildAt(1), R.id.tv_time));
        assertEquals("친절해요", text(reviews.getChildAt(1), R.id.tv_content));
        assertEquals(4f, ((RatingBar) reviews.getChildAt(1).findViewById(R.id.rtb_value)).getRating(), 0.01);
    }

    @Test
    public void fullProfileOfManMasksScoreAndReviews() throws Exception {
        signUp("newevecamm1", "m");
        signUp("newevecamw9", "f");
        host.api.call("insertChatReview.php", "w_id", "newevecamw9", "r_id", "newevecamm1", "stars", "3", "review", "좋아요", "v_seconds", "60");
        ProfileActivity profile = profileFromCard("f");
        // A man's profile seen by a woman keeps the 3.0 average but masks the score with stars and
        // lists no reviews.
        assertEquals("3.0", text(profile, R.id.tv_video_call_point));
        assertEquals("*****", text(profile, R.id.tv_video_call_score));
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.ll_recent_review_area)).getChildCount());
    }

    @Test
    public void messageButtonOpensMessageDialog() throws Exception {
        signUp("newevecamw1", "f");
        ProfileActivity profile = profileFromCard("m");
        profile.findViewById(R.id.fl_message).performClick();
        host.settle(200);
        // MsgSendDialog is looked up on the profile's own fragment manager, not the main screen's.
        View dialog = profile.getSupportFragmentManager().findFragmentByTag("MsgSendDialog").getView();
        assertEquals("w1", text(dialog, R.id.tv_nickname));
        profile.onBackPressed();
        host.settle(200);
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("MsgSendDialog"));

        // Recreated (a rotation) with the dialog open, the screen comes back without it.
        profile.findViewById(R.id.fl_message).performClick();
        host.settle(200);
        profile.recreate();
        host.settle(200);
        // recreate replaces the activity object, so the new one is reached through
        // ProfileActivity.getInstance().
        assertNull(ProfileActivity.getInstance().getSupportFragmentManager().findFragmentByTag("MsgSendDialog"));
    }

    @Test
    public void ownProfileRefusesMessageAndHidesMenu() throws Exception {
        main = mainScreen("m");
        // The profile is started directly with the user's own id and sex, so the peer has the same
        // sex as the viewer.
        Intent intent = new Intent(host.app, ProfileActivity.class).putExtra("peer_id", me()).putExtra("nickname", "사용자m")
                .putExtra("sex", "m").putExtra("age", "30").putExtra("profile_img_url", "").putExtra("confirm", "1");
        ProfileActivity profile = host.start(ProfileActivity.class, intent);
        profile.findViewById(R.id.fl_message).performClick();
        assertEquals("같은 성별에게는 메시지를 보낼 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(profile.getSupportFragmentManager().findFragmentByTag("MsgSendDialog"));
        profile.findViewById(R.id.fl_more).performClick();
        // No popup was recorded at all, so the more menu never appeared.
        assertNull(shadowOf(host.app).getLatestPopupWindow());
    }

    @Test
    public void callButtonOpensCardWhoseVideoButtonRequestsCall() throws Exception {
        // mLastVchatTime is static on MyApplication; it is zeroed here and again at the end so
        // that its value does not carry between tests.
        MyApplication.mLastVchatTime = 0;
        signUp("newevecamm1", "m");
        ProfileActivity profile = profileFromCard("f");
        profile.findViewById(R.id.bn_video_call).performClick();
        host.settle(300);
        assertTrue(host.waitFor(() -> !Host.loading()));
        View card = profile.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog").getView();
        assertEquals("m1", text(card, R.id.tv_nickname));
        card.findViewById(R.id.ll_video_call).performClick();
        // The call screen is a started activity, so the test waits for its intent before checking
        // the class and the peer id.
        assertTrue(host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null));
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(VideoCallDialog.class.getName(), call.getComponent().getClassName());
        assertEquals("newevecamm1", call.getStringExtra("mPeerUserID"));
        // The request also reaches the backend as a missed call for m1, with this user first in
        // its req_list.
        JSONArray missed = host.api.call("getNotiAreaList.php", "type", "video_req_list", "id", "newevecamm1").getJSONArray("req_list");
        assertEquals(me(), missed.getJSONObject(0).getString("id"));
        MyApplication.mLastVchatTime = 0;
    }

    @Test
    public void blockFromProfileMenuAfterConfirm() throws Exception {
        signUp("newevecamw1", "f");
        ProfileActivity profile = profileFromCard("m");
        menu(profile, R.id.rly_block).performClick();
        // The block runs only from the confirm dialog's positive button, and the toast is read
        // once the backend has answered.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("이 회원을 차단하시겠습니까?", shadowOf(confirm).getMessage().toString());
        assertEquals("차단 목록에 추가되었습니다.", toastAfter(confirm.getButton(DialogInterface.BUTTON_POSITIVE)));
        // friendProc get_list with stype block returns the blocked ids under friendList.
        JSONArray blocks = host.api.call("friendProc.php", "type", "get_list", "id", me(), "stype", "block", "page", "0").getJSONArray("friendList");
        assertEquals("newevecamw1", blocks.getJSONObject(0).getString("id"));
    }

    @Test
    public void reportFromProfileMenuNeedsText() throws Exception {
        signUp("newevecamw1", "f");
        ProfileActivity profile = profileFromCard("m");
        menu(profile, R.id.rly_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // With the report text empty, the tap only toasts, and the dialog stays open.
        report.findViewById(R.id.btn_report).performClick();
        assertEquals("신고 내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.ID_ET_REPORT)).setText("욕설을 했어요");
        // Once text is filled in, the tap sends the report, and the dialog closes after the answer
        // arrives.
        assertEquals("신고가 접수되었습니다.", toastAfter(report.findViewById(R.id.btn_report)));
        assertFalse(report.isShowing());
    }

    @Test
    public void addFriendFromProfileMenuOnceOnly() throws Exception {
        signUp("newevecamw1", "f");
        ProfileActivity profile = profileFromCard("m");
        assertEquals("친구로 등록했습니다.", toastAfter(menu(profile, R.id.rly_friend)));
        JSONArray friends = host.api.call("friendProc.php", "type", "get_list", "id", me(), "stype", "friend", "page", "0").getJSONArray("friendList");
        assertEquals("newevecamw1", friends.getJSONObject(0).getString("id"));
        // The second add of the same user is refused with the already-a-friend toast.
        assertEquals("이미 친구로 등록된 회원입니다.", toastAfter(menu(profile, R.id.rly_friend)));
    }

    /**
     * Opens the drawer of main, switches to the given tab and waits until that list holds exactly
     * rows entries; any other final count fails the assertion.
     */
    private AbsListView drawerList(int pageTab, int listId, int rows) {
        main.findViewById(R.id.rl_menu).performClick();
        host.settle(1000); // the drawer slides
        assertTrue(main.drawerLayout.isDrawerOpen(main.drawerView));
        main.findViewById(pageTab).performClick();
        AbsListView list = main.findViewById(listId);
        assertTrue(host.waitFor(() -> list.getCount() == rows));
        // The extra settle lets rows be laid out so that getChildAt returns them.
        host.settle(300);
        return list;
    }

    @Test
    public void drawerListsFavouritesAndOpensProfile() throws Exception {
        signUp("newevecamw1", "f");
        main = mainScreen("m");
        drawerList(R.id.tv_popularity_list, R.id.lv_popularity, 0);
        // With no favourites, the empty label is VISIBLE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_popularity_empty).getVisibility());
        main.onBackPressed();
        host.settle(1000); // the drawer slides
        assertFalse(main.drawerLayout.isDrawerOpen(main.drawerView));

        host.api.call("videoBoardProc.php", "type", "set_user_like", "id", me(), "peer_id", "newevecamw1"); // liked on the card (J17)
        AbsListView list = drawerList(R.id.tv_popularity_list, R.id.lv_popularity, 1);
        // With one row, the empty label becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_popularity_empty).getVisibility());
        View row = list.getChildAt(0);
        // The three row texts are compared joined: nickname w1, 25 in the message field and 1 in
        // the time field.
        assertEquals("w1" + "25" + "1", text(row, R.id.tv_name) + text(row, R.id.tv_msg) + text(row, R.id.tv_time));
        row.findViewById(R.id.rl_content_bg).performClick();
        assertEquals("newevecamw1", shadowOf(host.app).getNextStartedActivity().getStringExtra("peer_id"));
    }

    @Test
    public void drawerListsMissedCallsWithCallerStateAndOpensProfile() throws Exception {
        for (String m : new String[]{"newevecamm1", "newevecamm2", "newevecamm3"}) signUp(m, "m");
        signUp("newevecamw9", "f");
        main = mainScreen("f");
        // All three men send video requests to the woman. Then m2's video setting is set to 0, and
        // m3 is put into a started call with w9.
        for (String m : new String[]{"newevecamm1", "newevecamm2", "newevecamm3"})
            host.api.call("videoProc.php", "type", "send", "id", m, "peer_id", me(), "kind", "video");
        host.api.call("settingProc.php", "type", "video", "id", "newevecamm2", "kind", "0");
        host.api.call("videoProc.php", "type", "videostate_v2", "kind", "start", "room_id", "r1", "id", "newevecamm3",
                "peerid", "newevecamw9", "req_res", "send", "chat_type", "video");
        AbsListView list = drawerList(R.id.tv_video_alarm, R.id.lsv_video_alarm, 3);
        // Rows come newest request first (m3, m2, m1), each labelled with the caller's state: in a
        // call, refusing calls, available.
        assertEquals("m3" + "통화 중", text(list.getChildAt(0), R.id.tv_name) + text(list.getChildAt(0), R.id.tv_msg));
        assertEquals("m2" + "통화 거부", text(list.getChildAt(1), R.id.tv_name) + text(list.getChildAt(1), R.id.tv_msg));
        assertEquals("m1" + "통화 가능", text(list.getChildAt(2), R.id.tv_name) + text(list.getChildAt(2), R.id.tv_msg));
        assertFalse(text(list.getChildAt(2), R.id.tv_time).isEmpty());
        list.getChildAt(2).findViewById(R.id.rl_content_bg).performClick();
        Intent profile = shadowOf(host.app).getNextStartedActivity();
        // The row tap passes the caller's id, sex and age to the profile.
        assertEquals("newevecamm1" + "m" + "25", profile.getStringExtra("peer_id") + profile.getStringExtra("sex") + profile.getStringExtra("age"));
    }

    @Test
    public void deleteMissedCallsOneThenAll() throws Exception {
        for (String m : new String[]{"newevecamm1", "newevecamm2", "newevecamm3"}) signUp(m, "m");
        main = mainScreen("f");
        for (String m : new String[]{"newevecamm1", "newevecamm2", "newevecamm3"})
            host.api.call("videoProc.php", "type", "send", "id", m, "peer_id", me(), "kind", "video");
        AbsListView list = drawerList(R.id.tv_video_alarm, R.id.lsv_video_alarm, 3);
        // Deleting the middle row (m2) removes it on the backend as well, leaving m3 then m1.
        list.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 2));
        JSONArray left = host.api.call("getNotiAreaList.php", "type", "video_req_list", "id", me()).getJSONArray("req_list");
        assertEquals(2, left.length());
        assertEquals("newevecamm3newevecamm1", left.getJSONObject(0).getString("id") + left.getJSONObject(1).getString("id"));

        // Delete-all empties the list and the backend's req_list, and shows the empty view.
        main.findViewById(R.id.rl_delete_all).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_video_alarm_empty).getVisibility());
        assertEquals(0, host.api.call("getNotiAreaList.php", "type", "video_req_list", "id", me()).getJSONArray("req_list").length());

        // opened again and the app closed before the lists come back: the late answers are dropped
        main.onBackPressed();
        host.settle(1000); // the drawer slides
        // While the backend holds its answers, reopening the drawer issues two requests, one per
        // list, and leaveBeforeReplies closes the screens once both are held.
        host.api.hold();
        main.findViewById(R.id.rl_menu).performClick();
        leaveBeforeReplies(() -> host.api.held() == 2, host::closeScreens); // favourites and missed calls
    }
}
