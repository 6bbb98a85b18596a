package com.valronix.day;

import android.app.ProgressDialog;

import com.valronix.day.app.home.MainActivity;
import com.valronix.day.cam.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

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
        host.api.call("accountProc.php", "type", "regist", "id", id, "nickname", id.substring(9), "age", "25", "gender", sex,
                "profile_img_url", "", "profile_msg", "안녕하세요", "location", "", "pid", "");
    }

    /** Launches the app as a returning user of the given sex ("m" or "f"); it rests on the main screen. */
    protected MainActivity mainScreen(String sex) throws Exception {
        host.returningUser("사용자" + sex, sex);
        return (MainActivity) host.launch(screen -> { });
    }

    /** The loading indicator is up; while it is, the screen under it takes no taps. */
    protected static boolean loading() {
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
    }
}
