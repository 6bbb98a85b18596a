/*
 * Drives the app's call flows under Robolectric. Each test opens app screens and makes the other
 * party's backend calls itself through host.api, then checks the toasts, pushes, intents and
 * backend state that follow. Screens the app asks to open are taken from the started-activity
 * queue by follow and built by start. Every controller and PeerDevice is recorded so closeScreens
 * can tear them down after each test. PeerDevice plays the remote side of a room: it connects its
 * own WebSocketRTCClient to host.room, creates a PeerConnection once joined, and relays offers,
 * answers and ICE candidates through that client. Time moves by idling the main looper one second
 * at a time.
 */
package org.bradarex.apprtc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valronix.day.AppTest;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.VideoCallDialog;
import com.valronix.day.app.home.VideoReceiveDialog;
import com.valronix.day.app.home.VideoReviewDialog;
import com.valronix.day.app.model.LiveListInfo;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video and voice calls (J38–J45), with the peer's device played by the test. */
public class CallJobsTest extends AppTest {
    /**
     * Every controller built by start, in creation order; closeScreens reverses it so the newest
     * screen is torn down first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Remote devices created by join; each leaves its room before any screen is closed.
     */
    private final List<PeerDevice> peers = new ArrayList<>();

    /** The time of the last call request is static: a fresh app process starts it at 0. */
    @Before
    public void freshCallState() {
        // Reset before each test so a request time left by an earlier test in the same process
        // cannot trigger the repeat-request delay that
        // requestIsRefusedForSameSexFewPointsTooSoonBusyOrBlocked checks.
        MyApplication.mLastVchatTime = 0;
    }

