/*
 * Returns the display height in pixels, as the activity's resources report it.
 */
package cn.drabeto.sdk.common.utils;

import android.app.Activity;

public class DimensionUtil {

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
