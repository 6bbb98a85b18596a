package com.valronix.day.app.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valronix.day.AppTest;
import com.valronix.day.PaidStore;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.home.fragment.TabMoreFragment;
import com.valronix.day.app.more.PointChargeActivity;
import com.valronix.day.app.more.SettingActivity;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account and main screen (J6-J14): sign-up, photo, auto-login, profile edit, withdrawal, points, notices, drawer, exit. */
public class AccountJobsTest extends AppTest {
    /** J6: the sign-up form checks the nickname and a woman's photo, refuses a taken nickname, then signs up and opens the main screen. */
    @Test
    public void signUp() throws Exception {
        register("newevecampeer1", "선점닉", "f");
        MyApplication.setAllowPermission();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        LoginActivity form = (LoginActivity) host.launch(s -> { });
        EditText nickname = form.findViewById(R.id.et_nickname);
        nickname.setText("ab");
        form.findViewById(R.id.rl_save).performClick();
        assertEquals(form.getString(R.string.input_nickname_min_3), ShadowToast.getTextOfLatestToast());

        nickname.setText("선점닉");
        pick(form, R.id.ll_select_age, "SELECT_AGE", 5);
        pick(form, R.id.ll_select_msg, "SELECT_MSG", 0);
        form.findViewById(R.id.rl_save).performClick();
        assertEquals("프로필사진을 선택해주세요.", ShadowToast.getTextOfLatestToast());

        // 카메라: the camera app takes the photo, the crop app squares it, and it is uploaded.
        choosePhoto(form, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(form).peekNextStartedActivityForResult().intent.getAction());
        host.settle(1100); // the user frames the photo (file names are stamped by the second)
        host.photoApp(form);
        host.photoApp(form);
        assertTrue(host.waitFor(() -> !Host.loading()));
        form.findViewById(R.id.rl_save).performClick();
        assertTrue(host.waitFor(AccountJobsTest::alertShown));
        assertEquals(form.getString(R.string.text_nickname_already_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        nickname.setText("새친구");
        form.findViewById(R.id.rl_save).performClick();
        assertTrue(host.waitFor(form::isFinishing));
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(MyApplication.getAutoLogin());
        JSONObject me = profile(myId());
        assertEquals("새친구", me.getString("nickname"));
        assertEquals("25", me.getString("age"));
        assertEquals("f", me.getString("sex"));
        assertTrue(me.getString("profile_img_url").startsWith(host.api.url() + "/files/"));
        assertEquals(form.getResources().getStringArray(R.array.array_msg)[0], me.getString("profile_msg"));
    }

    /** An age list open when the form is recreated (a rotation) closes, and opens again. */
    @Test
    public void ageListClosesWhenTheFormIsRecreated() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        c.get().findViewById(R.id.ll_select_age).performClick();
        host.settle(0);
        LoginActivity form = c.recreate().get();
        host.settle(0);
        assertNull(form.getSupportFragmentManager().findFragmentByTag("SELECT_AGE"));
        pick(form, R.id.ll_select_age, "SELECT_AGE", 5);
        assertEquals("25세", ((TextView) form.findViewById(R.id.tv_age)).getText().toString());
        c.pause().stop().destroy();
    }

    /** J7 (edit mode): a gallery pick is cropped and uploaded; the URL is stored at once, here and on the backend. */
    @Test
    public void chooseAndUploadProfilePhoto() throws Exception {
        LoginActivity edit = editForm(mainScreen("f"));
        choosePhoto(edit, 0);
        assertEquals(Intent.ACTION_PICK, shadowOf(edit).peekNextStartedActivityForResult().intent.getAction());

        // The user browses the gallery (file names are stamped by the second) and picks a photo;
        // the crop app writes the 720x720 square where it was asked to.
        host.settle(1100);
        host.photoApp(edit);
        assertEquals(720, shadowOf(edit).peekNextStartedActivityForResult().intent.getIntExtra("outputX", 0));
        // No external storage here: the crop goes inside the app's data directory.
        assertTrue(shadowOf(edit).peekNextStartedActivityForResult().intent.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                .getPath().startsWith(edit.getApplicationInfo().dataDir + "/"));
        host.photoApp(edit);

        assertTrue(host.waitFor(() -> MyApplication.getUserProfileImgUrl().startsWith(host.api.url() + "/files/")));
        assertEquals(MyApplication.getUserProfileImgUrl(), profile(myId()).getString("profile_img_url"));
    }

    /** J8: with auto-login on, the next launch and a notification's trip through LoginActivity both log straight in. */
    @Test
    public void autoLogin() throws Exception {
        mainScreen("m");
        assertTrue(MyApplication.getAutoLogin());
        assertTrue(host.launch(s -> { }) instanceof MainActivity);

        Intent fromNotice = new Intent(host.app, LoginActivity.class).putExtra("PARAM_IS_EDIT", false)
                .putExtra("isnoti", true).putExtra("alarm", true).putExtra("calluserid", "admin");
        LoginActivity login = host.start(LoginActivity.class, fromNotice);
        assertTrue(host.waitFor(login::isFinishing));
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(host.follow() instanceof NoticeActivity);

        // A rejected login offers the support mail; "앱 끄기" closes the screen.
        host.api.block(myId(), "abuse");
        login = host.start(LoginActivity.class, fromNotice);
        assertTrue(host.waitFor(AccountJobsTest::alertShown));
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
    }

    /** J9: More › edit profile; gender is fixed, a taken nickname is refused, a saved edit lands on the backend and the More header. */
    @Test
    public void editMyProfile() throws Exception {
        register("newevecampeer2", "선점닉", "f");
        MainActivity main = mainScreen("m");
        LoginActivity edit = editForm(main);
        edit.findViewById(R.id.tv_women).performClick();
        assertEquals(edit.getString(R.string.change_no_gender), ShadowToast.getTextOfLatestToast());
        EditText nickname = edit.findViewById(R.id.et_nickname);
        nickname.setText("선점닉");
        pick(edit, R.id.ll_select_msg, "SELECT_MSG", 1);
        edit.findViewById(R.id.rl_save).performClick();
        assertTrue(host.waitFor(() -> edit.getString(R.string.text_nickname_already_exist).equals(ShadowToast.getTextOfLatestToast())));

        nickname.setText("바뀐이름");
        pick(edit, R.id.ll_select_age, "SELECT_AGE", 10);
        edit.findViewById(R.id.rl_save).performClick();
        assertTrue(host.waitFor(edit::isFinishing));
        assertEquals(edit.getString(R.string.profile_edit_success), ShadowToast.getTextOfLatestToast());
        assertEquals("바뀐이름", profile(myId()).getString("nickname"));
        assertEquals("30", profile(myId()).getString("age"));
        shadowOf(main).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("바뀐이름", ((TextView) moreTab(main).findViewById(R.id.tv_nickname)).getText().toString());
    }

    /** J10: Settings › withdraw; "no" keeps the account, "yes" leaves, closes the app and turns auto-login off; the next launch offers sign-up. */
    @Test
    public void withdrawFromService() throws Exception {
        MainActivity main = mainScreen("m");
        moreTab(main).findViewById(R.id.ll_set_setting).performClick();
        SettingActivity setting = (SettingActivity) host.follow();
        setting.findViewById(R.id.tv_user_exit).performClick();
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MyApplication.getAutoLogin());
        setting.findViewById(R.id.tv_user_exit).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.waitFor(() -> setting.isFinishing() && main.isFinishing()));
        assertFalse(MyApplication.getAutoLogin());
        assertEquals("fail", host.api.call("accountProc.php", "type", "getregisterinfo", "id", myId()).getString("result"));
        assertTrue(host.launch(s -> { }) instanceof LoginActivity);
    }

    /** J11: the point row opens charging; a purchase there refreshes the main screen's balance from the backend. */
    @Test
    public void pointsAndCharging() throws Exception {
        MainActivity main = mainScreen("m");
        host.bindStore(new PaidStore(host.app));
        main.findViewById(R.id.ll_point).performClick();
        PointChargeActivity charge = (PointChargeActivity) host.follow();
        assertEquals("300", ((TextView) charge.findViewById(R.id.tv_point)).getText().toString());
        ListView items = charge.findViewById(R.id.lv_points);
        assertTrue(host.waitFor(() -> items.getAdapter().getCount() == 4));
        items.getAdapter().getView(0, null, items).performClick();
        // The store screen opens and returns its result, as Play would.
        shadowOf(charge).getLastIntentSenderRequest().send();
        charge.onActivityResult(1001, Activity.RESULT_OK, shadowOf(host.app).getNextStartedActivity());
        assertTrue(host.waitFor(() -> "1,300".equals(((TextView) main.findViewById(R.id.tv_my_point)).getText().toString())));
    }

    /** J12: the unread dot shows until the notices are read; the notice button opens notices, then events. */
    @Test
    public void noticesAndEvents() throws Exception {
        MainActivity main = mainScreen("m");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_notice_unread).getVisibility());
        main.findViewById(R.id.rl_notice).performClick();
        NoticeActivity notices = (NoticeActivity) host.follow();
        ListView list = notices.findViewById(R.id.lv_notice);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1));
        assertTrue(host.waitFor(() -> Host.texts(notices).contains("서비스 이용 안내: 건전한 대화를 부탁드립니다.")));
        notices.findViewById(R.id.tv_title_event).performClick();
        assertTrue(host.waitFor(() -> !Host.texts(notices).contains("서비스 이용 안내: 건전한 대화를 부탁드립니다.") && list.getAdapter().getCount() == 1));
        notices.findViewById(R.id.rl_back).performClick();
        assertTrue(notices.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_notice_unread).getVisibility());
    }

    /** J13: the menu opens the right drawer, which reloads favourites (none) and missed calls (a peer's call). */
    @Test
    public void rightDrawer() throws Exception {
        register("newevecampeer3", "부른사람", "f");
        MainActivity main = mainScreen("m");
        host.api.call("videoProc.php", "type", "send", "id", "newevecampeer3", "peer_id", myId(), "kind", "video", "pay_type", "", "content", "");
        main.findViewById(R.id.rl_menu).performClick();
        host.settle(1000); // the drawer slides
        ListView missed = main.findViewById(R.id.lsv_video_alarm);
        assertTrue(host.waitFor(() -> missed.getAdapter().getCount() == 1));
        assertEquals("부른사람", ((TextView) missed.getAdapter().getView(0, null, missed).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_popularity_empty).getVisibility());
        main.findViewById(R.id.tv_video_alarm).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vp_right_main)).getCurrentItem());
        main.findViewById(R.id.tv_popularity_list).performClick();
        assertEquals(0, ((ViewPager) main.findViewById(R.id.vp_right_main)).getCurrentItem());
    }

    /** J14: back closes the drawer, then needs a second press; with background calls off the exit also refuses calls. */
    @Test
    public void leaveTheApp() throws Exception {
        MainActivity main = mainScreen("m");
        main.findViewById(R.id.rl_menu).performClick();
        host.settle(1000); // the drawer slides
        assertTrue(main.drawerLayout.isDrawerOpen(main.drawerView));
        main.onBackPressed();
        host.settle(1000); // the drawer slides
        assertFalse(main.drawerLayout.isDrawerOpen(main.drawerView));
        main.onBackPressed();
        assertEquals(main.getString(R.string.text_back_press), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Settings' background-call switch off: leaving then tells the backend to refuse calls.
        MainActivity again = (MainActivity) host.launch(s -> { });
        moreTab(again).findViewById(R.id.ll_set_setting).performClick();
        host.follow().findViewById(R.id.bn_switch_video_alarm).performClick();
        again.onBackPressed();
        again.onBackPressed();
        assertTrue(host.waitFor(again::isFinishing));
        assertTrue(host.launch(s -> { }) instanceof MainActivity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("수신거부중입니다."));
        assertEquals("n", MyApplication.getUserVideoAllow());
    }

    private String myId() {
        return "newevecam" + Utils.getDeviceUUID(host.app);
    }

    private void register(String id, String nickname, String sex) throws Exception {
        host.api.call("accountProc.php", "type", "regist", "id", id, "uuid", id, "nickname", nickname, "age", "27",
                "gender", sex, "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
    }

    private JSONObject profile(String id) throws Exception {
        return host.api.call("accountProc.php", "type", "get_profile_info", "id", id);
    }

    private View moreTab(MainActivity main) {
        main.findViewById(R.id.tv_tab_more).performClick();
        host.settle(0);
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            if (tab instanceof TabMoreFragment) return tab.getView();
        throw new AssertionError("no More tab");
    }

    private LoginActivity editForm(MainActivity main) {
        moreTab(main).findViewById(R.id.ll_pro_edit).performClick();
        return (LoginActivity) host.follow();
    }

    /** Opens an age or message list on the form and taps its row. */
    private void pick(LoginActivity form, int row, String tag, int index) {
        form.findViewById(row).performClick();
        host.settle(0);
        ViewGroup rows = form.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.ll_ItemList);
        rows.getChildAt(index).findViewById(R.id.ll_item).performClick();
        host.settle(0);
    }

    /** Taps the profile photo, grants the storage permissions it asks for, and picks 앨범 (0) or 카메라 (1). */
    private void choosePhoto(LoginActivity form, int choice) {
        form.findViewById(R.id.iv_profile).performClick();
        assertEquals(2002, shadowOf(form).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        form.onRequestPermissionsResult(2002, shadowOf(form).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        host.settle(0);
    }

    /** An answer's alert is up (the loading indicator, itself an AlertDialog, is not one). */
    private static boolean alertShown() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && !(latest instanceof ProgressDialog) && latest.isShowing();
    }
}
