package com.weltelio.dingdong.lib;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.view.WindowManager;

/**
 * Wakes the screen and lets an alert show over the lock screen.
 */
public class ScreenLock {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void getUnlock(Activity act) {
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "dingdong:ScreenLock");
            wakeLock.acquire();
        }
    }

    /**
     * Safe when nothing was taken.
     */
    public static synchronized void releaseUnlock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
