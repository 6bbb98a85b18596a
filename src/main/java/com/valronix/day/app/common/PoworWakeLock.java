/*
 * Keeps at most one static wake lock for the process: acquireCpuWakeLock releases any held lock
 * before creating and acquiring a new one. releaseCpuLock releases the lock and clears the field,
 * so a second call only sets null again.
 */
package com.valronix.day.app.common;

import android.content.Context;
import android.os.PowerManager;

public class PoworWakeLock {
    private static PowerManager.WakeLock wakeLock;

    public static void acquireCpuWakeLock(Context mContext) {
        if(wakeLock != null) {
            wakeLock.release();
        }

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it on
        // briefly after release. acquire() has no timeout, so the lock lasts until released.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE , "WakeLock");
        wakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (wakeLock != null){
            wakeLock.release();
        }
        wakeLock = null ;
    }
}
