/*
 * Lets the player enter any account's name and password with a real name and id card, then sends
 * real_name through PageRequest. On success it shows the server's message and leaves the page the
 * way the back key does, without completing a login. The account fields start from
 * CommMessage.currentRealmainUserName and currentRealmainPassword when a name is stored there.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.utils.CommMessage;


import org.json.JSONObject;

/**
 * 登录页的"实名认证"：账号、密码、真实姓名、身份证号 -> real_name。
 */
public class RealMainCompleteView extends BaseView {
    private Activity ownerActivity;
    private IActivityManager activityMgr;
    private Context mContext;
    private EditText userNameEt, passwordEt, realNameEt, idCardEt;
    /**
     * Holds the last submitted request so stopSyncTask can cancel it, and is null before any
     * submit.
     */
    private PageRequest realAsyncTask;

    public RealMainCompleteView(Activity owner, IActivityManager mgr) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_realmain"));
        mContext = owner.getBaseContext();
        ownerActivity = owner;
        activityMgr = mgr;
        userNameEt = findViewById(ResUtil.getId(mContext, "guild_realmain_username"));
        passwordEt = findViewById(ResUtil.getId(mContext, "guild_realmain_password"));
        realNameEt = findViewById(ResUtil.getId(mContext, "guild_realmain_realname"));
        idCardEt = findViewById(ResUtil.getId(mContext, "guild_realmain_idcard"));
        findViewById(ResUtil.getId(mContext, "guild_realmain_confirm")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_realmain_back")).setOnClickListener(this);
        // Both fields are filled only when the stored name is non-empty. The password is copied as
        // stored, even if it is empty.
        if (!TextUtils.isEmpty(CommMessage.currentRealmainUserName)) {
            userNameEt.setText(CommMessage.currentRealmainUserName);
            passwordEt.setText(CommMessage.currentRealmainPassword);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getId(mContext, "guild_realmain_confirm")) {
            submit();
        } else if (id == ResUtil.getId(mContext, "guild_realmain_back")) {
            ownerActivity.onBackPressed();
        }
    }

    private void submit() {
        String userName = userNameEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        String realName = realNameEt.getText().toString().trim();
        String idCard = idCardEt.getText().toString().trim();
        // The values are trimmed first, so a field holding only spaces counts as empty, and
        // leading or trailing spaces in the password are dropped.
        if (userName.equals("") || password.equals("") || realName.equals("") || idCard.equals("")) {
            Toast.makeText(mContext, "请填写完整的认证信息", Toast.LENGTH_SHORT).show();
            return;
        }
        realAsyncTask = new PageRequest(ownerActivity, activityMgr, GuildBaseInfo.getInstance().realParamReq(mContext,
                userName, password, realName, idCard, "real_name")) {
            @Override
            protected void onSuccess(String msg, JSONObject data) {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                // Success only returns to the previous page; unlike RealViewMust, nothing is
                // reported as a login.
                ownerActivity.onBackPressed();
            }
        };
        realAsyncTask.start();
    }

    @Override
    public void stopSyncTask(boolean mayInterruptIfRunning) {
        if (realAsyncTask != null) {
            realAsyncTask.cancel(mayInterruptIfRunning);
        }
    }
}
