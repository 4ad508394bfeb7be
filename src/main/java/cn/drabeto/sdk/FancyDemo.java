/*
 * Runs a test screen for the SDK reached through FancyManager: it initialises the SDK, logs in,
 * and then lets each button fire one SDK call and show or log the reply. onCreate must run init
 * and setLogoutListen before any button can reach FancyManager. Every click goes to onClick, which
 * looks up view ids by resource name and picks a branch. A successful login hides the login button
 * and shows the pay panel. A message with what 0 on uiHandler reverses that. The lifecycle
 * callbacks pass resume, pause and destroy on to the SDK.
 */
package cn.drabeto.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.QdLoginCallback;
import cn.drabeto.sdk.login.QdLoginResult;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.QdPayCallback;
import cn.drabeto.sdk.pay.entity.PayCallbackInfo;
import cn.drabeto.sdk.utils.SpMmkvUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Views are found by resource name through ResUtil rather than through R fields, so each name here
 * must exist in the layout.
 */
public class FancyDemo extends Activity implements View.OnClickListener {

    private Button testLoginModuleBtn;
    private Button paymentBtnOne;
    private Button paymentBtnTwo;
    private Button payment_custom;
    private Button logout;
    private Button bindPhoneBtn;
    private Button testOpenWebviewBtn;
    private Button testQuestionBtn;
    private Button testVerticalBtn;
    private LinearLayout payLL;
    private TextView msg;
    private EditText et_pay_custom_price;

