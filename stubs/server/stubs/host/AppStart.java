package stubs.host;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.valronix.day.app.common.Utils;
import com.valronix.day.cam.IntroActivity;
import com.valronix.day.cam.MyApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): launches the app in its host, Robolectric, as a launcher tap would, lets
 * its startup chain run against the replacement servers and prints each screen it reaches until it
 * waits for the user. With -Dstart.mode=returning the device is one whose user already agreed,
 * granted the permissions and signed up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        if ("returning".equals(System.getProperty("start.mode"))) {
            MyApplication.setAllowPermission();
            shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            host.api.call("accountProc.php", "type", "regist", "id", "newevecam" + Utils.getDeviceUUID(host.app),
                    "nickname", "돌아온사용자", "age", "30", "gender", "m", "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, IntroActivity.class);
        Activity screen = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        String shown = "";
        while (screen != null) {
            host.settle(1500);
            List<String> texts = Host.texts(screen);
            String now = "[" + screen.getClass().getSimpleName() + "] " + String.join(" | ", texts);
            if (!now.equals(shown)) System.out.println(now);
            shown = now;
            Activity next = host.follow();
            if (next == null) break;
            screen = next;
        }
        host.shutdown();
    }
}
