/*
 * Robolectric tests that drive the demo screen against the stub ApiServer, using the SdkTestBase
 * helpers to start the demo, register, log in and wait. Each test starts a fresh demo, acts
 * through its buttons and then checks the screen, the SDK's static state or the requests the
 * server recorded under each action name. Account names carry a clock-based suffix so separate
 * runs rarely reuse one on the server.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.LoginViewActivity;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** The demo screen and its actions. */
@RunWith(RobolectricTestRunner.class)
public class FancyDemoTest extends SdkTestBase {

    @Test
    public void startSetsUpTheSdkAndBackAsksBeforeFinishing() {
        FancyDemo demo = startDemo();
        assertTrue(shown(demo.findViewById(R.id.testLoginModuleBtn)));
        assertFalse(shown(demo.findViewById(R.id.guild_demo_pay)));
        // Starting the demo must have loaded the game id and key into GuildBaseInfo's static
        // fields.
        assertEquals("1001", GuildBaseInfo.game_id);
        assertEquals(GAME_KEY, GuildBaseInfo.login_key);
        Map<String, String> common = new TreeMap<>();
        GuildBaseInfo.getInstance().addPublicParam(common, demo);
        assertEquals("1", common.get("channel_id")); // "001" from the ini, leading zeros dropped

        // Back opens a confirm dialog; the negative button must leave the activity running and the
        // positive one must finish it.
        demo.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定退出？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is idled so any work posted by the dialog's click has run before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(demo.isFinishing());
        demo.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(demo.isFinishing());
    }

    @Test
    public void roleReportsReachTheServerFilteredAndLogoutBringsLoginBack() throws Exception {
        FancyDemo demo = startDemo();
        // The modulo keeps the suffix to at most eight digits.
        String name = "role" + System.nanoTime() % 100000000;
        String uid = register(name, "pass123");
        LoginViewActivity page = login(demo, name, "pass123");
        // Login must both show the pay panel and produce a roleCreate record for this user id;
        // both are waited for rather than asserted at once.
        waitFor(() -> shown(demo.findViewById(R.id.guild_demo_pay)));
        waitFor(() -> ApiServer.records("roleCreate").stream().anyMatch(r -> uid.equals(r.get("user_id"))));
        assertTrue(page.isFinishing());

        demo.findViewById(R.id.upload_entergame).performClick();
        demo.findViewById(R.id.upload_levelup).performClick();
        waitFor(() -> ApiServer.records("roleLevelUp").stream().anyMatch(r -> uid.equals(r.get("user_id"))));
        Map<String, String> levelUp = last(ApiServer.records("roleLevelUp"));
        // The expected name keeps its trailing spaces, so any trimming on the way to the server
        // would fail this check.
        assertEquals("sexydayme     ", levelUp.get("role_name"));
        assertEquals("2", levelUp.get("role_level"));
        // The enter-game record is checked without waiting, after the later level-up report has
        // already arrived.
        assertEquals(uid, last(ApiServer.records("enter")).get("user_id"));

        // After logout the login button must return and the pay panel must hide.
        demo.findViewById(R.id.user_logout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(demo.findViewById(R.id.testLoginModuleBtn)));
        assertFalse(shown(demo.findViewById(R.id.guild_demo_pay)));
        // the next login page opens at once with the saved account filled, and does not log in by itself
        LoginViewActivity next = openLogin(demo);
        assertEquals(name, ((android.widget.EditText) next.findViewById(R.id.guild_login_username_et)).getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The looper is idled first so any login the page would start by itself has had its
        // chance; the page must still be open.
        assertFalse(next.isFinishing());
    }

    @Test
    public void certStatusShowsIsAdultOfTheLastLogin() throws Exception {
        FancyDemo demo = startDemo();
        String name = "cert" + System.nanoTime() % 100000000;
        register(name, "pass123");
        login(demo, name, "pass123");
        waitFor(() -> shown(demo.findViewById(R.id.guild_demo_pay)));
        demo.findViewById(R.id.guild_fcmStats_btn).performClick();
        assertEquals("-1", ShadowToast.getTextOfLatestToast()); // no real-name recorded yet
    }

    @Test
    public void logUploadSendsDeviceFields() {
        FancyDemo demo = startDemo();
        // The count is taken before the click so the wait detects this upload rather than one left
        // by an earlier test.
        int before = ApiServer.records("upload_log").size();
        demo.findViewById(R.id.bindMBtn).performClick();
        waitFor(() -> ApiServer.records("upload_log").size() > before);
        Map<String, String> log = last(ApiServer.records("upload_log"));
        assertEquals("测试错误日志上报", log.get("content"));
        assertEquals("cn.drabeto.sdk", log.get("package_name"));
        assertEquals("1001", log.get("game_id"));
    }

    @Test
    public void weChatMiniProgramRunsTheRealSdk() {
        FancyDemo demo = startDemo();
        demo.findViewById(R.id.TestQuestionModule).performClick();
        // Only checks that some log line mentions sendReq after the button is clicked.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("sendReq")));
    }

    @Test
    public void orientationButtonFlipsTheFlagForTheNextScreens() {
        FancyDemo demo = startDemo();
        // The orientation flag outlives the screen: one click makes later demo screens and the
        // login page portrait, and a second click returns them to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, demo.getRequestedOrientation());
        demo.findViewById(R.id.TestVerticalModule).performClick();
        FancyDemo next = startDemo();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, next.getRequestedOrientation());
        LoginViewActivity login = openLogin(next);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, login.getRequestedOrientation());
        next.findViewById(R.id.TestVerticalModule).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, startDemo().getRequestedOrientation());
    }

    /**
     * Returns the newest record; fails on a null list and throws on an empty one.
     */
    static Map<String, String> last(List<Map<String, String>> records) {
        assertNotNull(records);
        return records.get(records.size() - 1);
    }
}
