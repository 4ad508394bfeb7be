/*
 * Opens a URL full screen in a WebView activity. start carries the URL in an intent extra, and
 * onCreate reads it back and loads it. Because a plain WebViewClient is set, followed links load
 * inside the same WebView instead of an outside browser. launchAgreementWebView builds the
 * agreement address from API_URL and goes through start.
 */
package cn.drabeto.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.drabeto.sdk.entity.GuildBaseInfo;

/**
 * Shows a page of the platform: the service agreement, the float window's page, a notice.
 */
public class WebViewActivity extends Activity {
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The agreement page of the game, on the host of API_URL. */
    public static void launchAgreementWebView(Context context, String gameId) {
        Uri api = Uri.parse(GuildBaseInfo.getInstance().getMetaUrl(context, "API_URL"));
        start(context, api.buildUpon().path("agreement").clearQuery()
                .appendQueryParameter("game_id", gameId).build().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
