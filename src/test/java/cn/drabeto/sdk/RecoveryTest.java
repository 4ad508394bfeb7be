package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.LoginViewActivity;
import cn.drabeto.sdk.login.utils.HttpReq;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** Find and reset the password, real-name verification, binding a phone. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends SdkTestBase {
    /**
     * The toast shown once a code has been sent; tapWhenSent waits for it before the test reads
     * the code.
     */
    private static final String CODE_SENT = "获取成功，验证码有效时间为1小时";

    /** An ID card number of someone born on 1990-01-01, with its check character. */
    static String idCard(String first17) {
        // Each of the first 17 digits is multiplied by its weight; the sum mod 11 indexes the
        // check string. For "11010519900101123" the sum is 142, 142 mod 11 is 10, and index 10 is
        // '2', giving "110105199001011232".
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (first17.charAt(i) - '0') * weights[i];
        }
        return first17 + "10X98765432".charAt(sum % 11);
    }

    static void tapWhenSent(LoginViewActivity page, int send, String phone) {
        // The send request answers on a background thread, so the toast only appears after waitFor
        // runs the main looper.
        page.findViewById(send).performClick();
        waitFor(() -> CODE_SENT.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers name + phone (register type 3) through the SDK's own requests. */
    static void registerWithPhone(String name, String password, String phone) throws Exception {
        // A code is requested first so that ApiServer.smsCode(phone) has one to hand to the
        // register request.
        HttpReq.doGuildRequest(GuildBaseInfo.getInstance().getRegisterSmsCodeParamsGuide(GuildBaseInfo.sContext, phone, "send_phone_verify"));
        String answer = HttpReq.doGuildRequest(GuildBaseInfo.getInstance().getQuickRegisterParamsGuild(
                GuildBaseInfo.sContext, phone, password, ApiServer.smsCode(phone), "register", name));
        // State code 1 means the register succeeded.
        assertEquals(1, new JSONObject(answer).getJSONObject("state").getInt("code"));
    }

    static int loginCode(String name, String password) throws Exception {
        String answer = HttpReq.doGuildRequest(GuildBaseInfo.getInstance().buildLoginGuild(GuildBaseInfo.sContext, name, password));
        // Returns the state code of a direct login; 0 is a refusal, as the old password shows
        // after the reset.
        return new JSONObject(answer).getJSONObject("state").getInt("code");
    }

    @Test
    public void findPasswordResetsItAndTheLoginPageIsFilled() throws Exception {
        FancyDemo demo = startDemo();
        String name = LoginTest.newName("find");
        String phone = RegisterTest.newPhone();
        // Registered with a phone, so that finding the password by this phone lists the account.
        registerWithPhone(name, "oldpass1", phone);

        LoginViewActivity page = openLogin(demo);
        page.findViewById(R.id.guild_pass_down).performClick();
        type(page, R.id.guild_findpass_phone, phone);
        tapWhenSent(page, R.id.guild_findpass_send, phone);
        type(page, R.id.guild_findpass_code, ApiServer.smsCode(phone));
        page.findViewById(R.id.guild_findpass_confirm).performClick();
        LinearLayout users = page.findViewById(R.id.guild_findpass_userlist);
        // A new phone has exactly one account, so the list settles at one row.
        waitFor(() -> users.getChildCount() == 1);
        users.getChildAt(0).performClick();

        // The new-password fields reuse the login page's username ids.
        type(page, R.id.guild_login_username_et, "newpass1");
        type(page, R.id.guild_login_username_et_again, "newpass2");
        page.findViewById(R.id.login).performClick();
        // The mismatch is caught locally, so the toast is there at once.
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        type(page, R.id.guild_login_username_et_again, "newpass1");
        page.findViewById(R.id.login).performClick();
        // The login page is back when its submit button exists again; idling then runs the posted
        // step that fills its fields.
        waitFor(() -> page.findViewById(R.id.guild_login_submit_bt) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, ((EditText) page.findViewById(R.id.guild_login_username_et)).getText().toString());
        assertEquals("newpass1", ((EditText) page.findViewById(R.id.guild_login_password_et)).getText().toString());
        assertEquals(0, loginCode(name, "oldpass1"));

        page.findViewById(R.id.guild_login_submit_bt).performClick();
        waitFor(page::isFinishing);
        assertTrue(shown(demo.findViewById(R.id.guild_demo_pay)));
    }

    @Test
    public void realNameFromTheLoginPageIsRecordedForTheAccount() throws Exception {
        FancyDemo demo = startDemo();
        String name = LoginTest.newName("real");
        register(name, "pass123");
        LoginViewActivity page = openLogin(demo);
        page.findViewById(R.id.tv_realiden).performClick();
        type(page, R.id.guild_realmain_username, name);
        type(page, R.id.guild_realmain_password, "pass123");
        type(page, R.id.guild_realmain_realname, "张三");
        // Its last character is 0, but the computed check character for this prefix is 2, so the
        // number is refused.
        type(page, R.id.guild_realmain_idcard, "110105199001011230");
        page.findViewById(R.id.guild_realmain_confirm).performClick();
        waitFor(() -> "身份证号格式错误".equals(ShadowToast.getTextOfLatestToast()));
        type(page, R.id.guild_realmain_idcard, idCard("11010519900101123"));
        page.findViewById(R.id.guild_realmain_confirm).performClick();
        waitFor(() -> "实名认证成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.findViewById(R.id.guild_login_submit_bt) != null); // back on the login page

        type(page, R.id.guild_login_username_et, name);
        type(page, R.id.guild_login_password_et, "pass123");
        page.findViewById(R.id.guild_login_submit_bt).performClick();
        waitFor(page::isFinishing);
        // The status button toasts "1" here; after the card born in 2015 it toasts "0".
        demo.findViewById(R.id.guild_fcmStats_btn).performClick();
        assertEquals("1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void realNameTheLoginAsksForMustBeDoneBeforeTheLoginCompletes() throws Exception {
        FancyDemo demo = startDemo();
        String name = LoginTest.newName("must");
        register(name, "pass123");
        // "2" makes the real-name page mandatory, so its skip button stays hidden.
        System.setProperty("stub.pop_login_idcard", "2");
        LoginViewActivity page = login(demo, name, "pass123");
        waitFor(() -> page.findViewById(R.id.guild_realmust_confirm) != null);
        assertFalse(shown(page.findViewById(R.id.guild_realmust_skip)));
        type(page, R.id.guild_realmust_realname, "李四");
        // The prefix differs only in the birth year, and idCard adds the matching check character.
        type(page, R.id.guild_realmust_idcard, idCard("11010520150101123")); // a minor
        page.findViewById(R.id.guild_realmust_confirm).performClick();
        waitFor(page::isFinishing);
        assertTrue(shown(demo.findViewById(R.id.guild_demo_pay)));
        demo.findViewById(R.id.guild_fcmStats_btn).performClick();
        assertEquals("0", ShadowToast.getTextOfLatestToast());

        // "may skip" shows the skip button, which completes the login too
        String other = LoginTest.newName("skip");
        register(other, "pass123");
        // "1" lets the user skip: the page shows its skip button, and tapping it ends the login at
        // once.
        System.setProperty("stub.pop_login_idcard", "1");
        demo.findViewById(R.id.user_logout).performClick();
        // Runs the logout's posted work before the next login page opens.
        shadowOf(Looper.getMainLooper()).idle();
        LoginViewActivity second = login(demo, other, "pass123");
        waitFor(() -> shown(second.findViewById(R.id.guild_realmust_skip)));
        second.findViewById(R.id.guild_realmust_skip).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void bindPhoneChecksTheCodeThenCompletesTheLogin() throws Exception {
        FancyDemo demo = startDemo();
        String name = LoginTest.newName("bind");
        register(name, "pass123");
        // "2" makes the bind-phone page mandatory, with no skip button.
        System.setProperty("stub.pop_login_phone", "2");
        LoginViewActivity page = login(demo, name, "pass123");
        waitFor(() -> page.findViewById(R.id.guild_bindphone_confirm) != null);
        assertFalse(shown(page.findViewById(R.id.guild_bindphone_skip)));
        String phone = RegisterTest.newPhone();
        type(page, R.id.guild_bindphone_phone, phone);
        tapWhenSent(page, R.id.guild_bindphone_send, phone);
        // Picks a code that is certain to differ from the real one: 111111 if the real code is
        // 000000, else 000000.
        type(page, R.id.guild_bindphone_code, "000000".equals(ApiServer.smsCode(phone)) ? "111111" : "000000");
        page.findViewById(R.id.guild_bindphone_confirm).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());
        type(page, R.id.guild_bindphone_code, ApiServer.smsCode(phone));
        page.findViewById(R.id.guild_bindphone_confirm).performClick();
        waitFor(page::isFinishing);
        assertTrue(shown(demo.findViewById(R.id.guild_demo_pay)));

        // the phone is bound now: the next login asks nothing
        demo.findViewById(R.id.user_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(login(demo, name, "pass123")::isFinishing);
    }
}
