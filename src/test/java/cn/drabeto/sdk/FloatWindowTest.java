/*
 * Robolectric tests for the float window, the popup notice and the agreement checkbox, driven
 * through the demo screen and the stub ApiServer. System properties and meta-data are changed
 * before login to switch these features on, and the float view is read from MyWindowManager's
 * private static field by reflection.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.drabeto.sdk.floatwindow.MyWindowManager;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.pay.WebViewActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The agreement, the float window and the popup notice. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest extends SdkTestBase {

    /**
     * Returns whatever the static field holds, so it is null when no float window exists.
     */
    static View floatView() throws Exception {
        java.lang.reflect.Field f = MyWindowManager.class.getDeclaredField("floatView");
        f.setAccessible(true);
        return (View) f.get(null);
    }

    @Test
    public void loginWithFloatWindowShowsItAndTheNotice() throws Exception {
        // Both flags are set before the demo starts and logs in, since the login is what must
        // bring up the float window and the notice.
        System.setProperty("stub.float_window", "1");
        System.setProperty("stub.popup_notice", "1");
        ActivityController<FancyDemo> controller = Robolectric.buildActivity(FancyDemo.class).setup();
        FancyDemo demo = controller.get();
        String name = LoginTest.newName("float");
        register(name, "pass123");
        waitFor(login(demo, name, "pass123")::isFinishing);
        assertTrue(shown(floatView()));
        Intent notice = PayTest.nextStarted();
        // Skips started intents until one targets WebViewActivity, as the notice need not be the
        // first activity started; a null here fails on the next line.
        while (notice != null && !WebViewActivity.class.getName().equals(notice.getComponent().getClassName())) {
            notice = PayTest.nextStarted();
        }
        assertEquals("http://127.0.0.1:8090/notice", notice.getStringExtra("url"));

        // Pausing the host must hide the float view and resuming must show it again.
        controller.pause();
        assertFalse(shown(floatView()));
        controller.resume();
        assertTrue(shown(floatView()));

        floatView().performClick();
        String url = PayTest.nextStarted().getStringExtra("url");
        assertTrue(url.startsWith("http://127.0.0.1:8090/float?game_id=1001&user_id="));
        // Fetches the float page from the stub server to check that the signed query it was given
        // is accepted.
        try (InputStream page = new URL(url).openStream()) {
            assertFalse(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("sign error"));
        }

        demo.findViewById(R.id.user_logout).performClick();
        // Logout must clear the static view, not only hide it.
        assertNull(floatView());
    }

    @Test
    public void agreementMustBeTickedWhereTheApiSiteAsksForIt() throws Exception {
        FancyDemo demo = startDemo();
        // API_URL is changed after start, so the login that follows runs against the site that
        // requires the agreement.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("cn.drabeto.sdk").applicationInfo.metaData
                .putString("API_URL", "http://127.0.0.1:8090/api?site=daimiao");
        String name = LoginTest.newName("agree");
        register(name, "pass123");
        LoginViewActivity page = login(demo, name, "pass123");
        // Without the ticked box the login must stop with the agreement toast and the page must
        // stay open.
        assertEquals("请先确认已阅读《游戏服务协议》", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        page.findViewById(R.id.link_agreement).performClick();
        assertEquals("http://127.0.0.1:8090/agreement?game_id=1001", PayTest.nextStarted().getStringExtra("url"));
        // Ticking the box and submitting again must then complete the login.
        page.findViewById(R.id.cb_agreement).performClick();
        page.findViewById(R.id.guild_login_submit_bt).performClick();
        waitFor(page::isFinishing);
        assertTrue(shown(demo.findViewById(R.id.guild_demo_pay)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
