/*
 * Payment detail view that handles the confirm click by fetching the server time and then
 * requesting an order from the backend. It routes the reply to one of three displays. The click
 * handler ignores taps within 1.5s of the last accepted one and reads amounts and order data from
 * activity.cppayment. It then chains two SdkAsyncTasks: timeTask stores netTime and then starts
 * payTask, whose request parameters include netTime. A successful reply opens pay_info in an
 * external viewer, shows a QR dialog for ids 7 or 8 when a qr_code_url is present, or launches
 * AlipayH5Activity with the pay URL and amount.
 */
package cn.drabeto.sdk.pay.ali;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.scan.GuideScanViewDialog;
import cn.drabeto.sdk.pay.view.PayDetailView;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayView extends PayDetailView implements View.OnClickListener{
    /**
     * Extra key under which AlipayH5Activity returns the money amount it was given.
     */
    public static final String REQ_EXTRA_MONEY = "req_extra_money";

    /**
     * Request code used when starting AlipayH5Activity for a result.
     */
    public static final int REQ_ALI = 10045;

    /**
     * Written in timeTask's onPostExecute and read by payTask, which is started only from there,
     * so it is set first.
     */
    private String netTime;

    public AlipayView(GuildPayActivity activity, int paymentId) {
        super(activity, paymentId);
    }

    @Override
    public void activityCreated() {
        initView();
    }

    public void initView() {
        detailConfirmBt.setOnClickListener(this);
    }

    /**
     * Time of the last accepted click in ms; starting at 0 lets the first click through.
     */
    private long lastTime = 0;

    @Override
    public void onClick(View view) {
        long curTime = System.currentTimeMillis();
        // Debounce for both handled ids: after a click accepted at 0ms, one at 1000ms is dropped,
        // while one at 1600ms is accepted and becomes the new reference.
        if (curTime - lastTime < 1500) {
            return;
        }
        lastTime = curTime;
        int id = view.getId();
        if (id == ResUtil.getId(activity,"guild_paydetail_confirm")) {
            // payMoney is the discounted integer amount; realMoney is the full amount with any
            // fraction dropped by the int cast, e.g. 6.9 becomes "6".
            int payInt = activity.cppayment.getDiscountMoneyInt(activity);
            final String payMoney = payInt + "";
            final String realMoney = (int)activity.cppayment.getMoney() + "";
            final String payorder = activity.cppayment.getExt();
            final String paydesc = activity.cppayment.getItem_desc();
            final String cpData = activity.cppayment.getCpData();
            // Built here but started only from timeTask's onPostExecute, so it runs after netTime
            // is set.
            final SdkAsyncTask<String> payTask = new SdkAsyncTask<String>() {
                @Override
                protected String doInBackground() {
                    // 获取群系的参数
                    Map<String, String> params = GuildBaseInfo.getInstance().getPayParamsFancy(activity,
                            payMoney, realMoney, paydesc, payorder, cpData, String.valueOf(paymentId), netTime);
                    Log.e("alipayparam", "alipayparam" + params.toString());
                    // 向群系服务器发送请求
                    return HttpReq.doGuildRequest(params);
                }

                @Override
                protected void onPostExecute(String response) {
                    Log.e("alipayrst", "alipayrst" + response);
                    // A null or empty response is treated as a network error.
                    if(null != response && !response.equals("")) {
                        try {
                            // state and data are JSON strings inside the reply and are parsed a
                            // second time; a missing key throws JSONException, handled below.
                            JSONObject mainObj = new JSONObject(response);
                            String state = mainObj.getString("state");
                            JSONObject stateObj = new JSONObject(state);
                            int code = stateObj.getInt("code");
                            String msg = stateObj.optString("msg");
                            // Only code 1 counts as success; any other code shows the server's
                            // msg, which is empty when the key is absent.
                            if (code == 1) {
                                String data = mainObj.getString("data");
                                JSONObject dataJson = new JSONObject(data);
                                final String payInfo = dataJson.getString("pay_info");
                                String h5PayRedirect = dataJson.optString("h5_pay_redirect", "");
                                // 检查是否重定向为H5页面打开
                                if (h5PayRedirect != null && h5PayRedirect.equals("1")) {
                                    try {
                                        // 使用系统浏览器打开支付链接
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payInfo));
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(activity, "无法打开浏览器", Toast.LENGTH_SHORT).show();
                                        Log.e("alipayintent", "打开浏览器失败: " + e.getMessage());
                                    }
                                } else {
                                    // 判断是否为码支付类型
                                    if ((paymentId == 8) || (paymentId == 7)) {
                                        // 使用服务器返回的二维码图片地址展示到扫码界面
                                        String qrCodeImgURL = dataJson.optString("qr_code_url", "");
                                        // With no QR image URL, ids 7 and 8 fall through to the H5
                                        // activity below.
                                        if (!qrCodeImgURL.isEmpty()) {
                                            // 使用支付宝扫码界面
                                            GuideScanViewDialog payDialog = new GuideScanViewDialog(activity);
                                            payDialog.setParams(
                                                    activity,
                                                    payInt,
                                                    qrCodeImgURL,
                                                    view1 -> activity.finish()
                                            );
                                            payDialog.show();
                                            Window window = payDialog.getWindow();
                                            WindowManager.LayoutParams newParams = payDialog.setDialogAttributes(activity, window);
                                            window.setAttributes(newParams);
                                            // Returning here skips the H5 launch.
                                            return;
                                        }
                                    }
                                    // 使用H5打开支付界面
                                    Log.e("alipayintent", "alipayintent"+payInfo);
                                    Intent intent = new Intent(activity, AlipayH5Activity.class);
                                    intent.putExtra("url", payInfo);
                                    // paytype 2 makes AlipayH5Activity install its custom
                                    // WebViewClient.
                                    intent.putExtra("paytype", 2);
                                    // 返回支付时用money判断支付结果
                                    intent.putExtra("money", payMoney);
                                    // Forwarded so the H5 page applies the compact layout for ids
                                    // 7 or 8 and PayTask interception for id 6.
                                    intent.putExtra("paymentId", paymentId);
                                    activity.startActivityForResult(intent, REQ_ALI);
                                    // The host activity finishes right after the launch.
                                    activity.finish();
                                }
                            }
                            else {
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing required key lands here.
                            Toast.makeText(activity, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
                            Log.d("BindPhone", "Server returns error msg");
                            e.printStackTrace();
                        }
                    }
                    else {
                        Toast.makeText(activity, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public Activity getOwnerActivity() {
                    return activity;
                }
            };

            SdkAsyncTask<String> timeTask = new SdkAsyncTask<String>() {
                @Override
                public Activity getOwnerActivity() {return activity;}
                @Override
                protected String doInBackground() {
                    return GuildBaseInfo.getTime(activity);
                }
                @Override
                protected void onPostExecute(String result) {
                    netTime = result;
                    payTask.execute();
                }
            };
            // Only the time task is started directly; its completion starts the payment request,
            // giving the order time then request.
            timeTask.execute();
        } else if (id == ResUtil.getId(activity,"guild_pay_chargemoney")) {
            // A click on the charge-money view opens amount selection; clicks on other ids do
            // nothing.
            selectAmount();
        }
    }

}
