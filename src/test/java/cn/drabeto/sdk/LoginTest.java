/*
 * Robolectric tests of the login page opened from the demo screen, run against the stub ApiServer.
 * They cover a full login, quitting with back, input and server rejections, saved accounts logging
 * in on the next start, picking a saved account from the list and the password eye. Accounts are
 * registered fresh under suffixed names so each test starts from its own server state.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import cn.drabeto.sdk.common.utils.Md5;
import cn.drabeto.sdk.login.LoginViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Account login, saved accounts, quitting the login pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestBase {

    /**
     * The suffix is the nanosecond clock modulo 10^8, which keeps names short while separate calls
     * rarely share one.
     */
    static String newName(String prefix) {
        return prefix + System.nanoTime() % 100000000;
    }

    @Test
    public void loginCompletesAndTheDemoShowsItsPayPanel() throws Exception {
        FancyDemo demo = startDemo();
        String name = newName("login");
        register(name, "pass123");
        System.setProperty("stub.pop_login_idcard", ""); // an empty id-card flag asks for nothing
        LoginViewActivity page = login(demo, name, "pass123");
        waitFor(page::isFinishing);
        assertTrue(shown(demo.findViewById(R.id.guild_demo_pay)));
        assertFalse(shown(demo.findViewById(R.id.testLoginModuleBtn)));
        // The MD5 of the password must not appear in any log message.
        String hash = Md5.md5Digest("pass123");
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(hash)));
    }

    @Test
    public void backOnTheLoginPageQuitsWithCallbackMinusTwo() {
        FancyDemo demo = startDemo();
        LoginViewActivity page = openLogin(demo);
        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // Back must finish the page and the demo must report the quit through its toast and show
        // the login button again.
        assertEquals("Demo: 退出登录模块", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(demo.findViewById(R.id.testLoginModuleBtn)));
    }

    @Test
    public void wrongPasswordNoNetworkBannedAndEmptyFieldsGiveToastsAndNoLogin() throws Exception {
        FancyDemo demo = startDemo();
        String name = newName("rules");
        register(name, "pass123");

        // An empty password, then an empty username, must be rejected with a toast at once, before
        // any request.
        LoginViewActivity page = login(demo, name, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        page = login(demo, "", "pass123");
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

        login(demo, name, "wrong12");
        // The wrong-password toast only follows the server's reply, so it is waited for.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager cm = (ConnectivityManager) demo.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the login must stop at once with the network toast; the network
        // is restored so later steps can reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        login(demo, name, "pass123");
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // The stub is told to ban this name; the ban toast follows the reply, and the page must
        // stay open with no pay panel.
        System.setProperty("stub.banned", name);
        LoginViewActivity banned = login(demo, name, "pass123");
        waitFor(() -> "帐号目前封禁".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(banned.isFinishing());
        assertFalse(shown(demo.findViewById(R.id.guild_demo_pay)));
    }

    @Test
    public void savedAccountLogsInByItselfOnTheNextStart() throws Exception {
        FancyDemo demo = startDemo();
        String name = newName("auto");
        register(name, "pass123");
        waitFor(login(demo, name, "pass123")::isFinishing);

        FancyDemo again = startDemo(); // a new start of the game, same device
        LoginViewActivity page = openLogin(again);
        assertEquals(name, ((EditText) page.findViewById(R.id.guild_login_username_et)).getText().toString());
        // The page finishes without a tap, which shows the saved account logged in by itself.
        waitFor(page::isFinishing);
        assertTrue(shown(again.findViewById(R.id.guild_demo_pay)));
    }

    @Test
    public void accountListPicksASavedAccountAndTheEyeShowsThePassword() throws Exception {
        FancyDemo demo = startDemo();
        String first = newName("first");
        String second = newName("second");
        register(first, "pass111");
        register(second, "pass222");
        waitFor(login(demo, first, "pass111")::isFinishing);
        // Logging in with two accounts, with a logout between, saves both; the later one is filled
        // in first.
        demo.findViewById(R.id.user_logout).performClick();
        waitFor(login(demo, second, "pass222")::isFinishing);
        demo.findViewById(R.id.user_logout).performClick();

        LoginViewActivity page = openLogin(demo);
        EditText user = page.findViewById(R.id.guild_login_username_et);
        EditText pass = page.findViewById(R.id.guild_login_password_et);
        assertEquals(second, user.getText().toString());
        page.findViewById(R.id.guild_login_down).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = page.findViewById(R.id.guild_account_listview);
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not assumed: the row picked is whichever one is not the second
        // account.
        int index = second.equals(list.getAdapter().getItem(0)) ? 1 : 0;
        // Picking a row must fill both fields from the saved account, including its password.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        user = page.findViewById(R.id.guild_login_username_et);
        pass = page.findViewById(R.id.guild_login_password_et);
        assertEquals(first, user.getText().toString());
        assertEquals("pass111", pass.getText().toString());

        page.findViewById(R.id.guide_passseen).performClick();
        // Masking the input type to its variation checks the eye made the password visible; a
        // second tap must restore the plain password input type.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pass.getInputType() & InputType.TYPE_MASK_VARIATION);
        page.findViewById(R.id.guide_passseen).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getInputType());
    }
}
