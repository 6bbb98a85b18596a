/*
 * Launch screen that runs the startup chain. After the agreement and runtime-permission gates, it
 * checks whether the device is blocked, then fetches update info, then point prices. It then
 * either logs in at once (auto-login) or checks registration first, and finally opens the main or
 * login screen. Each step is an HttpService call whose callback moves to the UI thread and starts
 * the next step only on a "success"-type reply. A loading indicator shown at the block check stays
 * up across the chain and is closed at each exit. Network failures and JSON errors show a toast
 * and finish, except in the login step, which leaves the screen open.
 */
package com.valronix.day.cam;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.home.AgreementActivity;
import com.valronix.day.app.home.LoginActivity;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity {
    /**
     * Bound to ACT_CHECK_PERMISSION in onCreate; on that action it reruns the chain from the block
     * check. This lets startup resume while this screen still sits behind AgreementActivity.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Common.ACT_CHECK_PERMISSION)){
                checkBloc();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.ACT_CHECK_PERMISSION);
        registerReceiver(mBroadcastReceiver, filter, Common.RECEIVER_PERMISSION, null);

        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
        // An empty value means the home-screen shortcut has never been requested on this install;
        // any non-empty value skips the request.
        String checkShortcut = prefs.getString("check_shortcut","");
        if(checkShortcut.isEmpty()) {
            //바로가기가 실행할 인텐트를 생성합니다.
            Intent shortcutintent = new Intent(Intent.ACTION_MAIN);
            shortcutintent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutintent.setClassName(this, getClass().getName());
            //intent의 FLAG_ACTIVITY_NEW_TASK는 intent를 받은 activity가 태스크의 첫번째 activity로 실행되도록 하는 플래그 입니다.
            shortcutintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            //바로가기 아이콘 생성 인텐트를 생성합니다.
            Intent intent = new Intent();
            //위에서 생성한 intent를 extra에 지정해줍니다.
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutintent);
            //바로가기 아이콘의 타이틀을 지정합니다.
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            //바로가기 아이콘의 이미지를 지정합니다.
            Parcelable icon = Intent.ShortcutIconResource.fromContext(
                    this, R.mipmap.ic_launcher);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            // Launcher extra asking not to add a second icon when one with this name already
            // exists.
            intent.putExtra("duplicate", false);

            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // Fire-and-forget: nothing checks whether a launcher acted on it, so the flag below is
            // written either way.
            sendBroadcast(intent);
        }
        // Written on every launch, not only after the broadcast, so the check above passes only on
        // the first launch after install or after app data is cleared.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("check_shortcut","exist");
        editor.commit();

        // Agreement gate: until MyApplication reports permission allowed, the agreement screen
        // opens instead. This activity is not finished, so its receiver stays registered behind
        // it.
        if(MyApplication.getAllowPermission()){
            // Runtime permissions exist from API 23 (M); below that they are granted at install,
            // so the chain starts at once.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                checkReqPermission();
            }else{
                checkBloc();
            }
        }else {
            startActivity(new Intent(this, AgreementActivity.class));
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }
    /*****************************************************************
     * Permission check
     *******************************************************************/
    private void checkReqPermission(){
        // All five permissions must be held to skip the prompt. This list and the one in the
        // request below must match, since onRequestPermissionsResult stops on any denial in the
        // returned array.
        if(!checkPermission(this,new String[]{
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
        })){
            // Request code 2002 is what onRequestPermissionsResult matches; the chain continues
            // from there, not here.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.READ_PHONE_STATE,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.RECORD_AUDIO
                    }, 2002);
        }else{
            // Already granted: record this through MyApplication.setAllowPermission, the flag
            // onCreate reads through getAllowPermission, then start the block check.
            MyApplication.setAllowPermission();
            checkBloc();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2002:{
                // A single denial (PERMISSION_DENIED is -1) stops the chain. The dialog cannot be
                // dismissed with back. Settings opens the app details page and finishes, while
                // Cancel leaves this screen open with nothing pending. An empty result array, as
                // from an interrupted request, is a cancellation: nothing is stored or continued.
                if (grantResults.length == 0) break;
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] < 0){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.alarm)
                                .setMessage("일부 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                                .setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        settingsIntent.setData(Uri.parse("package:"+getPackageName()));
                                        startActivity(settingsIntent);
                                        finish();
                                    }
                                })
                                .setPositiveButton(R.string.cancel,null)
                                .setCancelable(false)
                                .create().show();
                        // Returning here skips both the chain and the super call below.
                        return;
                    }
                }

                // Reached only when every entry is granted; it does the same bookkeeping as the
                // already-granted path in checkReqPermission.
                MyApplication.setAllowPermission();
                checkBloc();
                break;
            }
            default:
                break;
        }
        // Runs for other request codes, after the all-granted path and after an empty result, but
        // not after a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void goLogin(){
        Intent intent = new Intent(IntroActivity.this,LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and clears the
        // activities above it, instead of stacking a new one. finish() then keeps back from
        // returning to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(Common.PARAM_IS_EDIT, false);
        startActivity(intent);
        finish();
    }

    private void goMain(){
        Intent intent = new Intent(IntroActivity.this,MainActivity.class);
        // Uses the same flags and finish as goLogin; MainActivity gets no extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    /********************************************
     * BLOC 여부
     * ******************************************
     */
    private void checkBloc(){
        // Checked before showLoading, so the no-network exit leaves no indicator to close. No
        // request is made, and the dialog's OK finishes the activity.
        if(!Utils.isNetworkConnected(this)){
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Network Error")
                    .setMessage(getResources().getString(R.string.text_no_network))
                    .setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
            return;
        }

        // Shown once here and kept up through getUpdateInfo, getPointSetting, getRegInfo and
        // onLogin; each branch that ends the chain calls closeLoading first.
        showLoading();
        new HttpService(IntroActivity.this).checkBlock(new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                // Moves to the main thread so dialogs, toasts and navigation run there, whatever
                // thread delivers the callback. The later steps follow the same pattern.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            try {
                                JSONObject json = new JSONObject(res);
                                // Any result other than "success" means blocked: the server's msg
                                // goes to the contact dialog, and the chain stops.
                                if ("success".equals(json.getString("result"))) {
									getUpdateInfo();
                                }else{
                                    closeLoading();
                                    sendEmail(json.getString("msg"));
                                }
                            } catch (JSONException e) {
                                // A reply that is not JSON, or that lacks result or msg, ends up
                                // here.
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            // A transport failure ends the app at this step; nothing is retried.
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }
    /**********************************************************
     * Update info
     * ********************************************************/
    private void getUpdateInfo(){
        new HttpService(IntroActivity.this).getUpdateInfo(new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            try {
                                JSONObject json = new JSONObject(res);
                                // org.json's getString also returns "true" for a JSON boolean
                                // true, so the flag works sent either way. A missing upgrade key
                                // throws and ends in the catch below.
                                if( "true".equals(json.getString("upgrade"))){
                                    closeLoading();
                                    // Declared final so the click listener can capture it. The url
                                    // key is read only when an upgrade is due.
                                    final String upgrade_url = json.getString("url");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                                    builder.setPositiveButton(getResources().getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgrade_url));
                                                    startActivity(intent);
                                                    // The chain stops here: after the upgrade prompt,
                                                    // startup never reaches login.
                                                    finish();
                                                }
                                            });
                                    builder.setTitle(getResources().getString(R.string.upgrade));
                                    builder.setMessage(json.getString("upgrade_msg"));
                                    // Not cancelable, so back cannot skip the upgrade; OK is the
                                    // only way out.
                                    builder.setCancelable(false);
                                    builder.show();
                                }else {
                                    // All three keys are required. A missing one, or a non-numeric
                                    // time_paycall or search_mode, throws JSONException before
                                    // anything is stored, since the setters run only after all
                                    // three reads.
                                    String rtc_info = json.getString("rtc_server_info");
                                    int    time_paycall = json.getInt("time_paycall");
                                    int    search_mode  = json.getInt("search_mode");

                                    MyApplication.setRtcServerInfo(rtc_info);
                                    MyApplication.setTimePayCall(time_paycall);
                                    MyApplication.setLiveListMode(search_mode);

                                    // The loading indicator stays up; getPointSetting closes it on
                                    // its own exit paths.
                                    getPointSetting();
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }
    /**********************************************************
     * Point Setting
     * ********************************************************/
    private void getPointSetting(){
        new HttpService(IntroActivity.this).getPointSetting(new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            try {
                                JSONObject json = new JSONObject(res);
                                if ("success".equals(json.getString("result"))) {
                                    String audio_price 	= json.getString("price_audio");
                                    // Each reward is the price times the reward percent, rounded.
                                    // For example, price_audio "100" and reward_audio "30" give
                                    // 100 × 0.30 ≈ 30.0, and Math.round returns the long 30,
                                    // stored as "30" with no decimal part.
                                    String audio_reward	= Math.round(Double.valueOf(audio_price) * ( Double.valueOf(json.getString("reward_audio") )*0.01)) + "";
                                    String video_price 	= json.getString("price_video");
                                    String video_reward	= Math.round(Double.valueOf(video_price)  * ( Double.valueOf(json.getString("reward_video") )*0.01)) + "";
                                    String chat_price 	= json.getString("price_chat");
                                    String chat_reward	= Math.round(Double.valueOf(chat_price)  * ( Double.valueOf(json.getString("reward_chat") )*0.01)) + "";
                                    String photo_price 	= json.getString("price_photo");
                                    String photo_reward	= Math.round(Double.valueOf(photo_price) * ( Double.valueOf(json.getString("reward_photo") )*0.01)) + "";
                                    String msg_price 	= json.getString("price_msg");
                                    String msg_reward	= Math.round(Double.valueOf(msg_price)   * ( Double.valueOf(json.getString("reward_msg") )*0.01)) + "";

                                    // Prices are stored exactly as received; only the rewards are
                                    // derived.
                                    MyApplication.setVideoPrice(video_price);
                                    MyApplication.setAudioPrice(audio_price);
                                    MyApplication.setChatPrice(chat_price);
                                    MyApplication.setPhotoPrice(photo_price);
                                    MyApplication.setMsgPrice(msg_price);

                                    MyApplication.setVideoReward(video_reward);
                                    MyApplication.setAudioReward(audio_reward);
                                    MyApplication.setChatReward(chat_reward);
                                    MyApplication.setPhotoReward(photo_reward);
                                    MyApplication.setMsgReward(msg_reward);

                                    // With auto-login set, the registration check is skipped and
                                    // login runs at once.
                                    if( MyApplication.getAutoLogin() ){
                                        onLogin();
                                    }else{
                                        getRegInfo();
                                    }
                                }else{
									// A non-success reply here finishes without any toast or
									// dialog.
									closeLoading();
                                    finish();
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }
    /**********************************************************
     * 가입 여부 확인
     * *********************************************************/
    private void getRegInfo() {
        new HttpService(IntroActivity.this).getCheckRegAlready(new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            try {

                                JSONObject json = new JSONObject(res);
                                // Already registered: go straight to login, leaving the indicator
                                // up for onLogin to close.
                                if ("success".equals(json.getString("result"))) {
                                    Log.e("locationTag","2");
                                    onLogin();

                                } else {
                                    closeLoading();
                                    // Not registered: open LoginActivity with PARAM_IS_EDIT false
                                    // and finish this screen.
                                    goLogin();
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }
    /*****************************************************************
     * get init data from Server
     *******************************************************************/
    private void onLogin(){
        new HttpService(IntroActivity.this).login(new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closed before branching, so every outcome below runs with the indicator
                        // gone.
                        closeLoading();
                        if (isSuccess) {
                            try {
                                JSONObject json = new JSONObject(res);
                                // Each getString throws if its key is missing. Values stored
                                // before that point stay stored, and goMain is not reached.
                                if ("success".equals(json.getString("result"))) {
                                    MyApplication.setAutoLogin(true);
                                    MyApplication.SetAuthKey(json.getString("auth_key"));
                                    MyApplication.setUserNickName(json.getString("nickname"));
                                    MyApplication.setUserAge(json.getString("age"));
                                    MyApplication.setUserPoint(json.getString("point"));
                                    MyApplication.setUserSex(json.getString("sex"));
                                    MyApplication.setUserLevel(json.getString("level"));
                                    MyApplication.setUserProfileImgUrl(json.getString("profile_img_url"));
                                    MyApplication.setUserMsg(json.getString("profile_msg"));
                                    MyApplication.setUserLocation(json.getString("location"));
                                    MyApplication.setUserGiftAllow(json.getString("allow_gift"));
                                    MyApplication.setUserVideoAllow(json.getString("allow_video"));
                                    MyApplication.setPayable(json.getString("payable"));
                                    // trim() here and on the next line strips surrounding
                                    // whitespace before storing these two values.
                                    MyApplication.setRsaKey(json.getString("rsacode").trim());
                                    MyApplication.setWaitingTime(json.getString("video_max_delay").trim());
                                    MyApplication.setRankWeekPoint(json.getString("week_point"));
                                    MyApplication.setRankDailyPoint(json.getString("daily_point"));
                                    MyApplication.setBalloonList(json.getString("balloon_list"));
                                    MyApplication.setBalloonPoint(json.getString("balloon_point"));
                                    goMain();
                                }else if ("register".equals(json.getString("result"))){
                                    // Registration needed: auto-login is cleared, so the next
                                    // launch's getPointSetting goes through getRegInfo.
                                    MyApplication.setAutoLogin(false);
                                    goLogin();
                                }else {
                                    // Any other result shows the contact dialog with the server's
                                    // msg, as a blocked device does in checkBloc.
                                    sendEmail(json.getString("msg"));
                                }
                            } catch (JSONException e) {
                                // Errors here and the network failure below only show a toast.
                                // Unlike the earlier steps, the activity is not finished, so the
                                // intro screen stays up with the indicator already closed.
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(IntroActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(IntroActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void sendEmail(String msg){
        // Non-cancelable dialog with two exits, both ending in finish(): send a mail to
        // Common.ADMINEMAIL, or close the app.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setPositiveButton("메일보내기",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/html");
                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{Common.ADMINEMAIL});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "닉넴:" + MyApplication.getUserNickName());
                        // The subject carries the stored nickname. The body carries the value from
                        // Utils.getDeviceIMEI passed through EncryptMgr.encrypt, followed by an
                        // empty inquiry line for the user to fill.
                        intent.putExtra(Intent.EXTRA_TEXT, "디바이스 정보는 삭제하지 마세요!\n*****디바이스 정보*****\n" + EncryptMgr.encrypt(Utils.getDeviceIMEI(IntroActivity.this)) +"\n**********\n문의내용: ");

                        try {
                            // startActivity throws ActivityNotFoundException when no activity in
                            // that package takes the intent, which sends control to the catch.
                            intent.setPackage("com.google.android.gm");
                            startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                            // Gmail이 없으면 다른 메일 앱을 고를 수 있게 합니다.
                            intent.setPackage(null);
                            startActivity(Intent.createChooser(intent, "Send Email"));
                        }
                        // Runs after either path, so the mail app opens over a finishing activity.
                        finish();
                    }
                });
        builder.setNegativeButton("앱 끄기",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.setTitle(getResources().getString(R.string.alarm));
        builder.setMessage("앱이 반복적으로 접속이 안되면 고객센터로 메일을 보내주세요.");
        builder.setCancelable(false);
        builder.show();

    }

}
