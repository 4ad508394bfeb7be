/*
 * Looks a string up by resource id; an unknown id throws Resources.NotFoundException.
 */
package cn.drabeto.sdk.common.utils;

import android.content.Context;

public class ResourceUtil {

    public static String getStringFromRes(Context context, int id) {
        return context.getResources().getString(id);
    }
}
