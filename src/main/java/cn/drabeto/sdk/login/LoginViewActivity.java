/*
 * Runs the SDK login flow in one Activity that shows one BaseView screen at a time inside a
 * ScrollView, with the screens kept on a stack: pushing a view shows it, and back navigation pops
 * views and then shows the new top or quits. onCreate either goes straight to the login layout
 * when an account is being switched, or first clears the session and wires up the start page
 * before setting the login layout. Results go out through the static callback that start stores in
 * CommMessage: code -2 with "quit" when the user leaves, and 0 with "success" on login. Static
 * CommMessage flags choose how back behaves. Views call back through IActivityManager to change
 * the title bar, the waiting dialog and toasts.
 */
package cn.drabeto.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drabeto.sdk.FancyManager;
import cn.drabeto.sdk.baseview.BaseView;
import cn.drabeto.sdk.baseview.IActivityManager;
import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.NetworkImpl;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.ResourceUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.entity.Session;
import cn.drabeto.sdk.floatwindow.FloatWindowService;
import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.view.LoginView;
import cn.drabeto.sdk.utils.CommMessage;
import cn.drabeto.sdk.utils.SpMmkvUtils;

import java.util.Stack;

import org.json.JSONObject;

public class LoginViewActivity extends Activity implements View.OnClickListener, IActivityManager {
    /**
     * The top of the stack is the screen on display; pushViewToStack, NewpopViewFromStack and the
     * default back branch call updateContent to keep the ScrollView matching it.
     */
    private Stack<BaseView> vStack = new Stack<BaseView>(); // 存放BaseView的栈
    /**
     * Set by initView from the login layout; updateContent replaces its only child, so it must be
     * non-null before any view is pushed.
     */
    private ScrollView content;// 内容
    private LayoutInflater inflater;

    /**
     * Built once in the constructor and reused for every view added to content, so each screen
     * fills the scroll area.
     */
    private FrameLayout.LayoutParams scrollViewLayoutParams;
    /**
     * Holds the one open waiting dialog; showWaitingDialog cancels any earlier one first, and
     * cancelWaitingDialog resets this field to null.
     */
    private Dialog waitingDialog = null;

    private TextView startDisplayTv;
    private Button startConfirmBtn;
    /**
     * Kept in a field so onStop can cancel the start-page task.
     */
    private SdkAsyncTask<String> initAsyncTask;
    private ImageView rotate_anim_img = null;
    /**
     * Created lazily by getRotateAnim and reused on every retry of init.
     */
    private RotateAnimation rotate_anim = null;

    private LinearLayout titleBar;
    private TextView titleDes;
    private LinearLayout titleSteps;

    private static final String TAG = LoginViewActivity.class.getSimpleName();

    public LoginViewActivity() {
        super();
        scrollViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
    }

