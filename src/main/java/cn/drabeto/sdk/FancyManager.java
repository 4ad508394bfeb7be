/*
 * Gives the game one shared object for all SDK calls. init must run first: it keeps the game's
 * activity and register callback, hands the application context to GuildBaseInfo and
 * FloatWindowService, reads the channel id from the ini config, and starts the base info and the
 * web SDK with that id. login and pay only start their activities. rolestatis copies the role into
 * CommMessage and posts a report in the background. logout clears the session, removes the float
 * button and tells the game's handler, while the lifecycle methods show, hide or remove the float
 * button that MyWindowManager holds.
 */
package cn.drabeto.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.configini.GuildConfigIni;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.entity.Session;
import cn.drabeto.sdk.floatwindow.FloatWindowService;
import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.QdLoginCallback;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.QdPayCallback;
import cn.drabeto.sdk.service.QdUserInfo;
import cn.drabeto.sdk.service.QdWebusSdk;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.SpMmkvUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry for the game: init, login, pay, role reports, logout and the float window.
 */
public class FancyManager {
    private static final String TAG = "FancyManager";
    private static final String KEY_VERTICAL = "key_vertical_orientation";
    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still share
     * one object.
     */
    private static FancyManager instance;

    private QdRegisterCallback registerCallback;
    /**
     * Set by setLogoutListen; while it is null, logout still ends the session but tells the game
     * nothing.
     */
    private Handler logoutHandler;
    /**
     * The activity the float button is attached to; init sets it and each onResume replaces it, so
     * showFloat uses the activity resumed last.
     */
    private Activity gameActivity;

    public static synchronized FancyManager getInstance() {
        if (instance == null) {
            instance = new FancyManager();
        }
        return instance;
    }

    /** Sets the SDK up with the game's id and key (the key signs every request). */
    public void init(Activity activity, String gameId, String gameKey, QdRegisterCallback callback) {
        gameActivity = activity;
        registerCallback = callback;
        Context app = activity.getApplicationContext();
        // sContext must be set before the config is read below, because GuildConfigIni opens its
        // asset file through it.
        GuildBaseInfo.sContext = app;
        FloatWindowService.AppContent = app;
        // Null when the ini file has no channelid line or could not be read.
        String channelId = GuildConfigIni.getParams().get("channelid");
        GuildBaseInfo.getInstance().init(app, gameId, channelId, gameKey);
        QdWebusSdk.init(activity, gameId, channelId);
    }

    /** Message 0 goes to the handler once the player logged out. */
    public void setLogoutListen(Handler handler, Context context) {
        logoutHandler = handler;
    }

    public void login(Activity activity, QdLoginCallback callback) {
        LoginViewActivity.start(activity, callback);
    }

    public void pay(Context context, String propsId, int money, String itemDesc, String order, String cpdata, QdPayCallback callback) {
        GuildPayActivity.start(context, propsId, money, itemDesc, order, cpdata, callback);
    }

    /** Reports the role (type roleCreate, enter or roleLevelUp) and keeps it for orders. */
    public void rolestatis(final Activity activity, Bundle role, final String type) {
        // A key absent from the bundle stores null, and orders later read these values back.
        for (String key : new String[]{"serverId", "serverName", "roleId", "rolename", "roleLevel"}) {
            CommMessage.mapRoleInformation.put(key, role.getString(key));
        }
        Map<String, String> fields = new HashMap<String, String>();
        fields.put(QdUserInfo.PARAMS_SERVERID, role.getString("serverId"));
        fields.put(QdUserInfo.PARAMS_USERID, GuildBaseInfo.user_id);
        fields.put(QdUserInfo.PARAMS_USER_NAME, CommMessage.currentUserName);
        fields.put(QdUserInfo.PARAMS_ROLEID, role.getString("roleId"));
        fields.put(QdUserInfo.PARAMS_ROLE_LEVEL, role.getString("roleLevel"));
        QdWebusSdk.setUserInfo(fields);

        // The report runs off the main thread and its answer is only logged, so a failed report
        // never reaches the game.
        final Map<String, String> params = GuildBaseInfo.getInstance().getStatisParamGuild(activity, role, type);
        new SdkAsyncTask<String>() {
            @Override
            protected String doInBackground() {
                return HttpReq.doGuildRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
                Logger.d(TAG, type + " reported: " + result);
            }

            @Override
            public Activity getOwnerActivity() {
                return activity;
            }
        }.execute();
    }

    /** Ends the session; the next login page opens without logging in by itself. */
    public void logout(Context context) {
        // Clearing comes first so that when the game's handler runs, the user id, ticket and login
        // flag are already empty.
        Session.clear(context);
        CommMessage.isChangingAccount = true;
        MyWindowManager.removeFloat();
        if (logoutHandler != null) {
            // The message goes through the handler's queue, so the game sees it on that handler's
            // thread after this method has returned.
            logoutHandler.sendEmptyMessage(0);
        }
    }

    /** The isAdult of the last login. */
    public String getCmCertStatus() {
        return CommMessage.getCmCert();
    }

    /** The next screens ask for portrait while the stored flag equals its key. */
    public void setVerticalOrientation(boolean vertical) {
        SpMmkvUtils.putValue(GuildBaseInfo.sContext, KEY_VERTICAL, vertical ? KEY_VERTICAL : "");
    }

    public void showFloat(Context context) {
        // Before init or onResume there is no activity, and nothing is shown.
        if (gameActivity != null) {
            MyWindowManager.createFloat(gameActivity);
        }
    }

    public void onResume(Activity activity) {
        gameActivity = activity;
        // The button comes back only for a logged-in player whose stored key_float_display is "1";
        // any other value, or none, keeps it hidden.
        if (CommMessage.havedlogin && "1".equals(SpMmkvUtils.getValue(activity, "key_float_display"))) {
            MyWindowManager.createFloat(activity);
        }
    }

    public void onPause(Activity activity) {
        // Only hides the view, so onResume can show it again without adding a second window.
        MyWindowManager.hideFloat();
    }

    public void Ondestroy() {
        // Detaches and forgets the view, so the next createFloat builds it anew.
        MyWindowManager.removeFloat();
    }

    public void CallRegister(int code, String msg) {
        // Before init the callback is null and the result is dropped.
        if (registerCallback != null) {
            registerCallback.callback(code, msg);
        }
    }
}
