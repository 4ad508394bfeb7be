/*
 * A thin static front for the status service: an MD5 digest, a POST request and a network check,
 * each passed straight to the shared helpers.
 */
package cn.drabeto.sdk.service.utils;

import android.content.Context;

import cn.drabeto.sdk.common.utils.Md5;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.login.utils.HttpReq;

import java.util.Map;

public class QdHttpReq {

    public static String md5(String text) {
        return Md5.md5Digest(text);
    }

    public static String doRequest(String url, Map<String, String> params) {
        return HttpReq.post(url, params);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkImpl.isNetworkConnected(context);
    }
}
