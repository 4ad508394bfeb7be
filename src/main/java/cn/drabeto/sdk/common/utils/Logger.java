/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into "null", which Log
 * itself would reject with an exception.
 */
package cn.drabeto.sdk.common.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "GuildSdk";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void print_red(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
