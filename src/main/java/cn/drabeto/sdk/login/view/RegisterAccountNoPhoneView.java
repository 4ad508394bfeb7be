/*
 * Shows an account-and-password registration screen inside the SDK's view stack and sends the
 * registration to the server. The constructor inflates the layout, and initView wires the
 * controls, limits both inputs to letters and digits, and decides from the configured API address
 * whether an agreement tick is required. A confirm click passes the debounce in onClick, then the
 * agreement check, then startToRegister, which validates input and runs an SdkAsyncTask. That
 * task's onPostExecute parses the reply, stores the account in the database, AccountHelper and
 * global holders, and picks the next view through the shared IActivityManager.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.Checker;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.WebViewActivity;
import cn.drabeto.sdk.utils.CheckLoginStateUtil;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks from the buttons wired in initView arrive in the shared onClick below, except the
 * agreement checkbox and link, which have their own listeners.
 */
public class RegisterAccountNoPhoneView extends BaseView {
    /**
     * Substrings searched for in the API_URL meta value by needCheckBoxAgreeMent to decide whether
     * the agreement row is shown.
     */
    private static final String BA_YOU = "bayou";
    private static final String DAIMIAO = "daimiao";
    /**
     * 注册执行同步
     **/
    private SdkAsyncTask<String> registerAsyncTask = null;

    /**
     * 上下文
     **/
    private Context mContext;

    /**
     * 防止按钮多次点击
     **/
    private long lastTime = 0;


    /**
     * 界面控件
     **/
    private EditText normal_username_input, normal_password_input;
    /**
     * After any click in onClick, selected goes with the masked password type and unselected with
     * visible text.
     */
    private ImageView guild_passseen;
    private LinearLayout ll_agreement;
    private ImageView cb_agreement;
    private TextView link_agreement, tv_agreement;

    /**
     * Toggled only by the checkbox listener and starts false, so the agreement must be ticked
     * explicitly when needCheckBox is true.
     */
    private boolean agreementSelected;
    /**
     * Set once at the end of initView; when false, verifyCheckBox always passes.
     */
    private boolean needCheckBox;

    //父activity
    private Activity ownerActivity;
    //activity 管理
    private IActivityManager activityMgr;
    /**
     * Database helper used in onPostExecute to insert or update the registered account.
     */
    private DBHelper dbHelper;

    /**
     * Leaves mContext, activityMgr and the controls unset, because initView is not run on this
     * path.
     */
    public RegisterAccountNoPhoneView(Context context) {
        super(context);
    }

