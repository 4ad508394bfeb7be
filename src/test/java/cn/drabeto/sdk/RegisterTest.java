/*
 * Tests each way to register (guest, phone, account, and account plus phone) by tapping through
 * LoginViewActivity, then proves the new account works by logging out and logging in with it. Taps
 * go through tap, which waits out the register pages' guard against a repeated tap. Local checks
 * show their toast at once, while server answers are awaited with waitFor. Setting
 * stub.pop_reg_idcard to "" keeps the id-card prompt out of the way after a register, and the last
 * test checks Checker's input rules directly.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.utils.Checker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** Guest, phone, account and account + phone registration. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends SdkTestBase {

    static String newPhone() {
        // Keeps the last eight digits of the nano clock, zero-padded: 123456789012 gives 56789012,
        // so the phone is "13956789012", and 42 gives "13900000042".
        return "139" + String.format("%08d", System.nanoTime() % 100000000);
    }

    /** The register pages drop a second tap within 1.5 s. */
    static void tap(LoginViewActivity page, int id) throws InterruptedException {
        // The sleep comes before the tap, so every tap lands more than 1.5 s after the one before
        // it.
        Thread.sleep(1600);
        page.findViewById(id).performClick();
    }

    static String text(LoginViewActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Logs out and logs in again with the new account by name and password. */
    static void logsInAgain(FancyDemo demo, String name, String password) {
        demo.findViewById(R.id.user_logout).performClick();
        // Runs the logout's posted work, after which the demo shows its login button again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(demo.findViewById(R.id.testLoginModuleBtn)));
        waitFor(login(demo, name, password)::isFinishing);
        assertTrue(shown(demo.findViewById(R.id.guild_demo_pay)));
    }

    @Test
    public void guestRegisterShowsTheNewAccountAndEntersTheGame() throws Exception {
        FancyDemo demo = startDemo();
        LoginViewActivity page = openLogin(demo);
        System.setProperty("stub.pop_reg_idcard", ""); // an empty id-card flag asks for nothing
        tap(page, R.id.one_key_register);
        waitFor(() -> page.findViewById(R.id.guild_tryplay_username) != null);
        String name = text(page, R.id.guild_tryplay_username);
        String password = text(page, R.id.guild_tryplay_password);
        // Guest accounts are named starting with "g".
        assertTrue(name.startsWith("g"));
        tap(page, R.id.guild_tryplay_enter);
        // Entering the game finishes the page at once, with no request to wait for.
        assertTrue(page.isFinishing());
        assertTrue(shown(demo.findViewById(R.id.guild_demo_pay)));
        logsInAgain(demo, name, password);
    }

    @Test
    public void phoneRegisterNeedsTheSmsCode() throws Exception {
        FancyDemo demo = startDemo();
        LoginViewActivity page = openLogin(demo);
        tap(page, R.id.tv_register);
        String phone = newPhone();
        // Too short to be a phone number, so the send is refused locally with no request.
        type(page, R.id.guild_mobile_regist_user, "12345");
        tap(page, R.id.guild_mobile_send_message);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(page, R.id.guild_mobile_regist_user, phone);
        tap(page, R.id.guild_mobile_send_message);
        waitFor(() -> "获取成功，验证码有效时间为1小时".equals(ShadowToast.getTextOfLatestToast()));
        // Five characters fails the 6-20 length rule, which is checked before the SMS code.
        type(page, R.id.guild_mobile_login_password, "abc12");
        type(page, R.id.guild_mobile_regist_mess, ApiServer.smsCode(phone));
        tap(page, R.id.guild_login_confirm_me);
        assertEquals("密码须为6-20位字母或数字", ShadowToast.getTextOfLatestToast());

        type(page, R.id.guild_mobile_login_password, "abc123");
        // A code certain to differ from the real one, so the server answers with the wrong-code
        // toast.
        type(page, R.id.guild_mobile_regist_mess, "000000".equals(ApiServer.smsCode(phone)) ? "111111" : "000000");
        tap(page, R.id.guild_login_confirm_me);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());

        type(page, R.id.guild_mobile_regist_mess, ApiServer.smsCode(phone));
        System.setProperty("stub.pop_reg_idcard", "");
        tap(page, R.id.guild_login_confirm_me);
        waitFor(page::isFinishing);
        // A phone registration logs in with the phone number as the name.
        logsInAgain(demo, phone, "abc123");
    }

    @Test
    public void accountRegisterWithoutPhoneRefusesATakenName() throws Exception {
        FancyDemo demo = startDemo();
        String taken = LoginTest.newName("taken");
        register(taken, "pass123");
        LoginViewActivity page = openLogin(demo);
        tap(page, R.id.tv_register);
        tap(page, R.id.guild_normal_regist1);
        type(page, R.id.guild_login_username_et, taken);
        type(page, R.id.guild_normal_regist_mess, "pass456");
        tap(page, R.id.guild_login_confirm_me);
        waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));

        String name = LoginTest.newName("fresh");
        type(page, R.id.guild_login_username_et, name);
        System.setProperty("stub.pop_reg_idcard", "");
        // Clears the recorded toasts, so the later check covers only what this second attempt
        // shows.
        ShadowToast.reset();
        tap(page, R.id.guild_login_confirm_me);
        page.findViewById(R.id.guild_login_confirm_me).performClick(); // a second tap at once sends nothing
        waitFor(page::isFinishing);
        // Waits for every request thread to end and post its result, so an answer to a second
        // request would already have shown its toast.
        finishRequests();
        assertFalse(ShadowToast.showedToast("用户名已存在"));
        logsInAgain(demo, name, "pass456");
    }

    @Test
    public void accountAndPhoneRegisterStartsFromTheAccountPage() throws Exception {
        FancyDemo demo = startDemo();
        LoginViewActivity page = openLogin(demo);
        tap(page, R.id.tv_register);
        tap(page, R.id.guild_normal_regist1);
        // The account-and-phone form is reached from the plain account page.
        tap(page, R.id.guild_account_phone_regist);
        String name = LoginTest.newName("both");
        String phone = newPhone();
        type(page, R.id.et_account, name);
        type(page, R.id.et_pass, "pass789");
        type(page, R.id.et_phone, phone);
        tap(page, R.id.bb_code_send);
        waitFor(() -> "获取成功，验证码有效时间为1小时".equals(ShadowToast.getTextOfLatestToast()));
        tap(page, R.id.bb_register_confirm);
        // With no code typed, the form is refused locally at once.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // The SMS code goes into the et_iden field.
        type(page, R.id.et_iden, ApiServer.smsCode(phone));
        System.setProperty("stub.pop_reg_idcard", "");
        tap(page, R.id.bb_register_confirm);
        waitFor(page::isFinishing);
        logsInAgain(demo, name, "pass789");
    }

    @Test
    public void checkerRules() {
        // Usernames are 6-20 letters or digits: 5 and 22 characters fail, as does an underscore.
        // Phones need 11 digits: "129…" is refused while "139…" passes. Every check here passes
        // null as its second argument.
        assertEquals(Checker.IS_OK, Checker.checkUsername("abc123", null));
        assertEquals("用户名须为6-20位字母或数字", Checker.checkUsername("abc12", null));
        assertEquals("用户名须为6-20位字母或数字", Checker.checkUsername("abc_123", null));
        assertEquals("用户名须为6-20位字母或数字", Checker.checkUsername("a123456789012345678901", null));
        assertEquals(Checker.IS_OK, Checker.checkPassword("Abc123", null));
        assertEquals("密码须为6-20位字母或数字", Checker.checkPassword("", null));
        assertEquals(Checker.IS_OK, Checker.checkPhoneNumber("13912345678", null));
        assertEquals("请输入正确的手机号", Checker.checkPhoneNumber("12912345678", null));
        assertEquals("请输入正确的手机号", Checker.checkPhoneNumber("1391234567", null));
    }
}
