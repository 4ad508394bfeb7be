/*
 * Keeps at most one float button view for the whole process, together with the window manager it
 * was added to. createFloat adds the view the first time and afterwards only makes it visible
 * again; hideFloat hides it, and removeFloat detaches and forgets it so the next createFloat
 * builds a new one. A tap reads the float page URL from storage, appends the account parameters
 * and opens the result in WebViewActivity.
 */
package cn.drabeto.sdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.drabeto.sdk.entity.GuildBaseInfo;
import cn.drabeto.sdk.pay.WebViewActivity;
import cn.drabeto.sdk.utils.DensityUtil;
import cn.drabeto.sdk.utils.SpMmkvUtils;

import java.util.Map;

/**
 * The float button over the game's activity; a tap opens the float page (KEY_HTTPS_FLOAT_URL)
 * with the signed account parameters.
 */
public class MyWindowManager {
    private static View floatView;
    private static WindowManager windowManager;

    /** Shows the float button over the activity, adding it the first time. */
    public static void createFloat(final Activity activity) {
        // Once the view exists, later calls only show it, even from another activity; it stays on
        // the window manager it was first added to.
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
            return;
        }
        TextView view = new TextView(activity);
        view.setText("用户中心");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.parseColor("#1E88E5"));
        int pad = DensityUtil.dip2px(activity, 8);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // appendQueryParameter encodes each key and value, so the parameters need no
                // escaping of their own.
                Uri.Builder url = Uri.parse(SpMmkvUtils.getValue(activity, "KEY_HTTPS_FLOAT_URL")).buildUpon();
                for (Map.Entry<String, String> p : GuildBaseInfo.getInstance().buildFloatWebParamGuild(activity).entrySet()) {
                    url.appendQueryParameter(p.getKey(), p.getValue());
                }
                WebViewActivity.start(activity, url.build().toString());
            }
        });
        // TYPE_APPLICATION ties the button to the activity's window, and FLAG_NOT_FOCUSABLE lets
        // key input keep going to the game.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // Kept so that removeFloat detaches the view from the same window manager that added it.
        windowManager = activity.getWindowManager();
        windowManager.addView(view, lp);
        floatView = view;
    }

    public static void hideFloat() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
        }
    }

    public static void removeFloat() {
        if (floatView != null) {
            // removeViewImmediate detaches the view before returning, so floatView can be cleared
            // right away.
            windowManager.removeViewImmediate(floatView);
            floatView = null;
        }
    }

    /** Opens the popup notice that a login answer gave. */
    public static void showFloatNotice(Context context, String url) {
        WebViewActivity.start(context, url);
    }
}
