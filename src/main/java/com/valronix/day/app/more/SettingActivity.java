/*
 * Runs the settings screen. Five on/off switches mirror "1"/"0" strings in the "setting" shared
 * preferences file, and a sixth mirrors a "y"/"n" value kept by MyApplication that only changes
 * through a server request. loadLayout must run first: it binds every row and switch to onClick
 * and sets each switch's selected state once from storage. onClick flips a switch and saves it at
 * once, except the video request switch, which waits for the server's reply in setUserVideoState.
 * The exit row opens a confirmation dialog leading to leaveApp, which asks the server to remove
 * the user and, on success, closes this screen and the main screen.
 */
package com.valronix.day.app.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Each switch's selected state is the displayed on/off value. These fields are assigned in
     * loadLayout and read and flipped in onClick, so a click can only be handled after onCreate
     * has run loadLayout.
     */
    Button      bnSwitchAlarm;
    Button      bnSwitchSound;
    Button      bnSwitchVibrate;
    Button      bnSwitchVideoRequest;
    Button      bnSwitchVideoAlarm;
    Button      bnSwitchChattingSetting;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        loadLayout();
    }

    /**
     * Both a row and its switch button report to the same listener, so a tap on either one toggles
     * the same setting.
     */
    private void loadLayout() {
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.tv_license_view).setOnClickListener(this);
        findViewById(R.id.tv_user_exit).setOnClickListener(this);
        findViewById(R.id.rl_alarm).setOnClickListener(this);
        findViewById(R.id.rl_sound).setOnClickListener(this);
        findViewById(R.id.rl_vibrate).setOnClickListener(this);
        findViewById(R.id.rl_video_chatting_request).setOnClickListener(this);
        findViewById(R.id.rl_video_chatting_alarm).setOnClickListener(this);
        findViewById(R.id.rl_chatting_setting).setOnClickListener(this);

        TextView tvVersion = findViewById(R.id.tv_app_version);
        tvVersion.setText(Utils.getVersionName(this));

        bnSwitchAlarm = findViewById(R.id.bn_switch_alarm);
        bnSwitchAlarm.setOnClickListener(this);

        bnSwitchSound = findViewById(R.id.bn_switch_sound);
        bnSwitchSound.setOnClickListener(this);

        bnSwitchVibrate = findViewById(R.id.bn_switch_vibrate);
        bnSwitchVibrate.setOnClickListener(this);

        bnSwitchVideoRequest = findViewById(R.id.bn_switch_video_request);
        bnSwitchVideoRequest.setOnClickListener(this);

        bnSwitchVideoAlarm = findViewById(R.id.bn_switch_video_alarm);
        bnSwitchVideoAlarm.setOnClickListener(this);

        bnSwitchChattingSetting = findViewById(R.id.bn_switch_chatting_setting);
        bnSwitchChattingSetting.setOnClickListener(this);

        // The defaults differ per key. When a key has never been saved, alert, sound, vib and
        // background_call read as "1" (on), while enter reads as "0" (off). Any stored value other
        // than exactly "1" shows as off.
        if(getSharedPreferences("setting",0).getString("alert","1").equals("1"))
            bnSwitchAlarm.setSelected(true);
        else
            bnSwitchAlarm.setSelected(false);

        if(getSharedPreferences("setting",0).getString("sound","1").equals("1"))
            bnSwitchSound.setSelected(true);
        else
            bnSwitchSound.setSelected(false);

        if(getSharedPreferences("setting",0).getString("vib","1").equals("1"))
            bnSwitchVibrate.setSelected(true);
        else
            bnSwitchVibrate.setSelected(false);

        if(getSharedPreferences("setting",0).getString("background_call","1").equals("1"))
            bnSwitchVideoAlarm.setSelected(true);
        else
            bnSwitchVideoAlarm.setSelected(false);

        if(getSharedPreferences("setting",0).getString("enter","0").equals("1"))
            bnSwitchChattingSetting.setSelected(true);
        else
            bnSwitchChattingSetting.setSelected(false);

        // The video request state is read from MyApplication, not from preferences. Only exactly
        // "y" counts as on; "n" or any other value shows the switch off.
        if(MyApplication.getUserVideoAllow().equals("y"))
            bnSwitchVideoRequest.setSelected(true);
        else
            bnSwitchVideoRequest.setSelected(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                finish();
                break;

            // The switch is flipped first and its new state is saved afterwards, so the stored
            // flag always matches the screen. For example, an alarm switch that is on becomes
            // unselected, and "alert" is saved as "0".
            case R.id.bn_switch_alarm:
            case R.id.rl_alarm:
                bnSwitchAlarm.setSelected(!bnSwitchAlarm.isSelected());
                saveSwitchValue("alert", bnSwitchAlarm.isSelected());
                break;

            case R.id.bn_switch_sound:
            case R.id.rl_sound:
                bnSwitchSound.setSelected(!bnSwitchSound.isSelected());
                saveSwitchValue("sound", bnSwitchSound.isSelected());
                break;

            case R.id.bn_switch_vibrate:
            case R.id.rl_vibrate:
                bnSwitchVibrate.setSelected(!bnSwitchVibrate.isSelected());
                saveSwitchValue("vib", bnSwitchVibrate.isSelected());
                break;

            case R.id.bn_switch_video_alarm:
            case R.id.rl_video_chatting_alarm:
                bnSwitchVideoAlarm.setSelected(!bnSwitchVideoAlarm.isSelected());
                saveSwitchValue("background_call", bnSwitchVideoAlarm.isSelected());
                break;

            case R.id.bn_switch_chatting_setting:
            case R.id.rl_chatting_setting:
                bnSwitchChattingSetting.setSelected(!bnSwitchChattingSetting.isSelected());
                saveSwitchValue("enter", bnSwitchChattingSetting.isSelected());
                break;

            // Nothing is toggled locally here. The request asks for the opposite of the current
            // state ("0" when the switch is selected, "1" when not), and the switch stays as it is
            // until the server confirms in setUserVideoState.
            case R.id.bn_switch_video_request:
            case R.id.rl_video_chatting_request:
                setUserVideoState(bnSwitchVideoRequest.isSelected() ? "0" : "1");
                break;

            case R.id.tv_license_view:
                break;

            case R.id.tv_user_exit:
                showExitDlg();
                break;
        }
    }

    /**
     * Saves "1" for true and "0" for false, the same encoding loadLayout reads back. commit()
     * writes synchronously and returns a success flag, which is ignored here. Because is_on is a
     * boxed Boolean, passing null would throw a NullPointerException when it is unboxed.
     */
    private void saveSwitchValue(String key, Boolean is_on) {
        getSharedPreferences("setting", 0).edit().putString(key, is_on? "1" : "0").commit();
    }

    /**
     * Shows the loading indicator while the request is in flight. The reply is handled inside
     * runOnUiThread because the callback may arrive off the main thread, and both the views and
     * the Toasts need the UI thread.
     */
    private void setUserVideoState(String value) {
        showLoading();
        new HttpService(this).setUserVideoState(value, new CustomCallback() {
            @Override
            public void onResponseResult(boolean isSuccess, String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        // State changes only when the connection succeeded and the JSON "result"
                        // equals "success". Then "0" turns the switch off and stores "n", and any
                        // other value turns it on and stores "y". Every other outcome leaves the
                        // switch as it was and shows a Toast; malformed JSON shows the exception
                        // message.
                        if(isSuccess){
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                if("success".equals(jsonObject.getString("result"))){
                                    if(value.equals("0")){
                                        bnSwitchVideoRequest.setSelected(false);
                                        MyApplication.setUserVideoAllow("n");
                                    }else{
                                        bnSwitchVideoRequest.setSelected(true);
                                        MyApplication.setUserVideoAllow("y");
                                    }
                                } else {
                                    Toast.makeText(SettingActivity.this,"Please check option again.",Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(SettingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Yes clears auto-login and then calls leaveApp; No only closes the dialog. Either button
     * cancels the dialog first, so nothing else stays on screen while the request runs.
     */
    private void showExitDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alarm);
        builder.setMessage(R.string.text_user_exit);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                MyApplication.setAutoLogin(false);
                leaveApp();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Sends the current user ID to the server's leave request. Once the connection succeeds,
     * auto-login is cleared whatever the server answers. Only a "success" result finishes the main
     * screen's instance and then this one; any other result, or a JSON error, shows a Toast and
     * leaves the user here.
     */
    private void leaveApp() {
        showLoading();
        new HttpService(this).leaveUser(MyApplication.GetUserID(this), new CustomCallback() {
            @Override
            public void onResponseResult(boolean isSuccess, String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if(isSuccess){
                            MyApplication.setAutoLogin(false);
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                if("success".equals(jsonObject.getString("result"))){
                                    MainActivity.getInstance().finish();
                                    finish();
                                } else {
                                    Toast.makeText(SettingActivity.this,"Checking Server.",Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(SettingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(SettingActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
