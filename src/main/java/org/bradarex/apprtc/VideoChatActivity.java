/*
 * Runs one peer-to-peer video or audio call screen and bills it once per tick. onCreate reads the
 * peer and call details from the launching Intent and picks a layout by mode. It then starts a
 * one-second Handler tick and calls connectToRoom, which wires the renderers, the WebSocket
 * signaling client and the PeerConnectionClient before startCall joins the room. Most signaling
 * and peer-connection callbacks are posted to the UI thread, where the offer/answer and ICE
 * exchange runs until onIceConnected sets iceConnected, which unlocks the timer display and
 * billing. Hang-up, error, timeout and billing exits go through disconnect(Boolean), which tears
 * down once and reports the call end.
 */
package org.bradarex.apprtc;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.BackPressCloseHandler;
import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.SendBalloonDialog;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bradarex.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the listener for three sources at once: the back-press helper, signaling events from
 * AppRTCClient and media events from PeerConnectionClient, so all call state lives in the fields
 * of this one activity.
 */
public class VideoChatActivity extends BaseActivity implements BackPressCloseHandler.BackPressCloseListener, AppRTCClient.SignalingEvents, PeerConnectionClient.PeerConnectionEvents
{
    private final static String TAG = "CallRTCClient";

    /**
     * Room name shared with the signaling server and every HTTP billing call; it comes from the
     * Intent when joining, or is generated in onCreate when calling.
     */
    private String newRoomId = null;
    private String mSocketAddress;

    /**
     * Set in onCreate and cleared in disconnect, so getInstance returns null once a call has ended
     * even if the activity is still on screen.
     */
    private static VideoChatActivity instance;

    private PeerConnectionClient peerConnectionClient = null;
    private AppRTCClient appRtcClient = null;
    private AppRTCClient.SignalingParameters signalingParameters;
    private AppRTCAudioManager audioManager = null;
    private SurfaceViewRenderer localRender = null;
    private SurfaceViewRenderer remoteRender = null;
    private PercentFrameLayout localRenderLayout;
    private PercentFrameLayout remoteRenderLayout;
    private RendererCommon.ScalingType scalingType;
    private Toast logToast;

    private boolean iceConnected = false;
    /**
     * Set by reportError before the error dialog is shown; it keeps later errors from opening more
     * dialogs and makes callConnected ignore a late connect.
     */
    private boolean isError;
    /**
     * Wall-clock start used by the tick handler for the waiting timeout and by the signaling
     * callbacks to log delays.
     */
    private long callStartedTimeMs = 0;
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * The only message code the tick handler reschedules and counts seconds for; disconnect
     * removes pending messages with this code.
     */
    private static final int WHAT_CODE_PROC = 100;

    private final List<VideoRenderer.Callbacks> remoteRenderers = new ArrayList<VideoRenderer.Callbacks>();
    private Boolean mEnableVideo = true;
    private BackPressCloseHandler backPressCloseHandler;

    private String mMyUserID = "", mMyNickName = "", mMySex = "";
    public  String mPeerUserID = "", mPeerPhoto = "", mPeerSex = "", mPeerNickName= "", mPeerAge = "";
    private String mMode;//video, audio
    private String mKind;//receive, call
    private String googleAdID;

    private RelativeLayout rlWaiting;
    private GifDrawable gifData;

    /**
     * Percent-based boxes passed to PercentFrameLayout.setPosition as x, y, width and height;
     * while connecting, the local preview fills the whole 100 by 100 area.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Remote video stream
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;
    // Local preview screen position after call is connected.
    private static final int LOCAL_X_CONNECTED = 70;
    private static final int LOCAL_Y_CONNECTED = 4;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private boolean screencaptureEnabled = false;

    private RelativeLayout mGiftAnimationLayout;
    private ImageView mImgGiftAnimation;
    private AnimationDrawable mGiftAnimation;

    private boolean isEnableMic = true;
    private boolean isEnableSpeaker = true;
    private Handler mHandler;
    private int mProgressTime = 0;

    private EglBase rootEglBase;

    private AppRTCClient.RoomConnectionParameters roomConnectionParameters;

    /**
     * Public static hand-off to MainActivity: when this flag is true on the receiving side,
     * onConnectedToRoom fills the array with room id, peer id, kind and mode (slots 0 to 3) and
     * pings MainActivity's handler.
     */
    public static boolean isNewRoom = false;
    public static String[] response_audio_video_chat = new String[4];
    /**
     * Local running balance for non-"f" users, parsed from the stored point value and lowered by
     * updateUserPoint on each billing step.
     */
    private int mMyPoint = 0;

