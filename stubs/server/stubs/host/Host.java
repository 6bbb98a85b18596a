package stubs.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubs.server.ApiServer;
import stubs.server.RoomServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, played under Robolectric: what the phone, its launcher, Google Play's billing
 * service and Firebase do for the app. It starts the replacement backend and room server on
 * 127.0.0.1, points the app at them (the api.host setting), binds the billing stand-in, hands the
 * push token and queued pushes to the app's Firebase services, and starts the activities the app
 * asks for.
 */
public class Host {
    public final ApiServer api = new ApiServer();
    public final RoomServer room = new RoomServer();
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    public Host() throws IOException {
        api.start();
        room.start();
        api.setRtcServerInfo(room.url());
        System.setProperty("api.host", api.hostPort());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingStandIn(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.valronix.day.cam.com.squareup.picasso");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.call_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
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

    /** Runs the main looper until the condition holds (replies arrive on network threads). */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            sleep(20);
        }
        return false;
    }

    /** Runs the main looper for the given time. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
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

    /** Hands each push the backend queued for this device to MyFirebaseMessagingService. */
    public int deliverPushes() {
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
