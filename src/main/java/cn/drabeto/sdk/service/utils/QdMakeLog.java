/*
 * Debug and error logging for the status service, forwarded unchanged to the shared Logger.
 */
package cn.drabeto.sdk.service.utils;

import cn.drabeto.sdk.common.utils.Logger;

public class QdMakeLog {

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }
}
