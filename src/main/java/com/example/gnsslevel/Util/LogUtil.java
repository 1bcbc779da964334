package com.example.gnsslevel.Util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. A null tag or message is logged as "null", because
 * android.util.Log throws on a null message and callers pass values such as e.getMessage().
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }
}
