/*
 * Drives the demo's pay buttons into GuildPayActivity, picks one of its four payment rows and
 * confirms, then checks the amount shown, the order ApiServer recorded and what the page opens
 * next: an H5 page, a QR dialog, a browser or a server message. The helpers chain: loggedInDemo
 * leaves an empty queue of started activities, pay takes the one its button started, and
 * nextStarted takes each later start in order. Each call to nextStarted consumes one queued
 * intent, so a test must take every earlier start before looking for the one it checks.
 */
package cn.drabeto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.ali.AlipayH5Activity;
import cn.drabeto.sdk.pay.scan.GuideScanViewDialog;
import cn.drabeto.sdk.pay.weixin.WXPayWebActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** The pay screen, its four methods, orders and their pages. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends SdkTestBase {

    /**
     * Pops the oldest activity start recorded on the application's shadow, or returns null when
     * none is left; reading it removes it.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static FancyDemo loggedInDemo() throws Exception {
        FancyDemo demo = startDemo();
        String name = LoginTest.newName("pay");
        register(name, "pass123");
        // The login activity finishing is the sign that the login went through.
        waitFor(login(demo, name, "pass123")::isFinishing);
        nextStarted(); // drop the login page's own start
        return demo;
    }

    /** Taps the demo's pay button, picks the method at the row and confirms; the order is sent. */
    static GuildPayActivity pay(FancyDemo demo, int button, int row) {
        demo.findViewById(button).performClick();
        // The intent the pay button started; the pay activity is then built from it by hand, since
        // Robolectric does not launch it.
        Intent intent = nextStarted();
        GuildPayActivity pay = Robolectric.buildActivity(GuildPayActivity.class, intent).setup().get();
        LinearLayout list = pay.findViewById(R.id.guild_pay_list);
        // Every test relies on four rows: row 0 gives payment_type 6, row 1 gives 8, row 2 gives 5
        // and row 3 gives 7.
        assertEquals(4, list.getChildCount());
        // The row must be picked before confirming, since the confirm sends the order for the
        // selected method.
        list.getChildAt(row).performClick();
        pay.findViewById(R.id.guild_paydetail_confirm).performClick();
        return pay;
    }

    /**
     * Returns the charge text as displayed, currency sign included.
     */
    static String amount(GuildPayActivity pay) {
        return ((TextView) pay.findViewById(R.id.guild_pay_chargemoney)).getText().toString();
    }

    @Test
    public void alipayOpensTheOrderPageInAlipayH5Activity() throws Exception {
        FancyDemo demo = loggedInDemo();
        // Counted before paying, so the later count proves that this payment created exactly one
        // order.
        int orders = ApiServer.records("orderCreate").size();
        GuildPayActivity pay = pay(demo, R.id.paymentBtnOne, 0);
        // The order's money 60 is shown as 0.60, so amounts are recorded in hundredths.
        assertEquals("\uffe50.60", amount(pay));
        // The pay page finishes once the order answer has been handled, and only then is the H5
        // start queued.
        waitFor(pay::isFinishing);
        Intent h5 = nextStarted();
        assertEquals(AlipayH5Activity.class.getName(), h5.getComponent().getClassName());
        assertTrue(h5.getStringExtra("url").startsWith("http://127.0.0.1:8090/pay/O"));
        Map<String, String> order = FancyDemoTest.last(ApiServer.records("orderCreate"));
        assertEquals(orders + 1, ApiServer.records("orderCreate").size());
        assertEquals("6", order.get("payment_type"));
        assertEquals("60", order.get("money"));
        assertEquals("MF7B715341883226948", order.get("cp_order"));
        assertEquals("12321", order.get("role_id")); // the role the login reported
        // Built only to check that the H5 page sets up from this intent without throwing.
        Robolectric.buildActivity(AlipayH5Activity.class, h5).setup();
    }

    @Test
    public void scanMethodsShowTheQrDialogWithTheDiscountedAmount() throws Exception {
        System.setProperty("stub.discount", "0.8");
        FancyDemo demo = loggedInDemo();
        type(demo, R.id.et_pay_custom_price, "1000");
        GuildPayActivity pay = pay(demo, R.id.payment_custom, 1); // 支付宝扫码
        // A real_money of 1000 times the 0.8 discount gives money 800, which is shown as 8.00.
        assertEquals("\uffe58.00", amount(pay));
        // The dialog appears only after the background order request posts its result.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GuideScanViewDialog);
        GuideScanViewDialog dialog = (GuideScanViewDialog) ShadowDialog.getLatestDialog();
        assertEquals("\uffe58.00", ((TextView) dialog.findViewById(R.id.tv_title_money)).getText().toString());
        Map<String, String> order = FancyDemoTest.last(ApiServer.records("orderCreate"));
        assertEquals("8", order.get("payment_type"));
        assertEquals("800", order.get("money"));
        assertEquals("1000", order.get("real_money"));
        dialog.findViewById(R.id.tv_agree).performClick();
        // Agreeing in the dialog finishes the pay page at once, with no wait.
        assertTrue(pay.isFinishing());

        // without a QR image the scan order opens in AlipayH5Activity, sized to the screen
        Intent h5 = new Intent(RuntimeEnvironment.getApplication(), AlipayH5Activity.class)
                .putExtra("url", "http://127.0.0.1:8090/pay/O1").putExtra("paymentId", 8);
        AlipayH5Activity page = Robolectric.buildActivity(AlipayH5Activity.class, h5).setup().get();
        int width = page.findViewById(R.id.aliwebview).getLayoutParams().width;
        // A positive width no wider than the screen shows that the page sized the web view itself.
        assertTrue(width > 0 && width <= page.getResources().getDisplayMetrics().widthPixels);
    }

    @Test
    public void weixinOpensItsPayPageAndRedirectOpensTheBrowser() throws Exception {
        FancyDemo demo = loggedInDemo();
        GuildPayActivity pay = pay(demo, R.id.paymentBtnOne, 2); // 微信
        waitFor(pay::isFinishing);
        Intent web = nextStarted();
        assertEquals(WXPayWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("5", FancyDemoTest.last(ApiServer.records("orderCreate")).get("payment_type"));
        Robolectric.buildActivity(WXPayWebActivity.class, web).setup();

        System.setProperty("stub.h5_pay_redirect", "1");
        GuildPayActivity redirected = pay(demo, R.id.paymentBtnOne, 3); // 微信扫码
        waitFor(() -> {
            // Each call consumes one start, so any earlier starts are skipped until the VIEW
            // intent with the order URL turns up.
            Intent view = nextStarted();
            return view != null && Intent.ACTION_VIEW.equals(view.getAction())
                    && view.getDataString().startsWith("http://127.0.0.1:8090/pay/O");
        });
        assertEquals("7", FancyDemoTest.last(ApiServer.records("orderCreate")).get("payment_type"));
        // After a browser redirect the pay page stays open.
        assertTrue(!redirected.isFinishing());
    }

    @Test
    public void anOrderTheServerRefusesShowsItsMessage() throws Exception {
        FancyDemo demo = loggedInDemo();
        // An amount of 0 passes the demo's own check, so the server refuses it and its message is
        // shown as a toast.
        type(demo, R.id.et_pay_custom_price, "0");
        GuildPayActivity pay = pay(demo, R.id.payment_custom, 0);
        waitFor(() -> "金额错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!pay.isFinishing());

        type(demo, R.id.et_pay_custom_price, "12.5");
        // Tapped on the demo directly: the non-integer amount is rejected before any pay page
        // starts, so the toast is already there and no start is queued.
        demo.findViewById(R.id.payment_custom).performClick();
        assertEquals("请输入整数金额", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted());
    }
}
