/*
 * Shows the account login screen of the SDK and drives the sign-in and one-tap registration flows
 * from it. On construction it fills the username and password fields from stored accounts and may
 * start an automatic login. A login or registration sends a request on a background task, parses
 * the JSON reply, saves the account to the database and the local account store, and writes
 * session values into GlobalConfig and CommMessage. The reply then decides which view is pushed
 * next. The account list merges database and local accounts, and its delete buttons pass their row
 * through static fields to handleDeleteUser.
 */
package cn.drabeto.sdk.login.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.DevBase;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.DeleteUserDialog;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.AccountHelper;
import cn.drabeto.sdk.login.utils.AccountHelper.Local_Account;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.DBHelper.SDK_ACCOUNT;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.WebViewActivity;
import cn.drabeto.sdk.utils.CheckLoginStateUtil;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.DensityUtil;
import cn.drabeto.sdk.utils.IntCallback;
import cn.drabeto.sdk.utils.MoneyDiscountHelper;
import cn.drabeto.sdk.utils.SpMmkvUtils;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 登录界面
 */
public class LoginView extends BaseView implements AdapterView.OnItemClickListener {
    /**
     * Substring looked for in the API_URL meta value; when it is present, the agreement checkbox
     * is shown and must be ticked before login or registration.
     */
    private static final String DAIMIAO = "daimiao";
    /**
     * Static, so every LoginView instance and the static editclear() share the fields of the most
     * recently constructed view.
     */
    private static EditText usernameEt, passwordEt;
    private ImageView guide_passseen;
    private TextView link_agreement,tv_agreement;
    private LinearLayout acctDownIV;
    private RelativeLayout rl_whole;
    private LinearLayout ll_agreement;
    private ListView popListView = null;
    private AccountShowAdatper adapter = null;
    /**
     * Merged account list rebuilt by popupWindowInit; indices from the list view and the account
     * list callback point into this list.
     */
    public ArrayList<Account> acctArray = new ArrayList<Account>();
    private DBHelper dbHelper;
    private ArrayList<SDK_ACCOUNT> db_valid_accts = new ArrayList<SDK_ACCOUNT>();
    private ArrayList<Local_Account> local_valid_accts = new ArrayList<Local_Account>();
    /**
     * Set to true whenever the user picks an account from the list; this class only writes it.
     */
    public static Boolean chooseCurrentUser = false;
    private long ts = 0;// 上次'登录'点击事件时间,避免误触
    private LayoutInflater inflater;
    private Context mContext;
    private IActivityManager activityMgr;
    private Activity ownerActivity;
    private DeleteUserDialog deleteDialog;
    private ImageView cb_agreement;
    /**
     * Row position of the account whose delete button was pressed last, stored as 1 when that row
     * is 1 and as 0 otherwise; handleDeleteUser uses it to choose which remaining account to show.
     */
    private static int currentpostion = 0;
    /**
     * Values parsed from the pressed delete button's tag (name, password, row index as text) and
     * handed to handleDeleteUser through these statics; savepoint starts as "0" in the
     * constructor.
     */
    public static String staticdeleteusername,savepoint,staticusername,staticpassword;
    public static boolean auto_cancel;
    /**
     * Mirrors the persisted KEY_CLICK_AGREE preference and flips on each checkbox tap.
     */
    private boolean agreementSelected;
    private SdkAsyncTask<String>loginSyncTask,onekeySyncTask;
    private TextView one_key_register;
    private TextView tv_realiden;
    private ImageView guild_login_down_img;
    private View view_bottom_line;
    /**
     * True only when the agreement row is shown; when false, verifyCheckBox always passes.
     */
    private boolean needCheckBox;

    /**
     * The order matters: the views must be bound by initView before initAccount and
     * judgeIfResetPassword write into the fields. initAccount may start a login, and any exception
     * it throws is only printed.
     */
    public LoginView(Activity activity, IActivityManager activityMgr) {
        super(activity.getBaseContext(), ResUtil.getLayoutId(activity.getBaseContext(), "guild_login"));
        this.mContext = activity.getBaseContext();
        this.activityMgr = activityMgr;
        ownerActivity = activity;
        inflater = LayoutInflater.from(getContext());
        dbHelper = DBHelper.getInstance(getContext());
        // The activity replaces the base context stored just above, so later toasts and resource
        // lookups use the activity.
        mContext = activity;
        LoginView.savepoint="0";
        initView();
        try {
            initAccount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        judgeIfResetPassword();
    }

    /**
     * This constructor binds no views and sets no manager, so the lifecycle and click code below
     * expects the two-argument constructor.
     */
    public LoginView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        Log.e("isacccurr","isacccurr"+ usernameEt.getText().toString());
        // Refills the fields each time the view is attached, so returning from a pushed view shows
        // the stored or current account again.
        updateAccount();
        activityMgr.showTitleBar(false);
        activityMgr.showLogoBar(View.GONE);
        // Marks the login view as on screen until onDetachedFromWindow clears the flag.
        CommMessage.sifLoginViewNow = true;
        // Title and logo bars start hidden; only when LOGO is 0 does LOGO_BAR decide: 1 shows both
        // and 0 keeps both hidden.
        if(DevBase.DevEnv.LOGO==0){
            if(DevBase.DevEnv.LOGO_BAR==1){
                activityMgr.showLogoBar(View.VISIBLE);
                activityMgr.showTitleBar(true);
            }else if(DevBase.DevEnv.LOGO_BAR==0){
                activityMgr.showLogoBar(View.GONE);
                activityMgr.showTitleBar(false);
            }
        }
        postInvalidate();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Restores the bars for the next view: title hidden, logo bar visible.
        activityMgr.showTitleBar(false);
        activityMgr.showLogoBar(View.VISIBLE);
        super.onDetachedFromWindow();
        CommMessage.sifLoginViewNow = false;
    }

