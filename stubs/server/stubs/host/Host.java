// The host's part under Robolectric: what the phone, its launcher, Play billing and Firebase do for the app.
package stubs.host;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valronix.day.app.common.Utils;
import com.valronix.day.cam.IntroActivity;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.MyFirebaseInstanceIDService;
import com.valronix.day.cam.MyFirebaseMessagingService;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import stubs.server.ApiServer;
import stubs.server.RoomServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, played under Robolectric: what the phone, its launcher, Google Play's billing
 * service and Firebase do for the app. It starts the replacement backend and room server on
 * 127.0.0.1, points the app at them (the api.host setting), binds the billing stand-in, hands the
 * push token and queued pushes to the app's Firebase services, and starts the activities the app
 * asks for. Like the phone, it reports the app's screen on top, lets time pass while it waits (the
 * display drawing the screen on top), keeps the media store, and plays the camera, gallery and
 * crop apps the app sends for a photo; KoreanGeocoder answers for its geocoding service.
 */
public class Host {
    public final ApiServer api = new ApiServer();
    public final RoomServer room = new RoomServer();
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The app's open screens, the last resumed last, and those of them the user can see (started, not stopped). */
    private final List<Activity> task = new ArrayList<>();
    private final Set<Activity> shown = new HashSet<>();
    private final Canvas display = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
    private long clock = System.currentTimeMillis();
    /** What ended the app's process on a thread other than the main one; the app's own handler still runs. */
    private final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();

    public Host() throws IOException {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crashes.add(e);
            if (appHandler != null) appHandler.uncaughtException(t, e);
        });
        api.start();
        room.start();
        api.setRtcServerInfo(room.url());
        System.setProperty("api.host", api.hostPort());
        bindStore(new BillingStandIn());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.valronix.day.cam.com.squareup.picasso");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { task.add(a); }
            @Override public void onActivityStarted(Activity a) { shown.add(a); }
            @Override public void onActivityResumed(Activity a) { task.remove(a); task.add(a); reportTop(); }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { shown.remove(a); reportTop(); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            @Override public void onActivityDestroyed(Activity a) { task.remove(a); shown.remove(a); reportTop(); }
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.call_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    }

    /** Binds this store as Google Play's billing service (the unpaid stand-in unless a test binds its own). */
    public void bindStore(IBinder store) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** The screen the user sees: the last resumed of the app's screens still shown; null while the app is in the background. */
    private Activity top() {
        for (int i = task.size() - 1; i >= 0; i--)
            if (shown.contains(task.get(i)) && !task.get(i).isFinishing()) return task.get(i);
        return null;
    }

    /**
     * What ActivityManager tells the app, as Android 5 and later do: getRunningTasks, its own task while a screen
     * of it is open, shown or not (its last screen on top); getRunningAppProcesses, its process in the foreground
     * only while the user sees one of its screens. Returns the screen the user sees.
     */
    private Activity reportTop() {
        Activity top = top(), last = null;
        for (Activity a : task) if (!a.isFinishing()) last = a;
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (last != null) {
            tasks.add(new ActivityManager.RunningTaskInfo());
            tasks.get(0).topActivity = last.getComponentName();
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = top != null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        return top;
    }

    /** The user presses Home: the app's shown screens pause and stop, and the launcher is on top. */
    public void pressHome() {
        for (Activity a : task)
            if (shown.contains(a)) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
            }
        settle(0);
    }

    /** The user opens the app again from the recent apps: its last screen starts and resumes. */
    public void returnToApp() {
        Activity last = task.get(task.size() - 1);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(last);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(last);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(last);
        settle(0);
    }

    /** A device whose user already agreed to the terms, granted the permissions and signed up. */
    public void returningUser(String nickname, String sex) throws Exception {
        MyApplication.setAllowPermission();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        api.call("accountProc.php", "type", "regist", "id", "newevecam" + Utils.getDeviceUUID(app), "nickname", nickname,
                "age", "30", "gender", sex, "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
    }

    /** Taps the launcher icon, then starts each activity the app asks for until it waits for the user. */
    public Activity launch(Consumer<String> screens) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntroActivity.class);
        Activity screen = start(IntroActivity.class, intent);
        String shown = "";
        int waits = 0;
        while (true) {
            settle(1500);
            String now = "[" + screen.getClass().getSimpleName() + "] " + String.join(" | ", texts(screen));
            if (!now.equals(shown)) screens.accept(now);
            shown = now;
            Activity next = follow();
            if (next == null && loading() && ++waits < 10) continue; // a request is still out
            if (next == null) return screen;
            screen = next;
        }
    }

    /** True while the app's loading dialog is up, i.e. it still waits for the backend; the screen under it takes no taps. */
    public static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** The crashes on the app's other threads (network replies, timers) so far, as the phone's "app stopped" reports. */
    public List<Throwable> crashes() {
        return crashes;
    }

    /** Runs the main looper until the condition holds (replies arrive on network threads). */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            tick();
            if (condition.getAsBoolean()) return true;
            sleep(20);
        }
        return false;
    }

    /** Runs the main looper for the given time. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            tick();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Time passes as on the phone: the main looper's clock moves on by the real time since the last
     * tick and runs the work that is due, then the display draws a frame of the screen on top.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Activity top = reportTop();
        if (top != null) top.getWindow().getDecorView().draw(display);
    }

    /** Starts the activity the app asked for last, as Android would; null when none was asked for. */
    public Activity follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity with this intent, as Android would; closeScreens() closes it again. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /** Closes every activity started here, newest first, as Android does when the app's process ends. */
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (screens.get(i).get().isDestroyed()) continue;
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // a screen the test closed by hand
            }
        }
        screens.clear();
    }

    /**
     * Plays the app that answers the screen's last request for a photo and hands its result back:
     * the gallery (a photo the user took earlier, picked from the media store), the camera or the
     * crop app (a photo written where the request's EXTRA_OUTPUT says).
     */
    public void photoApp(Activity screen) throws IOException {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Intent result = new Intent();
        if (Intent.ACTION_PICK.equals(asked.intent.getAction())) {
            ContentValues photo = new ContentValues();
            photo.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
            result.setData(app.getContentResolver().insert(asked.intent.getData(), photo));
            writePhoto(result.getData());
        } else {
            writePhoto((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, result);
        settle(0);
    }

    /** A 64x64 JPEG, into the file a file Uri names or the media store's row for a content Uri names. */
    private void writePhoto(Uri to) throws IOException {
        File file = new File(to.getPath());
        if ("content".equals(to.getScheme()))
            try (Cursor row = app.getContentResolver().query(to, null, null, null, null)) {
                row.moveToFirst();
                file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            }
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** Hands each push the backend queued for this device to MyFirebaseMessagingService. */
    public int deliverPushes() {
        reportTop();
        List<Map<String, String>> pushes = api.takePushes(FirebaseInstanceId.getInstance().getToken());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (Map<String, String> data : pushes) service.onMessageReceived(new RemoteMessage(data));
        return pushes.size();
    }

    /** The texts an activity and its open dialog show. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Stops the servers and ends Picasso's threads, as the end of the app's process would; the next
     * Host's app starts its own. Late replies from this test then can't reach the next one's Picasso.
     */
    public void shutdown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        api.shutdown();
        room.shutdown();
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) picasso.shutdown();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
