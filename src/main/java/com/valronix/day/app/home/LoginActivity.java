/*
 * Runs the sign-up screen and, when started with PARAM_IS_EDIT, the profile edit screen. It
 * collects a nickname, gender, age, profile message and an optional picture. A picture from the
 * gallery or camera is placed in a timestamped temp file and sent to a system crop activity. The
 * cropped file is uploaded through HttpService, and the returned URL is kept for sign-up. Saving
 * checks the form, then either updates the profile or registers and then logs in. Each server
 * reply is handled on the UI thread, and a successful login copies the user's data into
 * MyApplication before the main screen opens.
 */
package com.valronix.day.app.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.BackPressCloseHandler;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.SelectListDialog;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view wired in loadLayout. It also receives the callback
 * that BackPressCloseHandler invokes when it decides to close the screen.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, BackPressCloseHandler.BackPressCloseListener {
    /**
     * Created only outside edit mode, and onBackPressed uses it only in that same mode, so it is
     * never read while null.
     */
    private BackPressCloseHandler backPressCloseHandler;
    private ImageView ivProfile;
    private EditText etNickname;
    /**
     * Labels for the two gender buttons and for the current age and message choices;
     * updateGenderUI recolors the first two from isMan.
     */
    private TextView tvMan, tvWomen, tvSelectedAge, tvSelectedMsg;
    /**
     * Each tag names both the fragment added by showSelectDialog and the target reported back to
     * onSelected. The same string lets onBackPressed find an open list and routes the chosen value
     * to the right field.
     */
    private final String TAG_SELECT_AGE = "SELECT_AGE";
    private final String TAG_SELECT_MSG = "SELECT_MSG";
    /**
     * These hold the displayed labels, not the keys. Both start as the please_select text, which
     * cmdSave treats as no choice. An age label is a number followed by the years suffix, and the
     * suffix is stripped before sending.
     */
    private String selectedAge, selectedMsg;
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, and the album
     * case falls into the camera case so both reach the crop request.
     */
    private final int PICK_FROM_CAMERA = 1000, PICK_FROM_ALBUM = 2000, CROP_FROM_CAMERA = 3000;
    /**
     * Set once from the PARAM_IS_EDIT extra. It decides whether back is shown, whether gender may
     * change, and whether saving updates the profile or registers a new user.
     */
    private boolean isEdit = false;
    /**
     * False means female, which is the default for a new sign-up. In edit mode it is derived from
     * the stored sex, and only "f" gives false.
     */
    private boolean isMan = false;
    /**
     * Empty until an upload returns profile_img_url. cmdSave refuses a female sign-up while it is
     * empty, and it is passed to regist as the profile URL.
     */
    private String mMyProfileUrl = "";
    /**
     * Timestamp name of the picture before cropping. It is set when the gallery or camera is
     * opened and used on return to rebuild the same temp path.
     */
    private String tempImageName = "";
    /**
     * Timestamp name of the crop output. It is set just before the crop activity starts and reused
     * afterwards to find the file to upload.
     */
    private String cropImageName = "";
    /**
     * Launch-intent extras that goMain forwards unchanged to the main screen.
     */
    private boolean isFromNoti = false;
    private boolean isAlarm = false;
    private String callUserID = "";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        isEdit = getIntent().getBooleanExtra("PARAM_IS_EDIT", false);
        isMan = false;
        // Both choices start as the placeholder text; loadLayout overwrites them in edit mode.
        selectedAge = getString(R.string.please_select);
        selectedMsg = getString(R.string.please_select);

        // The extras are read inside a try so that a failure keeps the defaults. callUserID is
        // null when the calluserid extra is absent.
        try {
            isFromNoti = getIntent().getBooleanExtra("isnoti", false);
            isAlarm = getIntent().getBooleanExtra("alarm", false);
            callUserID = getIntent().getStringExtra("calluserid");
        } catch (Exception e) {}

        // When a push token is available, it is stored in MyApplication before the layout loads or
        // any login starts.
        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshToken != null && refreshToken.length() > 0) {
            MyApplication.SetUserPushKey(refreshToken);
        }

        // Only the sign-up screen gets the exit handler; edit mode keeps the normal back
        // behaviour.
        if (!isEdit)
            backPressCloseHandler = new BackPressCloseHandler(this, getString(R.string.text_back_press), this);
        loadLayout();

        // A user whose auto-login flag is set skips the form. The spinner shown here is closed by
        // onLogin's callback, which opens the main screen on success.
        if (MyApplication.getAutoLogin() && !isEdit) {
            showLoading();
            onLogin();
        }
    }

    @Override
    public void onBackPressClose() {
        // BackPressCloseHandler calls this once it decides to close, and the screen simply
        // finishes.
        finish();
    }

    @Override
    public void onBackPressed() {
        // An open selection list is removed first and the press is consumed, so back closes the
        // list before it can leave the screen.
        if (getSupportFragmentManager().findFragmentByTag(TAG_SELECT_AGE) != null) {
            closeSelectDialog(TAG_SELECT_AGE);
            return;
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_SELECT_MSG) != null) {
            closeSelectDialog(TAG_SELECT_MSG);
            return;
        }

        if (isEdit) {
            super.onBackPressed();
        } else {
            backPressCloseHandler.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the picker, camera or crop is cancelled, the method returns here without touching
        // the temp files.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode){
            case CROP_FROM_CAMERA: {
                // The uncropped temp copy is no longer needed once the crop has returned
                // successfully.
                deleteTempImageFile(tempImageName);

                String uploadFilePath = createSaveCropFile(cropImageName).getPath();
                // The server-side name is the device UUID, then the 14-digit yyyyMMddHHmmss crop
                // stamp, then ".jpg".
                String uploadFileName = Utils.getDeviceUUID(this) + cropImageName + ".jpg";

                // Tells the upload whether it belongs to an existing profile ("after") or to a
                // sign-up still in progress ("before").
                String isEditString = isEdit ? "after" : "before";

                showLoading();
                HttpService httpService = new HttpService(this);
                httpService.profileUpload(isEditString, uploadFileName, uploadFilePath, new CustomCallback() {
                    public void onResponseResult(boolean isSuccess, final String res) {
                        // All view and toast work inside the callback is posted to the UI thread.
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                closeLoading();

                                if (isSuccess) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(res);
                                        if ("success".equals(jsonObject.getString("result"))) {
                                            // getString throws JSONException when the key is
                                            // absent; that lands in the catch below, which shows
                                            // the exception message.
                                            mMyProfileUrl = jsonObject.getString("profile_img_url");
                                            if (mMyProfileUrl != null && mMyProfileUrl.length() > 0) {
                                                Picasso.get()
                                                        .load(Uri.parse(mMyProfileUrl))
                                                        .fit()
                                                        .placeholder(R.mipmap.ic_profile_default)
                                                        .into(ivProfile);
                                                // In edit mode the new picture becomes the profile
                                                // at once, so the stored URL is updated. During
                                                // sign-up it is only kept in mMyProfileUrl for
                                                // registration.
                                                if (isEdit) {
                                                    MyApplication.setUserProfileImgUrl(mMyProfileUrl);
                                                }
                                            } else {
                                                ivProfile.setImageResource(R.mipmap.ic_profile_default);
                                            }
                                        } else {
                                            Toast.makeText(LoginActivity.this, "failed upload", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

            } break;
            case PICK_FROM_ALBUM: {
                try {
                    // The picked content URI is resolved to a file path and copied to the temp
                    // path. The crop below then reads the same kind of local file it gets after a
                    // camera shot.
                    File originalFile = getImageFile(data.getData());
                    File cropTempFile = new File(createSaveCropTempFile(tempImageName).getPath());
                    Utils.copyFile(originalFile, cropTempFile);
                } catch (Exception e) {
                    // Any exception while locating or copying the picture stops here, before
                    // cropping starts.
                    Toast.makeText(this, "Please restart the app.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // falls through to crop the picked image
            case PICK_FROM_CAMERA: {
                // Both sources end here. The temp file is cropped to a 720 by 720 square with a
                // 1:1 aspect, and the result comes back as CROP_FROM_CAMERA.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(createSaveCropTempFile(tempImageName), "image/*");
                intent.putExtra("outputX", 720);
                intent.putExtra("outputY", 720);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);

                // The crop output gets its own stamp, taken now. The CROP_FROM_CAMERA branch reads
                // cropImageName back to find the file to upload.
                cropImageName = Utils.getNowDateTime("yyyyMMddHHmmss");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, createSaveCropFile(cropImageName));
                startActivityForResult(intent, CROP_FROM_CAMERA);
            } break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 2002 is the request code that checkReqPermission uses for the storage permissions.
        if (requestCode == 2002) {
            for (int i = 0; i < grantResults.length; i++) {
                // A denied permission reports a negative result. The first denial shows a dialog
                // offering the app's settings page and returns without opening the picker.
                if (grantResults[i] < 0) {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(LoginActivity.this);
                    mBuilder.setTitle(R.string.alarm);
                    mBuilder.setMessage("저장소 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.");
                    mBuilder.setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent appDetailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appDetailIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(appDetailIntent);
                        }
                    });
                    mBuilder.setPositiveButton(R.string.cancel, null);
                    mBuilder.setCancelable(true);
                    mBuilder.create().show();
                    return;
                }
            }
            // Reached only when no requested permission was denied.
            showCameraSelect();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        // Every click first dismisses the soft keyboard that the nickname field may have opened.
        hideKeyboard();
        switch (v.getId()) {
            case R.id.rl_back: {
                onBackPressed();
            } break;
            case R.id.rl_save: {
                cmdSave();
            } break;
            case R.id.tv_women: {
                // gender m, f
                if (isEdit) {
                    // Gender is fixed once the profile exists, so edit mode only explains that it
                    // cannot change.
                    Toast.makeText(this, R.string.change_no_gender, Toast.LENGTH_SHORT).show();
                } else {
                    // Clicking the gender that is already selected leaves isMan as it is and only
                    // redraws the same state.
                    if (isMan) {
                        isMan = false; // f
                    }
                    updateGenderUI();
                }
            } break;
            case R.id.tv_man: {
                if (isEdit) {
                    Toast.makeText(this, R.string.change_no_gender, Toast.LENGTH_SHORT).show();
                } else {
                    if (!isMan) {
                        isMan = true; // m
                    }
                    updateGenderUI();
                }
            } break;
            case R.id.ll_select_age: {
                showSelectDialog(TAG_SELECT_AGE);
            } break;
            case R.id.ll_select_msg: {
                showSelectDialog(TAG_SELECT_MSG);
            } break;
            case R.id.iv_profile_camera:
            case R.id.iv_profile: {
                // 프로필 앨범에서 가져오기/카메라 촬영 --> Dialog
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android M onward, storage access is checked at runtime before the
                    // picker opens; older versions open it directly.
                    checkReqPermission();
                } else {
                    showCameraSelect();
                }
            } break;
        }
    }

    private void checkReqPermission() {
        // checkPermission is asked about both storage permissions together. The picker opens at
        // once only when it reports them granted; otherwise the system request runs with code
        // 2002.
        boolean granted = checkPermission(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE });
        if (!granted) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE },
                    2002);
        } else {
            // permission is granted, continue the normal work flow
            showCameraSelect();
        }
    }

    private void loadLayout() {
        RelativeLayout rlBack = findViewById(R.id.rl_back);
        // The back button exists only in edit mode. During sign-up it stays hidden and gets no
        // listener.
        if (isEdit) {
            rlBack.setVisibility(RelativeLayout.VISIBLE);
            rlBack.setOnClickListener(this);
        } else {
            rlBack.setVisibility(RelativeLayout.GONE);
        }

        findViewById(R.id.rl_save).setOnClickListener(this);
        tvWomen = findViewById(R.id.tv_women);
        tvWomen.setOnClickListener(this);
        tvMan = findViewById(R.id.tv_man);
        tvMan.setOnClickListener(this);
        findViewById(R.id.ll_select_age).setOnClickListener(this);
        findViewById(R.id.ll_select_msg).setOnClickListener(this);
        findViewById(R.id.iv_profile_camera).setOnClickListener(this);

        tvSelectedAge = findViewById(R.id.tv_age);
        tvSelectedMsg = findViewById(R.id.tv_msg);
        ivProfile = findViewById(R.id.iv_profile);
        ivProfile.setOnClickListener(this);

        etNickname = findViewById(R.id.et_nickname);
        // for profile edit.
        if (isEdit) {
            // Edit mode fills the form from the values saved in MyApplication.
            etNickname.setText(MyApplication.getUserNickName());
            // gender 비교
            String strSex = MyApplication.getUserSex();
            // Any sex value other than "f", including "m", selects male.
            if (strSex.equals("f")) {
                isMan = false;
            } else {
                isMan = true;
            }
            // The years suffix is appended so the label matches the format the age list produces
            // and can be stripped again on save.
            selectedAge = MyApplication.getUserAge() + getResources().getString(R.string.years);
            selectedMsg = MyApplication.getUserMsg();
            Picasso.get()
                    .load(Uri.parse(MyApplication.getUserProfileImgUrl()))
                    .fit()
                    .placeholder(R.mipmap.ic_profile_default)
                    .into(ivProfile);
        }
        tvSelectedAge.setText(selectedAge);
        tvSelectedMsg.setText(selectedMsg);

        updateGenderUI();
    }

    private void showCameraSelect() {
        // The item index decides the action: 0 opens the gallery and 1 the camera. The cancel
        // item, index 2, only dismisses the dialog.
        String[] choices = new String[] {
                getResources().getString(R.string.gallery),
                getResources().getString(R.string.camera),
                getResources().getString(R.string.cancel)
        };
        AlertDialog.Builder menuDialog = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        menuDialog.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    takeAlbumAction();
                } else if (which == 1) {
                    takePhotoAction();
                }
            }
        }).show();
    }

    private void updateGenderUI() {
        // The shared gender background switches between its right and left images. The chosen
        // label takes its gender color and the other returns to the normal text color.
        if (isMan) {
            // MAN - male
            findViewById(R.id.ll_gender_bg).setBackgroundResource(R.mipmap.btn01_r);
            tvMan.setTextColor(getResources().getColor(R.color.color_man));
            tvWomen.setTextColor(getResources().getColor(R.color.color_text));
        } else {
            // WOMEN - female
            findViewById(R.id.ll_gender_bg).setBackgroundResource(R.mipmap.btn01_l);
            tvMan.setTextColor(getResources().getColor(R.color.color_text));
            tvWomen.setTextColor(getResources().getColor(R.color.color_women));
        }
    }

    public void hideKeyboard () {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the nickname field's window token, so it relies on loadLayout having set
        // etNickname.
        imm.hideSoftInputFromWindow(etNickname.getWindowToken(), 0);
    }

    private void showSelectDialog(String selectType) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        SelectListDialog selectDialog = new SelectListDialog();
        // target is set to the tag and comes back in onSelected, where it tells the two lists
        // apart.
        selectDialog.target = selectType;

        if (selectType.equals(TAG_SELECT_AGE)) {
            // The 41 entries cover ages 20 to 60. For i = 5 the item is "25#t25" followed by the
            // years suffix.
            String items[] = new String[41];
            for (int i = 0; i<items.length; i++) {
                items[i] = (i+20) + "#t" + (i+20) + getResources().getString(R.string.years);
            }
            selectDialog.items = items;
            // The current label, not the part before "#t", is passed as selectKey.
            selectDialog.selectKey = selectedAge;
        } else if (selectType.equals(TAG_SELECT_MSG)) {
            String msgs[] = getResources().getStringArray(R.array.array_msg);
            String items[] = new String[msgs.length];
            for (int i = 0; i<items.length; i++) {
                // Message items use the same text on both sides of "#t".
                items[i] = msgs[i] + "#t" + msgs[i];
            }
            selectDialog.items = items;
            selectDialog.selectKey = selectedMsg;
        }

        selectDialog.setOnSelectListener(new SelectListDialog.SelectListDialogListener() {
            @Override
            public void onSelected(String target, String selectedKey, String selectedValue) {
                if (target.equals(TAG_SELECT_AGE)) {
                    selectedAge = selectedValue;
                    tvSelectedAge.setText(selectedAge);
                } else if (target.equals(TAG_SELECT_MSG)) {
                    selectedMsg = selectedValue;
                    tvSelectedMsg.setText(selectedMsg);
                }
            }
        });
        // The list is added as a tagged fragment inside rl_content_bg, which is how onBackPressed
        // finds and removes it.
        ft.add(R.id.rl_content_bg, selectDialog, selectType);
        ft.commit();
    }

    private void closeSelectDialog(String selectType) {
        // Only onBackPressed calls this, and only after findFragmentByTag found the fragment, so
        // prevDlg is not null here.
        Fragment prevDlg = getSupportFragmentManager().findFragmentByTag(selectType);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(prevDlg);
        ft.commit();
    }

    /**
     * 리사이징 저장 파일
     */
    private Uri createSaveCropFile(String imageName){
        // Both helpers map a name into the local profile location through
        // Utils.getLocalProfilePath and return a file URI. Only the timestamp names passed in keep
        // the temp file and the crop output apart.
        String path = Utils.getLocalProfilePath(getApplicationContext(), imageName);
        return Uri.fromFile(new File(path));
    }
    private Uri createSaveCropTempFile(String imageName){
        String path = Utils.getLocalProfilePath(getApplicationContext(), imageName);
        return Uri.fromFile(new File(path));
    }

    private void deleteTempImageFile(String imgName) {
        // Deletion is tried three ways: on the path, then on its canonical form, then through the
        // context's private file store by bare name. Each later step runs only if the file still
        // exists.
        File file = new File(createSaveCropTempFile(imgName).getPath());
        file.delete();
        if (file.exists()) {
            try {
                file.getCanonicalFile().delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file.exists()) {
                getApplicationContext().deleteFile(file.getName());
            }
        }
    }

    private File getImageFile(Uri uri) {
        // The DATA column holds a file path. Rows are sorted newest first, so a null URI queries
        // the whole external image collection and yields the most recently modified image.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor imageCursor = null;
        try {
            if(uri == null) uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            imageCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
            // The method returns null when the query gives no cursor or no rows.
            if(imageCursor != null && imageCursor.getCount() >= 1) {
                int column_index = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                imageCursor.moveToFirst();
                String imagePath = imageCursor.getString(column_index);
                return new File(imagePath);
            } else {
                return null;
            }
        } finally {
            // The cursor is closed on every path, including the early return of the found file.
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
    }

    // 사진 촬영 후 이미지 가져오기
    private void takePhotoAction() {
        // 자르기 이미지 임시 저장 파일명
        tempImageName = Utils.getNowDateTime("yyyyMMddHHmmss");

        // 카메라 intent 실행
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight to the temp path, so onActivityResult can crop it without a
        // copy.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createSaveCropTempFile(tempImageName));
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    // 앨범에서 이미지 가져오기
    private void takeAlbumAction() {
        // 자르기 이미지 임시 저장 파일명
        tempImageName = Utils.getNowDateTime("yyyyMMddHHmmss");

        // 앨범 호출
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery result carries a content URI in data, which the PICK_FROM_ALBUM branch
        // resolves to a file.
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    private void goMain() {
        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running main screen and drops the activities above
        // it, and this screen then finishes.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The caller ID is forwarded only for notification launches, while the two boolean flags
        // are always forwarded.
        if (isFromNoti) mainIntent.putExtra("calluserid", callUserID);
        mainIntent.putExtra("isnoti", isFromNoti);
        mainIntent.putExtra("alarm", isAlarm);
        startActivity(mainIntent);
        finish();
    }

    private void cmdSave() {
        String nickname = etNickname.getText().toString().trim();
        // Length is checked before surrogate pairs are stripped, and each emoji counts as two
        // chars here. Three emoji (length 6) pass this check, become empty below and are rejected
        // there, as is anything left shorter than three once they are stripped.
        if (nickname.length() < 3) {
            Toast.makeText(this, getResources().getString(R.string.input_nickname_min_3), Toast.LENGTH_SHORT).show();
            return;
        }

        // If too little remains once emoji are stripped, the field is rewritten with the stripped
        // text so the user sees what was counted.
        if (Utils.removeSurrogateArea(nickname).length() < 3) {
            etNickname.setText(Utils.removeSurrogateArea(nickname));
            Toast.makeText(this, getResources().getString(R.string.input_nickname_min_3), Toast.LENGTH_SHORT).show();
            return;
        }

        // The placeholder text counts as no selection and is compared without case.
        if (this.selectedAge == null || selectedAge.length() < 1 || selectedAge.equalsIgnoreCase(getString(R.string.please_select))) {
            Toast.makeText(this, getResources().getString(R.string.please_select), Toast.LENGTH_SHORT).show();
            return;
        }

        if (this.selectedMsg == null || selectedMsg.length() < 1 || selectedMsg.equalsIgnoreCase(getString(R.string.please_select))) {
            Toast.makeText(this, getResources().getString(R.string.please_select), Toast.LENGTH_SHORT).show();
            return;
        }

        // From here on, the stripped nickname is what gets saved or registered.
        nickname = Utils.removeSurrogateArea(nickname);
        if (isEdit) {
            updateProfile(nickname);
        } else {
            String gender = isMan ? "m" : "f";
            String peerID = MyApplication.getPeerID();

            // 프로필사진 체크
            if (gender.equals("f") && TextUtils.isEmpty(mMyProfileUrl)) {
                Toast.makeText(LoginActivity.this, "프로필사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            onSignUpProc(nickname, mMyProfileUrl, selectedMsg, gender, peerID);
        }
    }

    private void updateProfile(final String nickname) {
        // Removing the years suffix leaves the number: "25" plus the suffix becomes "25".
        final String user_age = selectedAge.replace(getResources().getString(R.string.years),"");

        showLoading();
        HttpService httpService = new HttpService(this);
        httpService.updateProfile(MyApplication.GetUserID(this), nickname.trim(), user_age, selectedMsg, new CustomCallback() {
            public void onResponseResult(boolean isSuccess, final String res) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        closeLoading();

                        if (isSuccess) {
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                // Local values are replaced only after the server reports success.
                                // Both "exist" and "block" keep the screen open so the nickname
                                // can be changed.
                                if ("success".equals(jsonObject.getString("result"))) {
                                    Toast.makeText(LoginActivity.this, getString(R.string.profile_edit_success), Toast.LENGTH_SHORT).show();
                                    MyApplication.setUserNickName(nickname);
                                    MyApplication.setUserAge(user_age);
                                    MyApplication.setUserMsg(selectedMsg);
                                    finish();
                                } else if ("exist".equals(jsonObject.getString("result"))) {
                                    Toast.makeText(LoginActivity.this, getString(R.string.text_nickname_already_exist), Toast.LENGTH_SHORT).show();
                                } else if ("block".equals(jsonObject.getString("result"))) {
                                    Toast.makeText(LoginActivity.this, getString(R.string.text_nickname_has_block_word), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(LoginActivity.this, getString(R.string.profile_edit_fail), Toast.LENGTH_SHORT).show();
                                }
                            }catch (JSONException e){
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void onSignUpProc(final String nickname, final String profileUrl, final String location, final String sex, final String peerId) {
        // The age is sent as a bare number with the suffix removed, and email is always sent
        // empty.
        final String age = this.selectedAge.replace(getResources().getString(R.string.years), "");
        String email = "";

        showLoading();
        HttpService httpService = new HttpService(this);
        httpService.regist(nickname, profileUrl, location, age, email, sex, peerId, new CustomCallback() {
            public void onResponseResult(boolean isSuccess, final String res) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // On the success paths the loading indicator stays up, because onLogin's
                        // callback closes it.
                        if (isSuccess) {
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                if ("success".equals(jsonObject.getString("result"))) {
                                    MyApplication.setAutoLogin(true);
                                    onLogin();
                                } else if ("existid".equals(jsonObject.getString("msg"))) {
                                    MyApplication.setAutoLogin(true);
                                    onLogin();
                                } else {
                                    // Every failed registration closes the loading indicator
                                    // before showing its alert.
                                    closeLoading();
                                    if ("existnickname".equals(jsonObject.getString("msg"))) {
                                        new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                                .setTitle(getResources().getString(R.string.signup_fail))
                                                .setMessage(getResources().getString(R.string.text_nickname_already_exist))
                                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                                .show();
                                    } else if ("block words".equals(jsonObject.getString("msg"))) {
                                        new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                                .setTitle(getResources().getString(R.string.signup_fail))
                                                .setMessage(getResources().getString(R.string.text_nickname_has_block_word))
                                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                                .setTitle(getResources().getString(R.string.signup_fail))
                                                .setMessage(jsonObject.getString("msg"))
                                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                                .show();
                                    }

                                    if(isEdit) {
                                        finish();
                                    }
                                }
                            } catch (JSONException e) {
                                closeLoading();
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                if(isEdit) {
                                    finish();
                                }
                            }
                        } else {
                            closeLoading();
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            if(isEdit) {
                                finish();
                            }
                        }
                    }
                });
            }
        });
    }

    private void onLogin () {
        HttpService httpService = new HttpService(this);
        httpService.login(new CustomCallback() {
            public void onResponseResult(boolean isSuccess, final String res) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Loading is closed on every reply, including the one started by onCreate
                        // or by onSignUpProc.
                        closeLoading();

                        if (isSuccess) {
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                // Each getString throws when its key is missing, so a partial
                                // reply stops partway and goMain is not reached. Values stored
                                // before the missing key stay saved.
                                if ("success".equals(jsonObject.getString("result"))) {
                                    MyApplication.setAutoLogin(true);
                                    MyApplication.SetAuthKey(jsonObject.getString("auth_key"));
                                    MyApplication.setUserNickName(jsonObject.getString("nickname"));
                                    MyApplication.setUserAge(jsonObject.getString("age"));
                                    MyApplication.setUserPoint(jsonObject.getString("point"));
                                    MyApplication.setUserSex(jsonObject.getString("sex"));
                                    MyApplication.setUserLevel(jsonObject.getString("level"));
                                    MyApplication.setUserProfileImgUrl(jsonObject.getString("profile_img_url"));

                                    MyApplication.setUserMsg(jsonObject.getString("profile_msg"));
                                    MyApplication.setUserLocation(jsonObject.getString("location"));

                                    MyApplication.setUserGiftAllow(jsonObject.getString("allow_gift"));
                                    MyApplication.setUserVideoAllow(jsonObject.getString("allow_video"));

                                    MyApplication.setPayable(jsonObject.getString("payable"));
                                    // The rsacode and video_max_delay values are trimmed before
                                    // they are stored.
                                    MyApplication.setRsaKey(jsonObject.getString("rsacode").trim());

                                    MyApplication.setWaitingTime(jsonObject.getString("video_max_delay").trim());

                                    MyApplication.setRankWeekPoint(jsonObject.getString("week_point"));
                                    MyApplication.setRankDailyPoint(jsonObject.getString("daily_point"));

                                    MyApplication.setBalloonList(jsonObject.getString("balloon_list"));
                                    MyApplication.setBalloonPoint(jsonObject.getString("balloon_point"));

                                    goMain();
                                } else {
                                    // A non-success result shows a dialog that cannot be
                                    // cancelled, and both of its buttons finish this activity.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                                    builder.setPositiveButton("메일보내기", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                            emailIntent.setType("text/html");
                                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
                                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "닉네임:" + MyApplication.getUserNickName());
                                            // The body carries the device IMEI after
                                            // EncryptMgr.encrypt, and the subject carries the
                                            // stored nickname.
                                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "디바이스 정보는 삭제하지 마세요!\n*****디바이스 정보*****\n" + EncryptMgr.encrypt(Utils.getDeviceIMEI(LoginActivity.this)) + "\n**********\n문의내용: ");
                                            try {
                                                // The mail intent is aimed at one fixed mail app
                                                // package. If starting it throws, a chooser built
                                                // from the same intent is shown instead.
                                                emailIntent.setPackage("com.google.android.gm");
                                                if(emailIntent.resolveActivity(getPackageManager()) != null){
                                                    startActivity(emailIntent);
                                                } else {
                                                    startActivity(emailIntent);
                                                }
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                                startActivity(Intent.createChooser(emailIntent, "Send Email"));
                                            }
                                            // finish runs after the mail screen has been started,
                                            // so this activity closes behind it.
                                            finish();
                                        }
                                    });
                                    builder.setNegativeButton("앱 끄기", new DialogInterface.OnClickListener() {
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
                            } catch (JSONException e) {
                                // A JSON error or any other exception ends in a toast showing its
                                // message and leaves this screen open.
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
