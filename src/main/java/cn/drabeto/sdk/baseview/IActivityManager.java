/*
 * Declares how a login page drives its host: pages push and pop themselves on the host's view
 * stack, show and cancel the waiting dialog around requests, and end with notifyLoginSuccess or
 * finishDialogOrActivity.
 */
package cn.drabeto.sdk.baseview;

import cn.drabeto.sdk.login.QdLoginResult;

import org.json.JSONObject;

/**
 * What the login pages ask of the activity that hosts them.
 */
public interface IActivityManager {
    void notifyLoginSuccess(QdLoginResult info);

    void showPopupNotice(JSONObject json);

    void showWaitingDialog();

    void cancelWaitingDialog();

    void showToastMsg(String msg);

    void pushViewToStack(BaseView view);

    void popViewFromStack();

    void showLogoBar(int visible);

    void showTitleBar(boolean visible);

    void showMenuItems(int menu_message_count, int menu_user_count);

    void setTitleDesc(int id, String desc);

    void setTitleStep1Content(String str1);

    void setTitleStep2Content(String str2);

    void showTitleSteps(int id, int resid);

    void NewpopViewFromStack();

    void setMessBind(boolean istobind);

    void finishDialogOrActivity();

    void popViewFromStackWithUpdatedContent();
}
