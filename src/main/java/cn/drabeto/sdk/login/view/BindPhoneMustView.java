/*
 * Validates the phone number before either sending a code or binding. Both steps go through
 * PageRequest, which handles the waiting dialog, missing answers and error codes, so this page
 * only supplies the success step. Skip and a successful bind both end in completeLogin.
 * completeLogin reports the result it was given, shows LoginSwitchManage's popup notice and then
 * closes the dialog or activity, in that order. The running request is kept so stopSyncTask can
 * cancel it.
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
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.utils.TipMessSingle;

import org.json.JSONObject;

/**
 * 登录/注册后要求的绑定手机：手机号 + 验证码 -> bind_phone，成功（或可跳过时跳过）后以给定结果完成登录。
 */
public class BindPhoneMustView extends BaseView {
    private Activity ownerActivity;
    private IActivityManager activityMgr;
    private Context mContext;
    /**
     * This result is passed on unchanged when the page completes; it is not rebuilt from the bind
     * answer.
     */
    private QdLoginResult loginResult;
    private String uid;
    private EditText phoneEt, codeEt;
    /**
     * Holds the latest request, either send-code or bind. A new tap replaces it, so stopSyncTask
     * only cancels the most recent one.
     */
    private PageRequest bindAsyncTask;

    public BindPhoneMustView(Activity owner, IActivityManager mgr, boolean must, QdLoginResult result,
                             String password, String uid) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_bindphone"));
        mContext = owner.getBaseContext();
        ownerActivity = owner;
        activityMgr = mgr;
        loginResult = result;
        this.uid = uid;
        phoneEt = findViewById(ResUtil.getId(mContext, "guild_bindphone_phone"));
        codeEt = findViewById(ResUtil.getId(mContext, "guild_bindphone_code"));
        findViewById(ResUtil.getId(mContext, "guild_bindphone_send")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_bindphone_confirm")).setOnClickListener(this);
        View skip = findViewById(ResUtil.getId(mContext, "guild_bindphone_skip"));
        skip.setOnClickListener(this);
        // When must is true, the skip button is gone, so only a successful bind completes the
        // login from this page.
        skip.setVisibility(must ? View.GONE : View.VISIBLE);
        if (must) {
            viewId = "BindPhoneMustView"; // 返回键结束整个登录流程，不能绕过必须的绑定
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The phone is read before any branching, but skip returns before it is checked, so skip
        // works with an empty field.
        String phone = phoneEt.getText().toString().trim();
        if (id == ResUtil.getId(mContext, "guild_bindphone_skip")) {
            completeLogin();
            return;
        }
        // Any result from Checker other than IS_OK shows the same invalid-phone toast.
        if (!Checker.checkPhoneNumber(phone, mContext).equals(Checker.IS_OK)) {
            Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
            return;
        }
        if (id == ResUtil.getId(mContext, "guild_bindphone_send")) {
            bindAsyncTask = PageRequest.sendCode(ownerActivity, activityMgr, phone);
            bindAsyncTask.start();
        } else if (id == ResUtil.getId(mContext, "guild_bindphone_confirm")) {
            String verify = codeEt.getText().toString().trim();
            // Only emptiness is checked here; whether the code is correct is decided by the
            // server.
            if (verify.equals("")) {
                Toast.makeText(mContext, TipMessSingle.five_codenil, Toast.LENGTH_SHORT).show();
                return;
            }
            bindAsyncTask = new PageRequest(ownerActivity, activityMgr,
                    GuildBaseInfo.getInstance().buildgetBindParamsMain(mContext, phone, "bind_phone", verify, uid)) {
                @Override
                protected void onSuccess(String msg, JSONObject data) {
                    Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                    completeLogin();
                }
            };
            bindAsyncTask.start();
        }
    }

    private void completeLogin() {
        activityMgr.notifyLoginSuccess(loginResult);
        activityMgr.showPopupNotice(LoginSwitchManage.getInstance().getPopupNotice());
        activityMgr.finishDialogOrActivity();
    }

    @Override
    public void stopSyncTask(boolean mayInterruptIfRunning) {
        // This is null until send or confirm has started a request.
        if (bindAsyncTask != null) {
            bindAsyncTask.cancel(mayInterruptIfRunning);
        }
    }
}
