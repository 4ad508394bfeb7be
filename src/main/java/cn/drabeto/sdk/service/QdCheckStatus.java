/*
 * Asks a status endpoint whether a remote switch is on, retries once after one second if the
 * request or its parsing throws, and exposes the outcome through two static flags. startChecking
 * builds a signed parameter map from QdUserInfo and posts the first attempt to a Handler.
 * updateStatus runs the request on a new thread and, on failure, reposts the same runnable through
 * that handler. isReady becomes true after a successful parse or after the last failed attempt.
 * All state is static, so calling startChecking again replaces the map, handler and runnable.
 */
package cn.drabeto.sdk.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import cn.drabeto.sdk.service.utils.QdHttpReq;
import cn.drabeto.sdk.service.utils.QdMakeLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class QdCheckStatus {

    private static String TAG = QdCheckStatus.class.getSimpleName();

    private static final String URL = QdUrlEnvSet.getStatusUrl();

    private static Map<String, String> msgParams;

    /**
     * Written by the worker thread and read through the getters from other threads, hence
     * volatile. isOn stays false unless a response reports "1".
     */
    private static volatile boolean isOn = false, isReady = false;
    private static final int TOT = 3;
    /**
     * Attempts left before the decrement. Starting at 2, the first attempt drops it to 1, so it
     * retries; the second drops it to 0 and gives up. That makes two attempts at most, spaced
     * interval milliseconds apart.
     */
    private static int count = TOT - 1,
            interval = 1000;
    private static String ret = null;

    private static Context mContext;
    private static Handler handler = null;
    private static Runnable runnable = null;

    static boolean getReadyStatus() {
        return isReady;
    }

    static boolean getSwitchStatus() {
        return isOn;
    }

    static void startChecking(Context context) {
        QdMakeLog.d(TAG, "Webus Switch: start asking");
        mContext = context;

        msgParams = new HashMap<>();
        // Values are copied into msgParams under the names shown, so for example pid is sent as
        // platformid and sdkver as SdkVersion. A missing value yields "" and is left out of the
        // map.
        String gameId = QdUserInfo.output(msgParams, QdUserInfo.PARAMS_GAMEID, "gameid");
        String platformId = QdUserInfo.output(msgParams, QdUserInfo.PARAMS_PLATFORMID, "platformid");
        String ditchId = QdUserInfo.output(msgParams, QdUserInfo.PARAMS_DITCHID, "ditchid");
        // This overload throws if the key was never stored, so QdUserInfo.setContext must have run
        // first.
        String key = QdUserInfo.output(QdUserInfo.PARAMS_KEY);
        QdUserInfo.output(msgParams, QdUserInfo.PARAMS_VERSION, "SdkVersion");

        // The signature is the MD5 of gameId, platformId, ditchId and key joined in that order,
        // with missing values contributing "".
        String sign = QdHttpReq.md5(gameId + platformId + ditchId + key);
        msgParams.put("sign", sign);

        // The no-argument Handler binds to the calling thread's Looper, so startChecking must be
        // called on a thread that has one; messages it receives are not acted on.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    updateStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                    QdMakeLog.e(TAG, e.toString());
                }
            }
        };

        // A delay of 0 still runs the first attempt later on the handler's thread, not inside
        // startChecking.
        handler.postDelayed(runnable, 0);
    }

    static void updateStatus() {
        QdMakeLog.d(TAG, "Webus Switch: make request at time " + (TOT - count));

        // Without a network the method returns without scheduling a retry, so isReady keeps its
        // current value.
        if (!QdHttpReq.isNetworkConnected(mContext)) {
            QdMakeLog.e(TAG, "Webus Switch: network error");

            return;
        }

        // Relaxes the thread policy of the handler's thread to permit all operations; the request
        // itself runs on the new thread below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Decremented before the request, so a failure is judged against the attempts
                    // that remain after this one.
                    count--;
                    ret = QdHttpReq.doRequest(URL, msgParams);
                    QdMakeLog.d(TAG, "get result: " + ret);
                    JSONObject jo = new JSONObject(ret);
                    // The switch is on only when status, after trimming, is exactly "1"; a missing
                    // status throws and follows the retry path.
                    isOn = jo.getString("status").trim().equals("1");
                    isReady = true;

                    Message message = new Message();

                    handler.sendMessage(message);

                } catch (Exception e) {
                    QdMakeLog.e(TAG, e.toString());
                    // While attempts remain, the same runnable is reposted after interval
                    // milliseconds; after the last failure the check is only marked ready.
                    if (count > 0) {
                        QdMakeLog.d(TAG, "Webus Switch: previous request fail, retry at time " + (TOT - count));
                        handler.postDelayed(runnable, interval);
                    } else {
                        isReady = true;
                    }
                }
            }
        }).start();
    }
}
