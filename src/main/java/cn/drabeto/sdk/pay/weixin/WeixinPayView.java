/*
 * Handles the confirm button of a payment detail screen. After a 1.5 second double-click guard, it
 * fetches a server time and then sends a payment request that includes that time. The payment
 * address that comes back opens either in an external viewer or in WXPayWebActivity. The two
 * SdkAsyncTask instances are chained so the payment request never starts before netTime has been
 * written. payResult turns a returned code string into a success callback or a failure message,
 * and two static helpers look for the package named by weixinpackname in the installed-package
 * list and in external storage.
 */
package cn.drabeto.sdk.pay.weixin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.drabeto.sdk.common.utils.Logger;
import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.common.utils.SdkAsyncTask;
import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.login.utils.HttpReq;
import cn.drabeto.sdk.pay.GuildPayActivity;
import cn.drabeto.sdk.pay.entity.PayCallbackInfo;
import cn.drabeto.sdk.pay.view.PayDetailView;
import cn.drabeto.sdk.utils.TipMessSingle;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinPayView extends PayDetailView implements View.OnClickListener {

    private static final String weixinpackname = "com.tencent.mm";
    /**
     * Written in the time task's onPostExecute and read in the payment task's doInBackground on
     * another thread, hence volatile.
     */
    private volatile String netTime;
    /**
     * Time of the last click that was accepted, in milliseconds; 0 lets the first click through.
     */
    private long lasttime = 0L;


    public WeixinPayView(final GuildPayActivity activity, int paymentId) {
        super(activity, paymentId);
    }


    @Override
    public void activityCreated() {
        // Only the confirm button is registered here, although onClick also handles the
        // charge-money id.
        detailConfirmBt.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        long nowtime = System.currentTimeMillis();
        // Clicks that come within 1500 ms of the last accepted click are dropped and do not move
        // lasttime. For example, accepted at 1000, ignored at 2000, accepted again at 2600.
        if (nowtime - lasttime < 1500) {
            return;
        } else {
            lasttime = nowtime;
        }
        int id = v.getId();


        if (id == ResUtil.getId(activity, "guild_paydetail_confirm")) {
            Log.e("wxpaybtn", "wxpaybtn");
            // Payment values are read on the UI thread at click time and captured as finals for
            // the background task.
            final String payMoney = String.valueOf(activity.cppayment.getDiscountMoneyInt(activity));
            final String realMoney = String.valueOf((int) activity.cppayment.getMoney());
            final String payorder = activity.cppayment.getExt();
            final String paydesc = activity.cppayment.getItem_desc();
            final String cpData = activity.cppayment.getCpData();

            // Only defined here; it is started from the time task's onPostExecute, so it always
            // sees the fetched netTime.
            final SdkAsyncTask<String> payAsyncTask = new SdkAsyncTask<String>() {

                @Override
                protected String doInBackground() {
                    Map<String, String> params = GuildBaseInfo.getInstance().getPayParamsFancy(activity, payMoney, realMoney, paydesc, payorder, cpData, String.valueOf(paymentId), netTime);
                    Log.d("wxpayAsyncTaskmap", "wxpayAsyncTaskmap" + params.toString());
                    return HttpReq.doGuildRequest(params);
                }

                @Override
                protected void onPostExecute(String valueString) {
                    Log.d("wxpayAsyncTaskrst", "wxpayAsyncTaskrst" + valueString);
                    // An empty or null response body is treated as a network error.
                    if (TextUtils.isEmpty(valueString)) {
                        Toast.makeText(activity, TipMessSingle.ten_networkerr, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            JSONObject valueJSONObject = new JSONObject(valueString);
                            // state is read as a string and re-parsed, which works whether the
                            // server sends a nested object or an embedded JSON string.
                            String stateStr = valueJSONObject.getString("state");
                            JSONObject stateObj = new JSONObject(stateStr);
                            int responseCode = stateObj.getInt("code");
                            String msg = stateObj.optString("msg");
                            // Only code 1 counts as success; any other code shows the server's
                            // msg, which is empty if absent.
                            if (responseCode != 1) {
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            } else {
                                String dataStr = valueJSONObject.getString("data");
                                JSONObject dataObj = new JSONObject(dataStr);
                                String payURL = dataObj.getString("pay_info");
                                // A missing h5_pay_redirect defaults to an empty string, which
                                // selects the in-app web page.
                                String h5RedirectStr = dataObj.optString("h5_pay_redirect", "");
                                // With "1" the address opens in an external viewer and this
                                // activity stays open. Otherwise the in-app web activity is
                                // started and this activity finishes.
                                if (h5RedirectStr != null && h5RedirectStr.equals("1")) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payURL));
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                        Toast.makeText(activity, "无法打开浏览器", Toast.LENGTH_SHORT).show();
                                        Log.e("alipayintent", "打开浏览器失败: " + e.getMessage());
                                    }
                                } else {
                                    Log.d("payAsyncTaskurl", "payAsyncTaskurl" + payURL);
                                    WXPayWebActivity.start(activity, payURL);
                                    activity.finish();
                                }
                            }
                        } catch (JSONException e) {
                            Toast.makeText(activity, TipMessSingle.eleven_dataerr, Toast.LENGTH_LONG).show();
                            Log.d("BindPhone", "Server returns error msg");
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public Activity getOwnerActivity() {
                    return activity;
                }
            };
            // The time fetch runs first; its onPostExecute stores the result and only then
            // executes the payment task.
            new SdkAsyncTask<String>() {

                @Override
                public Activity getOwnerActivity() {
                    return activity;
                }

                @Override
                protected String doInBackground() {
                    return GuildBaseInfo.getTime(activity);
                }

                @Override
                protected void onPostExecute(String valueString) {
                    netTime = valueString;
                    payAsyncTask.execute();
                }
            }.execute();

        } else if (id == ResUtil.getId(activity, "guild_pay_chargemoney")) {
            // Tapping the charge-money view opens amount selection instead of paying.
            selectAmount();
        }
    }

    /**
     * Returns true only when a package with the given name is installed and does not have
     * FLAG_SYSTEM set; system packages are skipped even if the name matches.
     */
    private static boolean isWeixinAvilible(Context context, String weixinpackname) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                PackageInfo info = pinfo.get(i);
                String pn = pinfo.get(i).packageName;
                // FLAG_SYSTEM is a single bit, so this is true exactly when that bit is clear.
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
                    if (pn.equals(weixinpackname)) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Returns 2 when a directory with the same name as weixinpackname exists under external
     * Android/data. It returns 3 when storage is not mounted and no such directory is found, or
     * when the directory listing is null or empty, and 1 otherwise. A match overrides the
     * unmounted case.
     */
    private static int installWeixin() {
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        int code = 1;
        if (!sdCardExist) {
            code = 3;
        }
        String paths = Environment.getExternalStorageDirectory()
                .getAbsoluteFile() + "/Android/data/";
        File file = new File(paths);
        File[] inFiles1 = file.listFiles();
        // listFiles returns null when the path cannot be read, and that case is treated the same
        // as an empty directory.
        if (inFiles1 == null || inFiles1.length == 0) {
            code = 3;
            return code;
        }
        for (File f : inFiles1) {
            if (f.isDirectory()) {
                if (f.getName().equals("com.tencent.mm")) {
                    code = 2;
                    break;
                }
            }
        }
        return code;
    }


    /**
     * Maps the result string to the activity callback: success reports status 0 with the
     * discounted amount, and anything else shows the failure text.
     */
    public void payResult(String returncode) {

        Logger.e("WeixinPayView", returncode);

        // The match ignores case, so "SUCCESS" also counts; null or empty counts as failure.
        boolean success = !TextUtils.isEmpty(returncode) && returncode.equalsIgnoreCase("success");
        if (success) {
            PayCallbackInfo cpinfo = new PayCallbackInfo();
            cpinfo.statusCode = 0;
            cpinfo.money = cppayment.getDiscountMoney(activity);
            cpinfo.desc = activity.getResources().getString(ResUtil.getStringId(activity, "guild_pay_success_des"));
            activity.callback(cpinfo);
        } else {
            showfailInfo(activity.getResources().getString(ResUtil.getStringId(activity, "guild_pay_fail")));

        }
    }

}
