/*
 * Reports whether the screen is on and not behind the lock screen. On API 20 and above it reads
 * the default display's state; on older releases it uses the power manager's screen flag. In both
 * branches a keyguard that restricts input turns the answer to false.
 */
package com.weltelio.dingdong.lib;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;

public class ScreenStatus {
    private static final String TAG = ScreenStatus.class.getSimpleName();

    public static boolean getStatus(Context conext) {
        PowerManager pm = (PowerManager) conext.getSystemService(Context.POWER_SERVICE);
        KeyguardManager mKeyguardManager = (KeyguardManager) conext.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            WindowManager windowManager = (WindowManager) conext.getSystemService(Context.WINDOW_SERVICE);
            boolean screenOn = false;
            // Any state other than STATE_ON or STATE_OFF, such as doze or unknown, leaves screenOn
            // false, so the method returns false.
            int screenState = windowManager.getDefaultDisplay().getState();
            if (screenState == Display.STATE_ON) {
                screenOn = true;
            } else if (screenState == Display.STATE_OFF) {
                return false;
            }
            if (screenOn) {
                screenOn = !mKeyguardManager.inKeyguardRestrictedInputMode();
            }
            return screenOn;
        } else {
            boolean screenOn = pm.isScreenOn();
            if (screenOn) {
                screenOn = !mKeyguardManager.inKeyguardRestrictedInputMode();
            }
            return screenOn;
        }
    }
}
