package com.valronix.day;

import com.valronix.day.app.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Launches the app as a returning user of the given sex ("m" or "f"); it rests on the main screen. */
    protected MainActivity mainScreen(String sex) throws Exception {
        host.returningUser("사용자" + sex, sex);
        return (MainActivity) host.launch(screen -> { });
    }
}
