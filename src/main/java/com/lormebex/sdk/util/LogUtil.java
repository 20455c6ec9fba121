/*
 * Level-filtered wrappers around android.util.Log: a message is written only when its level is at
 * or above currentLevel. currentLevel starts at LEVEL_INFO, so debug and verbose output is dropped
 * until it is lowered. The level fields are public and mutable. showDebugToast depends on the
 * GumpSDK settings flag rather than on the level.
 */
package com.lormebex.sdk.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lormebex.sdk.GumpSDK;

public class LogUtil {

    public static int LEVEL_VERBOSE = 0;
    public static int LEVEL_DEBUG = 1;
    public static int LEVEL_INFO = 2;
    public static int LEVEL_WARN = 3;
    public static int LEVEL_ERROR = 4;

    public static int currentLevel = LEVEL_INFO;

    public static void debug(String tag, String msg) {
        if (currentLevel <= LEVEL_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (currentLevel <= LEVEL_VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        // Same test as in debug, written the other way round: level >= currentLevel.
        if (LEVEL_WARN >= currentLevel) {
            Log.w(tag, msg);
        }
    }
    public static void error(String tag, String msg) {
        if (LEVEL_ERROR >= currentLevel) {
            Log.e(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (LEVEL_INFO >= currentLevel) {
            Log.i(tag, msg);
        }
    }

    public static void showDebugToast(Context context,String message) {
        if (GumpSDK.getSettings().isDebugToast()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

    }
}
