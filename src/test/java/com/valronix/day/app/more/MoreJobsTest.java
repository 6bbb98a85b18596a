/*
 * Checks the More tab of the main screen and the screens it leads to, against the host's backend
 * stub. Covered are attendance points, sharing, the plain rows, friend and block lists, notices
 * and events, the help desk form, the usage guide, warning links and settings. Most tests go
 * through more(), which opens the main screen and stores it in main, then open() to follow the
 * started activity. peer() seeds other users, and list() reads the backend's friend or block list
 * to confirm that a change reached it. toast() waits for an exact resource string and then clears
 * the toast record, so each call sees only toasts shown after the previous one.
 */
package com.valronix.day.app.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valronix.day.AppTest;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.home.LoginActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.NoticeActivity;
import com.valronix.day.app.home.PrivacyActivity;
import com.valronix.day.cam.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab's rows, friends and blocks, notices and events, help desk, guides and settings (J52–J54, J58–J63, J67–J72). */
public class MoreJobsTest extends AppTest {
    /**
     * Set by more() or by tests calling mainScreen; the tab rows and the point total are read from
     * it.
     */
    private MainActivity main;

    /** A friend list left open would be taken by MainActivity as the screen to show the next call review on. */
    @After
    public void closeFriendList() {
        // The destroy call is made only while an instance is still registered, so tests that never
        // opened the list skip it.
        if (FriendListActivity.getInstance() != null)
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(FriendListActivity.getInstance());
    }

    /** Launches a returning user, taps the More tab and returns the given row. */
    private View more(String sex, int row) throws Exception {
        main = mainScreen(sex);
        main.findViewById(R.id.tv_tab_more).performClick();
        // The tab's rows appear after the tap, so the wait needs a view that is both found and
        // shown.
        assertTrue(host.waitFor(() -> main.findViewById(row) != null && main.findViewById(row).isShown()));
        return main.findViewById(row);
    }

    private Activity open(View row) {
        // Taps the row and returns whatever activity that tap started.
        row.performClick();
        return host.follow();
    }

    /** Registers another user through the backend as that user's app would. */
    private String peer(String key, String nick, String sex) throws Exception {
        // Every user id in these tests carries the newevecam prefix, so the returned id can go
        // straight into friendProc calls.
        signUp("newevecam" + key, nick, sex);
        return "newevecam" + key;
    }