    //构造方法
    public RegisterAccountNoPhoneView(Activity ownerActivity, IActivityManager
            activityMgr) {
        // The layout is resolved by name at runtime through ResUtil, using the activity's base
        // context.
        super(ownerActivity.getBaseContext(), ResUtil.getLayoutId(ownerActivity.getBaseContext(), "guild_registeraccountnophone"));
        mContext = ownerActivity.getBaseContext();
        this.activityMgr = activityMgr;
        this.ownerActivity = ownerActivity;
        dbHelper = DBHelper.getInstance(mContext);
        // Must come after mContext is assigned, because every ResUtil lookup in initView uses
        // mContext.
        initView();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.postInvalidate();
        // True only while this view is attached; onDetachedFromWindow clears it again.
        CommMessage.sifReturnLoginView = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        CommMessage.sifReturnLoginView = false;
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // Controls are found by resource name rather than generated ids, and onClick matches
        // clicks against the same names.
        TextView guild_quickregist = this.findViewById(ResUtil.getId(mContext, "guild_mobile_regist1"));
        guild_quickregist.setOnClickListener(this);
        TextView guild_registerconfirm = this.findViewById(ResUtil.getId(mContext, "guild_login_confirm_me"));
        guild_registerconfirm.setOnClickListener(this);
        ImageView guild_register_cancel = this.findViewById(ResUtil.getId(mContext, "guild_login_cancle_me"));
        guild_register_cancel.setOnClickListener(this);
        normal_username_input = this.findViewById(ResUtil.getId(mContext, "guild_login_username_et"));
        normal_username_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        normal_username_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        normal_username_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips every character outside ASCII letters and digits; for example, typing
                // "ab_c1" yields "abc1" with the cursor at 4. The setText call re-enters this
                // callback, but the second pass finds nothing to remove, so the equality check
                // stops the recursion.
                String text = normal_username_input.getText().toString();
                // 匹配不是英文或者数字的字符串
                Pattern pat = Pattern.compile("[^a-zA-Z0-9]");
                Matcher matcher = pat.matcher(text);
                String after = matcher.replaceAll("").trim();
                if (!text.equals(after)) {
                    normal_username_input.setText(after);
                    // 将光标放到末尾
                    normal_username_input.setSelection(after.length());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        normal_password_input = this.findViewById(ResUtil.getId(mContext, "guild_normal_regist_mess"));
        normal_password_input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        normal_password_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same filter as the username field, so the password can only hold ASCII letters
                // and digits.
                String text = normal_password_input.getText().toString();
                // 匹配不是英文或者数字的字符串
                Pattern pat = Pattern.compile("[^a-zA-Z0-9]");
                Matcher matcher = pat.matcher(text);
                String after = matcher.replaceAll("").trim();
                if (!text.equals(after)) {
                    normal_password_input.setText(after);
                    // 将光标放到末尾
                    normal_password_input.setSelection(after.length());
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        TextView tologin = this.findViewById(ResUtil.getId(mContext, "guild_hadaccount_tologin"));
        tologin.setOnClickListener(this);
        this.findViewById(ResUtil.getId(mContext, "guild_account_phone_regist")).setOnClickListener(this);
        guild_passseen = this.findViewById(ResUtil.getId(mContext, "guild_passseen"));
        // Starts selected with the eye_on image; the first click in onClick then switches the
        // field to visible password text.
        guild_passseen.setSelected(true);
        guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
        guild_passseen.setOnClickListener(this);

        ll_agreement = this.findViewById(ResUtil.getId(mContext, "ll_agreement"));
        cb_agreement = this.findViewById(ResUtil.getId(mContext, "cb_agreement"));
        // Starts on the unselected image to match agreementSelected being false.
        cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
        cb_agreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementSelected = !agreementSelected;
                if (agreementSelected) {
                    cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
                } else {
                    cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
                }
            }
        });
        link_agreement = this.findViewById(ResUtil.getId(mContext, "link_agreement"));
        tv_agreement = this.findViewById(ResUtil.getId(mContext, "tv_agreement"));
        // Must run after ll_agreement and link_agreement are bound, since needCheckBoxAgreeMent
        // hides or wires them.
        needCheckBox = needCheckBoxAgreeMent();
    }

    /**
     * 是否出现同意按钮勾选和 协议的地址
     */
    private boolean needCheckBoxAgreeMent() {
        // True when the API_URL meta value contains either constant; otherwise the agreement row
        // is hidden and no tick is ever required.
        boolean need = (GuildBaseInfo.getInstance().getMetaUrl("API_URL").contains(DAIMIAO) || GuildBaseInfo.getInstance().getMetaUrl("API_URL").contains(BA_YOU));
        if (!need) {
            ll_agreement.setVisibility(GONE);
        } else {
            link_agreement.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the agreement page for the current game id in a web view activity.
                    WebViewActivity.launchAgreementWebView(getContext(), GuildBaseInfo.game_id);
                }
            });
        }
        return need;
    }

    /**
     * 注册
     * 勾选查看协议，展示对应页面如果未勾选则提示是否勾选
     */
    private boolean verifyCheckBox() {
        // Blocks registration only when the row is shown and not ticked; the agreement label is
        // turned red as a hint.
        if (needCheckBox && !agreementSelected) {
            Toast.makeText(getContext(), "请先确认已阅读《游戏服务协议》", Toast.LENGTH_LONG).show();
            tv_agreement.setTextColor(Color.parseColor("#FF0000"));
            return false;
        }
        return true;
    }

    /**
     * 校验业务
     * 合法
     * 到服务器验证身份
     **/
    private void startToRegister() {
        // Both values are trimmed before checking, and these same trimmed strings are later stored
        // and sent.
        final String uname = normal_username_input.getText().toString().trim();
        final String upass = normal_password_input.getText().toString().trim();
        // Checks run in order: username, then password, then network. The first failure shows its
        // toast and nothing is sent.
        if (Checker.checkUsername(uname, getContext()).equals(Checker.IS_OK)) {
            //检查密码
            if (!Checker.checkPassword(upass, getContext()).equals(Checker.IS_OK)) {
                Toast.makeText(getContext(), TipMessSingle.four_passnil, Toast.LENGTH_LONG).show();
                return;
            }
            if (!NetworkImpl.isNetworkConnected(getContext())) {
                Toast.makeText(getContext(), TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            } else {
                // A null parameter map aborts with a toast before any task is created.
                final Map<String, String> regMap = GuildBaseInfo.getInstance().
                        getRegisterNoPhoneparamsGuild(getContext(), uname, upass, "register");
                if (null == regMap) {
                    Toast.makeText(mContext, "传入参数有误...", Toast.LENGTH_SHORT).show();
                    return;
                }
                registerAsyncTask = new SdkAsyncTask<String>() {

                    @Override
                    protected String doInBackground() {
                        // Runs off the UI thread; an empty or null reply is reported as a network
                        // error in onPostExecute.
                        return HttpReq.doGuildRequest(regMap);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Dismisses the waiting dialog on every reply path, including empty
                        // replies and parse errors.
                        activityMgr.cancelWaitingDialog();
                        if (TextUtils.isEmpty(result)) {
                            Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                        } else {
                            Log.e("regisrst", "regisrst");
                            try {
                                JSONObject mainObj = new JSONObject(result);
                                // getString returns the value's text form, so "state" is re-parsed
                                // whether it arrives as a nested object or as a JSON-encoded
                                // string. A missing state or code key throws a JSONException that
                                // lands in the catch below.
                                String state = mainObj.getString("state");
                                JSONObject jstate = new JSONObject(state);
                                int rcode = jstate.getInt("code");
                                String msg = jstate.optString("msg");
                                // Only code 1 counts as success; any other code shows the server's
                                // msg, which is empty if absent.
                                if (rcode == 1) {
                                    String data = mainObj.optString("data");
                                    if (TextUtils.isEmpty(data)) {
                                        // A success reply without data returns silently, leaving
                                        // the user on this screen with the dialog already closed.
                                        return;
                                    }
                                    JSONObject jd = new JSONObject(data);
                                    String userId = jd.optString("id");
                                    String userTicket = jd.optString("ticket");
                                    // optInt gives 0 when the key is missing, so expires_in
                                    // becomes "0" instead of failing.
                                    String expires_in = String.valueOf(jd.optInt("expires_in"));
                                    if (!TextUtils.isEmpty(jd.optString("float_window_url"))) {
                                        String floatWindowUrl = jd.getString("float_window_url");
                                        // Here "this" is the async task, whose getOwnerActivity
                                        // override returns the owner activity.
                                        SpMmkvUtils.putValue(this.getOwnerActivity(), "KEY_HTTPS_FLOAT_URL", floatWindowUrl);
                                    }
                                    MoneyDiscountHelper.applyDiscountValue(RegisterAccountNoPhoneView.this.getContext(), jd);
                                    FancyManager.getInstance().CallRegister(0, "mobile");
                                    DBHelper.SDK_ACCOUNT sdk_account = new DBHelper.SDK_ACCOUNT();
                                    sdk_account.auto_login = 1;
                                    sdk_account.user_name = uname;
                                    sdk_account.user_password = upass;
                                    sdk_account.is_valid = AccountHelper.ACCOUNT_VALID;
                                    sdk_account.user_id = userId;
                                    // Keeps one database row per account, inserting when absent
                                    // and updating otherwise, with auto_login set to 1.
                                    if (!dbHelper.isAccountPresent(sdk_account)) {
                                        dbHelper.insertNewAccount(sdk_account);
                                    } else {
                                        dbHelper.updateAccount(sdk_account);
                                    }
                                    AccountHelper.Local_Account local_account = new AccountHelper.Local_Account();
                                    local_account.username = uname;
                                    local_account.password = upass;
                                    local_account.isValid = AccountHelper.ACCOUNT_VALID;
                                    // The local account list is updated twice: first with no
                                    // timestamp, then with the current time.
                                    AccountHelper.updateLocalAccounts(local_account);
                                    AccountHelper.updateLocalAccounts(new AccountHelper.Local_Account(uname, upass, AccountHelper.ACCOUNT_VALID, System.currentTimeMillis()));
                                    QdLoginResult loginResult = new QdLoginResult(userId, uname, userTicket, expires_in, "0", "1");
                                    CommMessage.currentUserName = uname;
                                    CommMessage.currentPassword = upass;
                                    GuildBaseInfo.getInstance().SetLoginAuMess(uname,
                                            upass, String.valueOf(LoginSwitchManage.getInstance().result_authenticate));
                                    GuildBaseInfo.getInstance().setAccountInfo(uname,
                                            upass, userId);
                                    GuildBaseInfo.setAcctsInfo(uname, userId, upass);
                                    CommMessage.setRealType("register");
                                    // pop_reg_phone is read with getString, so a missing key
                                    // throws and ends in the data-error toast. pop_reg_idcard uses
                                    // optInt and defaults to 0.
                                    int phonebind = Integer.parseInt(jd.getString("pop_reg_phone"));
                                    int cardbind = jd.optInt("pop_reg_idcard");
                                    GlobalConfig.sRegCard = cardbind;
                                    int loginHint = CheckLoginStateUtil.getState(phonebind, cardbind);
                                    // The phone flag value 2 is passed to BindPhoneMustView as its
                                    // force flag.
                                    boolean forcePhoneBind = (phonebind == 2);
                                    LoginSwitchManage.getInstance().putPopupNotice(jd);
                                    // Chooses the next step from the combined flags. Value 0
                                    // completes login at once, 1 and 2 push the real-name view,
                                    // and 3 or any other value pushes the phone-binding view with
                                    // the login result.
                                    switch (loginHint) {

                                        case 0:
                                            //直接登录成功
                                            CommMessage.setRealType("login");
                                            activityMgr.notifyLoginSuccess(loginResult);
                                            activityMgr.showPopupNotice(jd);
                                            activityMgr.finishDialogOrActivity();
                                            break;
                                        case 1:
                                        case 2:
                                            activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr));
                                            break;
                                        case 3:
                                        default:
                                            activityMgr.pushViewToStack(new BindPhoneMustView(ownerActivity, activityMgr, forcePhoneBind, loginResult, upass, userId));
                                            break;
                                    }


                                } else {
                                    Toast.makeText(RegisterAccountNoPhoneView.this.getContext(), msg, Toast.LENGTH_LONG).show();
                                }


                            } catch (JSONException e) {
                                // Any JSON error, including a missing required key, ends here with
                                // a generic data-error toast.
                                Toast.makeText(RegisterAccountNoPhoneView.this.getContext(), TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }

                    }

                    // Supplies the owner activity to SdkAsyncTask and to the preference write
                    // above.
                    @Override
                    public Activity getOwnerActivity() {
                        return ownerActivity;
                    }
                };
                // The task starts before the waiting dialog is shown; onPostExecute is what
                // dismisses it.
                registerAsyncTask.execute();
                activityMgr.showWaitingDialog();

            }

        } else {
            Toast.makeText(getContext(), TipMessSingle.four_usernil, Toast.LENGTH_LONG)
                    .show();
        }
    }


    @Override
    public void onClick(View v) {
        // Debounce: a click within 1500 ms of the previous one is ignored, yet lastTime still
        // moves forward, so steady tapping keeps being ignored. For example, with clicks at T,
        // T+1000 and T+2000, the first runs, the second is dropped and sets lastTime to T+1000,
        // and the third comes 1000 ms later and is also dropped. The very first click always
        // passes because lastTime starts at 0.
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastTime;
        if (timeD < 1500) {
            lastTime = currentTime;
        } else {
            lastTime = currentTime;
            int nId = v.getId();
            // Ids are looked up by name on each click, using the same names as initView.
            if (nId == ResUtil.getId(mContext, "guild_mobile_regist1")) {
                activityMgr.pushViewToStack(new QuickRegisterView(ownerActivity, activityMgr));
            } else if (nId == ResUtil.getId(mContext, "guild_login_confirm_me")) {
                // The agreement check comes before input validation, so an unticked box blocks
                // even when the fields are empty.
                if (!verifyCheckBox()) {
                    return;
                }
                startToRegister();
            } else if (nId == ResUtil.getId(mContext, "guild_login_cancle_me")) {
                Log.e("nophonecancel", "nophonecancel");
                // Cancel and the have-account link both replace this view by popping it before
                // pushing a fresh LoginView. The other targets are pushed on top of this view.
                activityMgr.popViewFromStack();
                activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
            } else if (nId == ResUtil.getId(mContext, "guild_hadaccount_tologin")) {
                activityMgr.popViewFromStack();
                activityMgr.pushViewToStack(new LoginView(ownerActivity, activityMgr));
            } else if (nId == ResUtil.getId(mContext, "guild_account_phone_regist")) {
                activityMgr.pushViewToStack(new RegisterAccountView(ownerActivity, activityMgr));
            } else if (nId == ResUtil.getId(mContext, "guild_passseen")) {
                // Flips between visible and masked input types and swaps the eye image to match.
                if (guild_passseen.isSelected()) {
                    guild_passseen.setSelected(false);
                    guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
                    normal_password_input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    guild_passseen.setSelected(true);
                    guild_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
                    normal_password_input.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        }
    }

    @Override
    public void stopSyncTask(boolean flag) {
        // Null until startToRegister has created a task, so a call before any registration does
        // nothing. The flag is passed straight to cancel.
        if (registerAsyncTask != null) {
            registerAsyncTask.cancel(flag);
        }

    }
}
