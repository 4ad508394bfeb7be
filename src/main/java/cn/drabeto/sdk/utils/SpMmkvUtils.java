/*
 * Reads and writes string and boolean settings in one private SharedPreferences file, opened from
 * the given context on every call.
 */
package cn.drabeto.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value settings, kept in SharedPreferences.
 */
public class SpMmkvUtils {
    private static final String NAME = "guild_sdk_sp";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Never null: "" when the key is not set. */
    public static String getValue(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putValue(Context context, String key, String value) {
        // apply writes to disk in the background; a read made straight after in the same process
        // still sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanValue(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }
}
