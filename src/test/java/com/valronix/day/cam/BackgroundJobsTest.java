/*
 * Exercises the app's background jobs against the stub backend in host.api: push key registration,
 * install referrer reporting, location upload, topic subscription, the launcher shortcut and crash
 * reporting. Each test triggers a job as the platform would, by calling a service method, sending
 * a broadcast, driving a lifecycle call through LIFE or running the app's onCreate again. It then
 * checks the backend's records or logs, or Robolectric's shadows. host.settle and host.waitFor
 * give the asynchronous work time to reach the backend before anything is read back.
 */
package com.valronix.day.cam;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.valronix.day.AppTest;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.home.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: the app's background jobs (J86–J91). */
public class BackgroundJobsTest extends AppTest {
    /**
     * Used only to call activity lifecycle methods directly, such as destroying the main screen so
     * it can be started again.
     */
    private static final Instrumentation LIFE = new Instrumentation();

    /** A peer signs up and sends me a paid message, which the backend pushes to my registered key. */
    private void peerMessage() throws Exception {
        host.api.call("accountProc.php", "type", "regist", "id", "newevecamBgPeer", "nickname", "지훈", "age", "31",
                "gender", "m", "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
        // The message goes to me(), so it is pushed only if my account has a push key on file.
        host.api.call("newMessage.php", "type", "send", "id", "newevecamBgPeer", "peer_id", me(), "content", "안녕하세요");
    }

    @Test
    public void tokenRefreshRegistersThePushKeyWithTheBackend() throws Exception {
        host.settle(300); // the host's refresh at install went out before there was an account: refused
        host.returningUser("수진", "f");
        peerMessage();
        assertEquals(0, host.deliverPushes()); // no key on file: the push was dropped

        // Calling onTokenRefresh on a built service stands in for Firebase issuing a new token;
        // now that an account exists, the key is registered with the backend.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        host.settle(500);
        peerMessage();
        // The same message now reaches the device and posts exactly one notification.
        assertEquals(1, host.deliverPushes());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    private void referrer(Intent intent) {
        // setPackage limits the broadcast to this app's receivers; the settle lets any report
        // reach the backend before the test reads its logs.
        host.app.sendBroadcast(intent.setPackage(host.app.getPackageName()));
        host.settle(500);
    }

    @Test
    public void installReferrerIsReportedAndKeptAsPartnerId() throws Exception {
        // Each send copies this base intent, so extras from one case never carry over into the
        // next.
        Intent play = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer(new Intent(play)); // no extras: nothing to report
        referrer(new Intent(play).putExtra("utm_source", "blog")); // extras without a referrer: nothing either
        assertTrue(host.api.logs().isEmpty());

        // An encrypted referrer is reported and kept as the partner id in its decrypted form.
        referrer(new Intent(play).putExtra("referrer", EncryptMgr.encrypt("newevecamFriend01")));
        assertTrue(host.waitFor(() -> "newevecamFriend01".equals(MyApplication.getPeerID())));
        // Values that are not encrypted are passed on unchanged, including one shaped like a query
        // string.
        referrer(new Intent(play).putExtra("referrer", "gads"));
        assertTrue(host.waitFor(() -> "gads".equals(MyApplication.getPeerID())));
        referrer(new Intent(play).putExtra("referrer", "utm_source=blog"));
        assertTrue(host.waitFor(() -> "utm_source=blog".equals(MyApplication.getPeerID())));

        // One log entry per report, whose pid is the partner id; the order follows the broadcasts,
        // and the first two added none.
        List<String> sent = new ArrayList<>();
        for (Map<String, String> log : host.api.logs()) sent.add(log.get("pid"));
        assertEquals(List.of("newevecamFriend01", "gads", "utm_source=blog"), sent);
    }

    @Test
    public void mainScreenSendsTheDevicesLocation() throws Exception {
        mainScreen("m");
        host.settle(500);
        JSONObject profile = host.api.call("accountProc.php", "type", "get_profile_info", "id", me());
        assertEquals("0", profile.getString("latitude")); // no fix yet: nothing sent

        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5560); // near Seogyo-dong, Mapo-gu, Seoul
        fix.setLongitude(126.9240);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Destroying and restarting the main screen makes it send the location again, now that a
        // last known fix exists.
        LIFE.callActivityOnDestroy(MainActivity.getInstance());
        host.start(MainActivity.class, new Intent(host.app, MainActivity.class)); // the app opened again
        // The upload is asynchronous, so the profile is polled and a failing call counts as not
        // yet; 37.5560 reads back as 37.556 without its trailing zero.
        assertTrue(host.waitFor(() -> {
            try {
                return host.api.call("accountProc.php", "type", "get_profile_info", "id", me()).getString("latitude").equals("37.556");
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals("126.924", host.api.call("accountProc.php", "type", "get_profile_info", "id", me()).getString("longitude"));
        // The fix is named: the province is kept, and the talk board's 지역 tab matches the user's own post.
        assertEquals("서울특별시", MyApplication.getUserLocation());
        host.api.call("communityBoardProc.php", "type", "write", "id", me(), "content", "마포 주민");
        // The city condition filters the board by location; the post just written comes first, and
        // its location field carries the stored province.
        JSONObject post = host.api.call("communityBoardProc.php", "type", "get_list_v2", "id", me(), "condition", "city",
                "page", "0").getJSONArray("boardList").getJSONObject(0);
        // Content and location are joined so that a single comparison checks both.
        assertEquals("마포 주민" + "서울특별시", post.getString("content") + post.getString("location"));
    }

    @Test
    public void mainScreenSubscribesToTheTopicOfMySexOnly() throws Exception {
        FirebaseMessaging.getInstance().subscribeToTopic("topic_m"); // left from an earlier account on this device
        mainScreen("f");
        // Starting as sex f subscribes topic_f and drops the stale topic_m.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("topic_f"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("topic_m"));
    }

    private List<Intent> shortcutRequests() {
        // Robolectric keeps every broadcast sent during the test, so this count grows across
        // launches instead of resetting.
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) out.add(i);
        return out;
    }

    @Test
    public void firstLaunchAsksTheLauncherForAShortcutOnce() {
        // Launches without acting on the screen; only the first-launch side effects matter here.
        host.launch(screen -> { });
        List<Intent> asked = shortcutRequests();
        assertEquals(1, asked.size());
        assertEquals(host.app.getString(R.string.app_name), asked.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut opens IntroActivity as a launcher entry.
        Intent opens = asked.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(IntroActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.hasCategory(Intent.CATEGORY_LAUNCHER));

        // A second launch adds no request, so the total stays at one.
        host.launch(screen -> { });
        assertEquals(1, shortcutRequests().size());
    }

    @Test
    public void uncaughtExceptionIsReportedThenPassedOn() throws Exception {
        // Saved so the finally block can restore it, keeping the recording handler out of later
        // tests.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        try {
            // The platform's own handler (here one that only records) is in place when the app starts.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
            // Running onCreate again makes the app install its own handler over the recording one,
            // which it keeps so that crashes are passed on.
            host.app.onCreate();
            host.returningUser("현우", "m");
            IllegalStateException crash = new IllegalStateException("테스트 충돌", new ArithmeticException("0으로 나눔"));
            // Calls whichever default handler the app installed, as the runtime would for a crash
            // on this thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
            // The report is sent asynchronously and carries the user id plus the messages of both
            // the exception and its cause.
            assertTrue(host.waitFor(() -> !host.api.logs().isEmpty()));
            Map<String, String> log = host.api.logs().get(0);
            assertEquals(me(), log.get("id"));
            assertTrue(log.get("log").contains("테스트 충돌"));
            assertTrue(log.get("log").contains("0으로 나눔"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }
}
