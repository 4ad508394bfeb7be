/*
 * Resets every place that holds the logged-in account: the base info and its log map, the stored
 * ticket, time and uid, the logged-in flag and the adult status.
 */
package cn.drabeto.sdk.entity;

import android.content.Context;

import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.utils.CommMessage;

/**
 * Ends the session of the account logged in last.
 */
public class Session {

    public static void clear(Context context) {
        GuildBaseInfo.getInstance().clear();
        GuildBaseInfo.getInstance().clearLogMap();
        GlobalConfig.ticket = null;
        GlobalConfig.stime = null;
        GlobalConfig.sUid = null;
        CommMessage.havedlogin = false;
        CommMessage.setCmCert("");
    }
}
