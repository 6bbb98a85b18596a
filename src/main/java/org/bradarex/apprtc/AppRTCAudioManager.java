/*
 * Saves the audio mode, speakerphone state and mute state, then switches to communication mode
 * with the speaker on and the mic unmuted. close restores the saved state. initialized makes init
 * and close idempotent, so repeated calls cannot overwrite the saved state.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the device audio into call mode for the length of a call and restores it afterwards.
 */
public class AppRTCAudioManager {
    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;
    private boolean initialized;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private AppRTCAudioManager(Context context, Runnable onStateChangeListener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChangeListener = onStateChangeListener;
    }

    public static AppRTCAudioManager create(Context context, Runnable onStateChangeListener) {
        return new AppRTCAudioManager(context, onStateChangeListener);
    }

    /** Call mode with the speaker on, as the call screen starts. */
    public void init() {
        if (initialized) {
            return;
        }
        // These are saved before any change, so close can restore the state from before the call.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMicrophoneMute(false);
        initialized = true;
        // Runs only on the first init, after every setting has been applied.
        onStateChangeListener.run();
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        initialized = false;
    }

    /**
     * These changes are not saved: close restores the values captured by init, which undoes them.
     */
    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }
}
