package com.xyz.vfhhu.lib.android;

import android.util.Log;

public class MLog {
    /**
     * The tag is the text when a String is given, else the caller's class name.
     */
    public static void d(Object caller, String msg) {
        String tag = caller instanceof String ? (String) caller : caller.getClass().getName();
        Log.d(tag, msg);
    }
}
