/*
 * Implements press-back-twice-to-exit: the first press shows showMsg in a toast and records the
 * time, and a second press within 2000 ms calls the listener and cancels that toast.
 */
package com.valronix.day.app.common;

import android.app.Activity;
import android.widget.Toast;

public class BackPressCloseHandler {

    private long backKeyPressedTime = 0;

    private Toast toast;
    private Activity activity;
    public String showMsg ;
    private BackPressCloseListener mBackPressCloseListener;
    public BackPressCloseHandler(Activity context, String msg, BackPressCloseListener back) {
        this.activity = context;
        this.showMsg = msg;
        this.mBackPressCloseListener = back;
    }

    public void onBackPressed() {
        // backKeyPressedTime starts at 0, so the first press always lands here and sets toast
        // before any cancel. For example, presses 1500 ms apart close, while presses 2500 ms apart
        // show the guide again.
        if(System.currentTimeMillis() > backKeyPressedTime + 2000){
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if(System.currentTimeMillis() <= backKeyPressedTime + 2000){
            mBackPressCloseListener.onBackPressClose();
            toast.cancel();
        }
    }

    private void showGuide(){
        toast = Toast.makeText(activity, showMsg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public interface BackPressCloseListener{
        void onBackPressClose();
    }
}
