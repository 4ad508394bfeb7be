package cn.drabeto.sdk.pay.ali;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.drabeto.sdk.common.utils.ResUtil;
import cn.drabeto.sdk.pay.view.RoundWebView;
import cn.drabeto.sdk.utils.DensityUtil;
import cn.drabeto.sdk.utils.SpMmkvUtils;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

/**
 * 支付宝H5界面
 */
public class AlipayH5Activity extends Activity {
    private static final String TAG = AlipayH5Activity.class.getSimpleName();

    /**
     * Copied from the paymentId extra in onCreate and read later by MyWebViewClient to decide
     * whether pages go through PayTask (id 6).
     */
    private int paymentId;

    /**
     * Set to null in onDestroy, which checks for null so a second teardown is skipped.
     */
    private RoundWebView aliWebView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested only when the stored preference marks the screen as vertical;
        // otherwise orientation is left unchanged.
        if (screenVertical()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.w(TAG, TAG + "setRequestedOrientation PORTRAIT");
        }
        // Layout and view ids are looked up by name through ResUtil, so the layout must contain
        // views named rl and aliwebview, plus guild_pay_back for the scan layout.
        setContentView(ResUtil.getLayoutId(getBaseContext(), "guild_alipayactivity"));

        // 创建关闭按钮到右上角
        ImageView closeButton = new ImageView(this);
        closeButton.setImageResource(ResUtil.getDrawableId(this, "guild_delete_user"));
        // Sizes are given in dp and converted to pixels, so the 30dp button and its 16dp margins
        // keep their size across screen densities.
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
                DensityUtil.dip2px(this, 30),
                DensityUtil.dip2px(this, 30)
        );
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonParams.topMargin = DensityUtil.dip2px(this, 16);
        closeButtonParams.rightMargin = DensityUtil.dip2px(this, 16);
        closeButton.setLayoutParams(closeButtonParams);

        // 设置关闭按钮点击事件
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPayFinish();
            }
        });

        // 将关闭按钮添加到布局
        ((RelativeLayout)findViewById(ResUtil.getId(this, "rl"))).addView(closeButton);

        // Missing paytype or paymentId extras default to 0, which selects neither the scan layout,
        // the custom client nor PayTask interception.
        String url = getIntent().getStringExtra("url");
        int paytype = getIntent().getIntExtra("paytype", 0);
        paymentId = getIntent().getIntExtra("paymentId", 0);
        aliWebView = findViewById(ResUtil.getId(this,"aliwebview"));
        // initScanView resizes aliWebView, so it has to run after the view is looked up on the
        // line above.
        if (scanPayType()) {
            initScanView();
        }
        Log.d(TAG, TAG + "open" + url);

        WebSettings webSettings = aliWebView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Raises the minimum font size 8 points above the WebView's current setting.
        webSettings.setMinimumFontSize(webSettings.getMinimumFontSize() + 8);
        webSettings.setAllowFileAccess(false);
        aliWebView.setVerticalScrollbarOverlay(true);

        if(paytype == 2) {
            aliWebView.setWebViewClient(new MyWebViewClient());
        }
        // Exposes JSInterface to page scripts under the name JSInterface; the function injected in
        // onPageFinished calls into it.
        aliWebView.addJavascriptInterface(new JSInterface(), "JSInterface");
        aliWebView.loadUrl(url);
    }

    /**
     * 判断当前支付是否为扫码支付
     * @return 是否为扫码支付（码支付）
     */
    private boolean scanPayType() {
        // Reads the Intent again instead of the field, so the answer does not depend on whether
        // onCreate has stored paymentId yet.
        int paymentId = getIntent().getIntExtra("paymentId", 0);
        return paymentId == 8 || paymentId == 7;
    }

    private void initScanView() {
        findViewById(ResUtil.getId(this,"guild_pay_back")).setVisibility(View.VISIBLE);
        findViewById(ResUtil.getId(this,"guild_pay_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPayFinish();
            }
        });
        RelativeLayout rl = findViewById(ResUtil.getId(this,"rl"));
        // The root becomes transparent and clickable, so a tap outside the WebView closes the page
        // the same way as the back view.
        rl.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPayFinish();
            }
        });
        int minSize = Math.min(DensityUtil.getScreenWidth(this), DensityUtil.getScreenHeight(this));
        //400dp
        int minval = DensityUtil.dip2px(this, 400);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) aliWebView.getLayoutParams();
        // at most 400dp and the screen's shorter side, in the page's 1040:1000 shape
        lp.width = Math.min(minSize, minval);
        // Height keeps the 1040:1000 shape with integer division; e.g. a 400px width gives
        // 400*1000/1040 = 384px.
        lp.height = lp.width * 1000 / 1040;
        // These margins are raw pixels, not dp.
        lp.topMargin = 6;
        lp.bottomMargin = 6;
        aliWebView.setLayoutParams(lp);
        aliWebView.setRadius(DensityUtil.dip2px(this, 12));
        Log.d(TAG, "aliWebView minval:" + minval);
    }

    private boolean screenVertical() {
        // The flag counts as set only when the stored value equals the key string itself.
        String val = SpMmkvUtils.getValue(this, "key_vertical_orientation");
        return val.equals("key_vertical_orientation");
    }

    /**
     * Every branch of shouldOverrideUrlLoading returns true, so the WebView never navigates on its
     * own; pages change only through the explicit loadUrl calls, and an http link with any payment
     * id other than 6 is dropped.
     */
    private class MyWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, TAG + "shouldOverrideUrlLoading,url:" + url);
            Log.d(TAG, TAG + "shouldOverrideUrlLoading,paymentId:" + paymentId);

            // 检查是否是支付宝跳转链接
            if (url.startsWith("alipays://")) {
                Log.i(TAG, TAG + "shouldOverrideUrlLoading, startsWith alipays");
                // A failure, such as no app handling the scheme, is only logged and the link is
                // still consumed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "start alipay failed", e);
                }
                return true;
            }

            Log.d(TAG, TAG + "shouldOverrideUrlLoading, startsWith url:" + url);

            // 检查是否是HTTP或HTTPS链接
            if (!url.startsWith("http") && !url.startsWith("https")) {
                return true;
            }

            if (paymentId == 6) {
                // 处理支付宝H5拦截
                PayTask task = new PayTask(AlipayH5Activity.this);
                Log.d(TAG, TAG + task.getVersion());
                
                // payInterceptorWithUrl reports whether the SDK takes over the URL; if it does,
                // the callback later supplies the result, and if not the URL is loaded in the
                // WebView directly.
                boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel resultModel) {
                        Log.d(TAG, TAG + resultModel.getResultCode() + "," + resultModel.getReturnUrl());
                        
                        // 有返回地址时在页面中加载
                        final String returnUrl = resultModel.getReturnUrl();
                        if (!TextUtils.isEmpty(returnUrl)) {
                            // WebView calls must run on the UI thread, hence runOnUiThread.
                            AlipayH5Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.loadUrl(returnUrl);
                                    Log.d(TAG, TAG + "notload");
                                }
                            });
                        }
                        // finish() runs right after posting the load, so the activity closes
                        // whether or not a return URL exists, and without calling setResult.
                        AlipayH5Activity.this.finish();
                    }
                });

                if (!isIntercepted) {
                    Log.d(TAG, TAG + "notisIntercepted");
                    view.loadUrl(url);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page load, so finishActivity() is defined again in every new page
            // and page scripts can close the activity through JSInterface.
            super.onPageFinished(view, url);
            // 注入JavaScript接口
            aliWebView.loadUrl("javascript:function finishActivity(){JSInterface.finishActivity();}");
        }
    }

    public class JSInterface {
        @JavascriptInterface
        public void finishActivity() {
            cancelPayFinish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (aliWebView != null) {
            // Child views are removed before destroy(); errors from destroy are only printed, and
            // the field is cleared either way.
            aliWebView.removeAllViews();
            try {
                aliWebView.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            aliWebView = null;
        }
    }

    /**
     * Reads money from the launching Intent, so the returned extra is null when the caller
     * supplied none.
     */
    private void cancelPayFinish() {
        Intent intent = new Intent();
        intent.putExtra(AlipayView.REQ_EXTRA_MONEY, getIntent().getStringExtra("money"));
        // RESULT_OK is sent on every close path. The money extra is returned so the caller can
        // judge the result.
        setResult(RESULT_OK, intent);
        finish();
    }
}
