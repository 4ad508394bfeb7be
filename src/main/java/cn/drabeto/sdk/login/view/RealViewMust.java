/*
 * Real-name step after login or registration. The player types only a name and id card; the
 * account name and password come from GuildBaseInfo's stored login info through account(). On
 * success it sets LoginSwitchManage.result_authenticate to 1, stores isAdult through
 * CommMessage.setCmCert and completes the login. Skip, when shown, completes the login directly.
 * completeLogin builds the QdLoginResult from GuildBaseInfo.user_id, the stored name and the
 * ticket and expiry of LoginSwitchManage's kept answer.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.utils.CommMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录/注册后要求的实名认证：真实姓名 + 身份证号，成功（或可跳过时跳过）后完成登录。
 */
public class RealViewMust extends BaseView {
    private Activity ownerActivity;
    private IActivityManager activityMgr;
    private Context mContext;
    private EditText realNameEt, idCardEt;
    private PageRequest realAsyncTask;

    public RealViewMust(Activity owner, IActivityManager mgr) {
        // The page is skippable only when GlobalConfig.sRegCard is exactly 1; any other value
        // makes it required.
        this(owner, mgr, GlobalConfig.sRegCard == 1);
    }

    /** @param skippable true 时显示"跳过"（pop_*_idcard 为 1），false 时必须认证 */
    public RealViewMust(Activity owner, IActivityManager mgr, boolean skippable) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_realmust"));
        mContext = owner.getBaseContext();
        ownerActivity = owner;
        activityMgr = mgr;
        realNameEt = findViewById(ResUtil.getId(mContext, "guild_realmust_realname"));
        idCardEt = findViewById(ResUtil.getId(mContext, "guild_realmust_idcard"));
        findViewById(ResUtil.getId(mContext, "guild_realmust_confirm")).setOnClickListener(this);
        View skip = findViewById(ResUtil.getId(mContext, "guild_realmust_skip"));
        skip.setOnClickListener(this);
        skip.setVisibility(skippable ? View.VISIBLE : View.GONE);
        if (!skippable) {
            viewId = "RealViewMust"; // 返回键结束整个登录流程，不能绕过必须的实名
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getId(mContext, "guild_realmust_confirm")) {
            submit();
        } else if (id == ResUtil.getId(mContext, "guild_realmust_skip")) {
            completeLogin();
        }
    }

    /**
     * Returns "" when the stored map is null or lacks the key, so neither the request nor the
     * login result gets a null here. For example, a map without "password" gives "".
     */
    private static String account(String key) {
        Map<String, String> mess = GuildBaseInfo.getInstance().GetLoginAuMess();
        String value = mess == null ? null : mess.get(key);
        return value == null ? "" : value;
    }

    private void submit() {
        String realName = realNameEt.getText().toString().trim();
        String idCard = idCardEt.getText().toString().trim();
        if (realName.equals("") || idCard.equals("")) {
            Toast.makeText(mContext, "请输入真实姓名和身份证号", Toast.LENGTH_SHORT).show();
            return;
        }
        realAsyncTask = new PageRequest(ownerActivity, activityMgr, GuildBaseInfo.getInstance().realParamReq(mContext,
                account("plat_user_name"), account("password"), realName, idCard, "real_name")) {
            @Override
            protected void onSuccess(String msg, JSONObject data) {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                LoginSwitchManage.getInstance().result_authenticate = 1;
                // A missing isAdult reads as 0 through optInt, so "0" is stored.
                CommMessage.setCmCert("" + data.optInt("isAdult"));
                completeLogin();
            }
        };
        realAsyncTask.start();
    }

    /**
     * Completes the login of the account that the answer kept by LoginSwitchManage was for; a
     * guest account (no answer kept) has its ticket in GlobalConfig.
     */
    private void completeLogin() {
        JSONObject answer = LoginSwitchManage.getInstance().getPopupNotice();
        // The first field is GuildBaseInfo.user_id, not a uid passed to this page. Each of ticket
        // and expiry falls back to GlobalConfig on its own when its key is absent.
        activityMgr.notifyLoginSuccess(new QdLoginResult(GuildBaseInfo.user_id, account("plat_user_name"),
                answer.optString("ticket", GlobalConfig.ticket), answer.optString("expires_in", GlobalConfig.stime), "", "0"));
        // The same answer object supplies both the ticket and the popup that is shown.
        activityMgr.showPopupNotice(answer);
        activityMgr.finishDialogOrActivity();
    }

    @Override
    public void stopSyncTask(boolean mayInterruptIfRunning) {
        if (realAsyncTask != null) {
            realAsyncTask.cancel(mayInterruptIfRunning);
        }
    }
}
