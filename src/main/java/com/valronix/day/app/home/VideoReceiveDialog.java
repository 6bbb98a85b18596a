/*
 * Shows an incoming video or audio call over the lock screen, filled in from the launching
 * intent's extras, and rings and vibrates according to the "setting" preferences while a
 * one-second Timer counts down. The refuse, report and receive buttons call finishActivity with
 * type 1, 2 or 3. finishActivity hands the caller's details and that type either to a new
 * MainActivity or to an in-package broadcast, then calls close. If the countdown runs out, it
 * reaches close through closeHandler without sending any result. close stops the timer, sound and
 * vibration, clears the static instance and Common.call_id, and finishes the screen.
 */
package com.valronix.day.app.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

/**
 * getInstance returns this screen from onCreate until close clears it, and null outside that span.
 */
public class VideoReceiveDialog extends BaseActivity {
    private String p_peer_id, p_nicname, p_age, p_sex, p_imgurl, p_imgconfirm;
    private boolean isPush = false;
    private TextView tvSecond;
    private final Handler handler = new Handler();
    private boolean isVideo = true;
    private static VideoReceiveDialog instance;

    public static VideoReceiveDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // These flags let the call screen appear and wake the device even while it is locked, and
        // keep the screen on while it rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.dialog_video_receive);

        instance = this;

        Intent intent = getIntent();
        p_peer_id = intent.getStringExtra("peer_id");
        p_nicname = intent.getStringExtra("nicname");
        p_age = intent.getStringExtra("age");
        p_sex = intent.getStringExtra("sex");
        p_imgurl = intent.getStringExtra("imgurl");
        p_imgconfirm = intent.getStringExtra("img_confirm");
        isPush = intent.getBooleanExtra("push", false);
        isVideo = intent.getBooleanExtra("is_video", true);
        // The countdown starts at 20 here, before setTimer runs, so the first text shown reads 20.
        nCount = 20;
        // The peer id stays in Common.call_id while this screen is up, and close resets it to an
        // empty string.
        Common.call_id = p_peer_id;

