/*
 * Shows the name and password of a newly made account. The enter button stores them where the rest
 * of the login code reads them: GuildBaseInfo, CommMessage and GlobalConfig. It then reports the
 * registration and chooses the next step from CheckLoginStateUtil.getState with sBind and
 * sRegCard. State 0 finishes the login at once, 1 or 2 push RealViewMust, and any other value
 * pushes BindPhoneMustView.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.utils.CheckLoginStateUtil;
import cn.drabeto.sdk.utils.CommMessage;

/**
 * 一键注册成功：显示新账号和密码供玩家记下，"进入游戏"完成登录（或按要求去实名/绑定手机）。
 */
public class TryPlayView extends BaseView {
    private Activity ownerActivity;
    private IActivityManager activityMgr;
    private Context mContext;
    private String userName, password, ticket, expiresIn, uid;

    public TryPlayView(Activity owner, IActivityManager mgr, String userName, String password, String ticket,
                       String expires_in, String uid) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_tryplay"));
        mContext = owner.getBaseContext();
        ownerActivity = owner;
        activityMgr = mgr;
        this.userName = userName;
        this.password = password;
        this.ticket = ticket;
        this.expiresIn = expires_in;
        this.uid = uid;
        ((TextView) findViewById(ResUtil.getId(mContext, "guild_tryplay_username"))).setText(userName);
        ((TextView) findViewById(ResUtil.getId(mContext, "guild_tryplay_password"))).setText(password);
        findViewById(ResUtil.getId(mContext, "guild_tryplay_enter")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the enter button is handled; clicks from other views are ignored.
        if (v.getId() != ResUtil.getId(mContext, "guild_tryplay_enter")) {
            return;
        }
        // 新账号：不沿用上一个账号的实名结果和公告
        LoginSwitchManage.getInstance().clearSwitch();
        // clearSwitch runs first, so the value stored here is result_authenticate after clearing,
        // not the previous account's.
        GuildBaseInfo.getInstance().SetLoginAuMess(userName, password,
                String.valueOf(LoginSwitchManage.getInstance().result_authenticate));
        GuildBaseInfo.getInstance().setAccountInfo(userName, password, uid);
        GuildBaseInfo.setAcctsInfo(userName, uid, password);
        CommMessage.currentUserName = userName;
        CommMessage.currentPassword = password;
        // These are set before RealViewMust may be pushed, because its completeLogin falls back to
        // GlobalConfig.ticket and stime.
        GlobalConfig.ticket = ticket;
        GlobalConfig.stime = expiresIn;
        GlobalConfig.sUid = uid;
        // Registration is reported before the next step is chosen, so it happens even if the
        // player never finishes the real-name or bind page.
        FancyManager.getInstance().CallRegister(0, "guest");

        // This result is used directly in state 0 and by BindPhoneMustView; RealViewMust builds
        // its own result instead.
        QdLoginResult result = new QdLoginResult(uid, userName, ticket, expiresIn, "0", "1");
        switch (CheckLoginStateUtil.getState(GlobalConfig.sBind, GlobalConfig.sRegCard)) {
            case 0:
                activityMgr.notifyLoginSuccess(result);
                activityMgr.showPopupNotice(LoginSwitchManage.getInstance().getPopupNotice());
                activityMgr.finishDialogOrActivity();
                break;
            case 1:
            case 2:
                activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr));
                break;
            default:
                activityMgr.pushViewToStack(new BindPhoneMustView(ownerActivity, activityMgr,
                        GlobalConfig.sBind == 2, result, password, uid));
                break;
        }
    }
}
