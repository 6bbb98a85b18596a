package com.valronix.day;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valronix.day.app.home.MainActivity;
import com.valronix.day.cam.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Host;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Each test runs the app in its host against fresh replacement servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() throws Exception {
        host.closeScreens();
        host.shutdown();
    }

    /** This device's user id. */
    protected String me() {
        return MyApplication.GetUserID(host.app);
    }

    /** Signs up another user through the backend, as that user's app would. */
    protected void signUp(String id, String sex) throws Exception {
        signUp(id, id.substring(9), sex);
    }

    protected void signUp(String id, String nickname, String sex) throws Exception {
        host.api.call("accountProc.php", "type", "regist", "id", id, "nickname", nickname, "age", "25", "gender", sex,
                "profile_img_url", "", "profile_msg", "안녕하세요", "location", "", "pid", "");
    }

    /** Launches the app as a returning user of the given sex ("m" or "f"); it rests on the main screen. */
    protected MainActivity mainScreen(String sex) throws Exception {
        host.returningUser("사용자" + sex, sex);
        return (MainActivity) host.launch(screen -> { });
    }

    /** The user's balance on the backend. */
    protected String pointOf(String user) throws Exception {
        return host.api.call("accountProc.php", "type", "get_point_info", "id", user).getString("point");
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Once the held requests are out (held), the user leaves (leave); then the replies arrive late and
     * the app must not crash on them.
     */
    protected void leaveBeforeReplies(BooleanSupplier held, Runnable leave) {
        assertTrue(host.waitFor(held));
        leave.run();
        host.api.release();
        host.settle(500);
        assertTrue(host.crashes().toString(), host.crashes().isEmpty());
    }

    /** Taps a button of the alert on top. */
    protected void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.settle(0);
    }
}
