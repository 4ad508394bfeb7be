/*
 * The phone and code entered here are checked locally, then sent as find_pwd_users. The accounts
 * returned are drawn as tappable text rows inside userList. Tapping a row stores its user name in
 * CommMessage.sFindUser and pushes ResetPassView with the phone, the account id and the name.
 * Sending a code and searching share findAsyncTask, so at most the latest request is held for
 * stopSyncTask to cancel.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.TipMessSingle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 找回密码：手机号 + 短信验证码 -> 该手机号下的账号列表，点选一个账号去重设密码。
 */
public class FindPassMain extends BaseView {
    private Activity ownerActivity;
    private IActivityManager activityMgr;
    private Context mContext;
    private EditText phoneEt, codeEt;
    private LinearLayout userList;
    /**
     * Holds the latest request, either send-code or search, and is null before the first one.
     */
    private PageRequest findAsyncTask;

    public FindPassMain(Activity owner, IActivityManager mgr) {
        super(owner.getBaseContext(), ResUtil.getLayoutId(owner.getBaseContext(), "guild_findpass"));
        mContext = owner.getBaseContext();
        ownerActivity = owner;
        activityMgr = mgr;
        phoneEt = findViewById(ResUtil.getId(mContext, "guild_findpass_phone"));
        codeEt = findViewById(ResUtil.getId(mContext, "guild_findpass_code"));
        // A container that showUsers clears and refills with one row per account.
        userList = findViewById(ResUtil.getId(mContext, "guild_findpass_userlist"));
        findViewById(ResUtil.getId(mContext, "guild_findpass_send")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_findpass_confirm")).setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_findpass_back")).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getId(mContext, "guild_findpass_send")) {
            sendCode();
        } else if (id == ResUtil.getId(mContext, "guild_findpass_confirm")) {
            findUsers();
        } else if (id == ResUtil.getId(mContext, "guild_findpass_back")) {
            // 与返回键同一路径：弹出本页并重绘下面的登录页
            ownerActivity.onBackPressed();
        }
    }

    private void sendCode() {
        // Sending a code needs only a valid phone; the code field is ignored here.
        String phone = phoneEt.getText().toString().trim();
        if (!Checker.checkPhoneNumber(phone, mContext).equals(Checker.IS_OK)) {
            Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
            return;
        }
        findAsyncTask = PageRequest.sendCode(ownerActivity, activityMgr, phone);
        findAsyncTask.start();
    }

    private void findUsers() {
        // final lets the success callback and the row listeners capture it. Rows therefore use the
        // phone as it was at search time, not the field's later value.
        final String phone = phoneEt.getText().toString().trim();
        String verify = codeEt.getText().toString().trim();
        if (!Checker.checkPhoneNumber(phone, mContext).equals(Checker.IS_OK)) {
            Toast.makeText(mContext, TipMessSingle.five_mobilenil, Toast.LENGTH_SHORT).show();
            return;
        }
        if (verify.equals("")) {
            Toast.makeText(mContext, TipMessSingle.five_codenil, Toast.LENGTH_SHORT).show();
            return;
        }
        findAsyncTask = new PageRequest(ownerActivity, activityMgr,
                GuildBaseInfo.getInstance().getFindPassUserListParams(mContext, phone, verify, "find_pwd_users")) {
            @Override
            protected void onSuccess(String msg, JSONObject data) {
                // A missing or non-array "list" becomes an empty array, so the page shows the
                // no-accounts toast instead of failing.
                JSONArray list = data.optJSONArray("list");
                showUsers(phone, list == null ? new JSONArray() : list);
            }
        };
        findAsyncTask.start();
    }

    private void showUsers(final String phone, JSONArray list) {
        // Old rows are removed first, so repeated searches do not add up. An empty result leaves
        // the area blank as well as showing the toast.
        userList.removeAllViews();
        if (list.length() == 0) {
            Toast.makeText(mContext, "该手机号下没有账号", Toast.LENGTH_LONG).show();
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.optJSONObject(i);
            // Non-object entries are skipped. A missing id or user_name becomes "" through
            // optString.
            if (user == null) continue;
            final String uid = user.optString("id");
            final String userName = user.optString("user_name");
            TextView row = new TextView(mContext);
            row.setText(userName);
            // setTextSize with a single float is in sp, while setPadding is in pixels. 0xFF333333
            // is an opaque dark grey in ARGB.
            row.setTextSize(16);
            row.setTextColor(0xFF333333);
            row.setPadding(20, 24, 20, 24);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is written to the shared CommMessage field before the reset page is
                    // created.
                    CommMessage.sFindUser = userName;
                    activityMgr.pushViewToStack(new ResetPassView(ownerActivity, activityMgr, phone, uid, userName));
                }
            });
            userList.addView(row);
        }
    }

    @Override
    public void stopSyncTask(boolean mayInterruptIfRunning) {
        if (findAsyncTask != null) {
            findAsyncTask.cancel(mayInterruptIfRunning);
        }
    }
}
