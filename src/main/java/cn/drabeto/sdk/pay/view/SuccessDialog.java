/*
 * Shows a titleless dialog with the success layout, whose confirm button runs the caller's
 * listener. The dialog never dismisses itself on that click, so the listener must do it if needed.
 */
package cn.drabeto.sdk.pay.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import cn.drabeto.sdk.common.utils.ResUtil;

/**
 * "支付成功" with one button that runs the given listener.
 */
public class SuccessDialog extends Dialog {

    public SuccessDialog(Activity activity, View.OnClickListener listener) {
        super(activity);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.getLayoutId(activity, "guild_pay_success_dialog"));
        findViewById(ResUtil.getId(activity, "guild_pay_success_confirm")).setOnClickListener(listener);
    }
}