    /**
     * Peers disconnect first, so their channels are gone before the call screens they talk to are
     * destroyed.
     */
    @After
    public void closeScreens() {
        for (PeerDevice p : peers) p.client.disconnectFromRoom();
        // Reversing in place is harmless because JUnit builds a fresh instance, with fresh lists,
        // for each test.
        Collections.reverse(screens);
        for (ActivityController<?> c : screens) {
            try {
                // Lifecycle steps run in order. A screen the app already finished or destroyed (as
                // MainActivity in answeredCallWaitsInItsRoomWhenTheMainScreenIsGone) may throw
                // here; that is swallowed so the remaining controllers still close.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    // ---- J38 request, J39 wait or cancel ----

    @Test
    public void profileCardRequestsVideoCallAndOpensWaitingScreen() throws Exception {
        // The peer is a man and this device's user is "f", so the same-sex refusal does not apply.
        String peer = peer("CardMan", "m");
        MainActivity main = mainScreen("f");
        // Taps the video button on the peer's profile card in the live tab.
        fromCard(main, peer, R.id.ll_video_call);
        VideoCallDialog waiting = follow(VideoCallDialog.class);
        assertEquals(waiting.getString(R.string.video_calling), text(waiting, R.id.tv_title));
        assertEquals("CardMan", text(waiting, R.id.tv_nickname));
        // The request reaches the backend as a request_video_chat push for the peer, naming this
        // device's user as calluserid.
        assertEquals(me(), pushFor(peer, "request_video_chat").get("calluserid"));
    }

    @Test
    public void requestIsRefusedForSameSexFewPointsTooSoonBusyOrBlocked() throws Exception {
        // Each peer tests one refusal: same sex, too few points, too soon, busy, blocked.
        String man = peer("SameMan", "m"), rich = peer("RichWoman", "f"), busy = peer("BusyWoman", "f"),
                blocker = peer("BlockWoman", "f");
        // Here this device is a man, so a male peer is refused and calls to women cost him points.
        host.returningUser("사용자m", "m");
        // Only RichWoman buys points, so she can afford the seven balloons sent next.
        buyPoints(rich);
        balloons(rich, me(), 7); // 300 + 350 = 650 points: enough for a voice call (600), not a video call (900)
        MainActivity main = (MainActivity) host.launch(screen -> { });
        // BusyWoman is in a call with RichWoman
        host.api.call("videoProc.php", "type", "videostate_v2", "kind", "start", "id", busy, "peerid", rich,
                "room_id", "elsewhere", "req_res", "send", "chat_type", "video");

        // Switches the live tab to men so SameMan is in the grid fromCard searches.
        main.findViewById(R.id.tv_man).performClick();
        fromCard(main, man, R.id.ll_video_call);
        // The same-sex refusal is local: a toast, with no request sent.
        assertEquals(main.getString(R.string.same_sex_va_stop), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.tv_women).performClick();
        fromCard(main, rich, R.id.ll_video_call);
        // At 650 points a video call (900) brings up the charge dialog instead of a request. It is
        // dismissed so the next tap lands on the card, not the dialog.
        assertEquals(main.getString(R.string.ask_point_charge), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        fromCard(main, rich, R.id.ll_audio_call);
        // The voice call is affordable but comes right after the previous attempt, so the delay
        // message formatted with 5 is shown. Only its text from the second character on is
        // compared.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.vcall_delay_msg, 5).substring(1)));
        // None of the three refused attempts queued a push for RichWoman.
        assertTrue(host.api.takePushesForUser(rich).isEmpty());

        // Lets five seconds pass so the next request is not refused as too soon.
        host.settle(5000);
        fromCard(main, busy, R.id.ll_audio_call);
        // The busy refusal depends on the backend's answer, so the toast is waited for rather than
        // read at once.
        assertTrue(host.waitFor(() -> main.getString(R.string.videocall_busy).equals(ShadowToast.getTextOfLatestToast())));
        host.settle(5000);
        // The block is made from BlockWoman's side, with this user as peer_id.
        host.api.call("friendProc.php", "type", "block", "id", blocker, "peer_id", me());
        fromCard(main, blocker, R.id.ll_audio_call);
        assertTrue(host.waitFor(() -> main.getString(R.string.fail_audio_chat).equals(ShadowToast.getTextOfLatestToast())));
        // && short-circuits: BlockWoman's queue is taken only when BusyWoman's is empty.
        assertTrue(host.api.takePushesForUser(busy).isEmpty() && host.api.takePushesForUser(blocker).isEmpty());
    }

    @Test
    public void waitingScreenCountsDownAndCancelTellsThePeer() throws Exception {
        String peer = peer("WaitMan", "m");
        mainScreen("f");
        // Opens the waiting screen directly with the intent requestVideoAudioChat uses, skipping
        // the card.
        VideoCallDialog waiting = start(VideoCallDialog.class, waitingIntent(peer, "WaitMan"));
        // The first shown count is kept so the test can wait for its first change. After that
        // change the label must show the count formatted with 18.
        String first = text(waiting, R.id.tv_second);
        assertTrue(host.waitFor(() -> !text(waiting, R.id.tv_second).equals(first)));
        assertEquals(waiting.getString(R.string.video_calling_count, 18), text(waiting, R.id.tv_second));
        // Back does not close the waiting screen; only cancel ends it.
        waiting.onBackPressed();
        assertFalse(waiting.isFinishing());

        waiting.findViewById(R.id.tv_video_call_cancel).performClick();
        // Cancel sends the peer refuse_video_audio_chat, with this user as calluserid.
        assertEquals(me(), pushFor(peer, "refuse_video_audio_chat").get("calluserid"));
        assertTrue(host.waitFor(waiting::isFinishing));
        // Cancelling also clears the shared Common.call_id to an empty string.
        assertEquals("", Common.call_id);
    }

    @Test
    public void unansweredWaitingAndRingingScreensCloseThemselves() throws Exception {
        // SilentMan never answers the waiting screen; LateMan rings this device while it waits.
        String callee = peer("SilentMan", "m"), caller = peer("LateMan", "m");
        MainActivity main = mainScreen("f");
        VideoCallDialog waiting = start(VideoCallDialog.class, waitingIntent(callee, "SilentMan"));
        // while the app is in the background a call comes in and the push service rings at once
        host.pressHome();
        // The backend call a caller's app makes. deliverPushes hands the queued push to this
        // device, which then starts the ringing screen.
        host.api.call("videoProc.php", "type", "send", "id", caller, "peer_id", me(), "kind", "audio");
        host.deliverPushes();
        VideoReceiveDialog ringing = follow(VideoReceiveDialog.class);
        assertEquals(main.getString(R.string.receive_audio_call), text(ringing, R.id.tv_title));
        // Back is pressed on the ringing screen. The test only checks later that it finished once
        // the timeout passed.
        ringing.onBackPressed();

        // 20.5 s outlasts both screens' waits. The waiting screen shows videocall_not_ready and
        // the ringing screen auto_finish_by_unaccept.
        host.settle(20500);
        assertTrue(waiting.isFinishing() && ringing.isFinishing());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.videocall_not_ready)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.auto_finish_by_unaccept)));
        // Closing the ringing screen on timeout queues no push for the caller.
        assertTrue(host.api.takePushesForUser(caller).isEmpty());
    }