    private View.OnClickListener m_smallVideoRenderViewClickListener;
    /**
     * True while the remote feed fills the screen and the local preview is the small view; the
     * click listener flips it and updateVideoView reads it.
     */
    private boolean m_bIsRemoteFullScreen = true;

    /**
     * Tracks which camera is active so updateVideoView can mirror only the front camera; the
     * mirror follows this value the next time updateVideoView runs.
     */
    private boolean isFrontCamera = true;
    /**
     * Once true, disconnect returns immediately and the tick handler stops rescheduling itself,
     * which makes teardown run only once.
     */
    private boolean isEnd = false;
    /**
     * Elapsed-second mark at which the next billing step fires; onCreate replaces this start value
     * with a server-configured one, and each step adds Common.CYCLE_PAY_TIME.
     */
    private int nextPayTime = 5;
    /**
     * Consecutive failed report counts, sent with each request and reset to 0 on a "success"
     * reply.
     */
    private int updateRankMiss = 0;
    private int updateCallMiss = 0;

    /**
     * Registered in onCreate with Common.RECEIVER_PERMISSION, so only senders holding that
     * permission reach it; each ACT_UPDATE_POINT broadcast plays the balloon animation for 2000 ms
     * and shows a toast formatted with the "point" extra, chosen by the "kind" extra.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionType = intent.getAction();
            if (actionType.equals(Common.ACT_UPDATE_POINT)) {
                String kind = intent.getStringExtra("kind");
                String point = intent.getStringExtra("point");
                showGiftAnimation(R.anim.balloon_gift, 2000);

                // Kinds other than "gift_send" and "balloon_send" still play the animation but
                // show no toast.
                if(kind.equals("gift_send")) {
                    Toast.makeText(VideoChatActivity.this, String.format(VideoChatActivity.this.getResources().getString(R.string.send_gift_presented), point), Toast.LENGTH_SHORT).show();
                } else if(kind.equals("balloon_send")) {
                    Toast.makeText(VideoChatActivity.this, String.format(VideoChatActivity.this.getResources().getString(R.string.send_balloon_presented), point), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Lets other screens reach the live call; returns null before onCreate and after disconnect.
     */
    public static VideoChatActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // These window flags keep the screen lit and let the call screen show and turn on the
        // display over the lock screen, so an incoming call is visible on a locked device.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );

        instance = this;

        mMyUserID = MyApplication.GetUserID(this);
        mMyNickName = MyApplication.getUserNickName();
        mMySex = MyApplication.getUserSex();
        mPeerUserID = getIntent().getStringExtra("peerid");//peerId
        mPeerNickName = getIntent().getStringExtra("peernickname");
        mMode = getIntent().getStringExtra("mode");//video, audio
        mKind = getIntent().getStringExtra("kind");//receive, call
        String roomID = getIntent().getStringExtra("peer_video_sock_id");

        // Integer.parseInt throws NumberFormatException if the stored point text is not a plain
        // integer, which would abort onCreate.
        mMyPoint = Integer.parseInt(MyApplication.getUserPoint());

        // A non-empty room id from the Intent means joining an existing room; otherwise a new one
        // is built from the user id plus current milliseconds, with dashes and dots stripped, so
        // "ab-c.d" at time 1234 gives "abcd1234".
        if (roomID != null && roomID.length() > 0){
            newRoomId = roomID;
        } else {
            newRoomId = mMyUserID + System.currentTimeMillis();
            newRoomId = newRoomId.replaceAll("-", "");
            newRoomId = newRoomId.replace(".", "");
        }

        Log.d(TAG, "Room ID: "+  newRoomId);
        // Any mode other than "video" is treated as audio, which loads the audio layout and
        // disables video in the peer connection parameters.
        if (mMode.equals("video")) {
            setContentView(R.layout.activity_video_chat);
            mEnableVideo = true;
        } else {
            setContentView(R.layout.activity_audio_chat);
            mEnableVideo = false;
        }

        backPressCloseHandler = new BackPressCloseHandler(this, getString(R.string.text_back_press), this);
        mPeerPhoto = getIntent().getStringExtra("peerprofileimgurl");
        mPeerSex = getIntent().getStringExtra("peersex");
        mPeerAge = getIntent().getStringExtra("peerage");

