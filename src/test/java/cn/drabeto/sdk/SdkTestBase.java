package cn.drabeto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import cn.drabeto.sdk.common.utils.LoginSwitchManage;
import cn.drabeto.sdk.config.GlobalConfig;
import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.utils.DBHelper;
import cn.drabeto.sdk.utils.CommMessage;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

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

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds: background requests post their results there. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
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
}
