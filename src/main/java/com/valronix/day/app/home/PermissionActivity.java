/*
 * Requests runtime permissions in two stages, then signals completion. The required set (phone
 * state, both location permissions, camera, audio) uses request code 2002, and storage follows
 * with code 3002. On API levels below 23, both stages are skipped.
 * `MyApplication.setAllowPermission` is called only once the required set is held. `goLogin`
 * broadcasts `Common.ACT_CHECK_PERMISSION` and closes the screen, whatever the storage result.
 */
package com.valronix.day.app.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

public class PermissionActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        loadLayout();
    }

    @Override
    public void onBackPressed() {
    }


    @Override
    public void onClick(View v) {
        // Closing finishes without sending the broadcast, so whoever listens for it is never told.
        switch (v.getId()){
            case R.id.rl_close:{
                finish();
                break;
            }
            case R.id.rl_allow:{
                // Below API 23 permissions are granted at install time, so the app marks them
                // allowed and proceeds without asking.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkReqPermission();
                }else{
                    MyApplication.setAllowPermission();
                    goLogin();
                }
                break;
            }
        }
    }

    private void loadLayout(){

        findViewById(R.id.rl_close).setOnClickListener(this);
        findViewById(R.id.rl_allow).setOnClickListener(this);
    }

    private void checkReqPermission(){
        boolean bPermission = checkPermission( this, new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        });

        // When `checkPermission` reports the required set as satisfied, the app moves straight to
        // the optional storage stage without showing a system dialog.
        if(bPermission){
            MyApplication.setAllowPermission();
            checkOptPermission();
        }
        else{
            // This array must stay identical to the one checked above; the result comes back to
            // `onRequestPermissionsResult` under code 2002.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 2002);
        }
    }

    private void checkOptPermission(){
        boolean bPermission = checkPermission(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        });
        // Only the storage request result is routed to `goLogin`, so denying storage still
        // proceeds.
        if(!bPermission){
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 3002);
        }else{
            goLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 2002:
                // An empty result array, as from an interrupted request, is a cancellation.
                if (grantResults.length == 0) break;
                for(int i = 0; i < grantResults.length; i++){
                    // Android reports a denied permission as -1 (`PERMISSION_DENIED`) and a
                    // granted one as 0, so one denial among the five shows the dialog.
                    if(grantResults[i] < 0){
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.alarm)
                                .setMessage("일부 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                                .setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens this app's system details page, where denied
                                        // permissions can be granted by hand.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .setPositiveButton(R.string.cancel, null)
                                .setCancelable(false)
                                .create()
                                .show();
                        // Returning here skips `setAllowPermission` and the `super` call, and
                        // leaves the user on this screen to tap allow again.
                        return;
                    }
                }
                MyApplication.setAllowPermission();
                checkOptPermission();
                break;
            case 3002:
                // This runs after any storage result, granted or not.
                goLogin();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * `FLAG_RECEIVER_REGISTERED_ONLY` limits delivery to receivers registered at runtime, so
     * receivers declared in the manifest do not get this broadcast.
     */
    private void goLogin(){
        Intent intent = new Intent(Common.ACT_CHECK_PERMISSION);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);
        finish();
    }
}