    // ---- J40 answer ----

    @Test
    public void incomingCallInForegroundIsAnsweredIntoANewRoom() throws Exception {
        String peer = peer("RingMan", "m");
        mainScreen("f");
        // LateMan-style request of kind audio, delivered to this device in the foreground.
        host.api.call("videoProc.php", "type", "send", "id", peer, "peer_id", me(), "kind", "audio");
        host.deliverPushes();
        VideoReceiveDialog ringing = follow(VideoReceiveDialog.class);
        assertEquals(ringing.getString(R.string.receive_audio_call), text(ringing, R.id.tv_title));
        assertEquals("RingMan", text(ringing, R.id.tv_nickname));

        // Answering starts VideoChatActivity. The intent extras below tell it this side receives
        // an audio call from the peer.
        ringing.findViewById(R.id.ll_receive).performClick();
        VideoChatActivity call = follow(VideoChatActivity.class);
        assertEquals("receive", call.getIntent().getStringExtra("kind"));
        assertEquals("audio", call.getIntent().getStringExtra("mode"));
        assertEquals(peer, call.getIntent().getStringExtra("peerid"));
        Map<String, String> response = pushFor(peer, "response_audio_chat");
        // The room id returned in response_audio_chat starts with this user's id with hyphens
        // removed; for example, an id "ab-cd" gives a room starting "abcd".
        assertTrue(response.get("videosockid").startsWith(me().replace("-", "")));
    }

