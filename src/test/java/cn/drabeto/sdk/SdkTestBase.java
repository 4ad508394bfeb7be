package cn.drabeto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.utils.CommMessage;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;

/**
 * Starts the stand-in server once, and gives each test a fresh SDK state: Robolectric makes a new
 * application per test, but the SDK's static state lives on in the same class loader.
 */
public abstract class SdkTestBase {
    public static final String GAME_KEY = "demo_key_123";

    @Before
    public void resetSdk() throws Exception {
        ApiServer.start(8090, GAME_KEY);
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("stub."))
                .forEach(System::clearProperty);
        setStatic(DBHelper.class, "instance", null);
        setStatic(MyWindowManager.class, "floatView", null);
        setStatic(FancyManager.class, "instance", null);
        CommMessage.sLoginCallback = null;
        CommMessage.havedlogin = false;
        CommMessage.isChangingAccount = false;
        CommMessage.sifLoginViewNow = false;
        CommMessage.sifReturnLoginView = false;
        CommMessage.sifRealReturnLoginView = false;
        CommMessage.currentUserName = "";
        CommMessage.currentPassword = "";
        CommMessage.sFindUser = null;
        CommMessage.sFindPass = null;
        CommMessage.mapRoleInformation.clear();
        GlobalConfig.sRegCard = 0;
        GlobalConfig.sBind = 0;
        LoginSwitchManage.getInstance().clearSwitch();
    }

    /**
     * Lets the SDK's request threads (plain "Thread-N" threads) end and post their results within
     * this test: a result posted after it ends would run in the next test's setup.
     */
    @After
    public void finishRequests() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds: background requests post their results there. */
    public static void waitFor(BooleanSupplier condition) {
        // counted in real sleeps: Robolectric's clock in the SDK's code stands still
        for (int tries = 0; ; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (tries > 750) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static FancyDemo startDemo() {
        ActivityController<FancyDemo> controller = Robolectric.buildActivity(FancyDemo.class).setup();
        return controller.get();
    }

    public static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Taps the demo's 登录 and starts the login activity it asked for. */
    public static LoginViewActivity openLogin(FancyDemo demo) {
        demo.findViewById(R.id.testLoginModuleBtn).performClick();
        Intent intent = shadowOf(demo).getNextStartedActivity();
        return Robolectric.buildActivity(LoginViewActivity.class, intent).setup().get();
    }

    /** Types into a view of the activity and taps another. */
    public static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in through the demo's login page; returns the login activity. */
    public static LoginViewActivity login(FancyDemo demo, String name, String password) {
        LoginViewActivity page = openLogin(demo);
        type(page, R.id.guild_login_username_et, name);
        type(page, R.id.guild_login_password_et, password);
        page.findViewById(R.id.guild_login_submit_bt).performClick();
        return page;
    }

    /** Registers an account on the stand-in through the SDK's own request (register type 1). */
    public static String register(String name, String password) throws Exception {
        String answer = HttpReq.doGuildRequest(GuildBaseInfo.getInstance()
                .getRegisterNoPhoneparamsGuild(GuildBaseInfo.sContext, name, password, "register"));
        return new JSONObject(answer).getJSONObject("data").getString("id");
    }
}