        ((TextView) findViewById(R.id.tv_opp_nickname)).setText(mPeerNickName + " , " + mPeerAge);
        final TextView tvChatTime = findViewById(R.id.tv_chat_time);

        // The waiting overlay and its animated GIF exist only in the video layout, which is why
        // rlWaiting is touched only when the mode is "video".
        if (mMode.equals("video")) {
            rlWaiting = findViewById(R.id.ID_RL_WAITING);
            rlWaiting.setVisibility(View.VISIBLE);
            try {
                // If the GIF asset cannot be read, gifData stays null and the waiting overlay is
                // shown without the animation.
                gifData = new GifDrawable(getAssets(), "gif02.gif");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (gifData != null) {
                GifImageView gifImageView = findViewById(R.id.ID_GIF_PHONE);
                gifData.start();
                gifImageView.setImageDrawable(gifData);
            }
        } else {
            CircleImageView ivProfile = findViewById(R.id.iv_opp_photo);
            // An empty photo URL falls back to the default profile image; otherwise Picasso loads
            // it, cropped to fit, with the same image as placeholder.
            if (TextUtils.isEmpty(mPeerPhoto)) {
                ivProfile.setImageResource(R.mipmap.ic_profile_default);
            } else {
                Picasso.get().load(mPeerPhoto).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(ivProfile);
            }
            tvChatTime.setText("\uc0c1\ub300\ubc29\uacfc \uc5f0\uacb0\uc911\uc785\ub2c8\ub2e4.");
        }

        // send gift animation view
        mGiftAnimationLayout = findViewById(R.id.gift_animation_layout);
        mImgGiftAnimation = findViewById(R.id.gift_animation_img);

        // Billing starts at the server-provided mark, but users below level 5 get their first
        // billing step at second 10 instead.
        nextPayTime = MyApplication.getTimePayCall();
        if(Integer.parseInt(MyApplication.getUserLevel()) < 5) nextPayTime = 10;

        mProgressTime = 0;
        updateRankMiss = 0;
        updateCallMiss = 0;
        // Runs once per second on the main looper: each message schedules the next before any
        // check, so the chain keeps going until disconnect sets isEnd and removes pending
        // messages.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (isEnd) return;
                // The first message is queued by startCall on the UI thread just before
                // callStartedTimeMs is set, but it is handled only after the current UI work
                // returns, so the time base is already in place.
                int time = (int)((System.currentTimeMillis() - callStartedTimeMs) / 1000);
                mHandler.sendEmptyMessageDelayed(WHAT_CODE_PROC, 1000);

                // Waiting timeout: with a waiting time of "30", a call that has not reached ICE
                // connection is dropped on the first tick where more than 30 seconds have passed.
                if(iceConnected == false && time > Integer.parseInt(MyApplication.getWaitingTime())) {
                    Toast.makeText(VideoChatActivity.this, R.string.waiting_3, Toast.LENGTH_SHORT).show();
                    disconnect();
                    return;
                }

                // Before ICE connects, ticks only check the timeout; the clock and billing advance
                // only once the media path is up.
                if(msg.what != WHAT_CODE_PROC || iceConnected == false) return;
                // The label shows the count before it is incremented, so the first connected tick
                // shows "00 : 00" and a count of 125 shows "02 : 05".
                tvChatTime.setText(String.format("%02d : %02d", mProgressTime/60, mProgressTime%60));
                mProgressTime ++;

                // Users with sex "f" report rank every full minute and call payment at each
                // billing mark; because of the else-if, a payment that falls due on a minute mark
                // waits one more tick, when the count is still at least nextPayTime.
                if("f".equals(mMySex)) {
                    if(mProgressTime>0 && (mProgressTime % 60) == 0) {
                        updateRankPoint();
                    }else if(mProgressTime >= nextPayTime){
                        payCall();
                        nextPayTime += Common.CYCLE_PAY_TIME;
                    }
                } else {
                    // Other users are charged locally: the balance is checked before the
                    // deduction, so with 100 points and a price of 60 the steps go 100 to 40, then
                    // 40 to -20, and the next step ends the call.
                    if(mProgressTime >= nextPayTime){
                        if(mMyPoint < 0) {
                            disconnect();
                        } else
                            updateUserPoint();
                        nextPayTime += Common.CYCLE_PAY_TIME;
                    }
                }
            }
        };

        // The receiver must be registered before any gift broadcast can arrive; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.ACT_UPDATE_POINT);
        registerReceiver(mBroadcastReceiver, filter, Common.RECEIVER_PERMISSION, null);

        connectToRoom();
        googleAdID = MyApplication.getGoogleADID();
    }

    /**
     * Reports one minute of talk time for rank; an "offline" reply ends the call, "success" resets
     * the miss count, and any other reply, transport failure or unparsable JSON increments it for
     * the next report.
     */
    private void updateRankPoint() {
        HttpService hs = new HttpService(this);
        hs.updateRankPoint(mMode, mPeerUserID, newRoomId, updateRankMiss, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean success, final String retString) {
                // The HTTP callback hops to the UI thread because it changes activity fields and
                // may call disconnect, which touches views and the Handler.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!success) {
                            updateRankMiss++;
                            return;
                        }
                        try{
                            JSONObject jObject = new JSONObject(retString);
                            if("offline".equals(jObject.getString("result"))) {
                                disconnect();
                            }else if("success".equals(jObject.getString("result"))) {
                                updateRankMiss = 0;
                            }else {
                                updateRankMiss++;
                            }
                        }catch (JSONException e){
                            updateRankMiss++;
                        }
                    }
                });
            }
        });
    }

    /**
     * Deducts the per-mode price from the local balance only; the price text must parse as an
     * integer or parseInt throws.
     */
    private void updateUserPoint() {
        int callCharge = 0;
        if (mMode.equals("video")) {
            callCharge = Integer.parseInt(MyApplication.getVideoPrice());
        } else {
            callCharge = Integer.parseInt(MyApplication.getAudioPrice());
        }
        mMyPoint -= callCharge;
    }

    /**
     * Sends one billing step for the call; "success" resets the miss count, "offline" or
     * "notenough" ends the call (with the low-balance toast only for "notenough"), and other
     * replies or failures increment the miss count sent next time.
     */
    private void payCall() {
        HttpService hs = new HttpService(this);
        hs.payCall(mMode, mPeerUserID, newRoomId, updateCallMiss, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean success, final String retString) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!success) {
                            updateCallMiss++;
                            return;
                        }
                        try{
                            JSONObject jObject = new JSONObject(retString);
                            String res = jObject.getString("result");
                            if("success".equals(res)) {
                                updateCallMiss = 0;
                            } else if("offline".equals(res) || "notenough".equals(res)) {
                                disconnect("notenough".equals(res));
                            }else {
                                updateCallMiss++;
                            }
                        }catch (JSONException e){
                            updateCallMiss++;
                        }
                    }
                });
            }
        });
    }

    /**
     * Called only on the calling side once the room is joined; any reply other than a JSON object
     * whose result is "success", or a transport failure, shows a toast and ends the call.
     */
    private void callStart() {
        HttpService hs = new HttpService(this);
        hs.sendVideoStartEnd("start", mPeerUserID, newRoomId, mKind, mMode, "", new CustomCallback() {
            @Override
            public void onResponseResult(final boolean success, final String retString) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(success) {
                            try{
                                JSONObject jObject = new JSONObject(retString);
                                if(!"success".equals(jObject.getString("result"))) {
                                    if (mMode.equals("video")) {
                                        Toast.makeText(VideoChatActivity.this, R.string.fail_video_chat, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(VideoChatActivity.this, R.string.fail_audio_chat, Toast.LENGTH_SHORT).show();
                                    }
                                    disconnect();
                                }
                            }catch (JSONException e){
                                Toast.makeText(VideoChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                disconnect();
                            }
                        } else {
                            Toast.makeText(VideoChatActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            disconnect();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports the end of the call with the elapsed seconds as text; the reply is not used, so
     * teardown does not wait on it.
     */
    private void callEnd() {
        HttpService hs = new HttpService(this);
        hs.sendVideoStartEnd("end", mPeerUserID, newRoomId, mKind, mMode, mProgressTime + "", new CustomCallback() {
            @Override
            public void onResponseResult(boolean success, final String retString) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * When the home screen is alive, a broadcast limited to registered receivers tells it the call
     * ended before this activity finishes.
     */
    private void cmdFinish()
    {
        if (MainActivity.getInstance() != null) {
            Intent responseEndIntent = new Intent(Common.RESPONSE_VIDEO_AUDIO_END);
            responseEndIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            sendBroadcast(responseEndIntent);
        }

        finish();
    }

    /**
     * Without a signaling client there is nothing to connect through, so the call ends at once.
     */
    private void startCall()
    {
        if (appRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            disconnect();
            return;
        }

        // Starts the one-second tick chain, which also enforces the waiting timeout while the room
        // join and ICE are still pending.
        mHandler.sendEmptyMessage(WHAT_CODE_PROC);
        callStartedTimeMs = System.currentTimeMillis();
        logAndToast("Connecting to: " + roomConnectionParameters.roomUrl);
        appRtcClient.connectToRoom(roomConnectionParameters);

        // The audio manager is created after the room join is requested; its state-change runnable
        // forwards to onAudioManagerChangedState.
        audioManager = AppRTCAudioManager.create(this, new Runnable() {
                    @Override
                    public void run() {
                        onAudioManagerChangedState();
                    }
                }
        );

        audioManager.init();
    }

    // Should be called from UI thread
    private void callConnected() {
        // Ignored when the peer connection is already gone or an error was reported; otherwise the
        // views move to their connected layout and stats are requested every STAT_CALLBACK_PERIOD
        // ms.
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null || isError) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }
        updateVideoView();
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
    }

    // This method is called when the audio manager reports audio device change.
    private void onAudioManagerChangedState() {
    }

    /**
     * Plain hang-up path, used for user actions, timeouts and remote close; it shows the normal
     * end-of-call toast.
     */
    private void disconnect() {
        disconnect(false);
    }

    /**
     * The isEnd guard makes any second call a no-op, which matters because both onDestroy and
     * several callbacks call this.
     */
    private void disconnect(Boolean notEnough) {
        if(isEnd) return;
        isEnd = true;
        iceConnected = false;

        instance = null;
        mHandler.removeMessages(WHAT_CODE_PROC);

        // notEnough is true only when payCall got a "notenough" reply; the toast text then depends
        // on whether the user's sex is "f".
        if (notEnough) {
            if (mMySex.equals("f")) {
                Toast.makeText(VideoChatActivity.this, R.string.point_small, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(VideoChatActivity.this, R.string.point_small_charge, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(VideoChatActivity.this, R.string.end_call, Toast.LENGTH_LONG).show();
        }

        // Copies the finished call's details into static fields on Common so they stay available
        // after this activity is gone.
        MyApplication.mLastVchatTime = System.currentTimeMillis();
        Common.vc_room_id = newRoomId;
        Common.vc_peer_id = mPeerUserID;
        Common.vc_peer_nickname = mPeerNickName;
        Common.vc_peer_sex = mPeerSex;
        Common.vc_reviewer_id = mMyUserID;
        Common.vc_reviewer_nickname = mMyNickName;
        Common.vc_reviewer_sex = mMySex;
        Common.vc_seconds = String.valueOf(mProgressTime);
        Common.vc_mode = mMode;

        // Each resource is released in its own try block so a failure in one does not skip the
        // rest; renderers go first, then audio, signaling and the peer connection.
        try {
            if (localRender != null) {
                localRender.release();
                localRender = null;
            }
        } catch (Exception e) {}

        try {
            if (remoteRender != null) {
                remoteRender.release();
                remoteRender = null;
            }
        } catch (Exception e) {}

        try {
            if (audioManager != null) {
                audioManager.close();
                audioManager = null;
            }
        } catch (Exception e) {}

        try {
            if (appRtcClient != null) {
                appRtcClient.disconnectFromRoom();
                appRtcClient = null;
            }
        } catch (Exception e) {}

        try {
            if (peerConnectionClient != null) {
                peerConnectionClient.close();
                peerConnectionClient = null;
            }
        } catch (Exception e) {}

        // The end report is sent last, after mProgressTime has stopped changing, so the server
        // receives the final second count.
        callEnd();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Camera capture is paused while the screen is not in front and restarted in onResume;
        // screen capture is never enabled here, so this applies whenever a peer connection exists.
        if (peerConnectionClient != null && !screencaptureEnabled) {
                peerConnectionClient.stopVideoSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (peerConnectionClient != null && !screencaptureEnabled) {
            peerConnectionClient.startVideoSource();
        }
    }

    @Override
    public void onBackPressed() {
        // An open send-balloon dialog is closed first; only when none is shown does back press go
        // to the close handler, which reports through onBackPressClose.
        if (getSupportFragmentManager().findFragmentByTag("SendBalloonDialog") != null) {
            closeDialog("SendBalloonDialog");
        } else {
            backPressCloseHandler.onBackPressed();
        }
    }

    @Override
    public void onBackPressClose() {
        disconnect();
    }

    @Override
    public void onDestroy() {
        // Unregistering before disconnect means no gift broadcast can reach the animation views
        // during teardown.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        disconnect();

        try {
            if (logToast != null)
               logToast.cancel();

            // The EGL base is released after disconnect has released both renderers, which were
            // initialised with its context.
            if (rootEglBase != null)
                rootEglBase.release();
        } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * Assumes a fragment with this tag exists; onBackPressed checks that before calling.
     */
    private void closeDialog(String tag) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(prev);
        ft.commit();
    }

    public void onClickCallEnd(View view) {
        disconnect();
    }

    /**
     * The speaker flag is toggled even before the audio manager exists; the icon shows the
     * sound-off image while the speaker is on, and the view id differs between the video and audio
     * layouts.
     */
    public void onClickSound(View view) {
        isEnableSpeaker = !isEnableSpeaker;
        if (audioManager != null)
            audioManager.setSpeakerphoneOn(isEnableSpeaker);
        if (mMode.equals("video")) {
            if (isEnableSpeaker)
                ((ImageView) findViewById(R.id.iv_bottom_speaker)).setImageResource(R.mipmap.ic_call_sound_off);
            else
                ((ImageView) findViewById(R.id.iv_bottom_speaker)).setImageResource(R.mipmap.ic_call_sound_on);
        } else {
            if (isEnableSpeaker) {
                findViewById(R.id.bn_speaker).setBackgroundResource(R.mipmap.ic_call_sound_off);
            } else {
                findViewById(R.id.bn_speaker).setBackgroundResource(R.mipmap.ic_call_sound_on);
            }
        }
    }

    /**
     * Mic state is applied as mute equal to not enabled; as with the speaker, the enabled state
     * shows the voice-off icon and the video and audio layouts use different view ids.
     */
    public void onClickMic(View view) {
        isEnableMic = !isEnableMic;
        if (audioManager != null)
            audioManager.setMicrophoneMute(!isEnableMic);
        if (mMode.equals("video")) {
            if (isEnableMic)
                ((ImageView) findViewById(R.id.iv_bottom_mic)).setImageResource(R.mipmap.ic_call_voice_off);
            else
                ((ImageView) findViewById(R.id.iv_bottom_mic)).setImageResource(R.mipmap.ic_call_voice_on);
        } else {
            if (isEnableMic) {
                findViewById(R.id.bn_mic).setBackgroundResource(R.mipmap.ic_call_voice_off);
            } else {
                findViewById(R.id.bn_mic).setBackgroundResource(R.mipmap.ic_call_voice_on);
            }
        }
    }

    /**
     * The gift dialog is added as a tagged fragment over the content, so onBackPressed can find
     * and remove it by the same tag.
     */
    public void onClickSendGift(View view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SendBalloonDialog newFragment = new SendBalloonDialog();
        newFragment.peer_id = mPeerUserID;
        newFragment.peer_nickname = mPeerNickName;
        newFragment.peer_gender = mPeerSex;
        newFragment.peer_age = mPeerAge;
        ft.add(R.id.dl_content_bg, newFragment, "SendBalloonDialog");
        ft.commit();
    }

    /**
     * Only flips the camera when a peer connection exists, keeping isFrontCamera in step with the
     * camera that is actually capturing.
     */
    public void onClickSwitchCamera(View view) {
        if (peerConnectionClient != null) {
            isFrontCamera  = !isFrontCamera;
            peerConnectionClient.switchCamera();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The background is cleared before the new resource is set so getBackground returns the
     * drawable built from resId; a time of 0 leaves the animation running and visible, otherwise
     * it is stopped and hidden after time ms.
     */
    private void showGiftAnimation(int resId, int time) {
        mImgGiftAnimation.setBackgroundResource(0);
        mImgGiftAnimation.setBackgroundResource(resId);
        mGiftAnimation = (AnimationDrawable) mImgGiftAnimation.getBackground();

        mGiftAnimation.start();
        mGiftAnimationLayout.setVisibility(View.VISIBLE);
        if (time == 0) return;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mGiftAnimation.stop();
                mGiftAnimationLayout.setVisibility(View.GONE);
            }
        }, time);
    }

    /**
     * Order matters here: renderers are initialised with the EGL context before the peer
     * connection factory is created and before startCall, because the remote stream will be drawn
     * into them.
     */
    private void connectToRoom() {
        isEnd = false;
        mSocketAddress = MyApplication.getRtcServerInfo();
        final boolean enableVideo = mEnableVideo;
        final boolean useScreencapture = false;

        iceConnected = false;
        signalingParameters = null;
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        localRender = findViewById(R.id.local_video_view);
        remoteRender = findViewById(R.id.remote_video_view);

        localRenderLayout = findViewById(R.id.local_video_layout);
        remoteRenderLayout = findViewById(R.id.remote_video_layout);

        remoteRenderers.add(remoteRender);

        // Swap feeds on pip view click.
        m_smallVideoRenderViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (localRender != null && remoteRender != null) {
                    m_bIsRemoteFullScreen = !m_bIsRemoteFullScreen;
                    if (m_bIsRemoteFullScreen == true) {
                        localRender.setOnClickListener(m_smallVideoRenderViewClickListener);
                        remoteRender.setOnClickListener(null);
                        localRenderLayout.bringToFront();

                        localRender.setVisibility(View.GONE);
                        remoteRender.setVisibility(View.GONE);

                        localRenderLayout.removeView(localRender);
                        remoteRenderLayout.removeView(remoteRender);

                        localRender.setZOrderMediaOverlay(true);
                        remoteRender.setZOrderMediaOverlay(false);

                        localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        localRender.setVisibility(View.VISIBLE);
                        remoteRender.setVisibility(View.VISIBLE);
                    } else {
                        localRender.setOnClickListener(null);
                        remoteRender.setOnClickListener(m_smallVideoRenderViewClickListener);
                        remoteRenderLayout.bringToFront();

                        localRender.setVisibility(View.GONE);
                        remoteRender.setVisibility(View.GONE);

                        localRenderLayout.removeView(localRender);
                        remoteRenderLayout.removeView(remoteRender);

                        localRender.setZOrderMediaOverlay(false);
                        remoteRender.setZOrderMediaOverlay(true);

                        localRenderLayout.addView(localRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        remoteRenderLayout.addView(remoteRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        localRender.setVisibility(View.VISIBLE);
                        remoteRender.setVisibility(View.VISIBLE);
                    }
                    updateVideoView();
                }
            }
        };

        localRender.setOnClickListener(m_smallVideoRenderViewClickListener);

        // Create video renderers.
        rootEglBase = EglBase.create();
        // Both renderers share one EGL context so the peer connection can render into them from
        // the same GL base.
        localRender.init(rootEglBase.getEglBaseContext(), null);
        remoteRender.init(rootEglBase.getEglBaseContext(), null);
        localRender.setZOrderMediaOverlay(true);
        remoteRender.setZOrderMediaOverlay(false);
        updateVideoView();

        final Uri roomUri = Uri.parse(mSocketAddress);

        // Check if room URL is valid.
        if (roomUri == null) {
            logAndToast("FATAL ERROR: Missing URL to connect to.");
            setResult(RESULT_CANCELED);
            disconnect();
            return;
        }

        // Only the labelled values are chosen here: video on or off by mode, no screen capture,
        // default size and frame rate (0), a 1700 video bitrate cap, VP8 video and OPUS audio.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                enableVideo, useScreencapture, false,
                /*videoWidth*/0, /*videoHeight*/0, /*videoFps*/0, /*videoMaxBitrate*/1700, "VP8", true,
                false, 32, "OPUS", false, false, false
        );

        Log.d(TAG, "VIDEO_FILE: 'false'");

        // Create connection client.
        appRtcClient = new WebSocketRTCClient(this, new LooperExecutor());

        // Create connection parameters.
        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUri.toString(), newRoomId, false);

        // Create peer connection client.
        peerConnectionClient = PeerConnectionClient.getInstance();
        peerConnectionClient.createPeerConnectionFactory(VideoChatActivity.this, peerConnectionParameters, VideoChatActivity.this);

        startCall();
    }

    // Shows the error in a dialog and disconnects once it is dismissed.
    private void disconnectWithErrorMessage(final String errorMessage) {
        // An empty message is shown as fixed fallback text; in non-debuggable builds the message
        // is shown encrypted with EncryptMgr, and only debuggable builds show it as is.
        Log.e(TAG, "Critical error: " + errorMessage);
        String errorBodyMessage = errorMessage;
        if (TextUtils.isEmpty(errorMessage)) {
            errorBodyMessage = "KKK UNKNOWN";
        } else if (!Utils.isDebuggable(this)) {
            errorBodyMessage = EncryptMgr.encrypt(errorMessage);
        }
        // The dialog cannot be cancelled, so the call ends only when the user presses OK.
        new AlertDialog.Builder(this)
                .setTitle("Connection error")
                .setMessage(errorBodyMessage)
                .setCancelable(false)
                .setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                disconnect();
                            }
                        }).create().show();
    }

    // Diagnostic messages are discarded.
    private void logAndToast(String msg) {
    }

    /**
     * Runs on the UI thread because it opens a dialog; the isError check lets only the first
     * reported error show the dialog and end the call.
     */
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    /**
     * Positions both layouts by the full-screen flag: the full-screen feed fills 0,0 to 100,100;
     * the small feed takes the connected box, and before ICE connects the local preview also fills
     * the screen when the remote is full screen.
     */
    private void updateVideoView() {
        if(m_bIsRemoteFullScreen) {
            remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
            remoteRender.setScalingType(scalingType);
            remoteRender.setMirror(false);

            if (iceConnected) {
                localRenderLayout.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
                localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            } else {
                localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
                localRender.setScalingType(scalingType);
            }
        } else {
            remoteRenderLayout.setPosition(LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED, LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED);
            remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            remoteRender.setMirror(false);

            if (iceConnected) {
                localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
                localRender.setScalingType(scalingType);
            } else {
                localRenderLayout.setPosition(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING, LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING);
                localRender.setScalingType(scalingType);
            }
        }

        // Only the front camera preview is mirrored; the remote feed is never mirrored.
        if (isFrontCamera) {
            localRender.setMirror(true);
        } else {
            localRender.setMirror(false);
        }

        // Layout is requested on both renderers so the new positions and scaling apply right away.
        localRender.requestLayout();
        remoteRender.requestLayout();
    }

    /**
     * Creates the peer connection against the two renderers, then either makes an offer as the
     * room's initiator or, as the joiner, applies a pending offer, answers it and adds the ICE
     * candidates already stored in the room.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;

        signalingParameters = params;
        logAndToast("Creating peer connection, delay=" + delta + "ms");
        peerConnectionClient.createPeerConnection(rootEglBase.getEglBaseContext(), localRender, remoteRender, signalingParameters );

        if (signalingParameters.initiator) {
            logAndToast("Creating OFFER...");
            // Create offer. Offer SDP will be sent to answering client in
            // PeerConnectionEvents.onLocalDescription event.
            peerConnectionClient.createOffer();
        } else {
            if (params.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(params.offerSdp);
                logAndToast("Creating ANSWER...");
                // Create answer. Answer SDP will be sent to offering client in
                // PeerConnectionEvents.onLocalDescription event.
                peerConnectionClient.createAnswer();
            }
            // These candidates were gathered before this side joined; candidates that arrive later
            // come through onRemoteIceCandidate.
            if (params.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : params.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        // The receiving side does not call callStart; it only hands the room details to
        // MainActivity when isNewRoom is set, while the calling side reports the call start to the
        // server.
        runOnUiThread(new Runnable() {
            public void run() {
                onConnectedToRoomInternal(params);
                if (mKind.equals("receive")) {//receive
                    Log.d("socket", "onCallReady");
                    if (isNewRoom == true) {
                        response_audio_video_chat[0] = newRoomId;
                        response_audio_video_chat[1] = mPeerUserID;
                        response_audio_video_chat[2] = mKind;
                        response_audio_video_chat[3] = mMode;
                        // The static array must be filled before the handler message is sent,
                        // because message 0 carries no data of its own.
                        if (MainActivity.getInstance() != null)
                            MainActivity.getInstance().receiveVideoHandler.sendEmptyMessage(0);
                    }
                } else {//call
                    callStart();
                }
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            public void run() {
                // After disconnect the client is null, so late SDP or ICE messages are dropped
                // instead of reaching a closed connection.
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                logAndToast("Received remote " + sdp.type + ", delay=" + delta + "ms");
                peerConnectionClient.setRemoteDescription(sdp);
                if (!signalingParameters.initiator) {
                    logAndToast("Creating ANSWER...");
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }

    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    // Callbacks are routed to the UI thread.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            public void run() {
                if (appRtcClient != null) {
                    logAndToast("Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (signalingParameters.initiator) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            public void run() {
                if (mMode.equals("video")) {
                    rlWaiting.setVisibility(View.INVISIBLE);
                }
                iceConnected = true;
                logAndToast("ICE connected, delay=" + delta + "ms");
                callConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                logAndToast("ICE disconnected");
                disconnect();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        this.cmdFinish();
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isError && iceConnected) {
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }
}