    @Test
    public void manAnsweringRefusesBlocksLacksPointsOrIsChargedUntilEmpty() throws Exception {
        // AskWoman has points to pay for calls; PestWoman is reported and blocked.
        String woman = peer("AskWoman", "f"), pest = peer("PestWoman", "f");
        host.returningUser("사용자m", "m");
        buyPoints(woman);
        balloons(woman, me(), 7); // 650 points
        MainActivity main = (MainActivity) host.launch(screen -> { });

        // Refusing sends AskWoman refuse_video_audio_chat from this user.
        ring(woman, "audio").findViewById(R.id.ll_refuse).performClick();
        assertEquals(me(), pushFor(woman, "refuse_video_audio_chat").get("calluserid"));

        // Report opens a confirmation dialog after a short settle. Its positive button blocks
        // PestWoman.
        ring(pest, "audio").findViewById(R.id.ll_report).performClick();
        host.settle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> main.getString(R.string.added_to_block).equals(ShadowToast.getTextOfLatestToast())));
        // After the block the backend answers PestWoman's new request with result "userblock"
        // instead of ringing.
        assertEquals("userblock", host.api.call("videoProc.php", "type", "send", "id", pest, "peer_id", me(), "kind", "audio").getString("result"));

        // Accepting a video call at 650 points (under 900) shows the charge dialog. AskWoman also
        // gets refuse_video_audio_chat_notenough, and reject_video_chat becomes the latest message
        // in her chat with this user.
        ring(woman, "video").findViewById(R.id.ll_receive).performClick();
        host.settle(100);
        assertEquals(main.getString(R.string.ask_point_charge), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        pushFor(woman, "refuse_video_audio_chat_notenough");
        assertTrue(host.waitFor(() -> main.getString(R.string.reject_video_chat).equals(lastChat(woman, me()))));

        // Voice costs 600, which 650 covers, so this answer opens the call.
        ring(woman, "audio").findViewById(R.id.ll_receive).performClick();
        VideoChatActivity call = follow(VideoChatActivity.class);
        // Her device joins, without video, the room named in the response push.
        PeerDevice device = join(false, pushFor(woman, "response_audio_chat").get("videosockid"));
        waitConnected(call);
        idle(68); // charged locally at 10 s (650 - 600) and 40 s (-550); at 70 s the balance is negative
        assertFalse(call.isFinishing());
        // One more tick reaches the charge that leaves the balance negative. The call ends and the
        // peer's channel closes.
        idle(1);
        assertTrue(host.waitFor(() -> device.closed));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.end_call)));
    }

    @Test
    public void answeredCallWaitsInItsRoomWhenTheMainScreenIsGone() throws Exception {
        MainActivity main = mainScreen("f");
        ring(peer("GoneMan", "m"), "audio").findViewById(R.id.ll_receive).performClick();
        new android.app.Instrumentation().callActivityOnDestroy(main); // the system reclaims it behind the call
        // The call screen's start was queued before MainActivity was destroyed, so follow still
        // finds it.
        VideoChatActivity call = follow(VideoChatActivity.class);
        host.settle(1500); // the room is joined
        // The call screen stays open in its room without the main screen behind it.
        assertFalse(call.isFinishing());
    }

    // ---- J41 hold a call, J42 points after it ----

    @Test
    public void videoCallAsCalleeConnectsChargesAndHangsUp() throws Exception {
        mainScreen("f");
        // A man who bought points calls by video, and this device answers.
        Call c = answeredCall("VideoMan", true);
        assertTrue(host.waitFor(() -> c.device.connected));
        // The counter is at zero right after waitConnected sees the first connected tick.
        assertEquals("00 : 00", label(c.screen));
        idle(9);
        assertEquals("00 : 09", label(c.screen));
        // The caller's backend balance drops by one 900 video charge from the 13300 the test
        // expects him to have.
        assertTrue(host.waitFor(() -> point(c.peer) == 13300 - 900));
        // This receiver's balance is expected at 300 + 306 after that first charge.
        assertEquals(300 + 306, point(me()));
        // statevideo "1" marks the caller as in a call.
        assertEquals("1", statevideo(c.peer));

        // Clicking the local view moves the click listener: afterwards only the remote view has
        // one.
        View local = c.screen.findViewById(R.id.local_video_view), remote = c.screen.findViewById(R.id.remote_video_view);
        local.performClick();
        assertTrue(remote.hasOnClickListeners() && !local.hasOnClickListeners());
        // The switch-camera control is found by its text, like the other call controls.
        tap(c.screen, R.string.switch_camera);
        // Brings the call to about a minute, after which her daily ranking score is 900.
        idle(51);
        assertTrue(host.waitFor(() -> rankPoint(me()) == 900));

        tap(c.screen, R.string.call_end);
        assertTrue(ShadowToast.showedToast(c.screen.getString(R.string.end_call)));
        assertTrue(host.waitFor(() -> c.device.closed));
        // Hanging up resets statevideo to "0" for both users.
        assertTrue(host.waitFor(() -> statevideo(c.peer).equals("0") && statevideo(me()).equals("0")));
        // A second 900 charge is billed by the time the call ends.
        assertTrue(host.waitFor(() -> point(c.peer) == 13300 - 1800));
        // 612 is twice the 306 she earned per charge.
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(c.screen.getString(R.string.total_point_reserve, "612"))));
        follow(VideoReviewDialog.class);
    }

    @Test
    public void voiceCallAsCallerJoinsPeerRoomAndHangsUp() throws Exception {
        // The roles are reversed: this device is a man calling a woman by voice.
        String woman = peer("VoiceWoman", "f");
        host.returningUser("사용자m", "m");
        buyPoints(woman);
        balloons(woman, me(), 7); // 650 points
        MainActivity main = (MainActivity) host.launch(screen -> { });
        // 650 points cover the 600 voice price, so the request goes out and the waiting screen
        // opens.
        fromCard(main, woman, R.id.ll_audio_call);
        follow(VideoCallDialog.class);
        // Waits until the request reaches her, as her app would receive it.
        pushFor(woman, "request_audio_chat");
        // her app accepts: it opens its own room, joins it and tells the backend
        String room = woman + "1700000000000";
        PeerDevice device = join(false, room);
        // Her acceptance carries the room as videosockid. The backend pushes the response that
        // makes this device open the call screen in her room.
        host.api.call("videoProc.php", "type", "receive", "id", woman, "peerid", me(), "videosockid", room,
                "callkind", "send", "kind", "audio");
        // Delivers pushes repeatedly until at least one arrives.
        assertTrue(host.waitFor(() -> host.deliverPushes() > 0));
        VideoChatActivity call = follow(VideoChatActivity.class);
        assertEquals("send", call.getIntent().getStringExtra("kind"));
        // The joined room is passed as peer_video_sock_id, not generated locally.
        assertEquals(room, call.getIntent().getStringExtra("peer_video_sock_id"));
        waitConnected(call);
        assertTrue(host.waitFor(() -> device.connected));
        assertTrue(host.waitFor(() -> statevideo(woman).equals("1")));

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // A voice call starts with the speaker on and the microphone unmuted; each button toggles
        // one of them.
        assertTrue(audio.isSpeakerphoneOn() && !audio.isMicrophoneMute());
        call.findViewById(R.id.bn_speaker).performClick();
        call.findViewById(R.id.bn_mic).performClick();
        assertTrue(!audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
        call.findViewById(R.id.bn_mic).performClick();
        assertFalse(audio.isMicrophoneMute());

        idle(9); // at 10 s his screen deducts the price locally and her app has the backend charge him
        // Her app's backend charge for the first paid period, times 1.
        host.api.call("pointVideoProc.php", "type", "pay_call", "call_type", "audio", "sendId", woman, "receiveId", me(),
                "room_id", room, "times", "1");
        tap(call, R.string.call_end);
        assertTrue(host.waitFor(() -> device.closed));
        assertTrue(host.waitFor(() -> statevideo(woman).equals("0")));
        // His total spend, one 600 voice charge, is shown after the call.
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.total_point_use, "600"))));
        // 650 − 600 = 50, shown on the main screen.
        assertEquals("50", ((TextView) main.findViewById(R.id.tv_my_point)).getText().toString());
        follow(VideoReviewDialog.class);
    }

    @Test
    public void callEndsWhenPayerLacksPointsOrNobodyJoins() throws Exception {
        MainActivity main = mainScreen("f");
        // PoorMan buys no points, so the first charge must fail.
        Call poor = answeredCall("PoorMan", false);
        idle(9);
        // At the 10 s charge the app shows point_small and ends the call.
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.point_small))));
        assertTrue(host.waitFor(() -> poor.device.closed));
        assertTrue(host.waitFor(() -> statevideo(poor.peer).equals("0")));

        // Second case: a caller who requests a call and never joins the room.
        String late = peer("NoShowMan", "m");
        host.api.call("videoProc.php", "type", "send", "id", late, "peer_id", me(), "kind", "video");
        host.deliverPushes();
        follow(VideoReceiveDialog.class).findViewById(R.id.ll_receive).performClick();
        VideoChatActivity call = follow(VideoChatActivity.class);
        pushFor(late, "response_video_chat"); // he never joins: the wait is measured on the wall clock
        // Nine real seconds pass, then the loop ticks the looper one second at a time until
        // waiting_3 is shown.
        host.settle(9000);
        assertTrue(host.waitFor(() -> {
            idle(1);
            return ShadowToast.showedToast(main.getString(R.string.waiting_3));
        }));
        // The call ends after the wait, with end_call as the latest toast.
        assertEquals(main.getString(R.string.end_call), ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(call::isFinishing));
    }

    // ---- J43 review, J44 report ----

    @Test
    public void reviewAfterAMinuteNeedsAStarAndIsStored() throws Exception {
        mainScreen("f");
        Call c = answeredCall("ReviewMan", true);
        // A minute of connected time. Together with the connect tick the stored length comes to
        // the 61 checked below.
        idle(60);
        // The remote side leaving the room ends the call and opens the review dialog.
        c.device.client.disconnectFromRoom(); // he hangs up
        VideoReviewDialog review = follow(VideoReviewDialog.class);
        ((EditText) review.findViewById(R.id.et_review)).setText("즐거운 통화");
        // Submitting with no star shows evaluation_dialog_msg and keeps the dialog open.
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(review.getString(R.string.evaluation_dialog_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(review.isFinishing());

        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(4);
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a phone whose language writes 4,0
        // Under this locale the rating would format as 4,0. The stored value must still be "4.0".
        review.findViewById(R.id.tv_review_other_user).performClick();
        // Restored right after the click so later code sees the usual locale.
        Locale.setDefault(was);
        assertTrue(host.waitFor(review::isFinishing));
        assertEquals(review.getString(R.string.warning_review), ShadowToast.getTextOfLatestToast());
        // The newest review row stored for the caller.
        JSONObject stored = host.api.call("getReviewList.php", "id", c.peer).getJSONArray("reviewList").getJSONObject(0);
        assertEquals(me(), stored.getString("id"));
        assertEquals("4.0", stored.getString("stars"));
        assertEquals("즐거운 통화", stored.getString("review"));
        assertEquals("61", stored.getString("seconds"));
    }

    @Test
    public void reportNeedsTextAndKeepsReviewOpenButShortCallIsNotReviewed() throws Exception {
        mainScreen("f");
        Call c = answeredCall("RudeMan", true);
        // Five seconds is under the minute a review needs.
        idle(5);
        // The first back press only warns.
        c.screen.onBackPressed();
        assertEquals(c.screen.getString(R.string.text_back_press), ShadowToast.getTextOfLatestToast());
        c.screen.onBackPressed(); // twice ends the call
        assertTrue(host.waitFor(() -> c.device.closed));
        VideoReviewDialog review = follow(VideoReviewDialog.class);
        review.findViewById(R.id.ll_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        // A reason is picked but the text is empty, so submitting shows report_dialog_msg and the
        // report dialog stays.
        report.findViewById(R.id.lly_radio2).performClick();
        report.findViewById(R.id.btn_report).performClick();
        assertEquals(review.getString(R.string.report_dialog_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.ID_ET_REPORT)).setText("욕설");
        // With text, submitting sends the report and closes the report dialog.
        report.findViewById(R.id.btn_report).performClick();
        assertFalse(report.isShowing());
        assertTrue(host.waitFor(() -> review.getString(R.string.report_success).equals(ShadowToast.getTextOfLatestToast())));
        // Reporting leaves the review dialog open.
        assertFalse(review.isFinishing());

        ((RatingBar) review.findViewById(R.id.rtb_value)).setRating(1);
        // A one-star review of a call under a minute is rejected with warning_one_minute. The
        // dialog closes and nothing is stored.
        review.findViewById(R.id.tv_review_other_user).performClick();
        assertEquals(review.getString(R.string.warning_one_minute), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        assertEquals(0, host.api.call("getReviewList.php", "id", c.peer).getJSONArray("reviewList").length());
    }

    // ---- J45 declined, busy, callee lacks points ----

    @Test
    public void callerLearnsDeclinedBusyOrNoPointsOnlyFromTheCalledPeer() throws Exception {
        // OtherMan is a third user whose answers must be ignored by the waiting screen.
        String peer = peer("NoMan", "m"), other = peer("OtherMan", "m");
        MainActivity main = mainScreen("f");
        // Each answer type must close the waiting screen with its own toast.
        declined(main, peer, other, "refuse_video_audio_chat", R.string.videocall_cancel);
        declined(main, peer, other, "busy_video_audio_chat", R.string.videocall_busy);
        declined(main, peer, other, "refuse_video_audio_chat_notenough", R.string.man_point_empty);
    }

    // ---- the peer's part and the host's part ----

    /** A call this device (a woman) answered: its screen, the caller and his device in the room. */
    private static class Call {
        String peer;
        VideoChatActivity screen;
        /**
         * The caller's device, joined to the room as the remote side.
         */
        PeerDevice device;
    }

    /** A man calls by video, this device answers (J40) and both connect through the room server. */
    private Call answeredCall(String name, boolean paying) throws Exception {
        Call c = new Call();
        c.peer = peer(name, "m");
        // Without points the caller's charges fail, which
        // callEndsWhenPayerLacksPointsOrNobodyJoins relies on.
        if (paying) buyPoints(c.peer);
        ring(c.peer, "video").findViewById(R.id.ll_receive).performClick();
        c.screen = follow(VideoChatActivity.class);
        // The room this device named in its response push.
        String room = pushFor(c.peer, "response_video_chat").get("videosockid");
        c.device = join(true, room);
        // his app, once in the room, tells the backend the call started
        host.api.call("videoProc.php", "type", "videostate_v2", "kind", "start", "id", c.peer, "peerid", me(),
                "room_id", room, "req_res", "send", "chat_type", "video");
        // Returns only after the call screen's counter has started.
        waitConnected(c.screen);
        return c;
    }

    /** The peer calls this device; the push rings it. */
    private VideoReceiveDialog ring(String peer, String mode) throws Exception {
        // mode is "audio" or "video"; it selects the ringing screen's title.
        host.api.call("videoProc.php", "type", "send", "id", peer, "peer_id", me(), "kind", mode);
        host.deliverPushes();
        return follow(VideoReceiveDialog.class);
    }

    /** The called peer's app answers the waiting call with a push of the given type. */
    private void declined(MainActivity main, String peer, String other, String type, int toast) throws Exception {
        VideoCallDialog waiting = start(VideoCallDialog.class, waitingIntent(peer, "NoMan"));
        // An answer from anyone but the called peer leaves the waiting screen open.
        answer(other, type);
        assertFalse(waiting.isFinishing());
        answer(peer, type);
        assertTrue(waiting.isFinishing());
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void answer(String from, String type) throws Exception {
        // Posts a push of the given type, from the given user and addressed to this user, with
        // empty callkind and point.
        host.api.call("fcmProc.php", "type", type, "calluserid", from, "callnickname", "x", "callkind", "",
                "friendUserId", me(), "point", "");
        host.deliverPushes();
        // Runs the main-looper work the delivered push scheduled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent MainActivity.requestVideoAudioChat starts the waiting screen with. */
    private Intent waitingIntent(String peer, String nick) {
        // Extras for a male peer aged 25, video on.
        return new Intent(host.app, VideoCallDialog.class).putExtra("mPeerUserID", peer).putExtra("peerprofileimgurl", "")
                .putExtra("peersex", "m").putExtra("peerage", "25").putExtra("peernic", nick).putExtra("hit", "0")
                .putExtra("confirm", "1").putExtra("is_video", true);
    }

    /** Taps the peer on the live tab, waits for the profile card, and taps its call button. */
    private void fromCard(MainActivity main, String peer, int button) {
        GridView grid = main.findViewById(R.id.gv_live);
        // The grid fills asynchronously; the assertion message is the peer id.
        assertTrue(peer, host.waitFor(() -> position(grid, peer) >= 0));
        int at = position(grid, peer);
        // Clicks with a freshly built row view, using the position as the row id as well.
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
        shadowOf(Looper.getMainLooper()).idle();
        // The profile card is found by its fragment tag after the click's work runs.
        Fragment card = main.getSupportFragmentManager().findFragmentByTag("PopupProfileDialog");
        assertTrue(host.waitFor(() -> !text(card.getView(), R.id.tv_video_call_score).equals("0"))); // its info has loaded
        card.getView().findViewById(button).performClick();
        // Lets the button's work run before the caller checks results.
        host.settle(200);
    }

    /**
     * Linear scan by uid. It returns −1 when absent, so the wait in fromCard keeps retrying.
     */
    private static int position(GridView grid, String peer) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (peer.equals(((LiveListInfo) grid.getAdapter().getItem(i)).uid)) return i;
        return -1;
    }

    /** The peer device's part of a call: its own signalling client and stand-in peer connection. */
    private static class PeerDevice implements AppRTCClient.SignalingEvents, PeerConnection.Observer, SdpObserver {
        /**
         * This object receives the client's signalling events.
         */
        final WebSocketRTCClient client = new WebSocketRTCClient(this, new LooperExecutor());
        final boolean video;
        PeerConnection pc;
        /**
         * Written from client and connection callbacks and read by the test's waits; volatile
         * makes those writes visible across threads.
         */
        volatile boolean connected, closed;

        PeerDevice(boolean video) {
            this.video = video;
        }

        @Override
        public void onConnectedToRoom(AppRTCClient.SignalingParameters p) {
            // Audio uses OPUS; VP8 video is used only for a video device.
            pc = new PeerConnectionFactory().createPeerConnection("OPUS", video ? "VP8" : null, this);
            // The initiator makes the offer. Otherwise an offer already held by the room is
            // applied, and an answer follows.
            if (p.initiator) pc.createOffer(this);
            else if (p.offerSdp != null) onRemoteDescription(p.offerSdp);
            // Candidates the room already held when joining.
            for (IceCandidate c : p.iceCandidates) pc.addIceCandidate(c);
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            // On an offer, an answer is created and then sent by onCreateSuccess.
            pc.setRemoteDescription(this, sdp);
            if (sdp.type == SessionDescription.Type.OFFER) pc.createAnswer(this);
        }

        @Override
        public void onRemoteIceCandidate(IceCandidate candidate) {
            pc.addIceCandidate(candidate);
        }

        @Override
        public void onChannelClose() {
            // Either close or error marks the device closed, which the tests read as the call
            // having ended.
            closed = true;
        }

        @Override
        public void onChannelError(String description) {
            closed = true;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The description is sent through signalling before it is set locally.
            if (sdp.type == SessionDescription.Type.OFFER) client.sendOfferSdp(sdp);
            else client.sendAnswerSdp(sdp);
            pc.setLocalDescription(this, sdp);
        }

        /**
         * Results are ignored; any failure shows only as connected never becoming true.
         */
        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is forwarded to the room.
            client.sendLocalIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // Latches: later state changes never clear it.
            if (state == PeerConnection.IceConnectionState.CONNECTED) connected = true;
        }
    }

    private PeerDevice join(boolean video, String room) {
        PeerDevice p = new PeerDevice(video);
        // Recorded before connecting, so closeScreens disconnects it even when the test fails
        // afterwards.
        peers.add(p);
        p.client.connectToRoom(new AppRTCClient.RoomConnectionParameters(host.room.url(), room, false));
        return p;
    }

    /** A signed-up user of the given sex, logged in on its own device (push key). */
    private String peer(String name, String sex) throws Exception {
        // Ids are built from the name, so names must be unique within a test.
        String id = "newevecam" + name;
        signUp(id, name, sex);
        // A push key of its own per peer, so pushes can be taken per user.
        host.api.call("login.php", "id", id, "pkey", "pk-" + name);
        return id;
    }

    private void buyPoints(String id) throws Exception {
        // The purchase token includes the id, so each user's purchase is distinct.
        host.api.call("purchaseProcClone.php", "type", "purchase", "id", id,
                "purchase_info", "{\"productId\":\"point_10000\",\"purchaseToken\":\"t-" + id + "\"}");
    }

    /** Star balloons sent from one user to another (each costs the sender 100 and gives 50). */
    private void balloons(String from, String to, int count) throws Exception {
        // The count is sent as a string.
        host.api.call("balloonProc.php", "type", "send", "sendId", from, "receiveId", to, "balloon_count", "" + count);
    }

    private String lastChat(String viewer, String peer) {
        // Any failure, including no chat yet, gives "", so a wait on it keeps retrying.
        try {
            return host.api.call("chatProc.php", "type", "get_chat", "id", viewer, "peer_id", peer)
                    .getJSONArray("chatList").getJSONObject(0).getString("content");
        } catch (Exception e) {
            return "";
        }
    }

    /** Today's ranking score of a woman. */
    private long rankPoint(String id) {
        try {
            // Today's ranking of women. A user not listed scores 0.
            JSONArray rows = host.api.call("videoBoardProc.php", "type", "get_ranking_list", "sex", "f", "period", "day")
                    .getJSONArray("user_list");
            for (int i = 0; i < rows.length(); i++)
                if (id.equals(rows.getJSONObject(i).getString("id"))) return rows.getJSONObject(i).getLong("point");
            return 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private long point(String id) {
        try {
            // pointOf returns the balance as text; a parse or call failure becomes an unchecked
            // exception.
            return Long.parseLong(pointOf(id));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String statevideo(String id) {
        try {
            // "1" while in a call, "0" otherwise, as the tests compare it.
            return host.api.call("accountProc.php", "type", "get_profile_info", "id", id).getString("statevideo");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the push of the given type the backend queued for the user. */
    private Map<String, String> pushFor(String id, String type) {
        // Collects across retries. Pushes of other types taken while waiting are not returned.
        List<Map<String, String>> got = new ArrayList<>();
        assertTrue(type, host.waitFor(() -> {
            got.addAll(host.api.takePushesForUser(id));
            for (Map<String, String> p : got) if (type.equals(p.get("type"))) return true;
            return false;
        }));
        for (Map<String, String> p : got) if (type.equals(p.get("type"))) return p;
        return null;
    }

    /** Starts the screen the app asked for, as Android would, and closes it after the test. */
    private <T extends Activity> T follow(Class<T> cls) {
        // A one-element array lets the wait's lambda hand back the intent it found.
        Intent[] asked = new Intent[1];
        assertTrue("no start of " + cls.getSimpleName(), host.waitFor(() -> {
            Intent i;
            // Drains the started-activity queue; intents for other classes are discarded.
            while ((i = shadowOf(host.app).getNextStartedActivity()) != null)
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    asked[0] = i;
                    return true;
                }
            return false;
        }));
        // Built from the app's own intent, so its extras reach the screen.
        return start(cls, asked[0]);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is ready for
        // clicks.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Runs the call clock on by whole seconds (the call screen ticks on a Handler). */
    private void idle(int seconds) {
        // Whole-second steps let each repost of a per-second tick run in turn.
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Ticks until the call screen counts connected time: its first connected tick shows "00 : 00". */
    private void waitConnected(Activity call) {
        assertTrue("not connected", host.waitFor(() -> {
            idle(1);
            // The "00 : " prefix only appears once connected time is counted.
            return label(call).startsWith("00 : ");
        }));
    }

    private static String label(Activity call) {
        // Searches the whole window, since the label may sit outside the content view.
        return text(call.getWindow().getDecorView(), R.id.tv_chat_time);
    }

    /** Taps the view showing the given text (the call buttons have no id). */
    private static void tap(Activity activity, int text) {
        // Fails with the text as message when no view shows it.
        View v = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertTrue(activity.getString(text), v != null);
        v.performClick();
    }

    private static View find(View v, String text) {
        // Depth-first; the first TextView whose text matches exactly is returned.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }
}