    private void toast(int res, Object... args) {
        // The expected text is formatted from the resource and args; for example, check_attend
        // with "10" gives the attendance message for 10 points.
        String want = host.app.getString(res, args);
        // The failure message holds both the expected and the latest toast, so a mismatch shows
        // what appeared instead.
        assertTrue(want + " / " + ShadowToast.getTextOfLatestToast(),
                host.waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast())));
        // Reset clears the latest toast, so the next toast() call cannot match this one again.
        ShadowToast.reset();
    }

    private View row(ListView list, int i) {
        // Rows are laid out asynchronously, and waiting for more than i children makes
        // getChildAt(i) non-null.
        assertTrue(host.waitFor(() -> list.getChildCount() > i));
        return list.getChildAt(i);
    }

    private JSONArray list(String id, String stype) throws Exception {
        // The friendList value is read as text and parsed into a new JSONArray.
        return new JSONArray(host.api.call("friendProc.php", "type", "get_list", "id", id, "page", "0", "stype", stype)
                .getString("friendList"));
    }

    @Test
    public void attendanceCreditsPointsOncePerDay() throws Exception {
        View row = more("m", R.id.ll_set_present_check);
        row.performClick();
        // Starting from 300 points, the first attendance adds 10, making 310 on screen.
        toast(R.string.check_attend, "10");
        assertEquals("310", text(main, R.id.tv_my_point));
        row.performClick();
        // A second tap the same day only toasts already_attend, and the total stays 310 on screen
        // and on the backend.
        toast(R.string.already_attend);
        assertEquals("310", text(main, R.id.tv_my_point));
        assertEquals("310", pointOf(me()));
        // tapped again and the app closed before the answer: the late answer is dropped
        host.api.hold();
        row.performClick();
        // One held request shows that the tap reached the backend before the screens close.
        leaveBeforeReplies(() -> host.api.held() == 1, host::closeScreens);
    }

    @Test
    public void shareSendsPlayLinkWithEncryptedReferrer() throws Exception {
        more("m", R.id.ll_set_share).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The share dialog's message names the 500-point reward.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("500"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store link, whose referrer is this user's id encrypted by
        // EncryptMgr.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=com.valronix.day.cam&hl=ko&referrer=" + EncryptMgr.encrypt(me())));
        // A friend who installs from the link signs up with me as referrer: I get the promised 500.
        host.api.call("accountProc.php", "type", "regist", "id", "newevecamFriend", "nickname", "친구", "age", "25",
                "gender", "f", "profile_img_url", "", "profile_msg", "", "location", "", "pid", me());
        // Signing up with pid set to this user credits the referrer: 300 starting points plus 500
        // gives 800.
        assertEquals("800", pointOf(me()));
    }

    @Test
    public void otherRowsOpenTheirScreensOrAToast() throws Exception {
        more("m", R.id.ll_set_group_chat).performClick();
        // The group-chat row only toasts a pointer to customer support. The cash-out row is
        // hidden, and the gift row reads 포인트충전.
        assertEquals("고객센터로 문의해주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.ll_out_money).getVisibility());
        assertEquals("포인트충전", text(main, R.id.tv_gifticon));
        assertTrue(Host.texts(main).contains(main.getString(R.string.charge_or_gifticon)));
        // Each pair maps a row id to the activity its tap must start. The friend and block rows
        // both open FriendListActivity and differ by the type extra.
        Object[][] rows = {{R.id.ll_set_gifticon, PointChargeActivity.class}, {R.id.ll_set_usage_history, PointHistoryActivity.class},
                {R.id.ll_set_setting, SettingActivity.class}, {R.id.ll_set_usage_guide, UsageGuideActivity.class},
                {R.id.ll_set_war, WarningActivity.class}, {R.id.ll_set_friend_list, FriendListActivity.class},
                {R.id.ll_set_block_list, FriendListActivity.class}, {R.id.ll_set_faq, PrivacyActivity.class},
                {R.id.ll_pro_edit, LoginActivity.class}};
        for (Object[] r : rows) {
            main.findViewById((Integer) r[0]).performClick();
            Intent next = shadowOf(host.app).getNextStartedActivity();
            assertEquals(((Class<?>) r[1]).getName(), next.getComponent().getClassName());
            // Extras are checked only where the target depends on them: block type, FAQ page index
            // 5, and edit mode for the profile form.
            if ((Integer) r[0] == R.id.ll_set_block_list) assertEquals("block", next.getStringExtra("type"));
            if ((Integer) r[0] == R.id.ll_set_faq) assertEquals(5, next.getIntExtra("PARAM_IDX", 0));
            if ((Integer) r[0] == R.id.ll_pro_edit) assertTrue(next.getBooleanExtra("PARAM_IS_EDIT", false));
        }
        main.findViewById(R.id.ll_set_service_center).performClick();
        // The help desk is a dialog fragment rather than an activity, so it is found by tag.
        assertTrue(host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog") != null));
    }

    @Test
    public void friendListShowsFriendsAndRemovesOne() throws Exception {
        View entry = more("m", R.id.ll_set_friend_list);
        // A woman and a man are added as friends on the backend before the list opens.
        for (String id : new String[]{peer("f1", "민지", "f"), peer("m1", "철수", "m")})
            host.api.call("friendProc.php", "type", "add", "id", me(), "peer_id", id);
        FriendListActivity screen = (FriendListActivity) open(entry);
        ListView list = screen.findViewById(R.id.list);
        // The later-added friend, 철수, comes first.
        assertEquals("철수", text(row(list, 0), R.id.tv_nickname));
        assertEquals("민지", text(row(list, 1), R.id.tv_nickname));
        // The message button on the same-sex friend's row is refused with a toast.
        row(list, 0).findViewById(R.id.rl_msg_write).performClick();
        toast(R.string.same_sex_msg_stop);
        row(list, 1).findViewById(R.id.rl_video_req).performClick();
        // A video request on the woman's row opens the card dialog, which back then closes.
        assertTrue(host.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog") != null && !Host.loading()));
        screen.onBackPressed();
        host.settle(200);

        // Deleting 민지 leaves one row in the adapter and one friend, m1, on the backend.
        row(list, 1).findViewById(R.id.iv_delete).performClick();
        toast(R.string.delete_friend);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, list(me(), "friend").length());
        assertEquals("newevecam" + "m1", list(me(), "friend").getJSONObject(0).getString("id"));
        row(list, 0).findViewById(R.id.iv_delete).performClick();
        toast(R.string.delete_friend);
        // After the last delete, the empty view shows.
        assertTrue(screen.findViewById(R.id.lly_friend_list_empty).isShown());
    }

    @Test
    public void blockListShowsBlockedUserAndUnblocks() throws Exception {
        View entry = more("m", R.id.ll_set_block_list);
        host.api.call("friendProc.php", "type", "block", "id", me(), "peer_id", peer("f1", "수지", "f"));
        FriendListActivity screen = (FriendListActivity) open(entry);
        // In block mode, the title changes, and each row hides its message and video buttons.
        assertEquals("차단 목록", text(screen, R.id.tv_title));
        ListView list = screen.findViewById(R.id.list);
        assertEquals("수지", text(row(list, 0), R.id.tv_nickname));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rl_msg_write).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.rl_video_req).getVisibility());
        row(list, 0).findViewById(R.id.iv_delete).performClick();
        toast(R.string.delete_block);
        assertTrue(screen.findViewById(R.id.lly_block_list_empty).isShown());
        // Unblocking empties the backend's block list as well.
        assertEquals(0, list(me(), "block").length());
    }

    @Test
    public void noticesShowOpenTheirLinkAndClearTheUnreadDot() throws Exception {
        main = mainScreen("m");
        // The notice text starts with a bracketed link, and the unread dot shows straight away.
        host.api.addNotice("[http://localhost/guide] 이용 가이드가 바뀌었습니다.");
        assertTrue(main.findViewById(R.id.tv_notice_unread).isShown());
        main.findViewById(R.id.rl_notice).performClick();
        NoticeActivity screen = (NoticeActivity) host.follow();
        ListView list = screen.findViewById(R.id.lv_notice);
        // The new notice takes row 0, pushing the existing one to row 1.
        assertEquals("서비스 이용 안내: 건전한 대화를 부탁드립니다.", text(row(list, 1), R.id.tv_content));
        row(list, 0).findViewById(R.id.ll_notice).performClick();
        // Tapping the new notice opens the link written in its brackets.
        assertEquals("http://localhost/guide", shadowOf(host.app).getNextStartedActivity().getDataString());
        screen.finish();
        // Only after a pause and resume of the main screen is the unread dot expected to be gone.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(main.findViewById(R.id.tv_notice_unread).isShown());
    }

    @Test
    public void runningEventOpensTheBrowserAndAnEndedOneOnlyToasts() throws Exception {
        main = mainScreen("m");
        // Adds an event titled 지난 이벤트, which the event list shows first as 종 료 됨.
        host.api.addEvent("2", "지난 이벤트");
        main.findViewById(R.id.rl_notice).performClick();
        NoticeActivity screen = (NoticeActivity) host.follow();
        ListView list = screen.findViewById(R.id.lv_notice);
        // Waits for the notice tab to fill before switching to the event tab.
        row(list, 0);
        screen.findViewById(R.id.tv_title_event).performClick();
        // The event rows are ready once row 1 has a status view.
        assertTrue(host.waitFor(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.tv_status) != null));
        assertEquals("종 료 됨", text(list.getChildAt(0), R.id.tv_status));
        list.getChildAt(0).findViewById(R.id.rl_item).performClick();
        assertEquals("이벤트 종료되었습니다.", ShadowToast.getTextOfLatestToast());
        // An ended event only toasts and starts no activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.rl_mark).getVisibility());
        list.getChildAt(1).findViewById(R.id.rl_item).performClick();
        Intent web = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        String target = host.api.call("eventProc.php", "id", me()).getJSONArray("eventList").getJSONObject(1).getString("target_url");
        // The browser URL is the event's target_url plus the URL-encoded, encrypted user id and
        // app id, then an smtp parameter whose value is not checked.
        assertTrue(web.getDataString().startsWith(target + "?id=" + URLEncoder.encode(EncryptMgr.encrypt(me()), "UTF-8") + "&appid="
                + URLEncoder.encode(EncryptMgr.encrypt("YOUR_APP_ID"), "UTF-8") + "&smtp="));
    }

    @Test
    public void helpDeskTakesAMessageButNotAnEmptyOne() throws Exception {
        more("m", R.id.ll_set_service_center).performClick();
        assertTrue(host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog") != null));
        View form = main.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog").getView();
        form.findViewById(R.id.tv_write).performClick();
        // Sending with empty text only toasts input_content, and the form stays open.
        toast(R.string.input_content);
        ((EditText) form.findViewById(R.id.et_talk)).setText("포인트가 안 들어왔어요");
        form.findViewById(R.id.tv_write).performClick();
        toast(R.string.received_comments);
        // After received_comments, the form has been dismissed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog"));

        // The reply to a message whose form was closed meanwhile crashes nothing.
        main.findViewById(R.id.ll_set_service_center).performClick();
        assertTrue(host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog") != null));
        DialogFragment again = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog");
        ((EditText) again.getView().findViewById(R.id.et_talk)).setText("포인트가 안 들어왔어요");
        host.api.hold();
        again.getView().findViewById(R.id.tv_write).performClick();
        // leaveBeforeReplies dismisses the form as soon as at least one send is held.
        leaveBeforeReplies(() -> host.api.held() > 0, again::dismiss);
    }

    @Test
    public void usageGuideShowsTheMensPricesFromTheSettings() throws Exception {
        Activity guide = open(more("m", R.id.ll_set_usage_guide));
        // A man sees only the men's section.
        assertTrue(guide.findViewById(R.id.ll_area_man).isShown());
        assertFalse(guide.findViewById(R.id.ll_area_woman).isShown());
        // The prices come from the backend's settings: 1800 points per video minute, with 1200 and
        // 100 appearing in two other lines.
        assertEquals("영상통화 1분: 1800 포인트", text(guide, R.id.tv_usage_guide_man3));
        assertTrue(text(guide, R.id.tv_usage_guide_man4).contains("1200"));
        assertTrue(text(guide, R.id.tv_usage_guide_man2).contains("100"));
        guide.findViewById(R.id.rl_policy).performClick();
        // The policy row opens the document screen with PARAM_IDX 2.
        assertEquals(2, shadowOf(host.app).getNextStartedActivity().getIntExtra("PARAM_IDX", 0));
    }

    @Test
    public void warningRowsOpenTheSafetyAndPoliceSites() throws Exception {
        Activity warning = open(more("m", R.id.ll_set_war));
        warning.findViewById(R.id.rl_cyber).performClick();
        assertEquals("https://www.cyber1388.kr:447/", shadowOf(host.app).getNextStartedActivity().getDataString());
        warning.findViewById(R.id.rl_police).performClick();
        Intent police = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, police.getAction());
        assertEquals("http://m.police.go.kr/m/main.html", police.getDataString());
    }

    @Test
    public void settingSwitchesAreSavedAndReadBackAndTheVersionShows() throws Exception {
        View entry = more("m", R.id.ll_set_setting);
        Activity setting = open(entry);
        assertEquals("1.0.0", text(setting, R.id.tv_app_version));
        // The defaults are alarm on and chat-entry setting off.
        assertTrue(setting.findViewById(R.id.bn_switch_alarm).isSelected());
        assertFalse(setting.findViewById(R.id.bn_switch_chatting_setting).isSelected());
        setting.findViewById(R.id.bn_switch_alarm).performClick();
        setting.findViewById(R.id.bn_switch_chatting_setting).performClick();
        // Each switch tap is written at once to the setting preferences as "0" or "1".
        assertEquals("0", host.app.getSharedPreferences("setting", 0).getString("alert", ""));
        assertEquals("1", host.app.getSharedPreferences("setting", 0).getString("enter", ""));
        setting.finish();
        // Reopening reads the saved values back, so both flipped states persist.
        Activity again = open(entry);
        assertFalse(again.findViewById(R.id.bn_switch_alarm).isSelected());
        assertTrue(again.findViewById(R.id.bn_switch_chatting_setting).isSelected());
        assertTrue(again.findViewById(R.id.bn_switch_sound).isSelected());
        again.findViewById(R.id.rl_sound).performClick(); // the row flips its switch as the switch does
        assertFalse(again.findViewById(R.id.bn_switch_sound).isSelected());
        assertEquals("0", host.app.getSharedPreferences("setting", 0).getString("sound", ""));
        again.findViewById(R.id.tv_license_view).performClick();
        // The license row starts no activity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void videoRequestSwitchFlipsAllowVideoBothWays() throws Exception {
        Activity setting = open(more("f", R.id.ll_set_setting));
        String fan = peer("m1", "철수", "m");
        // The man adds the woman as a friend, so her video switch changes allow_video on his
        // friend entry.
        host.api.call("friendProc.php", "type", "add", "id", fan, "peer_id", me());
        View sw = setting.findViewById(R.id.bn_switch_video_request);
        assertTrue(sw.isSelected());
        sw.performClick();
        assertTrue(host.waitFor(() -> !sw.isSelected()));
        // Turning the switch off sets allow_video to n on the backend.
        assertEquals("n", list(fan, "friend").getJSONObject(0).getString("allow_video"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // On resume, the main screen toasts that video requests are refused.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("수신거부중입니다."));
        setting.findViewById(R.id.rl_video_chatting_request).performClick();
        assertTrue(host.waitFor(sw::isSelected));
        // The row flips the switch back on, restoring allow_video to y.
        assertEquals("y", list(fan, "friend").getJSONObject(0).getString("allow_video"));
    }
}