    /**
     * Binds every widget through ResUtil name lookups and attaches the click handlers. Buttons
     * that go through onClick use this as their listener. The forgot-password and real-identity
     * links push their own views.
     */
    private void initView() {
        usernameEt = findViewById(ResUtil.getId(mContext, "guild_login_username_et"));
        usernameEt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The email-address variation keeps the keyboard suited to account names; focus moves on
        // to the password field.
        usernameEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        usernameEt.setNextFocusForwardId(ResUtil.getId(mContext, "guild_login_password_et"));
        usernameEt.setNextFocusDownId(ResUtil.getId(mContext, "guild_login_password_et"));

        passwordEt = findViewById(ResUtil.getId(mContext, "guild_login_password_et"));
        passwordEt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        TextView findPassTv = findViewById(ResUtil.getId(mContext, "guild_pass_down"));
        findPassTv.setSelected(true);
        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        findPassTv.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                activityMgr.pushViewToStack(new FindPassMain(ownerActivity, activityMgr));
            }
        });

        one_key_register = findViewById(ResUtil.getId(mContext, "one_key_register"));
        one_key_register.setOnClickListener(this);

        acctDownIV = findViewById(ResUtil.getId(mContext, "guild_login_down"));
        acctDownIV.setOnClickListener(this);
        findViewById(ResUtil.getId(mContext, "guild_login_submit_bt")).setOnClickListener(this);
        guild_login_down_img = findViewById(ResUtil.getId(mContext, "guild_login_down_img"));
        findViewById(ResUtil.getId(mContext, "tv_register")).setOnClickListener(this);

        guide_passseen = findViewById(ResUtil.getId(mContext, "guide_passseen"));
        // Selected means the password is hidden; onClick toggles this together with the icon and
        // input type.
        guide_passseen.setSelected(true);
        guide_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
        guide_passseen.setOnClickListener(this);

        tv_realiden = findViewById(ResUtil.getId(mContext, "tv_realiden"));
        tv_realiden.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activityMgr.pushViewToStack(new RealMainCompleteView(ownerActivity, activityMgr));
            }
        });

        rl_whole = findViewById(ResUtil.getId(mContext, "rl_whole"));
        ll_agreement = findViewById(ResUtil.getId(mContext, "ll_agreement"));
        cb_agreement = findViewById(ResUtil.getId(mContext, "cb_agreement"));
        cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
        // Restores the agreement tick saved by an earlier tap, so the user does not have to tick
        // it again.
        boolean value = SpMmkvUtils.getBooleanValue(getContext(), "KEY_CLICK_AGREE");
        if (value) {
            agreementSelected = true;
            cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
        }
        cb_agreement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementSelected = !agreementSelected;

                if (agreementSelected) {
                    cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_selected"));
                } else {
                    cb_agreement.setImageResource(ResUtil.getDrawableId(mContext, "fancy_icon_unselected"));
                }
                // Saves every toggle at once, so the choice outlives this view.
                SpMmkvUtils.putBooleanValue(getContext(),"KEY_CLICK_AGREE", agreementSelected);
            }
        });
        link_agreement = findViewById(ResUtil.getId(mContext, "link_agreement"));
        tv_agreement = findViewById(ResUtil.getId(mContext, "tv_agreement"));
        view_bottom_line = findViewById(ResUtil.getId(mContext, "view_bottom_line"));
        // Runs last, because it needs link_agreement, one_key_register, tv_realiden and
        // view_bottom_line to be bound already.
        needCheckBox = needCheckBoxAgreeMent();
    }

    /**
     * Chooses the layout from the API_URL meta value. When it contains DAIMIAO, the agreement link
     * opens the game's agreement page, one-tap registration, the real-identity link and the bottom
     * line are hidden, and the method returns true. Otherwise the agreement row is hidden and it
     * returns false. Both branches set the container height to 310 dp.
     */
    private boolean needCheckBoxAgreeMent() {
        if (GuildBaseInfo.getInstance().getMetaUrl("API_URL").contains(DAIMIAO)){
            link_agreement.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.launchAgreementWebView(getContext(),GuildBaseInfo.game_id);
                }
            });
            one_key_register.setVisibility(View.GONE);
            tv_realiden.setVisibility(View.GONE);
            view_bottom_line.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = rl_whole.getLayoutParams();
            params.height = DensityUtil.dip2px(getContext(), 310);
            rl_whole.setLayoutParams(params);

            return true;
        }else {
            ViewGroup.LayoutParams params = rl_whole.getLayoutParams();
            params.height = DensityUtil.dip2px(getContext(), 310);
            rl_whole.setLayoutParams(params);

            ll_agreement.setVisibility(View.GONE);

            return false;
        }
    }

    /**
     * Guards login, one-tap registration and registration: it blocks with a toast only when the
     * agreement row is shown and not ticked.
     */
    private boolean verifyCheckBox() {
        if (needCheckBox && !agreementSelected) {
            Toast.makeText(getContext(),"请先确认已阅读《游戏服务协议》",Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Fills the fields on attach. It takes the first valid database account, or if there is none
     * the last valid local account. A non-empty CommMessage.currentUserName then overrides both,
     * so the account last used or picked in this session wins.
     */
    private void updateAccount() {
        //获取数据库存储数据
        db_valid_accts = dbHelper.getAllValidAccounts();
        if(db_valid_accts.size()>0){
            SDK_ACCOUNT db_acct_ref = db_valid_accts.get(0);
            usernameEt.setText(db_acct_ref.user_name);
            passwordEt.setText(db_acct_ref.user_password);
        }else{
            //获取本地存储数据
            local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
            if(local_valid_accts.size()>0){
                Local_Account local_acct_ref = local_valid_accts.get(local_valid_accts.size()-1);
                usernameEt.setText(local_acct_ref.username);
                passwordEt.setText(local_acct_ref.password);
                Log.e("isacccurr4","isacccurr4"+ usernameEt.getText().toString());
            }
        }
        if(!CommMessage.currentUserName.equals("")){
            usernameEt.setText(CommMessage.currentUserName);
            passwordEt.setText(CommMessage.currentPassword);
            Log.e("isacccurr5","isacccurr5"+ usernameEt.getText().toString());
        }
    }

    /**
     * Fills the fields at construction, trying three sources in order: the first valid database
     * account, then the last valid local account, then the latest account from the old SDK store.
     * Only the database path can trigger startLogin.
     */
    private void initAccount() {
        // 获取数据库存储的有效的账号信息
        db_valid_accts = dbHelper.getAllValidAccounts();
        if (db_valid_accts.size() > 0) {
            SDK_ACCOUNT db_acct_ref = db_valid_accts.get(0);
            // 替换LoginEditText的内容为数据库存储的账号
            usernameEt.setText(db_acct_ref.user_name);
            passwordEt.setText(db_acct_ref.user_password);

            // Auto-login needs all four: a non-blank stored name, no account switch in progress, a
            // non-blank stored password, and CommMessage allowing auto-login.
            if (!"".equals(db_acct_ref.user_name.trim())) {
                if (!CommMessage.isChangingAccount) {
                    if (!"".equals(db_acct_ref.user_password.trim())) {
                        if (CommMessage.getcanAutoLogin()) {
                            startLogin();
                        }
                    }
                }
            }
        }
        else {
        local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
        if (local_valid_accts.size() > 0) {
            Local_Account local_acct_ref = local_valid_accts.get(local_valid_accts.size() - 1);
            usernameEt.setText(local_acct_ref.username);
            passwordEt.setText(local_acct_ref.password);
        } else {
            Local_Account local_account = AccountHelper.getLastestLoginAccountFromOldSdk();
            // An old SDK account is migrated only when both name and password are non-null and
            // non-empty. It is stamped with the current time, marked valid and written to the
            // local store; otherwise both fields are cleared.
            if (local_account.username != null && !"".equals(local_account.username) && local_account.password != null && !"".equals(local_account.password)) {
                local_account.last_login_time = System.currentTimeMillis();
                local_account.isValid = AccountHelper.ACCOUNT_VALID;
                AccountHelper.updateLocalAccounts(local_account);
                usernameEt.setText(local_account.username);
                passwordEt.setText(local_account.password);
            } else {
                usernameEt.setText("");
                passwordEt.setText("");
            }
        }
    }
}

    /**
     * Validates the trimmed fields, the network and the request parameters, then posts the login
     * request on an SdkAsyncTask. Each failed check shows a toast and returns before any request
     * is sent.
     */
    private void startLogin() {
        String user_name = usernameEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        if (user_name.equals("")) {
            Toast.makeText(mContext, TipMessSingle.one_usernil, Toast.LENGTH_LONG).show();
            return;
        }
        if (password.equals("")) {
            Toast.makeText(mContext, TipMessSingle.one_passnil, Toast.LENGTH_LONG).show();
            return;
        }
        //判读网络
        if (!NetworkImpl.isNetworkConnected(getContext())) {
            Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
            return;
        }
        // A null parameter map means the login request could not be built, so no request is sent.
        final Map<String, String> params = GuildBaseInfo.getInstance().buildLoginGuild(getContext(), user_name, password);
        if (params == null) {
            Toast.makeText(getContext(), "传入参数有误...", Toast.LENGTH_LONG).show();
            return;
        }
        loginSyncTask = new SdkAsyncTask<String>() {
            @Override
            protected String doInBackground() {
                Log.e("loginparam", "loginparam");
                return HttpReq.doGuildRequest(params);
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on every reply, including error replies, so the waiting dialog shown after
                // execute() is always dismissed.
                activityMgr.cancelWaitingDialog();
                Log.e("loginnewrst","loginnewrst");
                if (TextUtils.isEmpty(result)){
                    Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The reply holds a "state" string that is itself JSON with code and msg, and
                    // a "data" string that is also JSON; code 1 is the only success value.
                    JSONObject mainObj = new JSONObject(result);
                    String stateStr = mainObj.getString("state");
                    JSONObject stateObj = new JSONObject(stateStr);
                    int code = stateObj.getInt("code");
                    String msg = stateObj.optString("msg");

                    if (code != 1) { // 异常情况
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    String dataStr = mainObj.getString("data");
                    JSONObject dataObj = new JSONObject(dataStr);
                    if (TextUtils.isEmpty(dataStr)) {
                        return;
                    }
                    String sTicket = dataObj.optString("ticket");
                    // getInt makes a missing or non-numeric expires_in throw a JSONException,
                    // which the catch below turns into a data-error toast.
                    String expires_in = String.valueOf(dataObj.getInt("expires_in"));
                    String sUid = dataObj.optString("id");

                    // A status of "0" means the account is banned: a toast is shown and nothing is
                    // saved.
                    if (dataObj.optString("status").equals("0")) {
                        Toast.makeText(getContext(), "帐号目前封禁", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The floating-window flag defaults to 0 when the key is absent and is stored
                    // as a string, for example "1".
                    int fwEnable = 0;
                    if (dataObj.has("float_window")) {
                        fwEnable = dataObj.optInt("float_window");
                    }
                    SpMmkvUtils.putValue(getOwnerActivity(), "key_float_display", String.valueOf(fwEnable));
                    if (!TextUtils.isEmpty(dataObj.optString("float_window_url"))) {
                        String float_window_url_status = dataObj.getString("float_window_url");
                        SpMmkvUtils.putValue(getOwnerActivity(), "KEY_HTTPS_FLOAT_URL", float_window_url_status);
                    }

                    MoneyDiscountHelper.applyDiscountValue(getContext(), dataObj);

                    CommMessage.setCmCert("" + dataObj.optInt("isAdult"));
                    LoginSwitchManage.getInstance().clearSwitch();
                    SDK_ACCOUNT obj = new SDK_ACCOUNT();
                    obj.auto_login = 1;
                    obj.user_name = user_name;
                    obj.user_password = password;
                    obj.is_valid = AccountHelper.ACCOUNT_VALID;
                    obj.user_id = sUid;

                    //更新本地账号缓存
                    Local_Account local_account_ref = new Local_Account();
                    local_account_ref.username = user_name;
                    local_account_ref.password = password;
                    local_account_ref.isValid = AccountHelper.ACCOUNT_VALID;
                    AccountHelper.updateLocalAccounts(local_account_ref);

                    //判断数据库数据
                    boolean isAcctPresent = dbHelper.isAccountPresent(obj);
                    if (isAcctPresent) {
                        dbHelper.updateAccount(obj);
                    } else {
                        dbHelper.insertNewAccount(obj);
                    }
                    QdLoginResult loginResult = new QdLoginResult(sUid, user_name, sTicket, expires_in, "", 0 + "");
                    // Takes the current field text without trimming, unlike user_name and password
                    // above.
                    CommMessage.currentUserName = usernameEt.getText().toString();
                    CommMessage.currentPassword = passwordEt.getText().toString();

                    GuildBaseInfo.getInstance().SetLoginAuMess(user_name, password, LoginSwitchManage.getInstance().result_authenticate + "");
                    GuildBaseInfo.getInstance().setAccountInfo(user_name, password, sUid);
                    GuildBaseInfo.setAcctsInfo(user_name, sUid, password);
                    CommMessage.setRealType("login");
                    Log.e("loginuser", "loginuser" + user_name);
                    GlobalConfig.ticket = sTicket;
                    GlobalConfig.stime = expires_in;
                    GlobalConfig.sUid = sUid;

                    /***************************判断弹窗***************************/
                    int loginPhone = Integer.parseInt(dataObj.getString("pop_login_phone")); // 绑定手机
                    int loginCard = dataObj.optInt("pop_login_idcard"); // 实名认证
                    GlobalConfig.sRegCard = loginCard;
                    int stateF = CheckLoginStateUtil.getState(loginPhone, loginCard);

                    // A pop_login_phone value of 2 sets the flag passed to BindPhoneMustView; 1
                    // and any other value leave it false.
                    boolean tipPhoneState =false;
                     if (loginPhone==1){
                        tipPhoneState = false;
                    }else if (loginPhone==2){
                        tipPhoneState = true;
                    }
                    LoginSwitchManage.getInstance().putPopupNotice(dataObj);

                    // State 0 reports the login, shows the popup notice and closes the dialog;
                    // states 1 and 2 push the mandatory real-name view; any other value pushes the
                    // mandatory phone-binding view with the login result.
                    switch (stateF) {
                        case 0:// 登陆状态---不控制--正常登录
                            activityMgr.notifyLoginSuccess(loginResult);
                            activityMgr.showPopupNotice(dataObj);
                            activityMgr.finishDialogOrActivity();
                            break;
                        case 1:// 必须登录状态---必要控制
                        case 2:
                            activityMgr.pushViewToStack(new RealViewMust(ownerActivity, activityMgr)); // 必要实名
                            break;
                        default:// 必要手机登录状态---必要控制
                            activityMgr.pushViewToStack(new BindPhoneMustView(ownerActivity, activityMgr, tipPhoneState, loginResult, password,sUid)); // 绑定手机
                            break;
                    }
                    /***************************判断弹窗***************************/
                } catch (JSONException e) {
                    Toast.makeText(mContext, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public Activity getOwnerActivity() {
                return ownerActivity;
            }
        };
        // The task starts before the waiting dialog is shown, and onPostExecute dismisses that
        // dialog.
        loginSyncTask.execute();
        activityMgr.showWaitingDialog();
    }


    @Override
    public void stopSyncTask(boolean interrupt) {
        if (loginSyncTask != null) {
            loginSyncTask.cancel(interrupt);
        }
        if (onekeySyncTask != null) {
            onekeySyncTask.cancel(interrupt);
        }
    }


    /**
     * Handles every button that uses this view as its listener, comparing the clicked id with ids
     * looked up by name.
     */
    @Override
    public void onClick(View v) {
        int idx = v.getId();
        long cs = System.currentTimeMillis();
        if (idx == ResUtil.getId(mContext, "guild_login_submit_bt")) {
            if (!verifyCheckBox()) return;
            // Debounce: ts starts at 0, so the first tap always passes. A second tap 1500 ms later
            // is ignored and leaves ts unchanged; one 2100 ms later starts another login.
            if (cs - ts > 2000) { // 避免快速点击
                ts = cs;
                startLogin();
            }
        } else if (idx == ResUtil.getId(mContext, "one_key_register")) {
            if (!verifyCheckBox()) return;
            onekeyregister();
        } else if (idx == ResUtil.getId(mContext, "guild_login_down")) {// 账号下拉列表
            // Rebuilds acctArray first. The name list is built in the same order, so the index
            // returned by the callback points into acctArray.
            popupWindowInit();
            ArrayList<String> userList =new ArrayList<String>();
            for (int i=0;i<acctArray.size();i++){
                userList.add(acctArray.get(i).user_name);
            }
            activityMgr.pushViewToStack(new AccountListViewNew(ownerActivity, activityMgr, userList,new IntCallback() {
                @Override
                public void onResult(int value) {
                    Account acct = acctArray.get(value);
                    String user_name = acct.user_name;
                    String password = acct.user_password;
                    usernameEt.setText(user_name);
                    passwordEt.setText(password);
                    CommMessage.currentUserName = user_name;
                    CommMessage.currentPassword = password;
                    CommMessage.currentRealmainUserName = user_name;
                    CommMessage.currentRealmainPassword = password;
                    chooseCurrentUser = true;
                }
            }));
        } else if (idx == ResUtil.getId(mContext, "tv_register")) {
            if (!verifyCheckBox()) return;
            activityMgr.pushViewToStack(new QuickRegisterView(ownerActivity, activityMgr));
        }else if (idx == ResUtil.getId(mContext, "guide_passseen")) {
            if (guide_passseen.isSelected()) {
                guide_passseen.setSelected(false);
                guide_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_off"));
                passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                guide_passseen.setSelected(true);
                guide_passseen.setImageResource(ResUtil.getDrawableId(mContext, "guild_eye_on"));
                passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    /**
     * Asks the server to create an account with generated credentials. The reply is saved the same
     * way as a login, and the credentials are handed to TryPlayView. A non-1 code shows the server
     * message; a JSON error is only printed.
     */
    private void onekeyregister() {
        final Map<String, String> regMap = GuildBaseInfo.getInstance().oneKeyRegisterParamsGuild(mContext, "quick_reg");
        // Calls toString on regMap, so a null map from the builder would throw here before any
        // request is sent.
        Log.e("mainview", "mainview" + regMap.toString());
        onekeySyncTask = new SdkAsyncTask<String>() {
            @Override
            protected String doInBackground() {
                return HttpReq.doGuildRequest(regMap);
            }

            @Override
            protected void onPostExecute(String result) {
                activityMgr.cancelWaitingDialog();
                if (result == null || result.equals("")) {
                    Toast.makeText(mContext, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    Log.e("startquickregrst", "startquickregrst");
                    JSONObject mainObj = new JSONObject(result);
                    String stateStr = mainObj.getString("state");// 包含 code，msg
                    JSONObject stateObj = new JSONObject(stateStr);
                    int code = stateObj.getInt("code");
                    String msg = stateObj.optString("msg");
                    if (code != 1) { // 异常情况
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    String dataStr = mainObj.getString("data");
                    if (dataStr == null || dataStr.equals("")) {
                        return;
                    }
                    JSONObject dataObj = new JSONObject(dataStr);

                    String sUid = dataObj.optString("id");
                    String sTicket = dataObj.optString("ticket");
                    // As in login, a missing or non-numeric expires_in throws and only the stack
                    // trace is printed.
                    String expires_in = String.valueOf(dataObj.getInt("expires_in"));
                    // Name and password come from the reply, not from the input fields, because
                    // the server generated them.
                    String user_name = dataObj.optString("name");
                    String user_password = dataObj.optString("password");

                    MoneyDiscountHelper.applyDiscountValue(getContext(), dataObj);

                    // 更新本地数据库
                    SDK_ACCOUNT obj = new SDK_ACCOUNT();
                    obj.auto_login = 1;
                    obj.user_name = user_name;
                    obj.user_password = user_password;
                    obj.is_valid = AccountHelper.ACCOUNT_VALID;
                    obj.user_id = sUid;

                    Local_Account local_account = new Local_Account();
                    local_account.username = user_name;
                    local_account.password = user_password;
                    local_account.isValid = AccountHelper.ACCOUNT_VALID;
                    AccountHelper.updateLocalAccounts(local_account);
                    GuildBaseInfo.setAcctsInfo(user_name, sUid, user_password);

                    GlobalConfig.ticket = sTicket;
                    GlobalConfig.stime = expires_in;
                    GlobalConfig.sUid = sUid;
                    boolean isAcctPresent = dbHelper.isAccountPresent(obj);
                    if (isAcctPresent) {
                        dbHelper.updateAccount(obj);
                    } else {
                        dbHelper.insertNewAccount(obj);
                    }
                    // Writes the local account a second time, this time with the current time as
                    // its login timestamp.
                    AccountHelper.updateLocalAccounts(new Local_Account(user_name, user_password, AccountHelper.ACCOUNT_VALID, System.currentTimeMillis()));

                    // Stores the real-name and phone-binding prompt flags from the reply for later
                    // steps; nothing in this method reads them.
                    GlobalConfig.sRegCard = dataObj.optInt("pop_reg_idcard"); //实名认证
                    GlobalConfig.sBind = dataObj.optInt("pop_reg_phone"); //绑定手机


                    int fwEnable = 0;
                    if (dataObj.has("float_window")) {
                        fwEnable = dataObj.optInt("float_window");
                    }
                    SpMmkvUtils.putValue(mContext, "key_float_display", String.valueOf(fwEnable));
                    if (!TextUtils.isEmpty(dataObj.optString("float_window_url"))) {
                        String float_window_url_status = dataObj.getString("float_window_url");
                        SpMmkvUtils.putValue(getOwnerActivity(), "KEY_HTTPS_FLOAT_URL", float_window_url_status);
                    }

                    // Always pushes the trial-play view; registration does not branch on prompt
                    // state the way login does.
                    activityMgr.pushViewToStack(new TryPlayView(ownerActivity, activityMgr, user_name, user_password, sTicket, expires_in, sUid));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public Activity getOwnerActivity() {
                return ownerActivity;
            }
        };
        onekeySyncTask.execute();
        activityMgr.showWaitingDialog();
    }

    /**
     * @Descripction 初始化帐号列表
     */
    private void popupWindowInit() {
        // Builds the list from database accounts first, then adds local accounts whose username is
        // not already in the database, then drops empty names. For example, database [a, b] and
        // local [b, c] give [a, b, c].
        acctArray.clear();
        db_valid_accts = dbHelper.getAllValidAccounts();
        local_valid_accts = AccountHelper.getLocalAccountsAsArrayList(true);
        if (db_valid_accts.size() > 0) {
            for (int i = 0; i < db_valid_accts.size(); i++) {
                SDK_ACCOUNT sk_acct = db_valid_accts.get(i);
                Logger.d("LoginView", "db_valid_accts index:"+i+","+sk_acct);
                acctArray.add(new Account(sk_acct.user_name, sk_acct.user_password, 1));
            }
        }else {
            Logger.d("LoginView", "db_valid_accts empty");
        }

        Logger.d("LoginView", "local_valid_accts:"+local_valid_accts.toString());
        if (local_valid_accts.size() > 0) {
            for (int i = 0; i < local_valid_accts.size(); i++) {
                Local_Account ldb_acct = local_valid_accts.get(i);
                int j;
                // The inner loop leaves j equal to the database size only when no database name
                // matched, so only unmatched local accounts are added.
                for (j = 0; j < db_valid_accts.size(); j++) {
                    SDK_ACCOUNT sk_acct = db_valid_accts.get(j);
                    if (sk_acct.user_name.equals(ldb_acct.username)) {
                        break;
                    }
                }
                if (j == db_valid_accts.size()) {
                    acctArray.add(new Account(ldb_acct.username, ldb_acct.password, 1));
                }
            }
        }

        // 过滤掉用户名为空的账号
        ArrayList<Account> newaccarray = new ArrayList<>();
        for (int i=0;i<acctArray.size();i++){
            if(!TextUtils.isEmpty(acctArray.get(i).user_name)){
                newaccarray.add(acctArray.get(i));
            }
        }
        // Replaces acctArray with the filtered list and hands that same list to the adapter, so
        // removals from acctArray show up after notifyDataSetChanged.
        acctArray =newaccarray;
        if (adapter == null) {
            adapter = new AccountShowAdatper();
        }
        adapter.setAdapterObj(acctArray);
        // The adapter and list view are created once and reused; each call only resets their data,
        // divider, listener and adapter.
        if (popListView == null) {
            popListView = new ListView(mContext);
        }
        popListView.setDivider(getResources().getDrawable(ResUtil.getDrawableId(mContext, "guild_img_line")));
        popListView.setCacheColorHint(0xFF909090);
        popListView.setOnItemClickListener(this);
        popListView.setAdapter(adapter);
    }

    /**
     * @Descripction 显示帐号列表
     */
    @SuppressWarnings("deprecation")
    public void popupWindowShow() {
        // Looks up the popup container, then resets the dropdown arrow image when the dropdown
        // control is bound.
        findViewById(ResUtil.getId(mContext, "guild_popwindow"));
        if (acctDownIV != null) {
            guild_login_down_img.setBackgroundResource(ResUtil.getDrawableId(mContext, "guild_arrow_down"));
        }
    }

    /**
     * Caches the name label and delete button of a recycled row, so getView does not search the
     * row again.
     */
    private static class ViewHolder {
        TextView account;
        RelativeLayout delete;
    }

    /**
     * @Description 删除用户
     */
    private void handleDeleteUser(){
        // Uses the statics set by the delete button. The Local_Account is built with validity 0
        // and is passed to the local store below.
        Local_Account local_account = new Local_Account(staticusername, staticpassword, 0);
            // Removes the row whose index was stored as text in savepoint; the index refers to
            // acctArray as it stood when the row was drawn.
            acctArray.remove(Integer.parseInt(LoginView.savepoint));
            Logger.d("LoginView", "handleDeleteUser size:" + acctArray.size() + ", staticusername:" + staticusername);
            if (!acctArray.isEmpty()) {
                // When one account is left, the fields and the session credentials are cleared,
                // the database row of the deleted name is removed, and the method returns early.
                if (acctArray.size() == 1) {
                    usernameEt.setText("");
                    passwordEt.setText("");
                    dbHelper.deleteAccountByUsername(staticusername);
                    AccountHelper.updateLocalAccounts(local_account);
                    adapter.notifyDataSetChanged();
                    CommMessage.currentUserName = ""; // 把当前输入账号密码置空
                    CommMessage.currentPassword = "";
                    return;
                } else {
                    // Otherwise the field shows row 1, or row 0 when the deleted row was 1. For
                    // example, deleting b from [a, b, c] leaves [a, c] and shows a; deleting a
                    // leaves [b, c] and shows c.
                    Account acct = acctArray.get(1);
                    if(currentpostion==1){
                        acct = acctArray.get(0);
                    }
                    String user_name = acct.user_name;
                    String password = acct.user_password;
                    usernameEt.setText(user_name);
                    passwordEt.setText(password);
                }
            } else {
                usernameEt.setText("");
                passwordEt.setText("");
            }
            // In the paths that reach here, the database row is only marked invalid rather than
            // deleted, and the session credentials follow whatever the fields now show.
            dbHelper.setAccountInvalid(staticusername);
            AccountHelper.updateLocalAccounts(local_account);
            adapter.notifyDataSetChanged();
            CommMessage.currentUserName = usernameEt.getText().toString();
            CommMessage.currentPassword = passwordEt.getText().toString();
    }


  /**
   * Backs the account list. Each row shows a username and a delete button whose tag carries the
   * row's name, password and position.
   */
  public class AccountShowAdatper extends BaseAdapter {

        ArrayList<Account> array;

        public void setAdapterObj(ArrayList<Account> arr) {
            array = arr;
            notifyDataSetChanged();
        }

      @Override
      public int getCount() {
          return array.size();
      }

      @Override
      public Object getItem(int position) {
          return array.get(position);
      }

      @Override
      public long getItemId(int position) {
          return position;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Name and password are read before the row is built, so the click listener can
            // capture the values for this position.
            final String username = array.get(position).user_name;
            final String password = array.get(position).user_password;
            if (convertView == null) {
                convertView = inflater.inflate(ResUtil.getLayoutId(mContext, "guild_account_list_item"), null);
                holder = new ViewHolder();
                holder.account = convertView.findViewById(ResUtil.getId(mContext, "guild_account_name"));
                holder.delete = convertView.findViewById(ResUtil.getId(mContext, "guild_account_dele"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Logger.d("LoginView", "AccountShowAdatper user:" + array.get(position).user_name +", valid:"+array.get(position).is_valid);

            holder.account.setText(username);
            // Tag format name,password,position. For example, name "amy", password "p1" and row 2
            // give "amy,p1,2".
            String  parr = username+","+password+","+position;
            holder.delete.setTag(parr);
            holder.delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v != null){
                        // A null view skips the parsing but still opens the dialog, which then
                        // uses the statics from an earlier press.
                        String tag = v.getTag().toString();
                        // a password may hold commas: the name ends at the first, the position follows the last
                        String[] parts = {tag.substring(0, tag.indexOf(',')), tag.substring(tag.indexOf(',') + 1, tag.lastIndexOf(',')), tag.substring(tag.lastIndexOf(',') + 1)};
                        String strusername ="";
                        String strsavepoint="0";
                        String strpassword="";
                        for (int i=0;i<parts.length;i++){
                            if (i==0){
                                strusername=parts[i];
                            }else if(i==1){
                                strpassword=parts[i];
                            }else if(i==2){
                                 strsavepoint=parts[i];
                            }
                        }
                        // The parsed values go into statics because handleDeleteUser reads them
                        // later from the dialog callback, not from this listener.
                        LoginView.staticdeleteusername =strusername;
                        LoginView.savepoint =strsavepoint;
                        LoginView.staticusername = strusername;
                        LoginView.staticpassword =strpassword;
                    }
                    // handleDeleteUser runs from the dialog's onDelete callback, not from this
                    // listener directly.
                    deleteDialog = new DeleteUserDialog(ownerActivity, 0,new DeleteUserDialog.DeleteCallback(){

                        @Override
                        public void onDelete() {
                            handleDeleteUser();
                        }
                    });
                    deleteDialog.show();
                    // Set right after show(). A dialog's show() returns without waiting for the
                    // user, so currentpostion is ready before the user confirms.
                    if(position==1){
                        currentpostion = 1;
                    }else{
                        currentpostion = 0;
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * One row of the account list. Every construction in this class passes 1 as is_valid.
     */
    public static class Account {
        String user_name;
        String user_password;
        int is_valid;

        Account(String user_name, String user_password, int is_valid) {
            this.user_name = user_name;
            this.user_password = user_password;
            this.is_valid = is_valid;
        }
    }
    /**
     * @Descripction 设定该类适配器状态监听器，设置被选择的项目同步更新文本框内容
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int index, long l) {
        // Fills the fields from the tapped row and records the choice as the current and real-name
        // credentials, the same as the account list callback in onClick.
        Account acct = acctArray.get(index);
        String user_name = acct.user_name;
        String password = acct.user_password;
        usernameEt.setText(user_name);
        passwordEt.setText(password);
        CommMessage.currentUserName = user_name;
        CommMessage.currentPassword = password;
        CommMessage.currentRealmainUserName = user_name;
        CommMessage.currentRealmainPassword = password;
        chooseCurrentUser=true;
    }

    /**
     * Clears the shared static fields, which belong to the most recently constructed LoginView.
     */
    public static void editclear(){
            usernameEt.setText("");
            passwordEt.setText("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the dialog or activity through the manager and returns false, so the key is
        // not reported as handled; other keys go to the base view.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.e("loginview-keyback", "loginview-keyback");
            activityMgr.finishDialogOrActivity();
            return false;
        }else{
            Log.e("loginview_keyback", "loginview_keyback");
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs once after a password reset. When sFindPass is set, it fills the fields with the found
     * user and password, stores them as a valid local account, and clears both values so later
     * views do not apply them again.
     */
    private void judgeIfResetPassword(){
        if(CommMessage.sFindPass!=null){
            Log.e("loginviewreset","loginviewreset");
            Thread thread = new Thread(){
                @Override
                public void run() {
                    // The worker thread only posts to the UI thread, because the EditText fields
                    // may only be changed there.
                    ownerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //修改用户名密码并更新到数据库
                            usernameEt.setText(CommMessage.sFindUser);
                            passwordEt.setText(CommMessage.sFindPass);
                            AccountHelper.Local_Account local_account = new Local_Account();
                            local_account.username = CommMessage.sFindUser;
                            local_account.password = CommMessage.sFindPass;
                            local_account.isValid = AccountHelper.ACCOUNT_VALID;
                            AccountHelper.updateLocalAccounts(local_account);

                            CommMessage.sFindPass =null;
                            CommMessage.sFindUser =null;
                        }
                    });
                }
            };
            thread.start();
        }
    }
}
