/*
 * Runs a one-to-one chat screen with the peer whose id arrives in the "calluserid" extra. onCreate
 * wires the views and fetches the peer's profile. The profile callback then loads the point
 * prices, attaches the adapter and loads the newest page of messages. Messages page in two
 * directions: drawChatList asks for rows after mLastIndex and appends them, and drawBeforeChatList
 * asks for rows before mFirstIndex and prepends them when the list is scrolled to its top. Text,
 * photo and call actions check the cached point balance when a male user writes to a female peer,
 * and after a send they update that balance locally and push a notification through HttpService.
 * Broadcasts from elsewhere in the app mark messages read, refresh the list, or close the screen.
 */
package com.valronix.day.app.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.ReportDialog;
import com.valronix.day.app.dlg.SendBalloonDialog;
import com.valronix.day.app.home.adapter.ChatContentsListAdapter;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.ChatContentListInfo;
import com.valronix.day.app.more.PhotoViewPagerActivity;
import com.valronix.day.app.more.PointChargeActivity;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single open chat screen is reachable through getInstance, and reloadData can switch it to
 * another peer without recreating the activity.
 */
public class ChatRoomDetailActivity extends BaseActivity implements View.OnClickListener{
    private ListView				lvChat;
    private EditText				etInputContent;
    private ImageView bnSendChat;
    private ChatContentsListAdapter mAdapter;

    /**
     * Is null or the server id of the chat partner. The ids "admin" and "adminchat" change which
     * controls updateUI shows and skip the paid checks and paging rules below.
     */
    public String					mPeerUserID 	= "";
    private String					mPeerNickName 	= "";
    private String					mPeerProfileImg = "";
    private String					mPeerSex 		= "";
    private String					mPeerAge		= "";
    private String					mPeerULike		= "";
    private String					mPeerProfileConfirm = "";

    /**
     * Decimal strings parsed with Integer.valueOf when balances are compared. These defaults hold
     * only until getPointSettingInfo replaces them with the values cached in MyApplication once
     * the peer profile has loaded.
     */
    private String					audio_price = "600";
    private String					audio_reward = "204";
    private String					video_price = "900";
    private String					video_reward = "306";
    private String					chat_price = "100";
    private String					chat_reward = "10";
    private String					photo_price = "200";
    private String					photo_reward = "100";

    /**
     * mFirstIndex and mLastIndex are server row indices bounding the loaded messages. Both are
     * sent with every list request.
     */
    private int 					mLastIndex = 0;
    private int 					mFirstIndex = 0;
    /**
     * Paging state for older messages: 0 means nothing to page or not yet loaded, 1 means idle
     * with older rows possibly available, and 2 means an older-page request is in flight.
     */
    private int 					mIsEnd = 0;
    /**
     * Sums the chat rewards added to the balance by payChat since the prices were last loaded.
     */
    private long					myRewardPoint = 0;

    /**
     * PICK_FROM_CAMERA is also the request code of the storage permission request, so
     * onRequestPermissionsResult matches on it.
     */
    private final int       PICK_FROM_CAMERA	= 1000;
    private final int       PICK_FROM_ALBUM		= 2000;
    /**
     * Timestamp base name shared by the capture target file, the result handler and the upload
     * file name in sendPhotoChat.
     */
    private String          tempImageName		= "";

    private static ChatRoomDetailActivity instance;

