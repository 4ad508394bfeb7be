package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the find-password, real-name and bind-phone pages: the waiting dialog while it
 * runs, the network toast when there is no answer, the server's message for a code other than 1.
 * onSuccess gets the message and data of an answer with code 1.
 */
abstract class PageRequest extends SdkAsyncTask<String> {
    private final Activity owner;
    private final IActivityManager activityMgr;
    private final Map<String, String> params;

    PageRequest(Activity owner, IActivityManager activityMgr, Map<String, String> params) {
        this.owner = owner;
        this.activityMgr = activityMgr;
        this.params = params;
    }

    protected abstract void onSuccess(String msg, JSONObject data) throws JSONException;

    /** The send_phone_verify request of a page: a toast tells that the code is sent. */
    static PageRequest sendCode(final Activity owner, IActivityManager activityMgr, String phone) {
        return new PageRequest(owner, activityMgr, GuildBaseInfo.getInstance().getSmscodeParamsWithPassGuide(
                owner.getBaseContext(), phone, "send_phone_verify")) {
            @Override
            protected void onSuccess(String msg, JSONObject data) {
                Toast.makeText(owner, "获取成功，验证码有效时间为1小时", Toast.LENGTH_LONG).show();
            }
        };
    }

    /** Sends the request, or shows the network toast when there is no network. */
    void start() {
        if (!NetworkImpl.isNetworkConnected(owner)) {
            Toast.makeText(owner, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        execute();
        activityMgr.showWaitingDialog();
    }

    @Override
    protected String doInBackground() {
        return HttpReq.doGuildRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        activityMgr.cancelWaitingDialog();
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(owner, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject mainObj = new JSONObject(result);
            JSONObject stateObj = mainObj.getJSONObject("state");
            if (stateObj.getInt("code") != 1) {
                Toast.makeText(owner, stateObj.optString("msg"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject dataObj = mainObj.optJSONObject("data");
            onSuccess(stateObj.optString("msg"), dataObj == null ? new JSONObject() : dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getOwnerActivity() {
        return owner;
    }
}