        findViewById(R.id.ll_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickRefuse();
            }
        });
        findViewById(R.id.ll_receive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickReceive();
            }
        });
        findViewById(R.id.ll_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBlock();
            }
        });

        if (isVideo)
            ((TextView) findViewById(R.id.tv_title)).setText(R.string.receive_video_call);
        else
            ((TextView) findViewById(R.id.tv_title)).setText(R.string.receive_audio_call);

        tvSecond = findViewById(R.id.tv_second);
        tvSecond.setText(String.format(getResources().getString(R.string.receive_video_call_count), nCount));
        ((TextView) findViewById(R.id.tv_nickname)).setText(p_nicname);
        ((TextView) findViewById(R.id.tv_age)).setText(p_age);

        // Any sex value other than "f" gets the male icon and colour.
        if (p_sex.equals("f")) {
            ((ImageView) findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_w);
            ((TextView) findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_women));
        } else {
            ((ImageView) findViewById(R.id.iv_gender)).setImageResource(R.mipmap.ic_user_gender_m);
            ((TextView) findViewById(R.id.tv_age)).setTextColor(getResources().getColor(R.color.color_man));
        }

        ImageView ivProfile = findViewById(R.id.iv_profile);
        if (p_imgurl != null && p_imgurl.length() >= 1) {
            // An img_confirm of "0" shows the review image instead of loading the URL.
            if (p_imgconfirm.equals("0")) {
                ivProfile.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get().load(Uri.parse(p_imgurl)).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(ivProfile);
            }
        } else {
            ivProfile.setImageResource(R.mipmap.ic_profile_default);
        }

        /* show call sound */
        SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        String sound = sharedPreferences.getString("sound", "1");
        if (sound.equals("1")) {
            mediaPlayer = MediaPlayer.create(this, R.raw.call_sound);
            // The sound plays once, but the vibration below repeats until close cancels it.
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        }
        String vib = sharedPreferences.getString("vib", "1");
        if (vib.equals("1")) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The pattern alternates 1000 ms pauses and 1000 ms vibrations, and repeat index 2
                // loops from the second pause, so the device buzzes 1 s on and 1 s off
                // indefinitely.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{1000, 1000, 1000, 1000}, 2));
            } else {
                vibrator.vibrate(new long[]{1000, 1000, 1000, 1000}, 2);
            }
        }
        setTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // close sets instance to null, so this runs only when the screen is destroyed without
        // going through close, and it still releases the timer, player and vibrator.
        if (instance != null)
            close();
    }

    /**
     * The back key is ignored, so the screen ends only through a button or the countdown.
     */
    @Override
    public void onBackPressed() {

    }

    private void onClickBlock() {
        finishActivity(2);
    }

    private void onClickRefuse() {
        finishActivity(1);
    }

    private void onClickReceive() {
        finishActivity(3);
    }

    /**
     * This overrides Activity.finishActivity, taking the button type (1 refuse, 2 report, 3
     * receive) in place of a request code.
     */
    @Override
    public void finishActivity(int type) {
        // When the call came from a push and no MainActivity exists, nothing is registered to hear
        // a broadcast, so MainActivity is started with the same details and the type instead.
        if (isPush && MainActivity.getInstance() == null) {
            Intent intent = new Intent(this, MainActivity.class);
            if (isVideo)
                intent.putExtra("mode", "video");
            else
                intent.putExtra("mode", "audio");
            intent.putExtra("push", true);
            intent.putExtra("type", type);
            intent.putExtra("peer_id", p_peer_id);
            intent.putExtra("sex", p_sex);
            intent.putExtra("age", p_age);
            intent.putExtra("profileimgurl", p_imgurl);
            intent.putExtra("img_confirm", p_imgconfirm);
            intent.putExtra("peer_nic", p_nicname);
            intent.putExtra("is_video", isVideo);
            startActivity(intent);
        } else {
            Intent intent;
            if (isVideo)
                intent = new Intent(Common.RESPONSE_VIDEO_DIALOG);
            else
                intent = new Intent(Common.RESPONSE_AUDIO_DIALOG);
            // Restricting the broadcast to registered receivers in this package means only
            // receivers registered at runtime inside the app get the response.
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            intent.setPackage(getPackageName());
            intent.putExtra("type", type);
            intent.putExtra("peer_id", p_peer_id);
            intent.putExtra("sex", p_sex);
            intent.putExtra("age", p_age);
            intent.putExtra("profileimgurl", p_imgurl);
            intent.putExtra("img_confirm", p_imgconfirm);
            intent.putExtra("peer_nic", p_nicname);
            intent.putExtra("is_video", isVideo);
            sendBroadcast(intent);
        }
        close();
    }

    /**
     * close is public so other code holding getInstance can end the ringing screen.
     */
    public void close() {
        instance = null;
        // Both timer and secondTimer are created by setTimer in onCreate, so close expects
        // onCreate to have completed.
        secondTimer.cancel();
        timer.cancel();

        // Errors from stopping or releasing the player are swallowed, so the vibrator,
        // Common.call_id and finish are still reached.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception ex) {
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();

        Common.call_id = "";
        finish();
    }

    private TimerTask secondTimer;
    private Timer timer;
    private MediaPlayer mediaPlayer;
    private int nCount;
    /**
     * The task runs at once and then every 1000 ms on the Timer's own thread. nCount drops from 20
     * to 19 on the first run, reaches 0 on the twentieth run about 19 seconds later, and then
     * triggers stopTimer.
     */
    public void setTimer() {
        /* Auto unaccept count down */
        secondTimer = new TimerTask() {
            public void run() {
                nCount--;
                if (nCount >  0) {
                    updateTimerUI();
                } else if (nCount == 0) {
                    stopTimer();
                }
            }
        };

        timer = new Timer();
        timer.schedule(secondTimer, 0, 1000);
    }

    private void stopTimer() {
        // The Timer thread cannot touch views, so the close is handed to closeHandler, which is
        // created during field setup on the main thread.
        closeHandler.sendEmptyMessage(0);
    }

    /**
     * nCount is read when the posted runnable runs on the main thread, so the text shows the
     * latest value at that moment.
     */
    protected void updateTimerUI() {
        Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                tvSecond.setText(String.format(getResources().getString(R.string.receive_video_call_count), nCount));
            }
        };
        handler.post(timerRunnable);
    }

    /**
     * A message here means nobody answered: a toast explains the automatic end, and close finishes
     * the screen without any broadcast or MainActivity launch.
     */
    Handler closeHandler =new Handler(){
        public void handleMessage(Message msg){
            Toast.makeText(VideoReceiveDialog.this, getResources().getString(R.string.auto_finish_by_unaccept), Toast.LENGTH_SHORT).show();
            close();
        }
    };
}