    /**
     * Returns null when no chat screen exists, because onDestroy clears the field.
     */
    public static ChatRoomDetailActivity getInstance() {
        return instance;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While goVideoAudioChat is waiting for the point info, every broadcast is dropped
            // rather than deferred.
            if (isFlag_loading) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(Common.PEER_READ_CHAT)) {
                mAdapter.readAll();
            } else if (action.equals(Common.CHAT_REFRESH)) {
                try {
                    // The refresh extra "point" is added to the cached balance, e.g. cached "500"
                    // plus "10" stores 510. A missing or non-numeric extra throws inside the try,
                    // so only the point update is skipped and the list refresh below still runs.
                    String point = intent.getStringExtra("point");
                    int newPoint = Integer.parseInt(MyApplication.getUserPoint()) + Integer.parseInt(point);
                    updateUserPoint(newPoint);
                } catch (Exception e) {}
                mAdapter.readAll();
                // With isChkRead true the list is not cleared. Rows newer than mLastIndex are
                // appended and a read notice is pushed to the peer.
                drawChatList(false, true);
            } else if (action.equals(Common.ACT_DELETED_CHAT_ROOM)) {
                Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.chatting_room_delete), Toast.LENGTH_SHORT).show();
                finish();
            } else if (action.equals(Common.ACT_ADDED_BLOCK)) {
                Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.chatting_room_block), Toast.LENGTH_SHORT).show();
                finish();
            } else if (action.equals(Common.ACT_SENT_BALLOON)) {
                // The balloon dialog is a fragment added by goSendGift. It is removed only if it
                // is still attached, because closeDialog needs an existing fragment.
                if (getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") != null){
                    closeDialog("SendBalloonDialog");
                }
                mAdapter.readAll();
                drawChatList(false, true);
            }
        }
    };

    // Life Cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The peer id must be read before loadLayout and updateUI, because updateUI calls equals
        // on it. A missing extra therefore stops the screen at creation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room_detail);

        instance = this;

        mPeerUserID 	= getIntent().getStringExtra("calluserid");

        loadLayout();
        updateUI();
        getPeerInfo();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.PEER_READ_CHAT);
        filter.addAction(Common.CHAT_REFRESH);
        filter.addAction(Common.ACT_DELETED_CHAT_ROOM);
        filter.addAction(Common.ACT_ADDED_BLOCK);
        filter.addAction(Common.ACT_SENT_BALLOON);
        // Registered with Common.RECEIVER_PERMISSION, so only senders holding that permission
        // reach this receiver. It stays registered until onDestroy.
        registerReceiver(mBroadcastReceiver, filter, Common.RECEIVER_PERMISSION, null);
    }

    /**
     * Tells registered receivers, such as a room list, to refresh before this screen goes away.
     */
    @Override
    protected void onDestroy() {
        Intent intent = new Intent(Common.UPDATE_CHAT_ROOM_LIST);
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so
        // manifest receivers are not started.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);

        // Cleared so getInstance callers no longer reach a destroyed activity.
        instance = null;
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * For the same peer only newer rows are fetched. For another peer the controls are reset and
     * getPeerInfo attaches the adapter and runs the full reload, which clears the old rows and
     * indices.
     */
    public void reloadData(String peerid) {
        if (mPeerUserID.equals(peerid)) {
            drawChatList(false, false);
        } else {
            mPeerUserID = peerid;

            updateUI();
            getPeerInfo();
        }
    }

    /**
     * Cancels the notification whose id is the hash of the peer nickname. The nickname stays empty
     * until getPeerInfo succeeds, so the first resume after creation cancels nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (!"".equals(mPeerNickName)) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(mPeerNickName.hashCode());
            }
        } catch (NullPointerException e) {}
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open balloon dialog and leaves the screen only when none is
        // showing.
        if (getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") != null) {
            closeDialog("SendBalloonDialog");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera or picker returns without sending anything. The data intent is used
        // only after this check.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == PICK_FROM_CAMERA) {
            // Rebuilds the same path that createSaveCropTempFile gave the camera as EXTRA_OUTPUT,
            // so tempImageName must not change between capture and result.
            sendPhotoChat(Utils.getLocalProfilePath(getApplicationContext(), tempImageName) + ".jpg");
        } else if (requestCode == PICK_FROM_ALBUM) {
            // The picked image URI is resolved to a file path through the media store DATA column,
            // reading only the first row of the cursor.
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(selectedImageUri, filePathColumn, null, null, null);
            startManagingCursor(cursor);

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String selectedImagePath = cursor.getString(columnIndex);
            sendPhotoChat(selectedImagePath);
        }
    }

    /**
     * Precondition: a fragment with this tag is attached. Both callers check findFragmentByTag
     * before calling.
     */
    private void closeDialog(String tag) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(prev);
        ft.commit();
    }

    /**
     * Every control is set visible first and then hidden per peer, because reloadData can switch
     * from an "admin" peer to a normal one on the same views.
     */
    private void updateUI() {
        if (mPeerUserID.equals("admin") || mPeerUserID.equals("adminchat")) {
            findViewById(R.id.tv_age_distance).setVisibility(View.GONE);

            findViewById(R.id.ll_center_menu).setVisibility(View.GONE);
            findViewById(R.id.fl_block_user).setVisibility(View.INVISIBLE);
            findViewById(R.id.fl_report_user).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.tv_age_distance).setVisibility(View.VISIBLE);

            findViewById(R.id.ll_center_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_block_user).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_report_user).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.ll_send_chat).setVisibility(View.VISIBLE);
        findViewById(R.id.fl_write_extra).setVisibility(View.VISIBLE);
        // "admin" loses the whole input bar, while "adminchat" keeps text input and loses only the
        // attachment button.
        if (mPeerUserID.equals("admin")) {
            findViewById(R.id.ll_send_chat).setVisibility(View.GONE);
        } else if (mPeerUserID.equals("adminchat")) {
            findViewById(R.id.fl_write_extra).setVisibility(View.GONE);
        }
    }

    private void loadLayout() {
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.dl_content_bg).setOnClickListener(this);
        findViewById(R.id.ll_chat_area).setOnClickListener(this);
        findViewById(R.id.ll_audio_call).setOnClickListener(this);
        findViewById(R.id.ll_video_call).setOnClickListener(this);
        findViewById(R.id.ll_send_gift).setOnClickListener(this);
        findViewById(R.id.fl_write_extra).setOnClickListener(this);
        findViewById(R.id.fl_write_complete).setOnClickListener(this);
        findViewById(R.id.fl_block_user).setOnClickListener(this);
        findViewById(R.id.fl_report_user).setOnClickListener(this);

        bnSendChat	= findViewById(R.id.bn_write_complete);

        etInputContent = findViewById(R.id.et_input_content);
        // The "enter" setting chooses the keyboard mode. "0" keeps multi-line input with
        // suggestions off, and any other value makes the field single-line with a Send key that
        // submits the message.
        SharedPreferences	pref	= getSharedPreferences("setting", MODE_MULTI_PROCESS);
        String value = pref.getString("enter", "0");
        if (value.equals("0")) {
            etInputContent.setRawInputType(etInputContent.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            etInputContent.setRawInputType(etInputContent.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            etInputContent.setImeOptions(EditorInfo.IME_ACTION_SEND);

            etInputContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false lets the editor's default handling continue after the send
                    // has started.
                    onClickWriteComplete();
                    return false;
                }
            });
        }

        lvChat		= findViewById(R.id.lv_chat);
        lvChat.setDividerHeight(0);
        // The click listener reads the row position from the clicked view's tag, so the adapter
        // must tag photo and profile views with their Integer position.
        mAdapter	= new ChatContentsListAdapter(this, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();

                ChatContentListInfo info = (ChatContentListInfo) mAdapter.getItem(position);
                switch (v.getId()) {
                    case R.id.my_chat_photo:
                    case R.id.peer_chat_photo:
                        Intent intent = new Intent(ChatRoomDetailActivity.this, PhotoViewPagerActivity.class);

                        ArrayList<String>	photoUrl	= new ArrayList<String>();
                        int select_position = 0;
                        int image_ind = 0;
                        // Collects every photo row in list order and finds the clicked one by
                        // getInd. For rows [text, photo A, text, photo B], clicking B sends [A, B]
                        // with select_position 1.
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            ChatContentListInfo tempinfo = (ChatContentListInfo) mAdapter.getItem(i);

                            if ("photo".equals(tempinfo.getType())) {
                                photoUrl.add(tempinfo.getPhotoUrl());

                                if (tempinfo.getInd() == info.getInd()) {
                                    select_position = image_ind;
                                }

                                image_ind++;
                            }
                        }

                        intent.putExtra("photo_url", photoUrl);
                        intent.putExtra("select_position", select_position);
                        startActivity(intent);
                        break;

                    // The profile opened uses this screen's peer fields rather than the row's
                    // data. Special peers are skipped, and a user of the same sex as the peer gets
                    // a toast instead.
                    case R.id.peer_profile_image:
                        if (info.getPeerId().equals("admin") || info.getPeerId().equals("adminchat")) {
                            return;
                        }

                        if (MyApplication.getUserSex().equals(mPeerSex)) {
                            Toast.makeText(ChatRoomDetailActivity.this, R.string.not_show_gender, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Intent profileIntent = new Intent(ChatRoomDetailActivity.this, ProfileActivity.class);
                        profileIntent.putExtra("peer_id", mPeerUserID);
                        profileIntent.putExtra("profile_img_url", mPeerProfileImg);
                        profileIntent.putExtra("nickname", mPeerNickName);
                        profileIntent.putExtra("sex", mPeerSex);
                        profileIntent.putExtra("age", mPeerAge);
                        profileIntent.putExtra("ulike", mPeerULike);
                        profileIntent.putExtra("confirm", mPeerProfileConfirm);
                        profileIntent.putExtra("page", 1);
                        startActivity(profileIntent);
                        break;

                    default:
                        break;
                }
            }
        });

        lvChat.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires only when the first row is visible and the list is longer than the screen.
                // mIsEnd must be 1, so the 2 set during a request keeps repeated scroll events
                // from starting duplicate loads.
                if ((totalItemCount - visibleItemCount) > 0 && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem == 0) {
                    if (!mPeerUserID.equals("admin") && mIsEnd == 1) {
                        drawBeforeChatList();
                    }
                }
            }
        });

        // Long presses are consumed so they trigger no default action or context menu.
        lvChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });

        etInputContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The send button shows its active icon while the field holds any text, including
                // whitespace that onClickWriteComplete later trims away.
                if (s.length() > 0) {
                    bnSendChat.setImageResource(R.mipmap.ic_call_input_send_on);
                } else {
                    bnSendChat.setImageResource(R.mipmap.ic_call_input_send_off);
                }
            }
        });
    }

    //Permission Callback
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any negative grant result, such as PERMISSION_DENIED (-1), shows a dialog whose button
        // opens this app's system settings page and ends without opening the picker. The picker
        // opens only when no result is negative.
        if (requestCode == PICK_FROM_CAMERA) {
            for (int result : grantResults) {
                if (result < 0) {
                    new AlertDialog.Builder(ChatRoomDetailActivity.this).setTitle(R.string.alarm)
                            .setMessage("저장소 권한이 거부되었습니다. 사용을 원하시면 설정에서 해당 권한을 직접 허용하셔야 합니다.")
                            .setNeutralButton(R.string.setting, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            }).setPositiveButton(R.string.cancel, null).setCancelable(true).create().show();
                    return;
                }
            }

            showCameraSelect();
        }

        // The super call runs for every request code, after the storage result has been handled
        // here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.ll_audio_call:
                goVideoAudioChat(false);
                break;
            case R.id.ll_video_call:
                goVideoAudioChat(true);
                break;
            case R.id.ll_send_gift:
                // The keyboard is hidden before opening overlays so they are not covered by it.
                Utils.hideSoftKeyboard(this); 
                goSendGift();
                break;
            case R.id.fl_block_user:
                Utils.hideSoftKeyboard(this);
                onClickBlock();
                break;
            case R.id.fl_report_user:
                Utils.hideSoftKeyboard(this);
                showReportDlg();
                break;
            case R.id.fl_write_extra:
                // The permission request starts only when both storage permissions are missing.
                // Its outcome comes back through onRequestPermissionsResult under the
                // PICK_FROM_CAMERA code.
                if (ContextCompat.checkSelfPermission(ChatRoomDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(ChatRoomDetailActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ChatRoomDetailActivity.this, new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PICK_FROM_CAMERA);
                } else {
                    showCameraSelect();
                }
                break;
            case R.id.fl_write_complete:
                onClickWriteComplete();
                break;
            default:
                break;
        }
    }

    /**
     *  CAMERA PHOTO TAKEN
     */
    private Uri createSaveCropTempFile(String tempImage) {
        // Appends ".jpg" to the local profile path for the given base name. onActivityResult
        // rebuilds this same path for the upload.
        String localProfilePath = Utils.getLocalProfilePath(getApplicationContext(), tempImage);
        return Uri.fromFile(new File(localProfilePath + ".jpg"));
    }

    private void takePhotoAction() {
        // A fourteen-digit timestamp gives each capture its own file name and the upload name used
        // by sendPhotoChat.
        tempImageName	=  Utils.getNowDateTime("yyyyMMddHHmmss");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createSaveCropTempFile(tempImageName));
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    private void takeAlbumAction() {
        // The album flow also sets the name, because sendPhotoChat always sends tempImageName plus
        // ".jpg" as the upload name.
        tempImageName	=  Utils.getNowDateTime("yyyyMMddHHmmss");

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_FROM_ALBUM);
    }

    private void showCameraSelect() {
        // A male user writing to a female peer needs at least photo_price points before choosing a
        // photo. A balance of 150 against a price of 200 shows the charge dialog instead.
        if (MyApplication.getUserSex().equals("m") && mPeerSex.equals("f") && Integer.valueOf(MyApplication.getUserPoint()) < Integer.valueOf(photo_price)) {
            showChargeReqDialog();
            return;
        }

        CharSequence[] items = {getResources().getString(R.string.gallery), getResources().getString(R.string.camera), getResources().getString(R.string.cancel)};
        // Item index 0 is the gallery and 1 is the camera. Index 2, cancel, only dismisses the
        // dialog.
        new AlertDialog.Builder(ChatRoomDetailActivity.this, AlertDialog.THEME_HOLO_LIGHT).setItems(items, new DialogInterface.OnClickListener() {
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

    /**
     *  SEND BALLOON TO PEER
     */
    private void goSendGift() {
        // Only an exact "0" balance blocks the gift dialog here. Any other balance lets the dialog
        // open.
        if ("0".equals(MyApplication.getUserPoint())) {
            showChargeReqDialog();
            return;
        }

        // The dialog is added as a fragment into the dl_content_bg container. Its tag is the one
        // looked up by onBackPressed, the balloon broadcast and closeDialog.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SendBalloonDialog df	= new SendBalloonDialog();
        df.peer_id				= mPeerUserID;
        df.peer_nickname		= mPeerNickName;
        df.peer_gender			= mPeerSex;
        df.peer_age				= mPeerAge;
        ft.add(R.id.dl_content_bg, df, "SendBalloonDialog");
        ft.commit();
    }



    /**
     *  SHOW CHAT FAIL MESSAGE WHEN CHAT IS FAILED
     */
    private void showFailChat() {
        // Re-enables the input only when it still holds text, then reports the failure.
        if (!etInputContent.getText().toString().equalsIgnoreCase("")) {
            etInputContent.setEnabled(true);
        }
        Toast.makeText(this, R.string.msg_write_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     *  SHOW REPORT ACTIONS
     */
    public void showReportDlg() {
        new ReportDialog(ChatRoomDetailActivity.this,	new ReportDialog.ReportDialogListener() {
            @Override
            public void onReport(ReportDialog dlg) {
                // The report sends Common.vc_review_content, which is set to an empty string when
                // null so the request always carries a value.
                if (Common.vc_review_content == null) {
                    Common.vc_review_content = "";
                }

                insertChatReport(ChatRoomDetailActivity.this);
                dlg.dismiss();
            }

            @Override
            public void onCancel() {}
        }).show();
    }

    private void insertChatReport(final Context context) {
        showLoading();

        final HttpService api = new HttpService(this);
        // The reporter's and peer's id, nickname and sex are sent along with the shared review
        // fields and fixed values marking a profile report.
        api.insertChatReport(MyApplication.GetUserID(this), MyApplication.getUserNickName(), MyApplication.getUserSex(), mPeerUserID, mPeerNickName, mPeerSex,
                Common.vc_review_content, Common.vc_review_star, "PROFILE", "0", "profile", new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean success, final String responseData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();

                                // The loading overlay closes first, so failures and parse errors
                                // still clear it.
                                if (!success) {
                                    Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                try {
                                    JSONObject jResult = new JSONObject(responseData);

                                    String result = jResult.getString("result");
                                    if ("success".equals(result)) {
                                        Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
                                    } else {
                                        String error_msg = jResult.getString("result");
                                        Toast.makeText(context, error_msg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     *  REGISTER USER TO BLOCK
     */
    private void addBlockUser(String user_id, String peer_id, final boolean ishidden) {
        // With ishidden true no loading overlay is shown and the response produces no UI at all.
        // The only caller in this class passes false.
        if (!ishidden) {
            showLoading();
        }

        final HttpService		api = new HttpService(this);
        api.addBlockFriend(user_id, peer_id, new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden requests return here before closeLoading, which matches
                        // showLoading having been skipped for them.
                        if (ishidden)	return;
                        closeLoading();

                        if (!success) {
                            Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            String result;
                            JSONObject jResult = new JSONObject(responseData);
                            result = jResult.getString("result");
                            // Only "success" shows a toast. Any other result finishes silently
                            // with the overlay closed.
                            if ("success".equals(result)) {
                                Toast.makeText(ChatRoomDetailActivity.this, R.string.added_to_block, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void onClickBlock() {
        // The block request runs only after the user confirms. Cancel does nothing.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.block))
                .setMessage(getResources().getString(R.string.ask_block_user))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        addBlockUser(MyApplication.GetUserID(ChatRoomDetailActivity.this), mPeerUserID, false);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    /**
     *  SEND CHAT MESSAGE TO PEER
     */
    private void onClickWriteComplete() {
        // Trimmed text is used, so whitespace-only input sends nothing.
        String			strWriting  = etInputContent.getText().toString().trim();

        if (TextUtils.isEmpty(strWriting)) {
            return;
        }

        // Any entry of the block_word resource array found as a substring stops the send with a
        // toast. The check is case-sensitive.
        String[] words = getResources().getStringArray(R.array.block_word);
        for (int i = 0; i < words.length; i++) {
            if (strWriting.contains(words[i])) {
                Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.include_block_word), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Applies only to a male user writing to a female peer who is not a special id, and only
        // below level 5. For example, level 3 with 80 points against a chat_price of 100 opens the
        // charge dialog and sends nothing.
        if (!mPeerUserID.equals("adminchat") && !mPeerUserID.equals("admin") && MyApplication.getUserSex().equals("m") && mPeerSex.equals("f") && Integer.parseInt(MyApplication.getUserLevel()) < 5) {
            if (Integer.parseInt(MyApplication.getUserPoint()) < Integer.valueOf(chat_price)) {
                showChargeReqDialog();
                return;
            }
        }

        // "wait" marks a message from a male user to a female peer as one the server charges for,
        // and every other pair sends "no". Admin peers are not excluded here.
        String paid = "no";
        if (MyApplication.getUserSex().equals("m") && mPeerSex.equals("f")) {
            paid = "wait";
        }

        final HttpService api = new HttpService(this);
        api.sendChat(MyApplication.GetUserID(this), mPeerUserID, "text", paid, strWriting, mPeerNickName, new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success) {
                            showFailChat();
                            return;
                        }
                        try {
                            String result;
                            JSONObject jResult = new JSONObject(responseData);
                            result = jResult.getString("result");
                            // On success the input is cleared, newer rows are fetched, the peer is
                            // notified and payChat may credit a reward. The server answers
                            // "userblock" and "notenough" get their own messages.
                            if ("success".equals(result)) {
                                etInputContent.setText("");
                                bnSendChat.setImageResource(R.mipmap.ic_call_input_send_off);
                                drawChatList(false, false);

                                sendChatPush("send_chat_contents", mPeerUserID, MyApplication.getUserNickName(), MyApplication.GetUserID(ChatRoomDetailActivity.this));

                                payChat();
                            } else if ("userblock".equals(result)) {
                                Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
                            } else if ("notenough".equals(result)) {
                                showChargeReqDialog();
                            } else {
                                showFailChat();
                            }
                        } catch (JSONException e) {
                            showFailChat();
                        }
                    }
                });
            }
        });
    }

    /**
     *  SHOW NOTENOUGH MESSAGE WHEN USER HAVE NOT ENOUGH POINT
     */
    private void showChargeReqDialog() {
        // Offers the point charge screen. The negative button only closes the dialog.
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(getResources().getString(R.string.alarm))
                .setMessage(R.string.ask_point_charge)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startActivity(new Intent(ChatRoomDetailActivity.this, PointChargeActivity.class));
                    }
                }).show();
    }

    /**
     * Stores the balance as a decimal string in MyApplication and tells registered receivers to
     * refresh their point display.
     */
    private void updateUserPoint(long point) {
        MyApplication.setUserPoint("" + point);

        Intent intent = new Intent(Common.ACT_UPDATE_MORE);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        sendBroadcast(intent);
    }

    /**
     *  START VIDEO OR AUDIO CALL
     */
    private boolean isFlag_loading = false;
    /**
     * The balance is refreshed from the server before the price check. With 700 points a male user
     * can start an audio call at 600 but gets the charge dialog for a video call at 900.
     */
    private void goVideoAudioChat(final boolean isVideoChat){
        Utils.hideSoftKeyboard(this);

        // Raised before the request so the broadcast receiver ignores events until the response
        // arrives. Every response path lowers it again.
        isFlag_loading = true;
        showLoading();

        final HttpService api = new HttpService(this);
        api.getPointInfo(MyApplication.GetUserID(this), new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if (success) {
                            try {
                                JSONObject jResult = new JSONObject(responseData);

                                String result = jResult.getString("result");
                                if ("success".equals(result)) {
                                    String point = jResult.getString("point");
                                    updateUserPoint(Long.parseLong(point));

                                    if (MyApplication.getUserSex().equals("m") && mPeerSex.equals("f")) {
                                        int need_point = Integer.valueOf(audio_price);
                                        if (isVideoChat) {
                                            need_point = Integer.valueOf(video_price);
                                        }
                                        if (Integer.valueOf(MyApplication.getUserPoint()) < need_point) {
                                            isFlag_loading = false;
                                            showChargeReqDialog();
                                            return;
                                        }
                                    }

                                    // The call itself is started by MainActivity with this screen
                                    // as context and the peer's cached profile fields. A result
                                    // other than "success" skips the call without any message.
                                    MainActivity.getInstance().requestVideoAudioChat(isVideoChat, ChatRoomDetailActivity.this, mPeerUserID, mPeerProfileImg,
                                            mPeerNickName, mPeerAge, mPeerSex, mPeerULike, mPeerProfileConfirm);
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Also reached on network failure and JSON errors, so the broadcast
                        // receiver is never left disabled after a response.
                        isFlag_loading = false;
                    }
                });
            }
        });
    }

    /**
     * 채팅방이 열릴때 대화상태방의 정보를 본다
     */
    private void getPeerInfo() {
        // Any failure, whether network, non-success result or malformed JSON, finishes the screen,
        // because the chat cannot run without the peer's profile.
        showLoading();

        final HttpService api = new HttpService(this);
        api.getProfileInfo(mPeerUserID, new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();

                        if (success) {
                            try {
                                JSONObject jResult = new JSONObject(responseData);

                                String result = jResult.getString("result");
                                if ("success".equals(result)) {
                                    // These fields feed the paid checks, the profile screen, the
                                    // gift dialog and the call request, so every one depends on
                                    // this response.
                                    mPeerNickName = jResult.getString("nickname");
                                    mPeerAge = jResult.getString("age");
                                    mPeerSex = jResult.getString("sex");
                                    mPeerProfileImg = jResult.getString("profile_img_url");
                                    mPeerULike = jResult.getString("ulike");
                                    mPeerProfileConfirm = jResult.getString("img_confirm");

                                    String distance = "";
                                    String latitude = jResult.getString("latitude");
                                    String longitude = jResult.getString("longitude");
                                    // Latitude and longitude arrive as strings and are parsed to
                                    // doubles. A non-numeric value throws NumberFormatException,
                                    // which the JSONException handler does not catch.
                                    distance = Utils.getDistanceDiff(ChatRoomDetailActivity.this, Double.valueOf(latitude), Double.valueOf(longitude));

                                    ((TextView) findViewById(R.id.tv_age_distance)).setText(mPeerAge + getResources().getString(R.string.years) + " / " + distance);

                                    // The two special ids get fixed header labels instead of the
                                    // server nickname.
                                    if (mPeerUserID.equals("admin")) {
                                        ((TextView) findViewById(R.id.tv_peer_nickname)).setText("=알림=");
                                    } else if (mPeerUserID.equals("adminchat")) {
                                        ((TextView) findViewById(R.id.tv_peer_nickname)).setText("관리자(1:1)");
                                    } else {
                                        ((TextView) findViewById(R.id.tv_peer_nickname)).setText(mPeerNickName);
                                    }

                                    // Prices are loaded before the list, so later sends compare
                                    // against current prices rather than the defaults.
                                    getPointSettingInfo();

                                    // The adapter is attached only here, after the profile loads,
                                    // so rows are not drawn for a peer whose data is still
                                    // unknown.
                                    lvChat.setAdapter(mAdapter);

                                    // The full reload runs 100 ms later through a Handler on the
                                    // main thread, after the adapter has been attached to the
                                    // list.
                                    new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            drawChatList(true, false);
                                        }
                                    }.sendEmptyMessageDelayed(0, 100);
                                } else {
                                    finish();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies all eight price and reward values from the application cache and restarts the reward
     * total for this peer.
     */
    private void getPointSettingInfo() {
        video_price = MyApplication.getVideoPrice();
        audio_price = MyApplication.getAudioPrice();
        chat_price = MyApplication.getChatPrice();
        photo_price = MyApplication.getPhotoPrice();

        video_reward = MyApplication.getVideoReward();
        audio_reward = MyApplication.getAudioReward();
        chat_reward = MyApplication.getChatReward();
        photo_reward = MyApplication.getPhotoReward();

        myRewardPoint = 0;
    }

    /**
     * Guards against overlapping list requests. A call made while one is in flight is dropped, not
     * queued.
     */
    private boolean	flag_loading	= false;
    /**
     * Three modes are used: (true, false) clears the list and loads from the start, (false, true)
     * refreshes after a broadcast and pushes a read notice, and (false, false) fetches rows newer
     * than mLastIndex after a send or reloadData.
     */
    private void drawChatList(final Boolean bNewLoad, final Boolean isChkRead) {
        if (flag_loading) {
            return;
        }

        flag_loading = true;
        final HttpService api;
        // Only a full load clears the adapter and both indices, so the server returns the newest
        // page starting from index 0.
        if (bNewLoad && !isChkRead) {
            mFirstIndex = 0;
            mLastIndex = 0;
            mAdapter.removeListItem();
            lvChat.setSelection(0);
        }

        api = new HttpService(this);
        api.getChatContentsList(MyApplication.GetUserID(this), mPeerUserID, "after", Integer.toString(mFirstIndex), Integer.toString(mLastIndex), new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            try {
                                JSONObject jResult = new JSONObject(responseData);

                                String result = jResult.getString("result");
                                if ("success".equals(result)) {
                                    // mFirstIndex moves only on a full load, because incremental
                                    // fetches add rows at the newer end only. Both the full load
                                    // and the read refresh tell the peer the messages were read.
                                    if (bNewLoad || isChkRead) {
                                        if (!isChkRead) {
                                            mFirstIndex = Integer.parseInt(jResult.getString("first_ind"));
                                        }
                                        sendChatPush("peer_read_chat", mPeerUserID, MyApplication.getUserNickName(), MyApplication.GetUserID(ChatRoomDetailActivity.this));
                                    }
                                    // last_ind always moves forward, so the next "after" request
                                    // starts past the rows just appended.
                                    mLastIndex = Integer.parseInt(jResult.getString("last_ind"));

                                    mAdapter.addListItem(jResult.getString("chatList"), false);
                                    mAdapter.notifyDataSetChanged();

                                    // Scrolls to the newest row after each fetch.
                                    lvChat.setSelection(mAdapter.getCount() - 1);

                                    // Older-page loading stays disabled until one fetch has
                                    // succeeded.
                                    mIsEnd = 1;
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Runs after failures and JSON errors too, so later calls are not blocked.
                        // An exception other than JSONException would leave it raised.
                        flag_loading = false;
                    }
                });
            }
        });
    }

    /**
     * A plain push carries a reward of "0".
     */
    private void sendChatPush(String action, String pushID, String pushNick, String peerID) {
        sendChatPushReward(action, pushID, pushNick, peerID, "0");
    }

    private void sendChatPushReward(String action, String pushID, String pushNick, String peerID, String rewardPoint) {
        HttpService api = new HttpService(this);
        // The push is fire-and-forget. The response is parsed and discarded, and failures are
        // ignored.
        api.sendFCM(action, pushNick, peerID, "", rewardPoint, pushID, new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, String responseData) {
                if (success) {
                    try {
                        new JSONObject(responseData);
                    } catch (JSONException e) {}
                }
            }
        });
    }

    private void drawBeforeChatList() {
        // Setting 2 stops the scroll listener from starting another request until this one
        // returns.
        mIsEnd = 2;
        final HttpService api;
        api = new HttpService(this);
        api.getChatContentsList(MyApplication.GetUserID(this), mPeerUserID, "before", Integer.toString(mFirstIndex), Integer.toString(mLastIndex), new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset to 1 before the result is checked, so a failed request still
                        // allows a retry on the next scroll.
                        mIsEnd = 1;

                        if (success) {
                            try {
                                JSONObject jResult = new JSONObject(responseData);

                                String result = jResult.getString("result");
                                if ("success".equals(result)) {
                                    // Moves the lower bound back so the next "before" request
                                    // continues from the oldest row now loaded.
                                    mFirstIndex = Integer.parseInt(jResult.getString("first_ind"));

                                    int old_cnt = mAdapter.getCount();
                                    mAdapter.addListItem(jResult.getString("chatList"), true);
                                    mAdapter.notifyDataSetChanged();

                                    // Keeps the previously first row in view. With 20 rows loaded
                                    // and 15 older rows prepended, the selection goes to position
                                    // 15, the old top row.
                                    lvChat.setSelection(mAdapter.getCount() - old_cnt);

                                    // A last_ind of 0 in the response sets mIsEnd to 0, which
                                    // stops further older-page requests.
                                    if (Integer.parseInt(jResult.getString("last_ind")) == 0) {
                                        mIsEnd = 0;
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ChatRoomDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs only for a female user writing to a male peer other than the special ids. The server's
     * "data" value is the reward, e.g. a balance of 500 plus 10 stores 510 and adds 10 to
     * myRewardPoint.
     */
    private void payChat() {
        if (!MyApplication.getUserSex().equals("f") || !mPeerSex.equals("m") || mPeerUserID.equals("admin") || mPeerUserID.equals("adminchat")) {
            return;
        }

        final HttpService api = new HttpService(this);
        api.payChat(MyApplication.GetUserID(this), mPeerUserID, MyApplication.getUserNickName(), mPeerNickName, "f", new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            try {
                                JSONObject jResult = new JSONObject(responseData);
                                String result = jResult.getString("result");
                                if ("success".equals(result)) {
                                    int rewardPoint = Integer.parseInt(jResult.getString("data"));

                                    int newPoint = Integer.parseInt(MyApplication.getUserPoint()) + rewardPoint;
                                    myRewardPoint = myRewardPoint + rewardPoint;
                                    updateUserPoint(newPoint);
                                }
                            } catch (JSONException e) {}
                        }
                    }
                });
            }
        });
    }

    /**
     * Uploads the file at file_path under the name tempImageName plus ".jpg", so the name set by
     * takePhotoAction or takeAlbumAction must still be current.
     */
    private void sendPhotoChat(String file_path) {
        showLoading();

        final HttpService		api		= new HttpService(this);
        api.sendPhotoChat(MyApplication.GetUserID(this), mPeerUserID, tempImageName + ".jpg", file_path, new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String responseData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if (success) {
                            try {
                                String			result;
                                JSONObject jResult = new JSONObject(responseData);
                                result = jResult.getString("result");
                                if ("success".equals(result)) {
                                    etInputContent.setText("");
                                    drawChatList(false, false);
                                    // A male user writing to a female peer has photo_price taken
                                    // off the cached balance, e.g. 1000 minus 200 stores 800. The
                                    // push then carries photo_reward, and every other pair sends a
                                    // plain push.
                                    if (MyApplication.getUserSex().equals("m") && mPeerSex.equals("f")) {
                                        int newPoint = Integer.parseInt(MyApplication.getUserPoint()) - Integer.parseInt(photo_price);
                                        updateUserPoint(newPoint);
                                        sendChatPushReward("send_chat_contents", mPeerUserID, MyApplication.getUserNickName(), MyApplication.GetUserID(ChatRoomDetailActivity.this), photo_reward);
                                    } else {
                                        sendChatPush("send_chat_contents", mPeerUserID, MyApplication.getUserNickName(), MyApplication.GetUserID(ChatRoomDetailActivity.this));
                                    }
                                } else if ("userblock".equals(result)) {
                                    Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
                                } else if ("notenough".equals(result)) {
                                    showChargeReqDialog();
                                } else {
                                    showFailChat();
                                }
                            } catch (JSONException e) {
                                showFailChat();
                            }
                        } else {
                            // Only a network failure shows the connection toast. Failures reported
                            // by the server go through showFailChat or the cases above.
                            Toast.makeText(ChatRoomDetailActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
