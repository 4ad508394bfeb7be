package cn.drabeto.sdk.common.utils;

import org.json.JSONObject;

/**
 * Keeps what a login answer asked for until the page that completes the login (real-name or bind
 * phone) has run: whether real-name succeeded, and the popup notice to show afterwards.
 */
public class LoginSwitchManage {
    private static LoginSwitchManage instance;

    /** 1 once real-name verification succeeded for the account being logged in, else 0. */
    public int result_authenticate = 0;

    private JSONObject popupNotice;

    public static synchronized LoginSwitchManage getInstance() {
        if (instance == null) {
            instance = new LoginSwitchManage();
        }
        return instance;
    }

    public void clearSwitch() {
        result_authenticate = 0;
        popupNotice = null;
    }

    public void putPopupNotice(JSONObject data) {
        popupNotice = data;
    }

    public JSONObject getPopupNotice() {
        return popupNotice == null ? new JSONObject() : popupNotice;
    }
}
