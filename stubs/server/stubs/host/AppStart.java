// The start: runs the app in its host (Robolectric) against the replacement servers.
package stubs.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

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
        if ("returning".equals(System.getProperty("start.mode"))) host.returningUser("돌아온사용자", "m");
        host.launch(System.out::println);
        host.shutdown();
    }
}
