package com.valronix.day.app.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.valronix.day.AppTest;
import com.valronix.day.app.common.Utils;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.IntroActivity;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up and onboarding (J1-J5): the launch chain, terms, documents, permissions, locked out. */
public class StartUpJobsTest extends AppTest {
    private static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** J1 / issue 8: a first install rests on the agreement screen; a returning user's on the main screen with the user's points. */
    @Test
    public void returningUserGetsInAndSeesPoints() throws Exception {
        assertTrue(host.launch(s -> { }) instanceof AgreementActivity);
        MainActivity main = mainScreen("m");
        assertEquals("300", ((TextView) main.findViewById(R.id.tv_my_point)).getText().toString());

        // The store has a newer version: the start stops at the forced upgrade, whose OK opens the store.
        host.api.publishVersion("1.0.1", "새 버전이 나왔습니다.");
        Activity intro = host.launch(s -> { });
        assertEquals("새 버전이 나왔습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
        assertEquals("market://details?id=com.valronix.day.cam", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    /** J1's failure branches: no network (dialog, OK closes) and an unreachable backend (toast, closes). */
    @Test
    public void startUpWithoutNetworkOrServerCloses() throws Exception {
        host.returningUser("사용자m", "m");
        host.api.shutdown();
        Activity intro = host.launch(s -> { });
        assertEquals(intro.getString(R.string.fail_to_connect), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        intro = host.launch(s -> { });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());
    }

    /** J2: all four terms must be ticked; then the permission screen opens and this one closes. */
    @Test
    public void agreeToTermsOpensPermissions() {
        AgreementActivity agreement = (AgreementActivity) host.launch(s -> { });
        agreement.onBackPressed();
        assertFalse(agreement.isFinishing());
        agreement.findViewById(R.id.rl_agree_1).performClick();
        agreement.findViewById(R.id.bn_agree_2).performClick();
        agreement.findViewById(R.id.rl_agree_3).performClick();
        agreement.findViewById(R.id.rl_agreement).performClick();
        assertEquals(agreement.getString(R.string.agree_alarm), ShadowToast.getTextOfLatestToast());
        assertFalse(agreement.isFinishing());
        agreement.findViewById(R.id.rl_agree_4).performClick();
        assertTrue(agreement.findViewById(R.id.bn_agree_all).isSelected());
        agreement.findViewById(R.id.rl_agreement).performClick();
        assertTrue(agreement.isFinishing());
        assertTrue(host.follow() instanceof PermissionActivity);
    }

    /** J3: a terms row opens its document in the web view; More's FAQ row opens the FAQ. */
    @Test
    public void readTermsAndFaq() throws Exception {
        AgreementActivity agreement = (AgreementActivity) host.launch(s -> { });
        agreement.findViewById(R.id.rl_agree_view_2).performClick();
        PrivacyActivity doc = (PrivacyActivity) host.follow();
        assertEquals(doc.getString(R.string.agree_2), ((TextView) doc.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://app-host.example/static/policy.php", shadowOf((WebView) doc.findViewById(R.id.wv_contents)).getLastLoadedUrl());
        doc.findViewById(R.id.rl_back).performClick();
        assertTrue(doc.isFinishing());

        MainActivity main = mainScreen("m");
        main.findViewById(R.id.tv_tab_more).performClick();
        host.settle(100);
        main.findViewById(R.id.ll_set_faq).performClick();
        PrivacyActivity faq = (PrivacyActivity) host.follow();
        assertEquals("FAQ", ((TextView) faq.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://app-host.example/static/faq.php", shadowOf((WebView) faq.findViewById(R.id.wv_contents)).getLastLoadedUrl());
    }

    /** J4 then J1: granting the permissions resumes the start-up chain; an unregistered device gets the sign-up form. */
    @Test
    public void grantPermissionsResumesStartUp() {
        AgreementActivity agreement = (AgreementActivity) host.launch(s -> { });
        agreement.findViewById(R.id.rl_agree_all).performClick();
        agreement.findViewById(R.id.rl_agreement).performClick();
        PermissionActivity perm = (PermissionActivity) host.follow();
        perm.findViewById(R.id.rl_allow).performClick();
        assertEquals(2002, shadowOf(perm).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(PERMS);
        perm.onRequestPermissionsResult(2002, PERMS, new int[]{0, 0, 0, 0, 0});
        assertTrue(MyApplication.getAllowPermission());
        assertEquals(3002, shadowOf(perm).getLastRequestedPermission().requestCode);
        perm.onRequestPermissionsResult(3002, shadowOf(perm).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1});
        assertTrue(perm.isFinishing());
        assertTrue(nextScreen() instanceof LoginActivity);
    }

    /** J4 and J1's later runs: a refused permission offers Settings (app details) and keeps the user where they are. */
    @Test
    public void refusedPermissionsOfferSettings() {
        AgreementActivity agreement = (AgreementActivity) host.launch(s -> { });
        agreement.findViewById(R.id.rl_agree_all).performClick();
        agreement.findViewById(R.id.rl_agreement).performClick();
        PermissionActivity perm = (PermissionActivity) host.follow();
        perm.findViewById(R.id.rl_allow).performClick();
        perm.onRequestPermissionsResult(2002, PERMS, new int[]{0, -1, 0, 0, 0});
        tap(DialogInterface.BUTTON_NEUTRAL);
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        assertFalse(perm.isFinishing());
        assertFalse(MyApplication.getAllowPermission());

        // A later launch (terms agreed before) asks again; Cancel stays, Settings closes the app.
        MyApplication.setAllowPermission();
        IntroActivity intro = (IntroActivity) host.launch(s -> { });
        assertEquals(2002, shadowOf(intro).getLastRequestedPermission().requestCode);
        intro.onRequestPermissionsResult(2002, PERMS, new int[]{-1, -1, -1, -1, -1});
        tap(DialogInterface.BUTTON_POSITIVE);
        assertFalse(intro.isFinishing());
        intro.onRequestPermissionsResult(2002, PERMS, new int[]{-1, -1, -1, -1, -1});
        tap(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(intro.isFinishing());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    /** J5: a blocked user gets the support-mail dialog; "메일보내기" hands a mail to the admin address and closes. */
    @Test
    public void blockedUserMailsSupport() throws Exception {
        host.returningUser("사용자m", "m");
        host.api.block("newevecam" + Utils.getDeviceUUID(host.app), "abuse");
        IntroActivity intro = (IntroActivity) host.launch(s -> { });
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Common.ADMINEMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("디바이스 정보"));
        assertTrue(intro.isFinishing());
    }

    /** Taps a button of the latest alert dialog (its listener runs on the main looper). */
    /** Waits for the next activity the app starts, skipping permission prompts, and starts it. */
    private Activity nextScreen() {
        assertTrue(host.waitFor(() -> {
            Intent next = shadowOf(host.app).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) shadowOf(host.app).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        }));
        return host.follow();
    }
}
