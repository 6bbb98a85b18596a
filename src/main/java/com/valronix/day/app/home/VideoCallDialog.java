/*
 * Shows a waiting screen for a video or audio call with one peer, chosen by the is_video extra,
 * with a 20-second countdown. A Timer lowers nCount every second, posts label updates through
 * handler, and at zero sends a message to closeHandler, which shows a toast and closes. The cancel
 * label sends a refuse push through HttpService and closes when the request answers. close is the
 * single exit path: it clears the static instance and Common.call_id, cancels the timer and
 * finishes, but does nothing while isClosing is set.
 */
package com.valronix.day.app.home;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallDialog extends BaseActivity {
    /**
     * Set in onCreate and cleared by close; onDestroy checks it to see whether close has already
     * run.
     */
    private static VideoCallDialog instance;
    public static VideoCallDialog getInstance(){
        return instance;
    }
    private TextView tvSecond;
    private int nCount;
    private String mPeerUserID = "";
    private String mPeerSex = "";
    private String mPeerAge = "";
    private String mPeerNic = "";
    private String mPeerProfileImg = "";
    private String mPeerHit = "";
    private String mConfirm = "";
    /**
     * While set, close returns immediately, so the countdown cannot finish the screen during a
     * pending refuse request.
     */
    private boolean isVideo = true;
    private boolean isClosing = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_call);
        instance = this;

        mPeerUserID = getIntent().getStringExtra("mPeerUserID");
        mPeerProfileImg = getIntent().getStringExtra("peerprofileimgurl");
        mPeerSex = getIntent().getStringExtra("peersex");
        mPeerAge = getIntent().getStringExtra("peerage");
        mPeerNic = getIntent().getStringExtra("peernic");
        mPeerHit = getIntent().getStringExtra("hit");
        mConfirm = getIntent().getStringExtra("confirm");
        isVideo = getIntent().getBooleanExtra("is_video", true);
        // Countdown start in seconds; the timer's first run comes at once, so the label moves from
        // 20 to 19 straight away.
        nCount = 20;
        // Common.call_id holds the peer id while this screen is open; close resets it to empty.
        Common.call_id = mPeerUserID;

        TextView tvCancel = findViewById(R.id.tv_video_call_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendResponseChatWorkingPush("refuse_video_audio_chat", mPeerUserID, MyApplication.getUserNickName());
            }
        });
        TextView tvTitle = findViewById(R.id.tv_title);
        if (isVideo){
            tvTitle.setText(R.string.video_calling);
            tvCancel.setText(R.string.video_call_cancel);
        }else{
            tvTitle.setText(R.string.audio_calling);
            tvCancel.setText(R.string.audio_call_cancel);
        }
        tvSecond = findViewById(R.id.tv_second);
        tvSecond.setText(String.format(getResources().getString(R.string.video_calling_count), nCount));
        ((TextView)findViewById(R.id.tv_score)).setText(mPeerHit);
        ((TextView)findViewById(R.id.tv_nickname)).setText(mPeerNic);
        ((TextView)findViewById(R.id.tv_age)).setText(mPeerAge);
        // Any sex value other than "f" gets the male icon and colour.
        if (mPeerSex.equals("f")){
            ((ImageView)findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_w);
            ((TextView)findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_women));
        }else{
            ((ImageView)findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_m);
            ((TextView)findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_man));
        }
        ImageView imgProfile = findViewById(R.id.iv_profile);
        // With no URL the default picture is shown; with confirm "0" the review image is shown;
        // otherwise Picasso loads the URL.
        if (mPeerProfileImg == null || mPeerProfileImg.length() < 1) {
            imgProfile.setImageResource(R.mipmap.ic_profile_default);
        }else{
            if (mConfirm.equals("0")) {
                imgProfile.setImageResource(R.mipmap.ic_review);
            }else{
                Picasso.get().load(Uri.parse(mPeerProfileImg)).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(imgProfile);
            }
        }

        setTimer();
    }

    /**
     * Back is ignored, so the screen closes only through cancel, timeout or a call to close.
     */
    @Override
    public void onBackPressed() { }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // instance is still set only if close has not run, so a destroy that skipped close still
        // cancels the timer and clears call_id.
        if (instance != null) {
            close();
        }
    }

    public void close() {
        if (isClosing) {
            return;
        }
        instance = null;
        Common.call_id = "";
        secondTimer.cancel();
        timer.cancel();
        finish();
    }

    private TimerTask secondTimer;
    private Timer timer;
    private void setTimer() {
        secondTimer = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread: ticks 19 down to 1 update the label, tick 0 starts the
                // close, and later ticks do nothing because nCount is then negative.
                nCount--;
                if (nCount > 0){
                    updateTimerUI();
                }else if (nCount == 0){
                    stopTimer();
                }
            }
        };
        timer = new Timer();
        timer.schedule(secondTimer, 0, 1000);
    }
    private void stopTimer() {
        closeHandler.sendEmptyMessage(0);
    }

    /**
     * Created while the screen is constructed on the main thread, so label updates posted from the
     * Timer thread run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Bound explicitly to the main looper, because the toast and close must run on the UI thread.
     */
    Handler closeHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(VideoCallDialog.this, getResources().getString(R.string.videocall_not_ready), Toast.LENGTH_SHORT).show();
            close();
        }
    };
    protected void updateTimerUI() {
        // The timer runs on a background thread, so the label update is posted to the handler
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tvSecond.setText(String.format(getResources().getString(R.string.video_calling_count), nCount));
            }
        };
        handler.post(runnable);
    }

    /**
     * Returns early if close has already run; otherwise sets isClosing so the countdown cannot
     * close the screen while the push request is pending.
     */
    private void sendResponseChatWorkingPush(String type, String peerID, String nic) {
        if (instance == null){
            return;
        }
        isClosing = true;
        String myUserID = MyApplication.GetUserID(this);
        showLoading();
        HttpService httpService = new HttpService(this);
        httpService.sendFCM(type, nic, myUserID, "", "", peerID, new CustomCallback() {
            @Override
            public void onResponseResult(boolean isSuccess, String res) {
                closeLoading();
                if (isSuccess){
                    try {
                        JSONObject jObject = new JSONObject(res);
                        if ("success".equals(jObject.getString("result"))){
                        }
                    } catch (JSONException e) {
                    }
                }
                // isClosing is cleared first because close returns at once while it is set; the
                // screen closes whether the request succeeded or failed.
                isClosing = false;
                close();
            }
        });
    }
}
