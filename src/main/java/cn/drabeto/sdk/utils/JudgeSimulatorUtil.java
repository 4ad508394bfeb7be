package cn.drabeto.sdk.utils;

import android.content.Context;
import android.os.Build;

/**
 * Tells an emulator from a real device by the build's markers. A real device's own clock serves
 * the request time; an emulator's clock is not trusted.
 */
public class JudgeSimulatorUtil {
    private static final String[] MARKERS = {"generic", "emulator", "sdk_gphone", "goldfish", "ranchu", "vbox"};

    public static boolean judgeTrueDevice(Context context) {
        String build = (Build.FINGERPRINT + "|" + Build.MODEL + "|" + Build.HARDWARE + "|" + Build.PRODUCT).toLowerCase();
        for (String marker : MARKERS) {
            if (build.contains(marker)) {
                return false;
            }
        }
        return true;
    }

    public static String simulatorParams(Context context) {
        return judgeTrueDevice(context) ? "0" : "1";
    }
}
