package cn.drabeto.sdk.service;

import android.content.Context;

import java.util.Map;

/**
 * The status service's entry: FancyManager starts it and hands it the role reports.
 */
public class QdWebusSdk {

    public static void init(Context context, String platformId, String ditchId) {
        QdUserInfo.setContext(context, platformId, ditchId);
        QdCheckStatus.startChecking(context);
    }

    public static void setUserInfo(Map<String, String> fields) {
        QdUserInfo.setUserInfo(fields);
    }
}