    /**
     * The SDK gets this handler in onCreate. A message with what 0 puts the screen back into its
     * logged-out state, and any other what is ignored. Returning false lets Handler's own
     * handleMessage run too.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    showlogin();
                    break;
                }
                default:
                    break;
            }
            return false;
        }

    });

    /**
     * Shows the login button again and hides the pay panel; the reverse of what a successful login
     * callback does.
     */
    public void showlogin() {
        testLoginModuleBtn.setVisibility(View.VISIBLE);
        payLL.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //test for vertical orientation
        if (SpMmkvUtils.getValue(this, "key_vertical_orientation").equals("key_vertical_orientation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.w("GuildPayActivity", "GuildPayActivity setRequestedOrientation PORTRAIT");
        }
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(getBaseContext(), "guild_demo"));
        // The game key and id come from manifest meta-data under these names and are passed
        // straight into init.
        String gameKey = GuildBaseInfo.getInstance().getMetaUrl(this, "DEMO_KEY");
        String gameId = GuildBaseInfo.getInstance().getMetaUrl(this, "TEST_GAME_ID");
        // The registration callback has an empty body, so nothing on screen reflects an init
        // failure.
        FancyManager.getInstance().init(this, gameId, gameKey, new QdRegisterCallback() {
            @Override
            public void callback(int i, String s) {

            }
        });
        // Registered after init, so the SDK can post to uiHandler once the user is logged out.
        FancyManager.getInstance().setLogoutListen(uiHandler, getBaseContext());
        msg = findViewById(ResUtil.getId(getBaseContext(), "DemoMsg"));

        testLoginModuleBtn = findViewById(ResUtil.getId(getBaseContext(), "testLoginModuleBtn"));
        testLoginModuleBtn.setOnClickListener(this);
        testLoginModuleBtn.setVisibility(View.VISIBLE);
        testLoginModuleBtn.setText("登录");
        testOpenWebviewBtn = findViewById(ResUtil.getId(getBaseContext(), "testOpenWebviewBtn"));
        testOpenWebviewBtn.setOnClickListener(this);
        testOpenWebviewBtn.setVisibility(View.VISIBLE);
        testQuestionBtn = findViewById(ResUtil.getId(getBaseContext(), "TestQuestionModule"));
        testQuestionBtn.setOnClickListener(this);
        testVerticalBtn = findViewById(ResUtil.getId(getBaseContext(), "TestVerticalModule"));
        testVerticalBtn.setOnClickListener(this);

        payLL = findViewById(ResUtil.getId(getBaseContext(), "guild_demo_pay"));
        // The pay panel stays hidden until the login callback reports code 0.
        payLL.setVisibility(View.GONE);
        paymentBtnOne = findViewById(ResUtil.getId(getBaseContext(), "paymentBtnOne"));
        paymentBtnOne.setOnClickListener(this);
        payment_custom = findViewById(ResUtil.getId(getBaseContext(), "payment_custom"));
        payment_custom.setOnClickListener(this);
        et_pay_custom_price = findViewById(ResUtil.getId(getBaseContext(), "et_pay_custom_price"));

        paymentBtnTwo = findViewById(ResUtil.getId(getBaseContext(), "paymentBtnTwo"));
        paymentBtnTwo.setOnClickListener(this);
        paymentBtnTwo.setVisibility(View.GONE);
        logout = findViewById(ResUtil.getId(getBaseContext(), "user_logout"));
        logout.setOnClickListener(this);
        bindPhoneBtn = findViewById(ResUtil.getId(getBaseContext(), "bindMBtn"));
        bindPhoneBtn.setOnClickListener(this);

        findViewById(ResUtil.getId(getBaseContext(), "upload_create")).setOnClickListener(this);
        findViewById(ResUtil.getId(getBaseContext(), "upload_entergame")).setOnClickListener(this);
        findViewById(ResUtil.getId(getBaseContext(), "upload_levelup")).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back only opens this dialog. Only the positive
        // button finishes the activity; cancel and the negative button just dismiss it.
        new AlertDialog.Builder(this).setMessage("确定退出？")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Each click resolves ids by name again. A view that matches no branch does nothing.
        if (viewId == ResUtil.getId(getBaseContext(), "testLoginModuleBtn")) {
            FancyManager.getInstance().login(this, new QdLoginCallback() {
                @Override
                public void callback(int i, String s, QdLoginResult result) {
                    // Code 0 swaps the login button for the pay panel and, as part of that same
                    // flow, reports a fixed test role with the "roleCreate" event. Code -2 only
                    // shows a toast. Every other code leaves the screen unchanged.
                    if (0 == i) {//登录成功
                        testLoginModuleBtn.setVisibility(View.GONE);
                        msg.setVisibility(View.GONE);
                        payLL.setVisibility(View.VISIBLE);
                        Bundle bundle = new Bundle();
                        bundle.putString("serverId", "2");
                        bundle.putString("serverName", "123");
                        bundle.putString("roleId", "12321");
                        bundle.putString("rolename", "sad&day\\me '< > # @ ");
                        bundle.putString("roleLevel", "1");
                        FancyManager.getInstance().rolestatis(FancyDemo.this, bundle, "roleCreate");
                        // result is read only in the success branch; the -2 branch does not use
                        // it.
                        Log.d("qdsdkdemo", result.userId);

                    } else if (i == -2) {
                        Logger.e("guild_sdk_login_user_quit", s);
                        showToastMsg("Demo: 退出登录模块");
                    }
                }
            });

        } else if (viewId == ResUtil.getId(getBaseContext(), "paymentBtnOne")) {
            // A fixed price of 60 with the same order string and ext text that the custom-price
            // branch sends. The callback turns the whole PayCallbackInfo into text for a short
            // toast.
            FancyManager.getInstance().pay(getBaseContext(), "0", 60, "元宝", "MF7B715341883226948", "透传ext字段", new QdPayCallback() {
                @Override
                public void onPayFinish(PayCallbackInfo payCallbackInfo) {
                    Toast.makeText(FancyDemo.this, payCallbackInfo.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (viewId == ResUtil.getId(getBaseContext(), "payment_custom")) {
            // An empty price field falls back to 10_000. Otherwise the typed text is parsed as
            // an int, and text that is no int is refused with a toast.
            int price;
            try {
                // For example, "25" gives 25 and "" gives 10_000. "12.5" or "99999999999" (beyond
                // int range) throws NumberFormatException, so a toast is shown and pay is never
                // called.
                price = (et_pay_custom_price.getText() == null || et_pay_custom_price.getText().toString().isEmpty()) ? 10_000 : Integer.valueOf(et_pay_custom_price.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(FancyDemo.this, "请输入整数金额", Toast.LENGTH_SHORT).show();
                return;
            }
            FancyManager.getInstance().pay(getBaseContext(), "0", price, "元宝", "MF7B715341883226948", "透传ext字段", new QdPayCallback() {
                @Override
                public void onPayFinish(PayCallbackInfo payCallbackInfo) {
                    Toast.makeText(FancyDemo.this, payCallbackInfo.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (viewId == ResUtil.getId(getBaseContext(), "user_logout")) {
            Log.e("logout", "logout logout");
            // Only asks the SDK to log out. The screen changes back only if the SDK then posts
            // what 0 to uiHandler.
            FancyManager.getInstance().logout(getBaseContext());

        } else if (viewId == ResUtil.getId(FancyDemo.this, "guild_fcmStats_btn")) {
            Toast.makeText(FancyDemo.this, FancyManager.getInstance().getCmCertStatus(), Toast.LENGTH_SHORT).show();

        } else if (viewId == ResUtil.getId(FancyDemo.this, "bindMBtn")) {
            // The upload request runs in doInBackground, away from the click handler. The returned
            // string is only logged in onPostExecute.
            new SdkAsyncTask<String>() {

                @Override
                public Activity getOwnerActivity() {
                    // Hands this activity to SdkAsyncTask as the task's owner.
                    return FancyDemo.this;
                }

                @Override
                protected String doInBackground() {
                    return HttpReq.doUploadLogRequest("测试错误日志上报");
                }

                @Override
                protected void onPostExecute(String result) {
                    Log.e("reportAsyncTask", "reportAsyncTask" + result);
                }
            }.execute();
        } else if (viewId == ResUtil.getId(FancyDemo.this, "TestQuestionModule")) {
            // Builds the request by hand with a fixed app id and mini-program user name, and sends
            // it without checking the result of sendReq.
            IWXAPI api = WXAPIFactory.createWXAPI(FancyDemo.this, "WX_APP_ID_PLACEHOLDER", true);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "MINI_PROGRAM_ID_PLACEHOLDER";
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            api.sendReq(req);
        } else if (viewId == ResUtil.getId(FancyDemo.this, "TestVerticalModule")) {
            // Reads the same stored flag as onCreate and passes the opposite value. onCreate
            // checks the flag only when the activity is created, so this screen's requested
            // orientation does not change here.
            if (SpMmkvUtils.getValue(this, "key_vertical_orientation").equals("key_vertical_orientation")) {
                FancyManager.getInstance().setVerticalOrientation(false);
            } else {
                FancyManager.getInstance().setVerticalOrientation(true);
            }
        } else if (viewId == ResUtil.getId(FancyDemo.this, "testOpenWebviewBtn")) {
            Log.e("webservice", "webservice");
        } else if (viewId == ResUtil.getId(this, "upload_create")) {
            //角色上报
            Bundle bundle = new Bundle();
            // Same role fields as the login-success report. Only the event name, "roleCreate",
            // "enter" or "roleLevelUp", and roleLevel differ across the three upload buttons.
            bundle.putString("serverId", "2");
            bundle.putString("serverName", "123");
            bundle.putString("roleId", "12321");
            bundle.putString("rolename", "sexy&day\\me '< > # @ ");
            bundle.putString("roleLevel", "1");
            FancyManager.getInstance().rolestatis(this, bundle, "roleCreate");
        } else if (viewId == ResUtil.getId(this, "upload_entergame")) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("serverId", "2");
            bundle1.putString("serverName", "123");
            bundle1.putString("roleId", "12321");
            bundle1.putString("rolename", "sexy&day\\me '< > # @ ");
            bundle1.putString("roleLevel", "1");
            FancyManager.getInstance().rolestatis(this, bundle1, "enter");
        } else if (viewId == ResUtil.getId(this, "upload_levelup")) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("serverId", "2");
            bundle2.putString("serverName", "123");
            bundle2.putString("roleId", "12321");
            bundle2.putString("rolename", "sexy&day\\me '< > # @ ");
            // roleLevel is "2" here against "1" in the other reports, so the level-up event
            // carries a higher level than the create and enter events.
            bundle2.putString("roleLevel", "2");
            FancyManager.getInstance().rolestatis(this, bundle2, "roleLevelUp");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("qdsdkdemoresume", "qdsdkdemoresume");
        // The SDK is told after super.onResume, and in onPause likewise after super.onPause.
        FancyManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FancyManager.getInstance().onPause(this);
        Log.e("qdsdkdemo_pause", "qdsdkdemo_pause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("qdsdkdemo_restart", "qdsdkdemo_restart");
    }

    @Override
    public void  onDestroy(){
        super.onDestroy();
        Log.e("qdsdkdemo_destroy", "qdsdkdemo_destroy");
        // Lets the SDK release what it holds for this activity once the activity is destroyed.
        FancyManager.getInstance().Ondestroy();

    }

    /**
     * Goes through runOnUiThread so it can be called from any thread. On the UI thread the
     * Runnable runs at once; from another thread it is posted.
     */
    public void showToastMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FancyDemo.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