    /**
     * startActivity only schedules the launch, so the callback stored just after it is in place
     * before the activity runs. Because the field is static, a later call replaces the callback of
     * any earlier caller.
     */
    public static void start(Context act, QdLoginCallback loginCallback) {
        Intent mIntent = new Intent(act, LoginViewActivity.class);
        act.startActivity(mIntent);
        CommMessage.sLoginCallback = loginCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate. Portrait is forced only when the stored value equals the
        // literal "key_vertical_orientation"; any other stored value leaves the orientation
        // unchanged.
        String key = SpMmkvUtils.getValue(this, "key_vertical_orientation");
        if (key.equals("key_vertical_orientation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.w(TAG, TAG + "setRequestedOrientation PORTRAIT");
        }
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(LoginViewActivity.this);
        // Account switching skips the start page and session clearing, so the existing session is
        // kept and the login view is pushed at once.
        if (CommMessage.isChangingAccount) {
            //绕开start页面，直接登录
            //如果要切换账号的话，不用初始化
            setContentView(ResUtil.getLayoutId(LoginViewActivity.this,
                    "guild_login_activity"));
            initView();

            LoginView lv = new LoginView(LoginViewActivity.this, LoginViewActivity.this);
            pushViewToStack(lv);
        } else {
            //第一次登陆或者重新启动
            //必须要有start页面
            Session.clear(LoginViewActivity.this);

            //步骤 0 0
            setContentView(ResUtil.getLayoutId(LoginViewActivity.this,
                    "guild_start_view"));
            startDisplayTv = findViewById(ResUtil.getId(LoginViewActivity.this,
                    "guild_start_display_tv"));
            TextView hotlineTv = findViewById(
                    ResUtil.getId(LoginViewActivity.this,
                            "guild_start_hotline_tv"));
            TextView qqTv = findViewById(
                    ResUtil.getId(LoginViewActivity.this, "guild_start_qq_tv"));
            startConfirmBtn = findViewById(ResUtil.getId(LoginViewActivity.this,
                    "guild_start_confirm_btn"));

            startConfirmBtn.setOnClickListener(LoginViewActivity.this);
            rotate_anim_img = findViewById(ResUtil.getId(LoginViewActivity.this,
                    "guild_start_img_rotate"));

            // Stays false until notifyLoginSuccess or staticnotifyLoginSuccess sets it back to
            // true.
            GuildBaseInfo.isGuildLogin = false;

            hotlineTv.setText("");
            qqTv.setText("");

            // From here the login layout is on display. startDisplayTv, startConfirmBtn and
            // rotate_anim_img still refer to the views found in the start layout, and init works
            // on those references.
            setContentView(ResUtil.getLayoutId(LoginViewActivity.this,
                    "guild_login_activity"));
            initView();

            LoginView lv = new LoginView(LoginViewActivity.this, LoginViewActivity.this);
            pushViewToStack(lv);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by name at run time through ResUtil. The back arrow is wired in
        // initView and the confirm button in onCreate.
        if (v.getId() == ResUtil.getId(LoginViewActivity.this, "guild_back")) {
            onBackPressed();
        } else if (v.getId() == ResUtil.getId(LoginViewActivity.this,
                "guild_start_confirm_btn")) {
            init();
        }
    }

    /**
     * One full turn every 1500 ms around the view's centre at a linear rate, repeating with no
     * end. It is cached, so repeated init calls restart the same object.
     */
    private RotateAnimation getRotateAnim() {
        if (rotate_anim == null) {
            rotate_anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate_anim.setDuration(1500);
            rotate_anim.setRepeatMode(Animation.RESTART);
            rotate_anim.setRepeatCount(Animation.INFINITE);
            rotate_anim.setInterpolator(new LinearInterpolator());
        }

        return rotate_anim;
    }

    // 事件钩子，登录未成功就点击了叉叉
    private void notifyLoginQuit() {
        if (CommMessage.sLoginCallback != null) {
            CommMessage.sLoginCallback.callback(-2, "quit", null);
        } else {
            Logger.print_red("logincallback is null");
        }

        finish();
        Logger.print_red("LoginActivity Finished");
    }

    /**
     * The login flag is set before the callback runs. havedlogin, the toast and the float window
     * happen only when a callback is registered. The float window appears only when the stored
     * "key_float_display" value is exactly "1". This method does not finish the activity.
     */
    @Override
    public void notifyLoginSuccess(QdLoginResult info) {
        GuildBaseInfo.isGuildLogin = true;

        //这里是静态的，因此可以直接用来作为登录回调
        if (CommMessage.sLoginCallback != null) {
            CommMessage.sLoginCallback.callback(0, "success", info);
            CommMessage.havedlogin = true;
            new ShowToastMsg().show(this, info.userName + ", 登录成功 ~ ");

            //登录成功之后，悬浮窗出现，
            String key = SpMmkvUtils.getValue(this, "key_float_display");
            if (key != null && key.equals("1")) {
                FancyManager.getInstance().showFloat(this);
            }
        } else {
            Log.e("notify Login", "login callback is null");
        }
    }

    @Override
    public void showPopupNotice(JSONObject json) {
        String info = "";
        if (json.optInt("popup_notice") == 1) {
            info = json.optString("popup_notice_url");
        }

        if (info != null && !info.isEmpty()) {
            Log.d("showPopupNotice", "showPopupNotice " + info);
            //用户登陆成功以后，需要显示弹窗消息
            MyWindowManager.showFloatNotice(FloatWindowService.AppContent, info);
        }
    }

    /**
     * Takes the same steps as notifyLoginSuccess with a caller-supplied context, so code without
     * this activity instance can report a login.
     */
    public static void staticnotifyLoginSuccess(QdLoginResult info, Context mContext) {
        GuildBaseInfo.isGuildLogin = true;

        //这里是静态的，因此可以直接用来作为登录回调
        if (CommMessage.sLoginCallback != null) {
            CommMessage.sLoginCallback.callback(0, "success", info);
            CommMessage.havedlogin = true;
            new ShowToastMsg().show(mContext, info.userName + ", 登录成功 ~ ");

            //登录成功之后，悬浮窗出现，
            String key = SpMmkvUtils.getValue(mContext, "key_float_display");
            if (key != null && key.equals("1")) {
                FancyManager.getInstance().showFloat(mContext);
            }
        } else {
            Log.e("notify Login", "login callback is null");
        }
    }

    /**
     * Hides the button and message and spins the image. Without a network it undoes this at once,
     * shows the local network error and starts no task, so pressing the button again retries.
     */
    private void init() {
        //步骤 0 1
        startConfirmBtn.setVisibility(View.GONE);
        startDisplayTv.setVisibility(View.GONE);
        rotate_anim_img.setVisibility(View.VISIBLE);
        rotate_anim_img.startAnimation(getRotateAnim());

        if (!NetworkImpl.isNetworkConnected(
                LoginViewActivity.this)) {
            rotate_anim_img.clearAnimation();
            rotate_anim_img.setVisibility(View.GONE);
            startDisplayTv.setText(ResourceUtil.getStringFromRes(LoginViewActivity.this,
                    ResUtil.getStringId(LoginViewActivity.this,
                            "guild_sdk_init_local_network_error")));
            startDisplayTv.setVisibility(View.VISIBLE);
            startConfirmBtn.setVisibility(View.VISIBLE);
        } else {
            //步骤 0 2
            initAsyncTask = new SdkAsyncTask<String>() {

                @Override
                protected void onPostExecute(String result) {
                    rotate_anim_img.clearAnimation();
                    rotate_anim_img.setVisibility(View.GONE);
                    // A null result shows the server error text. Only the exact string "ok" moves
                    // on to the login layout and pushes a new LoginView.
                    if (result != null) {
                        //result 有东西就是：ok，然后就开拍
                        if (result.equals("ok")) {
                            //步骤 0 3
                            //如果放回值是 ok，那么准备新页面
                            setContentView(ResUtil.getLayoutId(LoginViewActivity.this,
                                    "guild_login_activity"));
                            initView();

                            LoginView lv = new LoginView(LoginViewActivity.this,
                                    LoginViewActivity.this);
                            pushViewToStack(lv);
                        }
                    } else {
                        startDisplayTv.setText(ResourceUtil.getStringFromRes(
                                LoginViewActivity.this, ResUtil.getStringId(LoginViewActivity.this,
                                        "guild_sdk_init_network_server_error")));
                    }
                    // Runs for every result, after both the "ok" path and the error path.
                    startConfirmBtn.setVisibility(View.VISIBLE);
                    startDisplayTv.setVisibility(View.VISIBLE);
                }

                @Override
                public Activity getOwnerActivity() {
                    return LoginViewActivity.this;
                }

                @Override
                protected String doInBackground() {
                    return "";
                }
            };
            // The init message is set before execute, so it is what the start page shows while the
            // task runs.
            startDisplayTv.setText(
                    ResourceUtil.getStringFromRes(LoginViewActivity.this,
                            ResUtil.getStringId(LoginViewActivity.this, "guild_sdk_init")));
            initAsyncTask.execute();
        }
    }


    /**
     * Must run after the login layout is set, because it finds views in the current content view.
     * Pushing a view before this leaves content null inside updateContent.
     */
    private void initView() {
        titleBar = findViewById(
                ResUtil.getId(LoginViewActivity.this, "guild_title_bar"));
        ImageView back = findViewById(
                ResUtil.getId(LoginViewActivity.this, "guild_back"));
        // Routes the back arrow to onClick, which calls onBackPressed.
        back.setOnClickListener(this);
        titleDes = findViewById(ResUtil.getId(LoginViewActivity.this,
                "guild_title_desc"));

        titleSteps = findViewById(
                ResUtil.getId(LoginViewActivity.this, "guild_title_steps"));

        content = findViewById(
                ResUtil.getId(LoginViewActivity.this, "guild_login_content"));
    }

    /**
     * runOnUiThread runs at once when called on the UI thread and posts otherwise, so views may
     * call push from other threads. removeAllViews keeps exactly one screen inside the ScrollView.
     */
    private void updateContent(final View v) {
        LoginViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                content.setVisibility(View.VISIBLE);
                content.removeAllViews();
                content.addView(v, scrollViewLayoutParams);
            }
        });
    }

    /**
     * The flags are checked in order and the first true one wins. The two-pop branch clears its
     * flag and changes only the stack; the view on display is not refreshed there. The
     * return-to-login branch pops one view and pushes a fresh LoginView, which is shown, and
     * leaves its flag set.
     */
    @Override
    public void onBackPressed() {
        if (CommMessage.sifLoginViewNow) {
            notifyLoginQuit();
        } else if (CommMessage.sifRealReturnLoginView) {
            //回到上上页
            popViewFromStack();
            popViewFromStack();
            CommMessage.sifRealReturnLoginView = false;
        } else if (CommMessage.sifReturnLoginView) {
            //回到登录页
            popViewFromStack();
            LoginView lv = new LoginView(LoginViewActivity.this,
                    LoginViewActivity.this);
            pushViewToStack(lv);
        } else {
            // peek throws EmptyStackException on an empty stack, so this branch needs at least one
            // view. A top view with a non-null viewId clears the whole stack, so back quits.
            // Example: with [LoginView, B] and B.viewId null, B is popped and LoginView is shown;
            // with only a LoginView left, the stack empties and the login quits.
            synchronized (LoginViewActivity.this) {
                if (vStack.peek().viewId != null) {
                    vStack.clear();
                }
                popViewFromStack();
                if (vStack.size() > 0) {
                    updateContent(vStack.peek());
                } else {
                    // rotate_anim_img is null when onCreate took the account-switch path.
                    if (rotate_anim_img != null) rotate_anim_img.clearAnimation();
                    notifyLoginQuit();
                }
            }
        }
    }

    @Override
    public void showWaitingDialog() {
        cancelWaitingDialog();
        View dialogView = inflater.inflate(
                ResUtil.getLayoutId(LoginViewActivity.this, "guild_waiting_dialog"),
                null);
        LinearLayout layout = dialogView.findViewById(ResUtil.getId(
                LoginViewActivity.this, "guild_waiting_dialog_layout"));
        ImageView imageView = dialogView.findViewById(ResUtil.getId(
                LoginViewActivity.this, "guild_waiting_img"));
        imageView.startAnimation(
                AnimationUtils.loadAnimation(LoginViewActivity.this,
                        ResUtil.getAnimId(LoginViewActivity.this, "guild_waiting_anim")));
        waitingDialog = new Dialog(LoginViewActivity.this,
                ResUtil.getStyleId(LoginViewActivity.this, "guild_waiting_dialog"));
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setContentView(layout,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        waitingDialog.setCancelable(true);
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (vStack.size() > 0) {
                    vStack.peek().stopSyncTask(true);
                }
            }
        });
        waitingDialog.show();
    }

    @Override
    public void cancelWaitingDialog() {
        try {
            if (null != waitingDialog && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            waitingDialog = null;
        } catch (IllegalArgumentException e) {
            waitingDialog = null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showToastMsg(final String msg) {
        LoginViewActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginViewActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void pushViewToStack(BaseView view) {
        vStack.push(view);
        updateContent(view);
    }

    @Override
    public void popViewFromStack() {
        Log.i("popViewFromStack", "popViewFromStack");
        if (vStack.size() > 0) {
            vStack.pop();
            Log.e("popViewFromStack pop", "popViewFromStack pop");
        }
    }

    @Override
    public void showLogoBar(int visible) {
    }

    @Override
    public void showTitleBar(boolean visible) {
        // titleBar is null until initView runs, so calls made earlier are ignored.
        if (visible) {
            if (titleBar != null) {
                titleBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (titleBar != null) {
                titleBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showMenuItems(int menu_message_count, int menu_user_count) {
    }

    @Override
    public void setTitleDesc(int id, String desc) {
        titleDes.setVisibility(id);
        if (desc != null) {
            titleDes.setText(desc);
        }
    }

    @Override
    public void setTitleStep1Content(String str1) {
    }

    @Override
    public void setTitleStep2Content(String str2) {
    }

    @Override
    public void showTitleSteps(int id, int resid) {
        titleSteps.setVisibility(id);
    }

    @Override
    public void NewpopViewFromStack() {
        popViewFromStack();
        if (vStack.size() > 0) updateContent(vStack.peek());
    }

    @Override
    public void setMessBind(boolean istobind) {
    }

    @Override
    public void finishDialogOrActivity() {
        finish();
    }

    @Override
    public void popViewFromStackWithUpdatedContent() {
    }

    @Override
    protected void onStop() {

        super.onStop();
        if (initAsyncTask != null) {
            initAsyncTask.cancel(true);
        }

    }
}
